package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.services.NISafeguardedCopyService;

/**
 * The console's Safeguarded Copy service: reads the recovery relationships of each volume of the
 * range from the storage image over the command channel, as the FlashCopy service reads the
 * FlashCopy relationships.
 */
public class NISafeguardedCopyServiceAgent implements NISafeguardedCopyService {
    private final NIFlashCopyServiceAgent flashCopy;

    public NISafeguardedCopyServiceAgent(NIFlashCopyServiceAgent flashCopy) {
        this.flashCopy = flashCopy;
    }

    public NICopyServicesQueryResult queryRelationship(NIVolumeID start, NIVolumeID end) throws NIServerException {
        return flashCopy.relationships(start, end, true);
    }
}
