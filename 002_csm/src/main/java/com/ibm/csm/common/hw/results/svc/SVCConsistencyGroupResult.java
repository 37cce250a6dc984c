package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The result of a command on a consistency group of an SVC cluster, with the group as the cluster has it after the command.
 */
public class SVCConsistencyGroupResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private SVCConsistencyGroup consistencyGroup;

    public SVCConsistencyGroupResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public SVCConsistencyGroupResult(SVCConsistencyGroup consistencyGroup) {
        super("IWNH1000I", new String[0]);
        this.consistencyGroup = consistencyGroup;
    }

    public SVCConsistencyGroupResult(String msgKey, String[] inserts, SVCConsistencyGroup consistencyGroup) {
        super(msgKey, inserts);
        this.consistencyGroup = consistencyGroup;
    }

    public SVCConsistencyGroup getConsistencyGroup() {
        return consistencyGroup;
    }
}
