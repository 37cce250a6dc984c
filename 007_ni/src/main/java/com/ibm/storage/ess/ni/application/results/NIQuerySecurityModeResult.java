package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the security mode of the storage system.
 */
public interface NIQuerySecurityModeResult extends NIResult {
}
