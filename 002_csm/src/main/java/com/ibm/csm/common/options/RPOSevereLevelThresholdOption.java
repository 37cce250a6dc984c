package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The RPO, in seconds, above which a Global Mirror role pair gets a severe message. It must be 0 (off)
 * or above the warning level.
 */
public class RPOSevereLevelThresholdOption extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "RPO_SEVERE_LEVEL_THRESHOLD";

    private int thresholdLevel;

    /** The option for the session's own role pair. */
    public RPOSevereLevelThresholdOption(int thresholdLevel) {
        this(null, thresholdLevel);
    }

    public RPOSevereLevelThresholdOption(String sequenceName, int thresholdLevel) {
        super(NAME, sequenceName);
        this.thresholdLevel = thresholdLevel;
    }

    public int getThresholdLevel() {
        return thresholdLevel;
    }

    private int max = Integer.MAX_VALUE;

    /** Sets the highest level allowed. */
    public void setMax(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    /**
     * @param other
     *            the RPO or cycle period, or the warning threshold, of the role pair; may be null
     * @return whether the level is 0 (off), or within the maximum and above the other level
     */
    public boolean isValidLevel(Options other) {
        if (thresholdLevel == 0) {
            return true;
        }
        if (thresholdLevel < 0 || thresholdLevel > max) {
            return false;
        }
        int otherLevel = RPOWarningLevelThresholdOption.levelOf(other);
        return otherLevel <= 0 || thresholdLevel > otherLevel;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("thresholdLevel", thresholdLevel);
    }
}
