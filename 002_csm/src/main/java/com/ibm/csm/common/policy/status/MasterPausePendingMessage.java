/*
 * Builds a pending-pause message filed under the role pair name. Its four inserts are, in order,
 * the role pair, the session, the ESS session ID and the timestamp formatted by RMUtil.
 */
package com.ibm.csm.common.policy.status;

import com.ibm.csm.common.RMUtil;

import java.util.Date;

/**
 * A pause of the Global Mirror master is pending.
 */
public class MasterPausePendingMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1352I";

    public MasterPausePendingMessage(String sessionName, String essSessionID, Date timestamp, String rolePairName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName, sessionName, essSessionID, RMUtil.getFormattedDate(timestamp)});
        setSessionName(sessionName);
    }
}
