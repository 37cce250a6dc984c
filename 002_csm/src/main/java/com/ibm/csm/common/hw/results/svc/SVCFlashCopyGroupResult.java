package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;

/**
 * The result of a command on a FlashCopy consistency group of an SVC cluster.
 */
public class SVCFlashCopyGroupResult extends SVCConsistencyGroupResult {

    private static final long serialVersionUID = 1L;

    public SVCFlashCopyGroupResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public SVCFlashCopyGroupResult(SVCFCConsistencyGroup consistencyGroup) {
        super(consistencyGroup);
    }
}
