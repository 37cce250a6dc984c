package com.ibm.csm.common.hw.base.svc;

/**
 * A consistency group of synchronous remote copy relationships on an SVC cluster.
 */
public class SVCSyncConsistencyGroup extends SVCRemoteCopyConsistencyGroup {

    private static final long serialVersionUID = 1L;

    public SVCSyncConsistencyGroup(String systemName, String systemConsistencyGroupID) {
        super(systemName, systemConsistencyGroupID);
    }
}
