/*
 * Wraps the hardware-specific details of a named sequence of a session as a command result. The
 * message-key constructor leaves both names null, and seqSpecifics stays null until it is set,
 * because the setter stores null as given.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

/**
 * The details of the sequences (role pairs) of a session.
 */
public class SequenceSpecificsResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private String sequenceName;

    private String sessionName;

    private SequenceSpecifics[] seqSpecifics;

    public SequenceSpecificsResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public SequenceSpecificsResult(String sequenceName, String sessionName) {
        super();
        this.sequenceName = sequenceName;
        this.sessionName = sessionName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public SequenceSpecifics[] getSeqSpecifics() {
        return seqSpecifics;
    }

    public void setSeqSpecifics(SequenceSpecifics[] seqSpecifics) {
        this.seqSpecifics = seqSpecifics;
    }
}
