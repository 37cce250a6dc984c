/*
 * Keeps the node connections of one device in a copy-on-write list, so connect, status checks and
 * command dispatch iterate over a stable snapshot even while nodes are added. addConnection links
 * each node back to the pool. Nodes call notifyListeners on state changes, which reach the event
 * service once setEventService has been called. Commands and isConnected use the first node, in
 * the order added, that reports itself connected.
 */
package com.ibm.replication.hw.xiv;

import com.ibm.replication.hw.xiv.commands.XMLCommand;
import com.ibm.replication.hw.xiv.event.EventServiceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

/**
 * The node connections of one device. Commands go to the first connected node; state changes of
 * a node are passed on to the client's event service.
 */
public class ConnectionPool {

    /**
     * Iterating this list takes no lock and never throws ConcurrentModificationException.
     */
    private final List<XIVNodeConnection> connections = new CopyOnWriteArrayList<XIVNodeConnection>();

    /**
     * Volatile, so a service set on one thread is seen by nodes that notify from another.
     */
    private volatile EventServiceImpl eventService;

    public void addConnection(XIVNodeConnection connection) {
        // The back link is set before the node joins the list, so the node can report to this pool
        // as soon as it is visible.
        connection.setConnectionPool(this);
        connections.add(connection);
    }

    public void setEventService(EventServiceImpl eventService) {
        this.eventService = eventService;
    }

    /**
     * Connects every node; succeeds when at least one connects, else throws the last failure.
     */
    public void connect() throws IOException, TimeoutException, AuthenticationException, XIVException {
        IOException ioe = null;
        TimeoutException toe = null;
        XIVException xe = null;
        boolean connected = false;
        // Every node is tried, even after one succeeds, so all reachable nodes end up connected.
        for (XIVNodeConnection connection : connections) {
            try {
                connection.connect();
                connected = true;
            } catch (IOException e) {
                ioe = e;
            } catch (TimeoutException e) {
                toe = e;
            } catch (XIVException e) {
                xe = e;
            }
        }
        if (connected) {
            return;
        }
        // An XIVException, which includes AuthenticationException, outranks a timeout, and a
        // timeout outranks an IOException. If one node times out and another refuses the login,
        // the login failure is thrown. Within each kind, the failure of the last node tried wins.
        if (xe != null) {
            throw xe;
        }
        if (toe != null) {
            throw toe;
        }
        if (ioe != null) {
            throw ioe;
        }
        // Reached only when the pool holds no nodes.
        throw new XIVIOException("No node connections");
    }

    public void disconnect() {
        for (XIVNodeConnection connection : connections) {
            connection.disconnect();
        }
    }

    public boolean isConnected() {
        return getConnectedNode() != null;
    }

    private XIVNodeConnection getConnectedNode() {
        for (XIVNodeConnection connection : connections) {
            if (connection.isConnected()) {
                return connection;
            }
        }
        return null;
    }

    /**
     * @return the first connected node
     * @throws XIVIOException when no node is connected
     */
    public XIVNodeConnection getConnection() throws XIVIOException {
        XIVNodeConnection connection = getConnectedNode();
        if (connection == null) {
            // Nothing reconnects here; the caller gets the exception and must connect again.
            throw new XIVIOException("No connected node");
        }
        return connection;
    }

    public <T> T executeCommand(XMLCommand<T> command) throws XIVException {
        return getConnection().executeCommand(command);
    }

    public Collection<NodeConnectionInfo> getNodeConnectionInfo() {
        Collection<NodeConnectionInfo> infos = new ArrayList<NodeConnectionInfo>();
        for (XIVNodeConnection connection : connections) {
            infos.add(connection.getNodeConnectionInfo());
        }
        return infos;
    }

    /**
     * Called by a node connection when it becomes connected or disconnected.
     */
    public void notifyListeners(ConnectionState state) {
        // Read once into a local, so a concurrent setEventService(null) cannot slip in between the
        // check and the call.
        EventServiceImpl service = eventService;
        if (service != null) {
            service.connectionStateChanged(state);
        }
    }
}
