package com.ibm.csm.common.policy.status;

/**
 * The RPO of an XIV asynchronous mirror lags behind its schedule.
 */
public class RpoLaggingMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1343W";

    public RpoLaggingMessage(String sessionName, String rolePairName, int schedule) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName, sessionName, String.valueOf(schedule)});
        setSessionName(sessionName);
    }
}
