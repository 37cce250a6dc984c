package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIVolumeMapQueryResult;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Outcome of a volume map query on one volume group.
 */
public class NIVolumeMapQueryResultImpl extends NIConfigResultImpl implements NIVolumeMapQueryResult {
    private static final long serialVersionUID = 1L;

    public NIVolumeMapQueryResultImpl(NIResourceID resourceID, boolean successful, long code) {
        super(resourceID, successful, code);
    }
}
