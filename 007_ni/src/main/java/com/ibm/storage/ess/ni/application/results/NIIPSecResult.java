package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of an IPSec certificate or connection request on an HMC.
 */
public interface NIIPSecResult extends NIResult {
}
