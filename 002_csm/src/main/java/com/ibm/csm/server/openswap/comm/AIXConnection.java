/*
 * Keeps one socket to an AIX host and runs many requests over it at once. send gives each request
 * a new id, parks a one-element slot array in pending under that id, writes the packet and waits
 * on the slot. A daemon Reader thread reads every incoming packet: it fills and wakes the slot of
 * the response with a matching id, and hands any packet that is not a response to the listeners.
 * connectionMutex guards socket and out, and with them connect, disconnect, every write and the
 * reader's cleanup. close wakes every waiting request, so it fails at once instead of waiting out
 * RESPONSE_TIMEOUT. A write with no open stream connects first.
 */
package com.ibm.csm.server.openswap.comm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;

/**
 * The connection to an AIX host that runs HyperSwap for open systems. Requests are answered by
 * responses with the same id; packets the host sends on its own are events for the listeners.
 */
public class AIXConnection extends Connection {

    /** How long a request waits for its response, in ms (openswap.response.timeout). */
    private static final long RESPONSE_TIMEOUT = Long.parseLong(CSMConfiguration.get("openswap.response.timeout", "60000"));

    /**
     * A copy-on-write list lets the reader thread loop over listeners while others add or remove
     * them.
     */
    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();
    /**
     * Maps a request id to its one-element slot. The slot is both the lock send waits on and the
     * place the reader puts the response. An entry lives only while its send runs.
     */
    private final Map<Integer, Packet[]> pending = new ConcurrentHashMap<Integer, Packet[]>();
    /**
     * Ids start at 1 and grow by one for every request, sendAndForget included. After
     * Integer.MAX_VALUE they wrap to negative values.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Object connectionMutex = new Object();
    private Socket socket;
    private DataOutputStream out;

    public AIXConnection(OpenSwapConnection descriptor) {
        super(descriptor);
    }

    private String hostIdentifier() {
        return "AIX:" + getDescriptor().getSocketAddress();
    }

    @Override
    public void connect() throws ConnectionException {
        synchronized (connectionMutex) {
            // Already connected, so it returns at once without opening a second socket or reader.
            if (socket != null) {
                return;
            }
            setStatus(ConnectionStatus.Connecting, null);
            InetSocketAddress address = getDescriptor().getSocketAddress();
            try {
                Socket s = new Socket(address.getHostString(), address.getPort());
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                socket = s;
                // The reader keeps its own socket reference, so a reader left over from an earlier
                // socket can tell it no longer owns the connection.
                Thread reader = new Thread(new Reader(s), "AIXConnection " + address);
                reader.setDaemon(true);
                reader.start();
            } catch (IOException ex) {
                Log.exception(this, "connect", ex);
                ConnectionException cex = new ConnectionException("IWNR7043E", hostIdentifier());
                setStatus(ConnectionStatus.Disconnected, cex);
                throw cex;
            }
            // Connected is set only once the reader is running, so responses can already be
            // received.
            setStatus(ConnectionStatus.Connected, null);
        }
    }

    @Override
    public void disconnect(boolean stopInstance) {
        synchronized (connectionMutex) {
            close();
            // stopInstance chooses Inactive over Disconnected as the final status.
            setStatus(stopInstance ? ConnectionStatus.Inactive : ConnectionStatus.Disconnected, null);
        }
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                Log.exception(this, "close", ex);
            }
            socket = null;
            out = null;
        }
        // Wakes every waiting send. With socket now null their wait loops end, and they throw
        // IWNR7008E.
        for (Packet[] slot : pending.values()) {
            synchronized (slot) {
                slot.notifyAll();
            }
        }
    }

    @Override
    public Packet send(Packet request) throws ConnectionException {
        int id = nextId.getAndIncrement();
        Packet[] slot = new Packet[1];
        // Registered before the write, so a response that arrives right after the write still
        // finds its slot.
        pending.put(id, slot);
        try {
            write(request.withId(id));
            // The deadline is set after the write, and each pass waits only the time left.
            // Example: with 60000 ms and a wake-up after 20000 ms that brought no response, the
            // next wait is 40000 ms.
            long end = System.currentTimeMillis() + RESPONSE_TIMEOUT;
            synchronized (slot) {
                // The loop ends on a response, a closed socket (socket is null) or the deadline.
                while (slot[0] == null && socket != null) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    slot.wait(left);
                }
            }
            // Timing out and losing the connection both end here with IWNR7008E.
            if (slot[0] == null) {
                throw new ConnectionException("IWNR7008E", hostIdentifier());
            }
            return slot[0];
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ConnectionException("IWNR7008E", hostIdentifier());
        } finally {
            // Removed in every case, so a late response finds no slot and the reader drops it.
            pending.remove(id);
        }
    }

    @Override
    public void sendAndForget(Packet action) throws ConnectionException {
        // No slot is registered, so the reader drops any response to this packet.
        write(action.withId(nextId.getAndIncrement()));
    }

    /**
     * Writing under the mutex stops packets from concurrent senders from mixing on the stream.
     * connect takes the same lock, which Java allows because monitors are reentrant.
     */
    private void write(Packet packet) throws ConnectionException {
        synchronized (connectionMutex) {
            if (out == null) {
                connect();
            }
            try {
                packet.write(out);
            } catch (IOException ex) {
                Log.exception(this, "write", ex);
                ConnectionException cex = new ConnectionException("IWNR7011E", hostIdentifier());
                // Closing wakes every pending request, since none of their responses can arrive on
                // this socket any more.
                close();
                setStatus(ConnectionStatus.Disconnected, cex);
                throw cex;
            }
        }
    }

