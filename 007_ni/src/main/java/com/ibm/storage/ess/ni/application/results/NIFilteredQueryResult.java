package com.ibm.storage.ess.ni.application.results;

/**
 * The volumes that a filter selects.
 */
public interface NIFilteredQueryResult extends NIResult {
}
