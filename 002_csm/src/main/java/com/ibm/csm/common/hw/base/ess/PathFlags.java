package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * Flags of the ESS path (establish/remove) commands and the session and sequence they are issued for.
 */
public class PathFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    private String sessionName;

    private String sequenceName;

    /** Whether the results of a path command are logged; they are unless a caller turns it off. */
    private boolean logPathResults = true;

    public PathFlags(int command) {
        super(command);
    }

    public PathFlags(int command, int[] options) {
        super(command, options);
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public void setLogPathResults(boolean logPathResults) {
        this.logPathResults = logPathResults;
    }
}
