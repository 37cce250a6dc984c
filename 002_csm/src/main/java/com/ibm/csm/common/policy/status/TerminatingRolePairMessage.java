/*
 * Files the message under the role pair name, which is its only insert.
 */
package com.ibm.csm.common.policy.status;

/**
 * The role pair is being terminated.
 */
public class TerminatingRolePairMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1345I";

    public TerminatingRolePairMessage(String rolePairName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName});
    }
}
