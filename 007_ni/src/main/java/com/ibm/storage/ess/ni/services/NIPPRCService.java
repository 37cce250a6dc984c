package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;
import com.ibm.storage.ess.ni.application.results.NILogicalPathQueryResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * PPRC (remote mirror) relationships and paths.
 */
public interface NIPPRCService {
    /** The PPRC relationships of the volumes from start to end. */
    NICopyServicesQueryResult queryRelationship(NIVolumeID start, NIVolumeID end) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /** The PPRC paths from the given LSSs. */
    NILogicalPathQueryResult queryPPRCPath(NILSSID[] sources) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
