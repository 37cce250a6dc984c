package com.ibm.csm.server.session.notification;

import com.ibm.csm.common.results.CmdResult;

/**
 * The message of an alert: its ID and the names of the alert variables that are its inserts.
 */
public class MsgNotificationInfo {

    private final String msgID;

    private final String[] hashNames;

    public MsgNotificationInfo(String msgID, String[] hashNames) {
        this.msgID = msgID;
        this.hashNames = hashNames;
    }

    public String getMsgID() {
        return msgID;
    }

    public String[] getHashNames() {
        return hashNames;
    }

    public int getNumVars() {
        return hashNames.length;
    }

    /**
     * @return the message's text (RMMessages) with the given inserts
     */
    public String getMessageString(String[] inserts) {
        return new CmdResult(msgID, inserts, null).toString("RMMessages");
    }
}
