package com.ibm.storage.ess.ni.application.results;

/**
 * How the repository of an extent pool is allocated.
 */
public interface NIQueryExtentPoolRepositoryAllocResult extends NIResult {
}
