package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a change to the access settings of an HMC.
 */
public interface NIHMCAccessResult extends NIResult {
}
