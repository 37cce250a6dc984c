package com.ibm.storage.ess.ni.application.results;

/**
 * Where the extents of an auxiliary volume lie.
 */
public interface NIQueryRankExtentsAuxVolResult extends NIResult {
}
