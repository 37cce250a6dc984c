/*
 * Holds the connections a session uses, keyed by descriptor, and keeps the shared listener
 * registered on exactly those. setConnections and clear unregister the listener before dropping
 * connections, and remove unregisters it from the one it drops. Every method synchronizes on the
 * instance.
 */
package com.ibm.csm.server.openswap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionEventListener;

/**
 * The AIX host connections a session uses. The listener (its engine) receives the events of
 * exactly these connections.
 */
public class ConnectionSet {

    private final ConnectionEventListener listener;
    private final Map<ConnectionDescriptor, Connection> connections = new LinkedHashMap<ConnectionDescriptor, Connection>();

    public ConnectionSet(ConnectionEventListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing first unregisters the listener from the previous set, so connections left out stop
     * sending events to it.
     */
    public synchronized void setConnections(Collection<Connection> newConnections) {
        clear();
        for (Connection c : newConnections) {
            connections.put(c.getDescriptor(), c);
            c.addEventListener(listener);
        }
    }

    /**
     * Scans the values, unlike the key lookup by descriptor below.
     */
    public synchronized boolean contains(Connection connection) {
        return connections.containsValue(connection);
    }

    public synchronized boolean contains(ConnectionDescriptor descriptor) {
        return connections.containsKey(descriptor);
    }

    public synchronized void remove(ConnectionDescriptor descriptor) {
        Connection c = connections.remove(descriptor);
        if (c != null) {
            c.removeEventListener(listener);
        }
    }

    public synchronized void clear() {
        for (Connection c : connections.values()) {
            c.removeEventListener(listener);
        }
        connections.clear();
    }

    /**
     * Returns a copy, so callers can iterate while the set changes.
     */
    public synchronized Collection<Connection> getConnections() {
        return new java.util.ArrayList<Connection>(connections.values());
    }

    public synchronized boolean isEmpty() {
        return connections.isEmpty();
    }
}
