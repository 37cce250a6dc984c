package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of saving a client's data on the HMC under an index.
 */
public interface NIPersistentDataWriteResult extends NIResult {
    String getIndex();
}
