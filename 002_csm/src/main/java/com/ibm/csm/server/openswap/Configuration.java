/*
 * Collects, for each host connection, the response code and the reported sessions of one
 * configuration command, then answers which hosts succeeded and whether any failed. addResponse
 * records or replaces a connection's answer in both maps together, and removeConnection drops it
 * from both, so the two maps keep the same keys. Every method synchronizes on the instance.
 */
package com.ibm.csm.server.openswap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.openswap.comm.msg.ResponseCode;

/**
 * What the AIX hosts answered to a configuration command: a response code and the sessions each
 * reports.
 */
public class Configuration<P> {

    /**
     * Linked maps keep the order in which hosts answered, and getResponseCodeMap and
     * getActiveConnections return them in that order.
     */
    private final Map<Connection, ResponseCode> responseCodes = new LinkedHashMap<Connection, ResponseCode>();
    private final Map<Connection, Collection<Session<P>>> sessions = new LinkedHashMap<Connection, Collection<Session<P>>>();

    /**
     * A second answer from the same connection replaces the first. The reported sessions are
     * copied into a new list, and null becomes an empty list.
     */
    public synchronized void addResponse(Connection connection, ResponseCode code, Iterable<Session<P>> reported) {
        responseCodes.put(connection, code);
        Collection<Session<P>> list = new ArrayList<Session<P>>();
        if (reported != null) {
            for (Session<P> s : reported) {
                list.add(s);
            }
        }
        sessions.put(connection, list);
    }

    public synchronized Map<Connection, ResponseCode> getResponseCodeMap() {
        return new LinkedHashMap<Connection, ResponseCode>(responseCodes);
    }

    /**
     * Returns the stored list itself, or an empty list for a connection that never answered.
     */
    public synchronized Collection<Session<P>> getSessions(Connection connection) {
        Collection<Session<P>> list = sessions.get(connection);
        return list == null ? Collections.<Session<P>>emptyList() : list;
    }

    /** @return the connections that carried out the command */
    public synchronized Collection<Connection> getActiveConnections() {
        Collection<Connection> active = new ArrayList<Connection>();
        for (Map.Entry<Connection, ResponseCode> e : responseCodes.entrySet()) {
            if (e.getValue() == ResponseCode.Success) {
                active.add(e.getKey());
            }
        }
        return active;
    }

    public synchronized void removeConnection(Connection connection) {
        responseCodes.remove(connection);
        sessions.remove(connection);
    }

    /** @return true if a host refused or failed the command */
    public synchronized boolean hasFailedPrerequisiteChecks() {
        // Returns false when no response has been recorded.
        for (ResponseCode code : responseCodes.values()) {
            if (code != ResponseCode.Success) {
                return true;
            }
        }
        return false;
    }
}
