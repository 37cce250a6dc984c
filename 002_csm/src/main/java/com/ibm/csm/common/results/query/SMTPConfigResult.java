/*
 * Carries the mail server and reply-to address for alerts as a resource-manager command result.
 * The message-key constructor makes a result without these values, and both fields stay null until
 * they are set.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.common.results.RMCmdResult;

/**
 * The mail server alerts are sent through, and the reply-to address of the alerts.
 */
public class SMTPConfigResult extends RMCmdResult {

    private static final long serialVersionUID = 1L;

    private HostPort smtpServer;

    private String replyto;

    public SMTPConfigResult() {
        super();
    }

    public SMTPConfigResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /**
     * Builds a result with no message key that carries only the configuration.
     */
    public SMTPConfigResult(HostPort smtpServer, String replyto) {
        super();
        this.smtpServer = smtpServer;
        this.replyto = replyto;
    }

    public HostPort getSMTPServer() {
        return smtpServer;
    }

    public void setSMTPServer(HostPort smtpServer) {
        this.smtpServer = smtpServer;
    }

    public String getReplyto() {
        return replyto;
    }

    public void setReplyto(String replyto) {
        this.replyto = replyto;
    }
}
