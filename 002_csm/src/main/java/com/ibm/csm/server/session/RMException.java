package com.ibm.csm.server.session;

/**
 * A session failure that carries a message ID and its inserts, which callers turn into a CmdResult.
 */
public class RMException extends Exception {

    private static final long serialVersionUID = 1L;

    private String messageID;

    private String[] inserts;

    public RMException() {
        this("IWNR2999E", new String[0]);
    }

    public RMException(String messageID, String[] inserts) {
        super(messageID);
        this.messageID = messageID;
        this.inserts = inserts == null ? new String[0] : inserts;
    }

    public String getMessageID() {
        return messageID;
    }

    public String[] getInserts() {
        return inserts;
    }
}
