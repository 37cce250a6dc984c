package com.ibm.storage.ess.ni.application.results;

/**
 * How many extents a rank has and how many of them are used.
 */
public interface NIExtentUsageResult extends NIResult {
    long getNumExtents();

    long getNumExtentsUsed();
}
