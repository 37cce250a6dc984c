package com.ibm.csm.common.policy.status;

/**
 * The role pair waits for the first pass of its initial copy.
 */
public class WaitingForInitialCopyStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1347I";

    public WaitingForInitialCopyStatusMessage(String rolePairName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName});
    }
}
