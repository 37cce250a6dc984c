/*
 * Adds no fields to NIConfigResultImpl. The extent pool's ID becomes the resource ID, and the flag
 * and code carry the outcome.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIExtentAvailabilityResult;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Outcome of an extent availability query on one extent pool.
 */
public class NIExtentAvailabilityResultImpl extends NIConfigResultImpl implements NIExtentAvailabilityResult {
    private static final long serialVersionUID = 1L;

    public NIExtentAvailabilityResultImpl(NIResourceID resourceID, boolean successful, long code) {
        super(resourceID, successful, code);
    }
}
