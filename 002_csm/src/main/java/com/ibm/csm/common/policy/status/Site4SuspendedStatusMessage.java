package com.ibm.csm.common.policy.status;

/**
 * The role pair to the fourth site of a four-site session is suspended; with the Global Copy role
 * pair named, it is the one to restart.
 */
public class Site4SuspendedStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1344W";

    public Site4SuspendedStatusMessage(String rolePairName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName});
    }

    public Site4SuspendedStatusMessage(String rolePairName, String gcRolePairName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName, gcRolePairName});
    }
}
