/*
 * Builds one sample from a pool ID, a time, a data type, a tier, a physical tier and 29 capacity
 * values, and exposes them through getters; the base sample gets the time and a fixed 0.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.performance.NIPoolWorkloadCategorySampleData;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

/**
 * An Easy Tier sample of an extent pool: the capacities of its workload categories in one tier.
 */
public class NIPoolWorkloadCategorySampleDataImpl extends NISampleDataImpl implements NIPoolWorkloadCategorySampleData {
    private static final long serialVersionUID = 1L;

    private final NIExtentPoolID poolID;
    private final int dataType;
    private final int tier;
    private final int physicalTier;
    private final long[] capacities;

    public NIPoolWorkloadCategorySampleDataImpl(NIExtentPoolID poolID, long time, int dataType, int tier, int physicalTier, long c0, long c1, long c2, long c3, long c4, long c5, long c6, long c7, long c8, long c9, long c10, long c11, long c12, long c13, long c14, long c15, long c16, long c17, long c18, long c19, long c20, long c21, long c22, long c23, long c24, long c25, long c26, long c27, long c28) {
        super(time, 0);
        this.poolID = poolID;
        this.dataType = dataType;
        this.tier = tier;
        this.physicalTier = physicalTier;
        // Packs c0 through c28 in argument order, so index i of getCapacities holds ci and the
        // array always has 29 entries; a caller that swaps two arguments gets the wrong categories
        // with no error.
        this.capacities = new long[] {c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14, c15, c16, c17, c18, c19, c20, c21, c22, c23, c24, c25, c26, c27, c28};
    }

    public NIExtentPoolID getPoolID() {
        return poolID;
    }

    public int getDataType() {
        return dataType;
    }

    public int getTier() {
        return tier;
    }

    public int getPhysicalTier() {
        return physicalTier;
    }

    /**
     * Returns the internal array, so writes to it change the sample.
     */
    public long[] getCapacities() {
        return capacities;
    }
}
