/*
 * Keeps one session per NI server address and sends service calls over the first one still alive.
 * connect opens a Session per address. Each does the hello handshake, then starts a daemon reader
 * thread that hands replies to waiting callers through per-command slots, passes events to the
 * listener, and on losing the connection closes the session and reports HMC status 1. send numbers
 * the command, and call registers its slot, writes the command and waits; close wakes every
 * waiter. openFastCCWStream instead opens a session without reader and turns it into a byte
 * stream.
 */
package com.ibm.storage.ess.ni.communication.extensions.reliable;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.NIServices;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.NIEventListener;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.application.resource.NIGuiProtocols;
import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.command.extensions.NICommandID;
import com.ibm.storage.ess.ni.communication.connection.NIConnectionFactory;
import com.ibm.storage.ess.ni.communication.extensions.common.NIClientConnectionToken;
import com.ibm.storage.ess.ni.communication.extensions.common.NIConnectionCommunication;
import com.ibm.storage.ess.ni.communication.extensions.common.NIDisconnectionCommunication;
import com.ibm.storage.ess.ni.event.extensions.NIHMCConnectionStatusChangedEventImpl;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sessions to the NI servers over TLS sockets. Each session starts with an NIConnectionCommunication
 * that carries the user and the client's name; the server answers with the same object holding the
 * client's token or the reason it refused. Then the client writes NICommands, and the server writes
 * the replies (the same commands, with data or exception) and events, all as serialized objects.
 */
public class NIReliableCommunicationsClientImpl implements NIReliableCommunicationsClient {
    private static final Logger logger = NILoggerFactory.getLogger(NIReliableCommunicationsClientImpl.class);

    /** Milliseconds a service call waits for its reply. */
    private static final long COMMAND_TIMEOUT = 600000L;

    /**
     * Shared clients by key; guarded by the class lock, which getInstance holds as a static
     * synchronized method and disconnect takes explicitly.
     */
    private static final Map<String, NIReliableCommunicationsClientImpl> instances =
            new HashMap<String, NIReliableCommunicationsClientImpl>();

    /**
     * Grows when addPeerHMCConnection adds a new server; an address's list index is the hmcIndex
     * its sessions report.
     */
    private final List<InetAddress> addresses;
    private final NIAuthenticationInfo securityInfo;
    private final String clientName;
    private final String clientID;
    private final int port;
    private final NIGuiProtocols guiProtocol;
    /**
     * The instances map key, or null for a distinct client, so disconnect leaves the map alone.
     */
    private final String key;
    private InetAddress revertToAddress;
    /**
     * Sessions from connect and addPeerHMCConnection; dead ones stay in the list until the next
     * connect or disconnect clears it.
     */
    private final List<Session> sessions = new ArrayList<Session>();
    /**
     * Volatile because reader threads read it in deliver while any thread may replace it.
     */
    private volatile NIEventListener eventListener;
    /**
     * Overrides the number the NICommandID constructor draws, giving this client its own sequence
     * starting at 1.
     */
    private long lastCommandID;

    private NIReliableCommunicationsClientImpl(InetAddress[] addresses, NIAuthenticationInfo securityInfo,
            String clientName, String clientID, int port, InetAddress revertToAddress, NIGuiProtocols guiProtocol,
            String key) {
        // Copied into a mutable list because addPeerHMCConnection appends to it.
        this.addresses = new ArrayList<InetAddress>(Arrays.asList(addresses));
        this.securityInfo = securityInfo;
        this.clientName = clientName;
        this.clientID = clientID;
        this.port = port;
        this.revertToAddress = revertToAddress;
        this.guiProtocol = guiProtocol;
        this.key = key;
    }

