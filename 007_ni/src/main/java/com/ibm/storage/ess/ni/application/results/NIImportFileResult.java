package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of importing a file to an HMC.
 */
public interface NIImportFileResult extends NIResult {
}
