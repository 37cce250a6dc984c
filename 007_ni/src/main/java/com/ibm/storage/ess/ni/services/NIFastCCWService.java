package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;

/**
 * Channel command words (CCWs) sent to a storage image through the HMC.
 */
public interface NIFastCCWService {
    /**
     * Opens a command channel to one cluster of a storage image.
     *
     * @param cluster 0 or 1
     * @param queueSize the number of commands that may be outstanding
     */
    NIFastCCWIOStream connect(NIESSID essID, int cluster, int queueSize) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
