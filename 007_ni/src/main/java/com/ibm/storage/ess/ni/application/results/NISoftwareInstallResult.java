package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of installing software or a licence key.
 */
public interface NISoftwareInstallResult extends NIResult {
}
