/*
 * Files the message under the role pair name, with the role pair, the session, the RPO and the
 * threshold as inserts. Only the threshold is kept as a field, and getThresholdLevel reports it
 * instead of the base value of 0.
 */
package com.ibm.csm.common.policy.status;

/**
 * The RPO of a Global Mirror role pair is above its severe threshold.
 */
public class RPOSevereThresholdStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1342E";

    public RPOSevereThresholdStatusMessage(String sessionName, String rolePairName, int rpo, int threshold) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName, sessionName, String.valueOf(rpo), String.valueOf(threshold)});
        setSessionName(sessionName);
        this.threshold = threshold;
    }

    private final int threshold;

    @Override
    public int getThresholdLevel() {
        return threshold;
    }
}
