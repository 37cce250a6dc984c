package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryExtentPoolRepositoryAllocResult;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

/**
 * Outcome of a repository allocation query for one extent pool.
 */
public class NIQueryExtentPoolRepositoryAllocResultImpl extends NIConfigResultImpl implements NIQueryExtentPoolRepositoryAllocResult {
    private static final long serialVersionUID = 1L;

    public NIQueryExtentPoolRepositoryAllocResultImpl(NIExtentPoolID poolID, boolean successful, long code) {
        super(poolID, successful, code);
    }
}
