package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the IPSec connections of an HMC.
 */
public interface NIIPSecConnQueryResult extends NIResult {
}
