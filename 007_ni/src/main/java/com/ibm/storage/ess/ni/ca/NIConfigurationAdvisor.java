package com.ibm.storage.ess.ni.ca;

/**
 * Capacity arithmetic of the configuration checks.
 */
public class NIConfigurationAdvisor {
    /** The bytes of a fixed block. */
    static final int BLOCK_SIZE = 512;

    private NIConfigurationAdvisor() {
    }

    /** A capacity in 512 byte blocks, in MiB (whole MiB, rounded down). */
    public static long convertBlocksToMiB(long blocks) {
        return blocks * BLOCK_SIZE / (1024 * 1024);
    }
}
