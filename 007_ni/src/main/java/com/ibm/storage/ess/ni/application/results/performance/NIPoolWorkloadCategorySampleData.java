package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

import java.io.Serializable;

/**
 * An Easy Tier sample of an extent pool: the capacities of its workload categories in one tier.
 */
public interface NIPoolWorkloadCategorySampleData extends Serializable {
    NIExtentPoolID getPoolID();

    long getTime();

    int getDataType();

    int getTier();

    int getPhysicalTier();

    /** The capacities in the order the Easy Tier report lists them. */
    long[] getCapacities();
}
