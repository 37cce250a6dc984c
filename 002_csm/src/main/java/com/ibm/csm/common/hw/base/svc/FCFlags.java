/*
 * Adds to the command and options handed to CopyTypeFlags the FlashCopy mapping settings: copy
 * rate, clean rate, grain size, incremental and consistency group name. The setters accept any
 * value; callers check a rate with the static validators before using it.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * Flags of the SVC FlashCopy mapping commands. The copy and clean rates are -1 until set; a
 * rate outside 0..150 is not sent to the cluster.
 */
public class FCFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    /**
     * Inclusive upper bound, so 150 passes and 151 fails.
     */
    private static final int MAX_RATE = 150;

    /**
     * -1 means not set; it is below 0, so it fails isRateValid until a rate is set.
     */
    private int backgroundCopyRate = -1;

    private int cleanRate = -1;

    /**
     * Stays 0 until setGrainSize is called.
     */
    private int grainSize;

    private boolean incremental;

    private String consistencyGroup;

    public FCFlags(int command) {
        super(command);
    }

    public FCFlags(int command, int[] options) {
        super(command, options);
    }

    /**
     * Reads the private field of the given flags directly; a null argument throws
     * NullPointerException.
     */
    public static boolean isCopyRateValid(FCFlags flags) {
        return isRateValid(flags.backgroundCopyRate);
    }

    public static boolean isCleanRateValid(FCFlags flags) {
        return isRateValid(flags.cleanRate);
    }

    /**
     * Valid only within 0..MAX_RATE inclusive, e.g. 0 and 150 pass while -1 and 151 fail.
     */
    private static boolean isRateValid(int rate) {
        return rate >= 0 && rate <= MAX_RATE;
    }

    public int getBackgroundCopyRate() {
        return backgroundCopyRate;
    }

    public void setBackgroundCopyRate(int backgroundCopyRate) {
        this.backgroundCopyRate = backgroundCopyRate;
    }

    public int getCleanRate() {
        return cleanRate;
    }

    public void setCleanRate(int cleanRate) {
        this.cleanRate = cleanRate;
    }

    public int getGrainSize() {
        return grainSize;
    }

    public void setGrainSize(int grainSize) {
        this.grainSize = grainSize;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public String getConsistencyGroup() {
        return consistencyGroup;
    }

    public void setConsistencyGroup(String consistencyGroup) {
        this.consistencyGroup = consistencyGroup;
    }
}
