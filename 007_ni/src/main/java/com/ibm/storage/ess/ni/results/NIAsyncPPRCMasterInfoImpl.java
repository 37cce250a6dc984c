package com.ibm.storage.ess.ni.results;

/**
 * Outcome of a query of the master of an asynchronous PPRC (Global Mirror) session.
 */
public class NIAsyncPPRCMasterInfoImpl extends NIResultImpl {
    private static final long serialVersionUID = 1L;

    public NIAsyncPPRCMasterInfoImpl(boolean successful, long code) {
        super(successful, code);
    }
}
