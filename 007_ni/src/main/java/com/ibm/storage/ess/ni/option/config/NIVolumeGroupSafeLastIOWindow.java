package com.ibm.storage.ess.ni.option.config;

/**
 * Changes a volume group only for volumes without I/O in the last window of seconds. Options with
 * different windows differ.
 */
public class NIVolumeGroupSafeLastIOWindow extends NIVolumeGroupOption {
    private static final long serialVersionUID = 1L;

    private final int lastIOWindow;

    public NIVolumeGroupSafeLastIOWindow(int seconds) {
        lastIOWindow = seconds;
    }

    public int getLastIOWindow() {
        return lastIOWindow;
    }

    @Override
    public String getValue() {
        return String.valueOf(lastIOWindow);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && ((NIVolumeGroupSafeLastIOWindow) obj).lastIOWindow == lastIOWindow;
    }
}
