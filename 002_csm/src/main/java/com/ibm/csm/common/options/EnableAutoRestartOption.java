package com.ibm.csm.common.options;

import java.util.Map;

/**
 * Whether an SVC role pair that stopped is restarted by the server, and after how many seconds.
 * Options stored before the status existed have no status; they are migrated from their set value.
 */
public class EnableAutoRestartOption extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Enable Auto Restart";

    public enum OptionStatus {
        ENABLED, DISABLED
    }

    private OptionStatus optionStatus;
    private int delayTime;
    private int max = Integer.MAX_VALUE;

    public EnableAutoRestartOption(boolean set) {
        this(set, 0);
    }

    public EnableAutoRestartOption(boolean set, int delayTime) {
        super(NAME, set);
        this.optionStatus = set ? OptionStatus.ENABLED : OptionStatus.DISABLED;
        this.delayTime = delayTime;
    }

    public OptionStatus getOptionStatus() {
        return optionStatus;
    }

    /** Sets the option, and its status with it. */
    @Override
    public void setSet(boolean set) {
        super.setSet(set);
        this.optionStatus = set ? OptionStatus.ENABLED : OptionStatus.DISABLED;
    }

    /** @return the seconds to wait before the restart */
    public int getDelayTime() {
        return delayTime;
    }

    public int getMax() {
        return max;
    }

    /** Sets the longest delay allowed. */
    public void setMax(int max) {
        this.max = max;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("enableAutoRestart", optionStatus);
        values.put("restartDelay", delayTime);
    }
}
