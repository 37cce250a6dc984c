package com.ibm.storage.ess.ni.constants;

import com.ibm.storage.ess.ni.application.results.NIAuxVolumeCapacityResult;
import com.ibm.storage.ess.ni.option.config.NIAuxVolumeType;
import com.ibm.storage.ess.ni.results.NIAuxVolumeCapacityResultImpl;

/**
 * Constants of the logical configuration.
 */
public class NIConfigurationConstants {
    /** Bytes in a binary gigabyte (GiB). */
    public static final long BYTES_IN_ONE_GB_BIN = 1024L * 1024L * 1024L;

    private NIConfigurationConstants() {
    }

    /**
     * The capacity an auxiliary volume of the type takes for the capacity asked. No type is known to take more than
     * it is asked for, so the capacity is the one asked.
     */
    public static NIAuxVolumeCapacityResult determineAuxVolumeCapacity(NIAuxVolumeType type, long capacity) {
        return new NIAuxVolumeCapacityResultImpl(capacity, true, 0L);
    }
}
