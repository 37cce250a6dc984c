package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;

/**
 * The result of a command on a remote copy consistency group of an SVC cluster.
 */
public class SVCRemoteCopyGroupResult extends SVCConsistencyGroupResult {

    private static final long serialVersionUID = 1L;

    public SVCRemoteCopyGroupResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public SVCRemoteCopyGroupResult(SVCRemoteCopyConsistencyGroup consistencyGroup) {
        super(consistencyGroup);
    }

    public SVCRemoteCopyGroupResult(String msgKey, String[] inserts, SVCRemoteCopyConsistencyGroup consistencyGroup) {
        super(msgKey, inserts, consistencyGroup);
    }
}
