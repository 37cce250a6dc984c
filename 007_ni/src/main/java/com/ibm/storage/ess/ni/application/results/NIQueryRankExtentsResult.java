package com.ibm.storage.ess.ni.application.results;

/**
 * Where the extents of a volume lie.
 */
public interface NIQueryRankExtentsResult extends NIResult {
}
