package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryRankExtentsAuxVolResult;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Outcome of a query of the rank extents of one auxiliary volume.
 */
public class NIQueryRankExtentsAuxVolResultImpl extends NIConfigResultImpl implements NIQueryRankExtentsAuxVolResult {
    private static final long serialVersionUID = 1L;

    public NIQueryRankExtentsAuxVolResultImpl(NIResourceID resourceID, boolean successful, long code) {
        super(resourceID, successful, code);
    }
}
