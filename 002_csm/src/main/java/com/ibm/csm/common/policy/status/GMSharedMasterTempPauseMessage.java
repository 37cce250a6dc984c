package com.ibm.csm.common.policy.status;

/**
 * The Global Mirror master shared with other sessions is paused for a while.
 */
public class GMSharedMasterTempPauseMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1351W";

    public GMSharedMasterTempPauseMessage(String sessionName, String rolePairName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName, sessionName});
        setSessionName(sessionName);
    }
}
