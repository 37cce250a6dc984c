/*
 * Adds a cycling mode and cycle period to the consistency group command flags; both stay unset
 * (null and 0) until their setters run.
 */
package com.ibm.csm.common.hw.base.svc;

/**
 * Flags of the SVC remote copy consistency group commands.
 */
public class RemoteCopyCGFlags extends CGFlags {

    private static final long serialVersionUID = 1L;

    /** Cycling mode values of the SVC CLI. */
    public static final String CYCLE_MODE_MULTI = "multi";

    /**
     * Paired with CYCLE_MODE_MULTI, but cycle_mode is a plain String, so a caller can set any
     * other value as well.
     */
    public static final String CYCLE_MODE_NONE = "none";

    private String cycle_mode;

    private int cycle_period;

    public RemoteCopyCGFlags(int command) {
        super(command);
    }

    public RemoteCopyCGFlags(int command, int[] options) {
        super(command, options);
    }

    public String getCycle_mode() {
        return cycle_mode;
    }

    public void setCycle_mode(String cycle_mode) {
        this.cycle_mode = cycle_mode;
    }

    public int getCycle_period() {
        return cycle_period;
    }

    public void setCycle_period(int cycle_period) {
        this.cycle_period = cycle_period;
    }
}
