/*
 * Files the message under the role pair name, with the role pair, the session, the RPO and the
 * threshold as inserts. The RPO lives only in the inserts, while the threshold is kept so that
 * getThresholdLevel returns it rather than 0.
 */
package com.ibm.csm.common.policy.status;

/**
 * The RPO of a Global Mirror role pair is above its warning threshold.
 */
public class RPOWarningThresholdStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1341W";

    public RPOWarningThresholdStatusMessage(String sessionName, String rolePairName, int rpo, int threshold) {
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
