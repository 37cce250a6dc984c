package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;

/**
 * The IDs of volume groups found.
 */
public interface NIQueryVolumeGroupResult extends NIResult {
    NIVolumeGroupID[] getVolumeGroupIDs();
}
