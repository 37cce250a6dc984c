/*
 * Declares a store of byte arrays kept under a String index. savePersistentData takes the bytes,
 * the index and a recoverable flag and returns a write result. The other methods work from an
 * index, from a prefix, or from nothing at all. Every method declares the same four checked
 * exceptions: unavailable, server, unsupported and unauthorized.
 */
package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NIPersistentDataReadResult;
import com.ibm.storage.ess.ni.application.results.NIPersistentDataStatistics;
import com.ibm.storage.ess.ni.application.results.NIPersistentDataWriteResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;

/**
 * Data that clients keep on the HMC under an index of their choosing.
 */
public interface NIPersistentDataService {
    /** Saves the data under the index, where it survives a recovery of the HMC when recoverable. */
    NIPersistentDataWriteResult savePersistentData(byte[] serializedData, String index, boolean recoverable) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Returns nothing, so a caller learns of a failure only through one of the declared
     * exceptions.
     */
    void removePersistentData(String index) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Hands back an NIPersistentDataReadResult object rather than the raw byte array that
     * savePersistentData takes.
     */
    NIPersistentDataReadResult retrievePersistentData(String index) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIPersistentDataStatistics getPersistentDataStatistics() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes a prefix String and answers with a plain String array rather than a result object.
     */
    String[] getIndexes(String indexPrefix) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
