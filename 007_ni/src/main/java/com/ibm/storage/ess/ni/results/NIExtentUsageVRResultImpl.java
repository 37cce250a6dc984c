package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIExtentUsageVRResult;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Outcome of an extent usage query on one virtual rank.
 */
public class NIExtentUsageVRResultImpl extends NIConfigResultImpl implements NIExtentUsageVRResult {
    private static final long serialVersionUID = 1L;

    public NIExtentUsageVRResultImpl(NIResourceID resourceID, boolean successful, long code) {
        super(resourceID, successful, code);
    }
}
