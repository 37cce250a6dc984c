package com.ibm.storage.ess.ni.application.results;

/**
 * The status of an offload that is being prepared, as its script reports it (999 when unknown).
 */
public interface NIOffloadFileStatusResult extends NIResult {
    int getStatus();
}
