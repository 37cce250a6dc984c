package com.ibm.csm.common.policy.status;

/**
 * The role pair waits until its pairs are prepared.
 */
public class WaitingForPreparedMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1348I";

    public WaitingForPreparedMessage(String rolePairName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName});
    }
}