    /** The client shared by all callers with the same servers, user and port. */
    public static synchronized NIReliableCommunicationsClient getInstance(InetAddress[] addresses,
            NIAuthenticationInfo securityInfo, String clientName, String clientID, int port,
            InetAddress revertToAddress, NIGuiProtocols guiProtocol) {
        // The key ignores client name, ID, revert-to address and GUI protocol, so a later caller
        // with the same servers, user and port gets the first caller's client with the first
        // caller's settings.
        String key = Arrays.toString(addresses) + "/" + securityInfo.getUsername() + "/" + port;
        NIReliableCommunicationsClientImpl client = instances.get(key);
        if (client == null) {
            client = new NIReliableCommunicationsClientImpl(addresses, securityInfo, clientName, clientID, port,
                    revertToAddress, guiProtocol, key);
            instances.put(key, client);
        }
        return client;
    }

    /** A client of the caller's own. */
    public static NIReliableCommunicationsClient getDistinctInstance(InetAddress[] addresses,
            NIAuthenticationInfo securityInfo, String clientName, String clientID, int port,
            InetAddress revertToAddress, NIGuiProtocols guiProtocol) {
        return new NIReliableCommunicationsClientImpl(addresses, securityInfo, clientName, clientID, port,
                revertToAddress, guiProtocol, null);
    }

    /** The port to use: the one asked for, else 1751 in strict security mode and 1750 otherwise. */
    int getServerPort() {
        // Resolved at each session open, so a change of security mode affects only sessions opened
        // later.
        if (port != NIServices.PORT_DEFAULT) {
            return port;
        }
        return NISecurityUtil.isStrictSecurityMode() ? NIServices.PORT_1751 : NIServices.PORT_1750;
    }

    public synchronized int connect() throws NIUnavailableServerException, NIAuthenticationFailureException {
        // Drops earlier sessions first, telling each live server, so a second connect reconnects
        // instead of adding duplicates.
        closeSessions();
        NIUnavailableServerException lastFailure = null;
        for (int i = 0; i < addresses.size(); i++) {
            // An authentication failure is not caught here, so it ends connect at the first server
            // that refuses the user.
            try {
                // The list index becomes hmcIndex, so the second address stays HMC 1 even when the
                // first one fails.
                sessions.add(new Session(addresses.get(i), i));
            } catch (NIUnavailableServerException e) {
                logger.warning("Could not connect to " + addresses.get(i) + ": " + e.getMessage());
                lastFailure = e;
            }
        }
        if (sessions.isEmpty()) {
            // lastFailure is null only when the address list is empty.
            throw lastFailure != null ? lastFailure : new NIUnavailableServerException("no server address");
        }
        // Example: two addresses with one reachable gives sizes 1 and 2 and so the one-server
        // status; any shortfall, even 2 of 3, reports the same.
        return sessions.size() == addresses.size() ? NIServices.CONNECTION_SUCCESSFUL
                : NIServices.CONNECTION_ESTABLISHED_WITH_ONE_SERVER_ONLY;
    }

    public void disconnect() {
        // Removes only the entry still pointing at this object, so a newer client made under the
        // same key is not evicted; the class lock is released before closeSessions takes the
        // instance lock.
        synchronized (NIReliableCommunicationsClientImpl.class) {
            if (key != null && instances.get(key) == this) {
                instances.remove(key);
            }
        }
        closeSessions();
    }

    private synchronized void closeSessions() {
        for (Session session : sessions) {
            session.close(true);
        }
        sessions.clear();
    }

    public synchronized boolean checkConnection() {
        for (Session session : sessions) {
            if (session.alive) {
                return true;
            }
        }
        return false;
    }

    public int getConnectionType() {
        return NIServices.CONNECTION_TYPE_2107;
    }

    public InetAddress getRevertToAddress() {
        return revertToAddress;
    }

    public void setRevertToAddress(InetAddress revertToAddress) {
        this.revertToAddress = revertToAddress;
    }

    public synchronized int addPeerHMCConnection(InetAddress serverAddress) throws NIUnavailableServerException,
            NIAuthenticationFailureException {
        // Known addresses keep their index; a new one is appended, e.g. index 1 after a
        // single-address connect.
        int index = addresses.indexOf(serverAddress);
        if (index < 0) {
            addresses.add(serverAddress);
            index = addresses.size() - 1;
        }
        // A live session to that index makes the call a no-op; a dead one stays in the list beside
        // the new one.
        for (Session session : sessions) {
            if (session.hmcIndex == index && session.alive) {
                return NIServices.CONNECTION_SUCCESSFUL;
            }
        }
        // A failure of the new session propagates from its constructor; the address stays in the
        // list either way.
        sessions.add(new Session(serverAddress, index));
        return NIServices.CONNECTION_SUCCESSFUL;
    }

