package com.ibm.csm.server.session;

/**
 * A session failure that carries a message ID and its inserts, which callers turn into a CmdResult.
 */
public class RMException extends Exception {

    private static final long serialVersionUID = 1L;

    public String msgID;

    public String[] inserts;

    public RMException() {
        this("IWNR2999E", new String[0]);
    }

    public RMException(String messageID, String[] inserts) {
        super(messageID);
        this.msgID = messageID;
        this.inserts = inserts == null ? new String[0] : inserts;
    }

    public String getMessageID() {
        return msgID;
    }

    public String[] getInserts() {
        return inserts;
    }
}
