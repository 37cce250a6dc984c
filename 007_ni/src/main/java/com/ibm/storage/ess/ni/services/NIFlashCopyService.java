package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * FlashCopy relationships.
 */
public interface NIFlashCopyService {
    /** The FlashCopy relationships of the volumes from start to end. */
    NICopyServicesQueryResult queryRelationship(NIVolumeID start, NIVolumeID end) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /** Like queryRelationship, with the relationships of data sets on the volumes as well. */
    NICopyServicesQueryResult queryDataSetRelationship(NIVolumeID start, NIVolumeID end) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
