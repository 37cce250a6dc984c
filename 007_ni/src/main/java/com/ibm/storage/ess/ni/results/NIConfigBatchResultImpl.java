package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Outcome of one request of a batch on one resource; needsReTry marks a request the batch is to send again.
 */
public class NIConfigBatchResultImpl extends NIConfigResultImpl {
    private static final long serialVersionUID = 1L;

    private final boolean reTry;

    public NIConfigBatchResultImpl(NIResourceID resourceID, boolean successful, long code, boolean reTry) {
        super(resourceID, successful, code);
        this.reTry = reTry;
    }

    /** A request that is not to be sent again. */
    public NIConfigBatchResultImpl(NIResourceID resourceID, boolean successful, long code) {
        this(resourceID, successful, code, false);
    }

    public boolean needsReTry() {
        return reTry;
    }
}
