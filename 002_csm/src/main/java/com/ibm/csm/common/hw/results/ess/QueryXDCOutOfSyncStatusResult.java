package com.ibm.csm.common.hw.results.ess;

/**
 * The out of sync status of the devices of a Global Mirror session on an LSS.
 */
public class QueryXDCOutOfSyncStatusResult extends QuerySessionResult {

    private static final long serialVersionUID = 1L;

    public QueryXDCOutOfSyncStatusResult() {
        super();
    }

    public QueryXDCOutOfSyncStatusResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }
}
