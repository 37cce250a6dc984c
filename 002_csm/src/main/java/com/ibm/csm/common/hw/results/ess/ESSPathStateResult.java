package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The PPRC paths of an LSS as the box reports them, with a result per LSS that failed.
 */
public class ESSPathStateResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private ESSPathIdentification[] thePaths = new ESSPathIdentification[0];

    public ESSPathStateResult() {
        super("IWNH1000I", new String[0]);
    }

    public ESSPathStateResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public ESSPathStateResult(ESSPathIdentification[] thePaths) {
        super("IWNH1000I", new String[0]);
        this.thePaths = thePaths;
    }

    public ESSPathIdentification[] getThePaths() {
        return thePaths;
    }

    public void setThePaths(ESSPathIdentification[] thePaths) {
        this.thePaths = thePaths;
    }

    /** The results per part; set with {@link #setTheResults(ESSPathStateResult[])}. */
    @Override
    public ESSPathStateResult[] getTheResults() {
        return (ESSPathStateResult[]) super.getTheResults();
    }

    public void setTheResults(ESSPathStateResult[] theResults) {
        super.setTheResults(theResults);
    }
}
