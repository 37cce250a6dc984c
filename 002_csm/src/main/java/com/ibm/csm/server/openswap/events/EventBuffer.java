package com.ibm.csm.server.openswap.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.Packet;

/**
 * Keeps the events that the AIX hosts of a session send while its configuration is loaded, so
 * that they are handled afterwards, in order.
 */
public class EventBuffer implements ConnectionEventListener {

    private final String sessionName;
    private Collection<Connection> connections = new ArrayList<Connection>();
    private final List<BufferedEvent> events = new ArrayList<BufferedEvent>();
    private boolean buffering = false;

    public EventBuffer(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setConnections(Collection<Connection> connections) {
        this.connections = new ArrayList<Connection>(connections);
    }

    /**
     * Starts keeping the events of the connections.
     *
     * @param listener the listener that receives them directly, and drops them meanwhile
     */
    public synchronized void startBuffering(ConnectionEventListener listener) {
        Log.debug(this, "startBuffering", sessionName + " buffers events for " + listener);
        buffering = true;
        for (Connection c : connections) {
            c.addEventListener(this);
        }
    }

    public synchronized void stopBuffering() {
        buffering = false;
        for (Connection c : connections) {
            c.removeEventListener(this);
        }
    }

    public synchronized void event(Connection connection, Packet packet) {
        if (buffering) {
            events.add(new BufferedEvent(connection, packet));
        }
    }

    public synchronized List<BufferedEvent> getBufferedEvents() {
        return new ArrayList<BufferedEvent>(events);
    }
}
