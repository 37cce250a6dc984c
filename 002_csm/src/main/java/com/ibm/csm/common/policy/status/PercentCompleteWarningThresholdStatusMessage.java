/*
 * Files the message under the role pair name, with the role pair, the session and the threshold as
 * inserts. It keeps the threshold so that getThresholdLevel reports it instead of the base value
 * of 0.
 */
package com.ibm.csm.common.policy.status;

/**
 * The copy of a role pair has not reached its percent-complete threshold.
 */
public class PercentCompleteWarningThresholdStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1339W";

    public PercentCompleteWarningThresholdStatusMessage(String sessionName, String rolePairName, int threshold) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName, sessionName, String.valueOf(threshold)});
        setSessionName(sessionName);
        this.threshold = threshold;
    }

    private final int threshold;

    @Override
    public int getThresholdLevel() {
        return threshold;
    }
}
