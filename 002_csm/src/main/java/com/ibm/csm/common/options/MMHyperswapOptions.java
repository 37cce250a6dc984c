package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The HyperSwap settings of a Basic HyperSwap or multi-target role pair: whether HyperSwap is
 * enabled, and how z/OS handles a failed configuration load, a planned and an unplanned swap and
 * the secondary volumes.
 */
public class MMHyperswapOptions extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "MMHYPER";

    /** Policy bits sent to z/OS; the freeze bits are those of the freeze policy. */
    private static final int FREEZE_AND_STOP = 0x09;
    private static final int FREEZE_AND_GO = 0x02;
    private static final int PARTITION_OUT_ON_LOAD_FAILURE = 0x04;
    private static final int PLANNED_SWAP = 0x20;
    private static final int RESET_IN_USE_SECONDARIES = 0x40;
    private static final int UNBOX_SECONDARIES = 0x80;

    private boolean hyperswapEnabled;
    private boolean configurationDataLoad;
    private boolean plannedSwap;
    private boolean unplannedSwap;
    private boolean resetInUseSecondaries;
    private boolean unboxSecondaries;

    public MMHyperswapOptions() {
        super(NAME);
    }

    public MMHyperswapOptions(String sequenceName) {
        super(NAME, sequenceName);
    }

    public void setHSIBOptions(boolean hyperswapEnabled, boolean configurationDataLoad, boolean plannedSwap,
            boolean unplannedSwap, boolean resetInUseSecondaries, boolean unboxSecondaries) {
        this.hyperswapEnabled = hyperswapEnabled;
        this.configurationDataLoad = configurationDataLoad;
        this.plannedSwap = plannedSwap;
        this.unplannedSwap = unplannedSwap;
        this.resetInUseSecondaries = resetInUseSecondaries;
        this.unboxSecondaries = unboxSecondaries;
    }

    /** @return whether HyperSwap is enabled for the role pair */
    public boolean isSet() {
        return hyperswapEnabled;
    }

    public boolean isHyperswapEnabled() {
        return hyperswapEnabled;
    }

    public boolean isConfigurationDataLoad() {
        return configurationDataLoad;
    }

    public boolean isPlannedSwap() {
        return plannedSwap;
    }

    public boolean isUnplannedSwap() {
        return unplannedSwap;
    }

    public boolean isResetInUseSecondaries() {
        return resetInUseSecondaries;
    }

    public boolean isUnboxSecondaries() {
        return unboxSecondaries;
    }

    /**
     * @param partitionOutOnLoadFailure
     *            whether a failed configuration load partitions the system out even if the option
     *            does not say so
     * @return the settings as z/OS policy bits
     */
    public byte getOptionsInByteForm(boolean partitionOutOnLoadFailure) {
        int bits = unplannedSwap ? FREEZE_AND_STOP : FREEZE_AND_GO;
        if (configurationDataLoad || partitionOutOnLoadFailure) {
            bits |= PARTITION_OUT_ON_LOAD_FAILURE;
        }
        if (plannedSwap) {
            bits |= PLANNED_SWAP;
        }
        if (resetInUseSecondaries) {
            bits |= RESET_IN_USE_SECONDARIES;
        }
        if (unboxSecondaries) {
            bits |= UNBOX_SECONDARIES;
        }
        return (byte) bits;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("HyperswapEnabled", hyperswapEnabled);
        values.put("ConfigurationDataLoad", configurationDataLoad);
        values.put("PlannedSwapRecovery", plannedSwap);
        values.put("UnplannedSwapRecovery", unplannedSwap);
        values.put("resetInUseSecondaries", resetInUseSecondaries);
        values.put("unboxSecondaries", unboxSecondaries);
    }
}