    public synchronized int getStatusOfConnectionToHMC(int hmcIndex) {
        for (Session session : sessions) {
            if (session.hmcIndex == hmcIndex && session.alive) {
                return 0;
            }
        }
        return 1;
    }

    public void setEventListener(NIEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * A snapshot, so send can block on a session without holding the client lock.
     */
    private synchronized List<Session> liveSessions() {
        List<Session> live = new ArrayList<Session>();
        for (Session session : sessions) {
            if (session.alive) {
                live.add(session);
            }
        }
        return live;
    }

    /**
     * Synchronized so concurrent callers never get the same number.
     */
    private synchronized NICommand newCommand(Method method, Object[] args) {
        NICommand command = new NICommand(method, args);
        NICommandID id = new NICommandID();
        id.setCommandID(++lastCommandID);
        command.setID(id);
        return command;
    }

    public Object send(Method method, Object[] args) throws NIServerException {
        // The same command and ID serve every attempt, so a reply on a second session is matched
        // the same way.
        NICommand command = newCommand(method, args);
        // Sessions are tried in list order; the next one is used only when the call on the current
        // one fails with an IOException.
        for (Session session : liveSessions()) {
            NICommand reply;
            try {
                reply = session.call(command);
            } catch (IOException e) {
                logger.warning("Lost the connection to " + session.address + " during " + command);
                continue;
            }
            // A server-side error ends the call at once and is not retried elsewhere.
            reply.checkException();
            return reply.retrieveResponseData();
        }
        throw new NIUnavailableServerException("not connected to an NI server");
    }

    public NIFastCCWIOStream openFastCCWStream(Method connect, Object[] args) throws NIServerException {
        for (Session session : liveSessions()) {
            // A fresh connection without reader thread, because exchange and then the stream's
            // InputStream read its input directly; a failure of this constructor is not caught and
            // ends the loop.
            final Session channel = new Session(session.address, session.hmcIndex, false);
            try {
                // exchange takes the next object as the reply, so the server's first message on
                // this socket must be this command's reply.
                NICommand reply = channel.exchange(newCommand(connect, args));
                reply.checkException();
            } catch (IOException e) {
                // A broken connection is closed without notice and the next server is tried; a
                // server error closes it and is thrown.
                channel.close(false);
                continue;
            } catch (NIServerException e) {
                channel.close(false);
                throw e;
            }
            // The session is handed over open; the stream's close ends it.
            return channel.new FastCCWStream();
        }
        throw new NIUnavailableServerException("not connected to an NI server");
    }

    /** Tells the listener that a session went down (status 1) or came up (status 0). */
    private void fireConnectionStatus(int hmcIndex, int status) {
        deliver(new NIHMCConnectionStatusChangedEventImpl(hmcIndex, status));
    }

    private void deliver(NIEvent event) {
        // Reads the volatile field once so it cannot turn null between check and call; a
        // listener's runtime exception is logged so it cannot end the reader thread.
        NIEventListener listener = eventListener;
        if (listener != null) {
            try {
                listener.process(event);
            } catch (RuntimeException e) {
                logger.throwable(e);
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to close
            }
        }
    }

    /** One connection to one NI server. */
    private class Session implements Runnable {
        final InetAddress address;
        final int hmcIndex;
        private final Socket socket;
        private final ObjectOutputStream out;
        private final ObjectInputStream in;
        /**
         * Given by the server in the handshake and sent back in the disconnection notice.
         */
        private NIClientConnectionToken token;
        /**
         * Volatile: cleared by close on any thread, read by waiting callers and the reader loop.
         */
        volatile boolean alive;
        /**
         * Command ID to one-element reply slot; lookups use NICommandID.equals, which compares
         * only the number.
         */
        private final Map<NICommandID, NICommand[]> pending = new HashMap<NICommandID, NICommand[]>();

        Session(InetAddress address, int hmcIndex) throws NIUnavailableServerException,
                NIAuthenticationFailureException {
            this(address, hmcIndex, true);
        }

        Session(InetAddress address, int hmcIndex, boolean withReader) throws NIUnavailableServerException,
                NIAuthenticationFailureException {
            this.address = address;
            this.hmcIndex = hmcIndex;
            NIConnectionFactory factory = NIConnectionFactory.getTimedConnectionFactory();
            Socket opened = null;
            try {
                opened = factory.createNewSocket(address, getServerPort());
                if (opened == null) {
                    throw new IOException("no secure socket");
                }
                // The factory timeout (5000 ms unless changed) bounds the handshake read; 0
                // afterwards lets the reader block without limit between messages.
                opened.setSoTimeout((int) factory.getSocketConnectionTimeout());
                // Output is created and the hello flushed before the input stream, because the
                // ObjectInputStream constructor blocks reading the peer's stream header.
                out = new ObjectOutputStream(opened.getOutputStream());
                NIConnectionCommunication hello = new NIConnectionCommunication(null, securityInfo, clientName,
                        clientID, opened.getLocalAddress());
                hello.setGuiProtocol(guiProtocol);
                out.writeObject(hello);
                out.flush();
                in = new ObjectInputStream(opened.getInputStream());
                NIConnectionCommunication answer = (NIConnectionCommunication) in.readObject();
                // Throws the server's refusal reason, which the catch rethrows unchanged when it
                // is one of the two declared types.
                answer.checkException();
                token = answer.getClientConnectionToken();
                opened.setSoTimeout(0);
            } catch (Exception e) {
                // Any failure closes the half-opened socket; other exceptions become
                // unavailability.
                closeQuietly(opened);
                if (e instanceof NIAuthenticationFailureException) {
                    throw (NIAuthenticationFailureException) e;
                }
                if (e instanceof NIUnavailableServerException) {
                    throw (NIUnavailableServerException) e;
                }
                // no socket factory for the security mode, no server, or an unexpected answer
                throw new NIUnavailableServerException(address + ": " + e);
            }
            socket = opened;
            // Set only after a successful handshake, so a failed constructor never leaves a live
            // session.
            alive = true;
            if (withReader) {
                Thread reader = new Thread(this, "NI session " + address);
                // Daemon so an open session does not keep the JVM from exiting.
                reader.setDaemon(true);
                reader.start();
            }
        }

        /** Sends the command and waits for its reply, which the reader thread hands over. */
        NICommand call(NICommand command) throws IOException {
            // The one-element array is both the reply holder and the lock the reader notifies on.
            NICommand[] slot = new NICommand[1];
            synchronized (pending) {
                // Registered before the write so an early reply still finds its slot.
                pending.put(command.getID(), slot);
            }
            try {
                write(command);
                long end = System.currentTimeMillis() + COMMAND_TIMEOUT;
                synchronized (slot) {
                    // Loops over spurious wakeups; stops when the reply arrives or close clears
                    // alive.
                    while (slot[0] == null && alive) {
                        // Waits only what is left, e.g. 400000 ms more after 200000 ms of the
                        // 600000 ms budget.
                        long left = end - System.currentTimeMillis();
                        if (left <= 0) {
                            throw new IOException("no reply within " + COMMAND_TIMEOUT + " ms");
                        }
                        slot.wait(left);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; send treats the failure as a lost connection.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            } finally {
                synchronized (pending) {
                    // Removed on every outcome, so a late reply finds no slot and the reader drops
                    // it.
                    pending.remove(command.getID());
                }
            }
            // Null here means the wait ended because the session died.
            if (slot[0] == null) {
                throw new IOException("connection lost");
            }
            return slot[0];
        }

        /** Sends the command and reads its reply directly, on a session without reader. */
        NICommand exchange(NICommand command) throws IOException {
            write(command);
            try {
                // Blocks without limit, since the handshake cleared the socket timeout.
                return (NICommand) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e.toString());
            }
        }

        void write(Object message) throws IOException {
            // Locking the stream keeps concurrent writers, including the FastCCW output, from
            // interleaving objects.
            synchronized (out) {
                out.writeObject(message);
                // reset clears the back-reference table, so a resent object with changed fields
                // goes out anew and the table does not grow over a long session.
                out.reset();
                out.flush();
            }
        }

        public void run() {
            try {
                while (alive) {
                    Object message = in.readObject();
                    if (message instanceof NICommand) {
                        NICommand reply = (NICommand) message;
                        NICommand[] slot;
                        synchronized (pending) {
                            slot = pending.get(reply.getID());
                        }
                        if (slot != null) {
                            synchronized (slot) {
                                slot[0] = reply;
                                slot.notifyAll();
                            }
                        }
                    } else if (message instanceof NIEvent) {
                        deliver((NIEvent) message);
                    } else if (message instanceof NIDisconnectionCommunication) {
                        // A server's disconnection notice ends the loop like a lost connection.
                        break;
                    }
                }
            } catch (Exception e) {
                // Errors after a local close are expected and not logged.
                if (alive) {
                    logger.warning("Connection to " + address + " lost: " + e);
                }
            }
            // Only a session still alive here reports the drop, so a deliberate close fires no
            // status event.
            if (alive) {
                close(false);
                fireConnectionStatus(hmcIndex, 1);
            }
        }

        /** Closes the session, first telling the server when asked to. */
        void close(boolean tellServer) {
            boolean wasAlive = alive;
            // Cleared before the socket closes so the reader's resulting exception is neither
            // logged nor reported as a loss.
            alive = false;
            if (wasAlive && tellServer) {
                try {
                    write(new NIDisconnectionCommunication(token));
                } catch (IOException e) {
                    // the server is gone already
                }
            }
            closeQuietly(socket);
            synchronized (pending) {
                // Wakes every waiting call; each sees alive false with an empty slot and throws.
                for (NICommand[] slot : pending.values()) {
                    synchronized (slot) {
                        slot.notifyAll();
                    }
                }
            }
        }

        /**
         * The session as a CCW channel: what is written is sent as byte blocks when flushed, and
         * the blocks the server sends are read in order.
         */
        class FastCCWStream implements NIFastCCWIOStream {
            private final InputStream input = new InputStream() {
                private byte[] block = new byte[0];
                private int next;

                public int read() throws IOException {
                    byte[] one = new byte[1];
                    // Masks to 0-255 so byte 0xFF is not taken for end of data.
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
                }

                public int read(byte[] buffer, int offset, int length) throws IOException {
                    // Loops because a block may be empty; anything but a byte array, or end of
                    // stream, reads as end of data.
                    while (next == block.length) {
                        try {
                            Object message = in.readObject();
                            if (!(message instanceof byte[])) {
                                return -1;
                            }
                            block = (byte[]) message;
                            next = 0;
                        } catch (ClassNotFoundException e) {
                            throw new IOException(e.toString());
                        } catch (java.io.EOFException e) {
                            return -1;
                        }
                    }
                    // Returns at most the rest of the current block, e.g. 4096 asked with 100 left
                    // gives 100.
                    int count = Math.min(length, block.length - next);
                    System.arraycopy(block, next, buffer, offset, count);
                    next += count;
                    return count;
                }
            };

            private final OutputStream output = new OutputStream() {
                private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                public void write(int b) {
                    buffer.write(b);
                }

                public void write(byte[] data, int offset, int length) {
                    buffer.write(data, offset, length);
                }

                public void flush() throws IOException {
                    // An empty flush sends nothing; each other flush becomes one byte-array block.
                    if (buffer.size() > 0) {
                        Session.this.write(buffer.toByteArray());
                        buffer.reset();
                    }
                }
            };

            public InputStream getInputStream() {
                return input;
            }

            public OutputStream getOutputStream() {
                return output;
            }

            public void close() throws IOException {
                try {
                    // Pending bytes go out before the disconnection notice; the finally closes the
                    // session even when that send fails.
                    output.flush();
                } finally {
                    Session.this.close(true);
                }
            }
        }
    }
}
