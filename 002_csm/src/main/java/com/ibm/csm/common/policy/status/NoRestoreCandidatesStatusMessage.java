package com.ibm.csm.common.policy.status;

/**
 * A Snapshot session has no snapshot group it could be restored from.
 */
public class NoRestoreCandidatesStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1337W";

    public NoRestoreCandidatesStatusMessage() {
        super("NoRestoreCandidates", null, MSG_KEY);
    }
}
