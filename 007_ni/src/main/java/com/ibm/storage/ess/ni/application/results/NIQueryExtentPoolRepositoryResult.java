package com.ibm.storage.ess.ni.application.results;

/**
 * The repository of an extent pool.
 */
public interface NIQueryExtentPoolRepositoryResult extends NIResult {
}
