package com.ibm.csm.common.policy.status;

/**
 * A role pair of a multi-target session is failed over, so the session runs with one target less.
 */
public class MultiTargetFailedOverStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1336W";

    public MultiTargetFailedOverStatusMessage(String rolePairName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName});
    }
}
