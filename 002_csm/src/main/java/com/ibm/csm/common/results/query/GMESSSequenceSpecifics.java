package com.ibm.csm.common.results.query;

import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResult;

/**
 * Details of a Global Mirror sequence on ESS and DS: the status of its Global Mirror master.
 */
public class GMESSSequenceSpecifics extends SequenceSpecifics {

    private static final long serialVersionUID = 1L;

    private final QueryAsyncMasterStatusResult gmSpecifics;

    public GMESSSequenceSpecifics(QueryAsyncMasterStatusResult gmSpecifics) {
        this.gmSpecifics = gmSpecifics;
    }

    public QueryAsyncMasterStatusResult getGMSpecifics() {
        return gmSpecifics;
    }

    @Override
    public String toString() {
        return "[" + gmSpecifics + "]";
    }
}
