package com.ibm.csm.common.policy.status;

/**
 * The role pair waits until its pairs have joined the Global Mirror session.
 */
public class WaitingToJoinStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1350I";

    public WaitingToJoinStatusMessage(String rolePairName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName});
    }
}