    @Override
    public void addEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean heartbeat() throws ConnectionException {
        // Any response counts as a live host. A missing one surfaces as the ConnectionException
        // from send, so the method never returns false.
        send(new Packet(Header.MessageType.HEARTBEAT, null));
        return true;
    }

    @Override
    public List<String> getSessions() throws ConnectionException {
        Packet response = send(new Packet(Header.MessageType.GET_SESSIONS, null));
        List<String> sessions = new ArrayList<String>();
        try {
            DataInputStream in = response.getPayloadInput();
            // The payload is an int count followed by that many UTF strings. A count of zero or
            // less gives an empty list.
            for (int n = in.readInt(); n > 0; n--) {
                sessions.add(in.readUTF());
            }
        } catch (IOException ex) {
            throw new ConnectionException("IWNR7008E", hostIdentifier());
        }
        return sessions;
    }

    @Override
    public void removeSession(final String sessionID) throws ConnectionException {
        send(new Packet(Header.MessageType.REMOVE_SESSION, new Packet.PayloadWriter() {
            protected void write(DataOutputStream data) throws IOException {
                data.writeUTF(sessionID);
            }
        }.toBytes()));
    }

    @Override
    public ConnectionResult getConnectionInfo() {
        ConnectionResult result = new ConnectionResult(getDescriptor());
        if (!isConnected()) {
            // only a connected host is asked: asking would start a connect, also from within one
            return result;
        }
        try {
            // If asking fails, the result is returned without sessions and the failure is only
            // logged.
            result.setAssociatedSessions(getSessions());
        } catch (ConnectionException ex) {
            Log.exception(this, "getConnectionInfo", ex);
        }
        return result;
    }

    /** Reads what the host sends: responses wake their request, the rest go to the listeners. */
    private class Reader implements Runnable {
        private final Socket s;

        Reader(Socket s) {
            this.s = s;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (true) {
                    Packet packet = Packet.read(in);
                    // Only responses are matched to requests, by id. No slot means the requester
                    // has given up or did not wait, and the packet is dropped.
                    if (packet.getHeader().isResponse()) {
                        Packet[] slot = pending.get(packet.getHeader().getId());
                        if (slot != null) {
                            synchronized (slot) {
                                // Set and notified under the slot's lock, the same lock send waits
                                // on, so the waiter always sees the packet.
                                slot[0] = packet;
                                slot.notifyAll();
                            }
                        }
                    } else {
                        // Listeners run on this reader thread, so a slow listener holds up every
                        // response behind it.
                        for (ConnectionEventListener listener : listeners) {
                            listener.event(AIXConnection.this, packet);
                        }
                    }
                }
            } catch (Exception ex) {
                synchronized (connectionMutex) {
                    // Cleans up only if this reader's socket is still the current one. A reader of
                    // a socket that has since been replaced leaves the new connection alone.
                    if (socket == s) {
                        Log.exception(AIXConnection.this, "run", ex);
                        close();
                        setStatus(ConnectionStatus.Disconnected, new ConnectionException("IWNR7008E", hostIdentifier()));
                    }
                }
            }
        }
    }
}
