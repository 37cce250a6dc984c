package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The RPO, in seconds, above which a Global Mirror role pair gets a warning.
 */
public class RPOWarningLevelThresholdOption extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "RPO_WARNING_LEVEL_THRESHOLD";

    private int thresholdLevel;

    /** The option for the session's own role pair. */
    public RPOWarningLevelThresholdOption(int thresholdLevel) {
        this(null, thresholdLevel);
    }

    public RPOWarningLevelThresholdOption(String sequenceName, int thresholdLevel) {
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
     *            the RPO or cycle period of the role pair; may be null
     * @return whether the level is 0 (off), or within the maximum and above the other level
     */
    public boolean isValidLevel(Options other) {
        if (thresholdLevel == 0) {
            return true;
        }
        if (thresholdLevel < 0 || thresholdLevel > max) {
            return false;
        }
        int otherLevel = levelOf(other);
        return otherLevel <= 0 || thresholdLevel > otherLevel;
    }

    /** @return the level, in seconds, that an RPO, cycle period or RPO threshold option sets, or 0 */
    static int levelOf(Options option) {
        if (option instanceof RPOOption) {
            return ((RPOOption) option).getDesiredRPO();
        } else if (option instanceof CyclePeriodOption) {
            return ((CyclePeriodOption) option).getCyclePeriod();
        } else if (option instanceof RPOWarningLevelThresholdOption) {
            return ((RPOWarningLevelThresholdOption) option).getThresholdLevel();
        } else if (option instanceof RPOSevereLevelThresholdOption) {
            return ((RPOSevereLevelThresholdOption) option).getThresholdLevel();
        }
        return 0;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("thresholdLevel", thresholdLevel);
    }
}
