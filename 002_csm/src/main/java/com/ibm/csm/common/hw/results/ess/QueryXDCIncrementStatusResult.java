package com.ibm.csm.common.hw.results.ess;

/**
 * The increment status of the devices of a Global Mirror session on an LSS: the answer holds, per
 * device, the tracks out of sync.
 */
public class QueryXDCIncrementStatusResult extends QuerySessionResult {

    private static final long serialVersionUID = 1L;

    public QueryXDCIncrementStatusResult() {
        super();
    }

    public QueryXDCIncrementStatusResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /** The tracks out of sync of all devices together. */
    public long getAllOutOfSyncTracks() {
        long total = 0;
        for (int tracks : getBitmapStream()) {
            total += tracks & 0xFFFFFFFFL;
        }
        return total;
    }
}
