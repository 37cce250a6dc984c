package com.ibm.storage.ess.ni.application.results;

/**
 * The space the HMC keeps for clients' data, recoverable and unrecoverable, and the indexes in use.
 */
public interface NIPersistentDataStatistics extends NIResult {
    long getUnrecoverableBytesAvailable();

    long getRecoverableBytesAvailable();

    long getUnrecoverableBytesUsed();

    long getRecoverableBytesUsed();

    String[] getUnrecoverableIndexes();

    String[] getRecoverableIndexes();
}
