/*
 * Files the message under the role pair name, which is also its only insert.
 */
package com.ibm.csm.common.policy.status;

/**
 * A Safeguarded Copy backup is being prepared.
 */
public class PreparingBackupMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1353I";

    public PreparingBackupMessage(String rolePairName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName});
    }
}
