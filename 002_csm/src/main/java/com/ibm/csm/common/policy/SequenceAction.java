/*
 * Pairs a sequence name with one of the numbered action codes below. The action code is stored as
 * a plain int, and getActionStr turns it back into its constant name for toString, so log output
 * reads e.g. "SequenceAction H1-H2 FLIP_DIRECTION".
 */
package com.ibm.csm.common.policy;

/**
 * Changes what the session knows about one of its sequences: its direction, copy type, Global
 * Copy only mode, Global Mirror leg, z/OS load state or prevent-flash setting.
 */
public class SequenceAction extends Action {

    private static final long serialVersionUID = 1L;

    /**
     * The codes run from 1 to 14, and each code is the index of its name in ACTION_NAMES, so a new
     * code needs its name appended at the same position.
     */
    public static final int FLIP_DIRECTION = 1;
    public static final int DIRECTION_FORWARD = 2;
    public static final int DIRECTION_REVERSED = 3;
    public static final int BASE_COPY_TYPE_MM = 4;
    public static final int GC_ONLY_MODE_OFF = 5;
    public static final int GC_ONLY_MODE_ON = 6;
    public static final int COPY_TYPE_GC = 7;
    public static final int COPY_TYPE_MM = 8;
    public static final int GM_LEG_RESUMED = 9;
    public static final int GM_LEG_SUSPENDED = 10;
    public static final int IOS_NOT_LOADED = 11;
    public static final int IOS_NOT_LOADED_IF_HARDENED_FREEZE = 12;
    public static final int PREVENT_FLASH_ON = 13;
    public static final int PREVENT_FLASH_OFF = 14;

    /**
     * Index 0 is null because no code uses 0.
     */
    private static final String[] ACTION_NAMES = {null, "FLIP_DIRECTION", "DIRECTION_FORWARD", "DIRECTION_REVERSED",
        "BASE_COPY_TYPE_MM", "GC_ONLY_MODE_OFF", "GC_ONLY_MODE_ON", "COPY_TYPE_GC", "COPY_TYPE_MM", "GM_LEG_RESUMED",
        "GM_LEG_SUSPENDED", "IOS_NOT_LOADED", "IOS_NOT_LOADED_IF_HARDENED_FREEZE", "PREVENT_FLASH_ON", "PREVENT_FLASH_OFF"};

    private final String sequenceName;
    private final int action;

    /**
     * The action code is not checked here, so any int is accepted.
     */
    public SequenceAction(String sequenceName, int action) {
        this.sequenceName = sequenceName;
        this.action = action;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public int getAction() {
        return action;
    }

    /** @return the name of an action number */
    public static String getActionStr(int action) {
        // Out-of-range codes, such as 0 or 15, come back as their digits, e.g. "15", instead of
        // throwing.
        return action > 0 && action < ACTION_NAMES.length ? ACTION_NAMES[action] : String.valueOf(action);
    }

    @Override
    public String toString() {
        return "SequenceAction " + sequenceName + " " + getActionStr(action);
    }
}
