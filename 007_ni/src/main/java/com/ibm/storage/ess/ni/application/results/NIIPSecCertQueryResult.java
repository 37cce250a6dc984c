package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the IPSec certificates of an HMC.
 */
public interface NIIPSecCertQueryResult extends NIResult {
}
