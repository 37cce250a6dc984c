package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the progress of reading the hardware of a storage facility.
 */
public interface NIHarvestProgressResult extends NIResult {
}
