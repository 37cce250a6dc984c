package com.ibm.csm.common.policy.status;

/**
 * The background copy of a FlashCopy role pair is running.
 */
public class BackgroundCopyIsRunningMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1332I";

    public BackgroundCopyIsRunningMessage(String rolePairName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName});
    }
}
