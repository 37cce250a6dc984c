package com.ibm.storage.ess.ni.application.results;

/**
 * The extents of an auxiliary volume.
 */
public interface NIExtentSummaryAuxVolResult extends NIResult {
}
