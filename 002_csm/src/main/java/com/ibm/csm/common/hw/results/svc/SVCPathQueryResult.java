/*
 * Holds SVC cluster partnerships as path identifications. For a query over several clusters it
 * also holds nested results of its own type, one per cluster, kept in its own typed field. Both
 * arrays start empty and the setters replace them.
 */
package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.results.HWCmdResult;

/**
 * The partnerships of SVC clusters, with a result per cluster queried.
 */
public class SVCPathQueryResult extends HWCmdResult {

    private static final long serialVersionUID = 1L;

    private SVCPathIdentification[] thePaths = new SVCPathIdentification[0];

    /**
     * getThePaths returns only this result's own paths, so gathering the paths of every cluster
     * means also walking this array.
     */
    private SVCPathQueryResult[] theResults = new SVCPathQueryResult[0];

    public SVCPathQueryResult() {
        super();
    }

    public SVCPathQueryResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public SVCPathIdentification[] getThePaths() {
        return thePaths;
    }

    public void setThePaths(SVCPathIdentification[] thePaths) {
        this.thePaths = thePaths;
    }

    public SVCPathQueryResult[] getTheResults() {
        return theResults;
    }

    public void setTheResults(SVCPathQueryResult[] theResults) {
        this.theResults = theResults;
    }
}
