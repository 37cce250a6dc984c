package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * Safeguarded copy relationships.
 */
public interface NISafeguardedCopyService {
    /** The safeguarded copy relationships of the volumes from start to end. */
    NICopyServicesQueryResult queryRelationship(NIVolumeID start, NIVolumeID end) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
