/*
 * Pairs a rank's total extent count with its used count. The rank ID is passed up as the resource
 * ID.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIExtentUsageResult;
import com.ibm.storage.ess.ni.identifiers.NIRankID;

/**
 * How many extents a rank has and how many of them are used.
 */
public class NIExtentUsageResultImpl extends NIConfigResultImpl implements NIExtentUsageResult {
    private static final long serialVersionUID = 1L;

    private final long numExtents;
    private final long numExtentsUsed;

    /**
     * No check ties the two counts together. Free extents would be the total minus the used count;
     * for example, 100 and 40 give 60.
     */
    public NIExtentUsageResultImpl(NIRankID rankID, long numExtents, long numExtentsUsed, boolean successful, long code) {
        super(rankID, successful, code);
        this.numExtents = numExtents;
        this.numExtentsUsed = numExtentsUsed;
    }

    public long getNumExtents() {
        return numExtents;
    }

    public long getNumExtentsUsed() {
        return numExtentsUsed;
    }
}
