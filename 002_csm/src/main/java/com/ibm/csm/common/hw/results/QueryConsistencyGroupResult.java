/*
 * Wraps one ConsistencyGroup and the name of the answering cluster inside a CommandResult. The
 * group is fixed at construction, while the cluster is filled in afterward through its setter.
 */
package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.ConsistencyGroup;

/**
 * The consistency group a query found, and the cluster that answered.
 */
public class QueryConsistencyGroupResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private ConsistencyGroup theConsistencyGroup;

    /**
     * Null until setQueriedCluster is called; no constructor sets it.
     */
    private String queriedCluster;

    /**
     * Leaves both the group and the cluster null.
     */
    public QueryConsistencyGroupResult() {
        super();
    }

    public QueryConsistencyGroupResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public QueryConsistencyGroupResult(ConsistencyGroup theConsistencyGroup) {
        super("IWNH1000I", new String[0]);
        this.theConsistencyGroup = theConsistencyGroup;
    }

    public ConsistencyGroup getTheConsistencyGroup() {
        return theConsistencyGroup;
    }

    public String getQueriedCluster() {
        return queriedCluster;
    }

    public void setQueriedCluster(String queriedCluster) {
        this.queriedCluster = queriedCluster;
    }
}
