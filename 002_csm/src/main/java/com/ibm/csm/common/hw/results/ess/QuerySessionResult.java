package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The result of a query of the Global Mirror (asynchronous PPRC) sessions of an LSS: the status
 * words the box answered with, read by the subclass of each query.
 */
public class QuerySessionResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private int[] bitmapStream = new int[0];

    public QuerySessionResult() {
        super();
    }

    public QuerySessionResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /** The answer of the box as 32-bit words. */
    public void setBitmapStream(int[] bitmapStream) {
        this.bitmapStream = bitmapStream == null ? new int[0] : bitmapStream;
    }

    protected int[] getBitmapStream() {
        return bitmapStream;
    }
}
