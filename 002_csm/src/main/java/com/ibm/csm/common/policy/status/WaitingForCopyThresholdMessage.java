package com.ibm.csm.common.policy.status;

/**
 * The role pair waits until its copy reaches the given percentage.
 */
public class WaitingForCopyThresholdMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1346I";

    public WaitingForCopyThresholdMessage(String rolePairName, int percent) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName, String.valueOf(percent)});
    }
}
