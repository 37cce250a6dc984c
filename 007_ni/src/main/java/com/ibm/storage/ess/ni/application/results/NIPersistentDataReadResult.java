package com.ibm.storage.ess.ni.application.results;

/**
 * A client's data read back from the HMC by its index.
 */
public interface NIPersistentDataReadResult extends NIResult {
    String getIndex();

    /** Whether the data was kept where it survives a recovery of the HMC. */
    boolean isRecoverable();

    byte[] getData();
}
