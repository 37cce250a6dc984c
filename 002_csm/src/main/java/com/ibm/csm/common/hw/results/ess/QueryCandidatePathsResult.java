/*
 * Carries the port pairs that PPRC paths between two LSSs could use inside a command result. The
 * no-argument constructor sets a fixed message key with no inserts and leaves the paths to the
 * setter.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.base.ess.ESSPPRCCandidatePath;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The port pairs over which PPRC paths could be established between two LSSs.
 */
public class QueryCandidatePathsResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    /**
     * Empty rather than null by default, so a result whose paths were never set yields zero pairs;
     * the setter stores whatever it gets, null included.
     */
    private ESSPPRCCandidatePath[] candidatePaths = new ESSPPRCCandidatePath[0];

    public QueryCandidatePathsResult() {
        super("IWNH1000I", new String[0]);
    }

    public QueryCandidatePathsResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public ESSPPRCCandidatePath[] getCandidatePaths() {
        return candidatePaths;
    }

    public void setCandidatePaths(ESSPPRCCandidatePath[] candidatePaths) {
        this.candidatePaths = candidatePaths;
    }
}
