package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NISefcStorageConfigResult;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * The result of creating, changing or deleting the space efficient storage of an extent pool.
 */
public class NISefcStorageConfigResultImpl extends NIConfigResultImpl implements NISefcStorageConfigResult {
    private static final long serialVersionUID = 1L;

    public NISefcStorageConfigResultImpl(NIResourceID extentPool, boolean successful, long code) {
        super(extentPool, successful, code);
    }
}
