package com.ibm.csm.server.connections;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.results.CmdResult;

/**
 * A failure of a host connection, carrying the message that tells the user why.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final CmdResult cmdResult;

    public ConnectionException(String msgKey, String... inserts) {
        super(msgKey);
        cmdResult = new CmdResult(msgKey, inserts);
    }

    /**
     * A failure on the connection of the given descriptor; the message names the host.
     */
    public ConnectionException(ConnectionDescriptor descriptor, String msgKey, Throwable cause) {
        super(msgKey, cause);
        cmdResult = new CmdResult(msgKey, descriptor.getConnectionHostnameRepresentation());
    }

    public CmdResult getCmdResult() {
        return cmdResult;
    }
}
