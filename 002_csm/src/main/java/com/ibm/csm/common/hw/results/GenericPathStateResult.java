/*
 * Carries a path query's outcome: the message key and inserts go to HWCmdResult, while the paths
 * and the failure reports are two arrays that start empty. A reader can loop over them without a
 * null check unless a constructor or setter stores null.
 */
package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.GenericPathIdentification;

/**
 * The paths between storage systems, with a failure report per storage system that could not be queried.
 */
public class GenericPathStateResult extends HWCmdResult {

    private static final long serialVersionUID = 1L;

    private GenericPathIdentification[] thePaths = new GenericPathIdentification[0];

    private GenericPathStateResult[] failureReport = new GenericPathStateResult[0];

    public GenericPathStateResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public GenericPathStateResult(GenericPathIdentification[] thePaths, String msgKey, String[] inserts) {
        super(msgKey, inserts);
        this.thePaths = thePaths;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public GenericPathIdentification[] getThePaths() {
        return thePaths;
    }

    public void setThePaths(GenericPathIdentification[] thePaths) {
        this.thePaths = thePaths;
    }

    public GenericPathStateResult[] getFailureReport() {
        return failureReport;
    }

    public void setFailureReport(GenericPathStateResult[] failureReport) {
        this.failureReport = failureReport;
    }
}
