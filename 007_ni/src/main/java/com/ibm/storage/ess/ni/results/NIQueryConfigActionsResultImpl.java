package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Outcome of a query of the configuration actions of an extent pool.
 */
public class NIQueryConfigActionsResultImpl extends NIConfigResultImpl {
    private static final long serialVersionUID = 1L;

    public NIQueryConfigActionsResultImpl(NIResourceID resourceID, boolean successful, long code) {
        super(resourceID, successful, code);
    }
}
