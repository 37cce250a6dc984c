/*
 * Adds no fields to NIConfigResultImpl. The auxiliary volume's ID becomes the resource ID, and the
 * flag and code carry the outcome.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIExtentSummaryAuxVolResult;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Outcome of an extent summary query on one auxiliary volume.
 */
public class NIExtentSummaryAuxVolResultImpl extends NIConfigResultImpl implements NIExtentSummaryAuxVolResult {
    private static final long serialVersionUID = 1L;

    public NIExtentSummaryAuxVolResultImpl(NIResourceID resourceID, boolean successful, long code) {
        super(resourceID, successful, code);
    }
}
