package com.ibm.storage.ess.ni.application.results.performance;

import java.io.Serializable;

/**
 * An Easy Tier sample of a volume: how its extents are spread over the tiers, and which tier owns it.
 */
public interface NIBeaconExtentDistSampleData extends Serializable {
    int getVolumeNumber();

    long getTime();

    int getDataType();

    int getTier();

    int getPhysicalTier();

    /** The capacities in the order the Easy Tier report lists them. */
    long[] getCapacities();

    /** The position of the volume's status among the tier names, -1 when none matched. */
    int getOwnership();
}
