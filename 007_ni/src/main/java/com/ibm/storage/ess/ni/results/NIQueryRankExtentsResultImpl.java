/*
 * Holds the answer to a rank extents query for one volume in final fields that are set once in the
 * constructor and never changed. The success flag and code go to NIResultImpl, which casts the
 * long code to int, so a code of 0x100000005L is kept as 5. The two ID lists and the four extent
 * and capacity maps are raw collections kept by reference. Later changes the caller makes to them
 * therefore show through this result.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryRankExtentsResult;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import java.util.List;
import java.util.Map;
import com.ibm.storage.ess.ni.option.config.NIVolumeType;

/**
 * Where the extents of a volume lie: how many on each rank and virtual rank, with their capacities (tier,
 * unscaled, discrepancy).
 */
public class NIQueryRankExtentsResultImpl extends NIResultImpl implements NIQueryRankExtentsResult {
    private static final long serialVersionUID = 1L;

    private final NIVolumeID primaryVolume;
    private final NIVolumeType volumeType;
    private final boolean equalSize;
    private final int rankCount;
    private final List rankIDs;
    private final List virtualRankIDs;
    /**
     * The extent and capacity maps come in pairs, one for real ranks and one for virtual ranks,
     * and are stored exactly as passed.
     */
    private final Map rankExtents;
    private final Map virtualRankExtents;
    private final Map rankCapacities;
    private final Map virtualRankCapacities;
    private final int extentCount;
    private final int freeExtentCount;
    private final int virtualRankExtentCount;

    public NIQueryRankExtentsResultImpl(boolean successful, long code, NIVolumeID primaryVolume, NIVolumeType volumeType, boolean equalSize, int rankCount, List rankIDs, List virtualRankIDs, Map rankExtents, Map virtualRankExtents, Map rankCapacities, Map virtualRankCapacities, int extentCount, int freeExtentCount, int virtualRankExtentCount) {
        super(successful, code);
        this.primaryVolume = primaryVolume;
        this.volumeType = volumeType;
        this.equalSize = equalSize;
        this.rankCount = rankCount;
        this.rankIDs = rankIDs;
        this.virtualRankIDs = virtualRankIDs;
        this.rankExtents = rankExtents;
        this.virtualRankExtents = virtualRankExtents;
        this.rankCapacities = rankCapacities;
        this.virtualRankCapacities = virtualRankCapacities;
        this.extentCount = extentCount;
        this.freeExtentCount = freeExtentCount;
        this.virtualRankExtentCount = virtualRankExtentCount;
    }
}
