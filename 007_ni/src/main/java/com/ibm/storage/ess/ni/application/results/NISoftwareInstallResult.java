package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a software install request on one management console.
 */
public interface NISoftwareInstallResult extends NIResult {
    int getHMC();
}
