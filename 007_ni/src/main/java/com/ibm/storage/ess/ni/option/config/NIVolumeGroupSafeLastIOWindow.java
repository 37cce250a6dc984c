package com.ibm.storage.ess.ni.option.config;

/**
 * Changes a volume group only for volumes without I/O in the last window of seconds. The window
 * of the option made last is the one in force.
 */
public class NIVolumeGroupSafeLastIOWindow extends NIVolumeGroupOption {
    private static final long serialVersionUID = 1L;

    private static int lastIOWindow;

    public NIVolumeGroupSafeLastIOWindow(int seconds) {
        lastIOWindow = seconds;
    }

    public static int getLastIOWindow() {
        return lastIOWindow;
    }

    @Override
    public String getValue() {
        return String.valueOf(lastIOWindow);
    }
}
