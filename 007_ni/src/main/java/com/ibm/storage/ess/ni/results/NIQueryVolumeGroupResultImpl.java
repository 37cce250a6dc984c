/*
 * Wraps the array of volume group IDs a query returned, together with its success flag and code.
 * The getter hands back the very array the constructor was given, so callers and the result share
 * one array, and null stays null.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryVolumeGroupResult;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;

/**
 * The IDs of volume groups found.
 */
public class NIQueryVolumeGroupResultImpl extends NIResultImpl implements NIQueryVolumeGroupResult {
    private static final long serialVersionUID = 1L;

    private final NIVolumeGroupID[] volumeGroupIDs;

    public NIQueryVolumeGroupResultImpl(NIVolumeGroupID[] volumeGroupIDs, boolean successful, long code) {
        super(successful, code);
        this.volumeGroupIDs = volumeGroupIDs;
    }

    public NIVolumeGroupID[] getVolumeGroupIDs() {
        return volumeGroupIDs;
    }
}
