package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the access settings of an HMC.
 */
public interface NIHMCAccessQueryResult extends NIResult {
}
