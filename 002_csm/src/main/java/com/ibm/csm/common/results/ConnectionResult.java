/*
 * Reports on a host connection: the connection descriptor, the names of the sessions that use it,
 * and, for z/OS, the systems known under each identifier. Each constructor fills only some of
 * these parts. The message and the step results come from RMCmdResult, and the session list and
 * identifier map are filled in afterwards.
 */
package com.ibm.csm.common.results;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSIdentifier;
import com.ibm.csm.common.connections.ZOSSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The result of a command on a host connection: the connection, the sessions that use it, and for
 * z/OS the systems known under each identifier.
 */
public class ConnectionResult extends RMCmdResult {

    private static final long serialVersionUID = 1L;

    private ConnectionDescriptor connection;

    /**
     * Starts empty. The setter turns null into a new empty list, so this list is never null.
     */
    private List<String> associatedSessions = new ArrayList<String>();

    private HashMap<ZOSIdentifier, HashSet<ZOSSystem>> zosIdentifierMap = new HashMap<ZOSIdentifier, HashSet<ZOSSystem>>();

    /**
     * With no message key, CmdResult sets the key to null, so the result type is 0 (success).
     */
    public ConnectionResult(ConnectionDescriptor connection) {
        super();
        this.connection = connection;
    }

    /**
     * A result about the connection, with its host as the insert.
     */
    public ConnectionResult(ConnectionDescriptor connection, String msgKey) {
        // The single insert is the connection's host as the descriptor represents it. When the
        // connection is null, the insert is null instead of the call failing.
        this(connection, msgKey, new String[] { connection == null ? null : connection.getConnectionHostnameRepresentation() });
    }

    public ConnectionResult(ConnectionDescriptor connection, String msgKey, String[] inserts) {
        super(msgKey, inserts);
        this.connection = connection;
    }

    /**
     * Leaves the connection null, for results that are not about one connection.
     */
    public ConnectionResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /**
     * Keeps the given map as it is, in place of the empty one, with no null check.
     */
    public ConnectionResult(HashMap<ZOSIdentifier, HashSet<ZOSSystem>> zosIdentifierMap) {
        super();
        this.zosIdentifierMap = zosIdentifierMap;
    }

    public ConnectionDescriptor getConnection() {
        return connection;
    }

    public List<String> getAssociatedSessions() {
        return associatedSessions;
    }

    public void setAssociatedSessions(List<String> associatedSessions) {
        this.associatedSessions = associatedSessions == null ? new ArrayList<String>() : associatedSessions;
    }

    /**
     * Returns the live map, so changes made by the caller show in this result.
     */
    public HashMap<ZOSIdentifier, HashSet<ZOSSystem>> getZosIdentifierMap() {
        return zosIdentifierMap;
    }
}
