package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The change recording bitmaps of several volumes, a result per volume.
 */
public class QueryCSBitmapsResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    public QueryCSBitmapsResult() {
        super("IWNH1000I", new String[0]);
    }

    public QueryCSBitmapsResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /** The results per part; set with {@link #setTheResults(QueryCSBitmapResult[])}. */
    @Override
    public QueryCSBitmapResult[] getTheResults() {
        return (QueryCSBitmapResult[]) super.getTheResults();
    }

    public void setTheResults(QueryCSBitmapResult[] theResults) {
        super.setTheResults(theResults);
    }
}
