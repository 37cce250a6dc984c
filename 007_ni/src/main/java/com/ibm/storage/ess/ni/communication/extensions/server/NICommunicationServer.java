/*
 * Accepts connections on one server socket and gives each accepted socket its own daemon thread,
 * which reads the client's hello and sends back a numbered token. It then authenticates the client
 * and, if that succeeds, runs an NIClientConnection on that same thread until the session ends.
 * Live sessions sit in a token-keyed map guarded by its own lock, which also guards the token
 * counter. Bulk disconnects work on a copy of that map, because each disconnect removes its
 * session from the map.
 */
package com.ibm.storage.ess.ni.communication.extensions.server;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.results.NIClientDescriptor;
import com.ibm.storage.ess.ni.commandagent.NICommandAgent;
import com.ibm.storage.ess.ni.communication.connection.NIConnectionFactory;
import com.ibm.storage.ess.ni.communication.extensions.common.NIClientConnectionToken;
import com.ibm.storage.ess.ni.communication.extensions.common.NIConnectionCommunication;
import com.ibm.storage.ess.ni.communication.extensions.common.NIDisconnectionCommunication;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The NI server's listener: accepts the clients' secure connections on its port, answers their
 * connection request with a token and hands each session to an {@link NIClientConnection}.
 */
public class NICommunicationServer implements Runnable {
    private static final Logger logger = NILoggerFactory.getLogger(NICommunicationServer.class);

    /**
     * Set by each call to start, replacing any earlier server; getInstanceOf throws until the
     * first start.
     */
    private static NICommunicationServer instance;

    private final ServerSocket serverSocket;
    private final int port;
    /**
     * Insertion-ordered, so getConnectedClients and the text-token lookup see sessions in the
     * order they authenticated; every access holds this map's lock.
     */
    private final Map<NIClientConnectionToken, NIClientConnection> clients = new LinkedHashMap<>();
    private final NICommandAgent serverServices = new NICommandAgent();
    /**
     * Service lookups fall back to this agent; setCommandAgent can replace the default one.
     */
    private NICommandAgent commandAgent = new NICommandAgent();
    private NIClientAuthenticator authenticator;
    /**
     * Volatile because other threads toggle it while the listener thread reads it after each
     * accept.
     */
    private volatile boolean accepting = true;
    /**
     * Taken under the clients lock; a handshake that fails authentication still uses up a number.
     */
    private int nextToken = 1;

    private NICommunicationServer(int port, InetAddress address) throws IOException {
        this.port = port;
        // The factory may return null instead of throwing, so the check below turns that into an
        // IOException.
        this.serverSocket = NIConnectionFactory.getTimedConnectionFactory().createNewServerSocket(port, address);
        if (serverSocket == null) {
            throw new IOException("no secure server socket for port " + port);
        }
    }

    /** Creates the server on the port and address and sets it listening. */
    public static synchronized NICommunicationServer start(int port, InetAddress address) throws IOException {
        instance = new NICommunicationServer(port, address);
        Thread listener = new Thread(instance, "NI server " + port);
        listener.setDaemon(true);
        listener.start();
        return instance;
    }

    public static synchronized NICommunicationServer getInstanceOf() throws IOException {
        if (instance == null) {
            throw new IOException("NI communication server not started");
        }
        return instance;
    }

    /** The server's own service objects whose interfaces the clients' commands call, before the command agent's. */
    public void setServiceClasses(Object[] services) {
        serverServices.setServiceClasses(services);
    }

    /** Runs the clients' commands on the services of the command agent. */
    public void setCommandAgent(NICommandAgent commandAgent) {
        this.commandAgent = commandAgent;
    }

    /**
     * The server's own services take precedence: the command agent is asked only when the server's
     * agent returns null for the interface.
     */
    Object getService(Class<?> serviceInterface) {
        Object service = serverServices.getService(serviceInterface);
        return service != null ? service : commandAgent.getService(serviceInterface);
    }

    public NIClientAuthenticator getClientAuthenticator() {
        return authenticator;
    }

    public void setClientAuthenticator(NIClientAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public int getPort() {
        return port;
    }

    public boolean is1750Enabled() {
        return port == 1750;
    }

    public void run() {
        // Exits only once the socket is closed (see stop); other accept failures are logged and
        // the loop continues.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // While not accepting, connections are still accepted but closed at once, so
                // clients are refused instead of left waiting.
                if (!accepting) {
                    socket.close();
                    continue;
                }
                // The handshake runs off the listener thread, so a slow or silent client cannot
                // hold up other accepts.
                Thread session = new Thread(() -> open(socket), "NI client " + socket.getInetAddress());
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                logger.debug_general("NI server socket closed: " + e);
            }
        }
    }

    private void open(Socket socket) {
        try {
            // Array so the stream's resolveClass override can see the flag flip after
            // authentication.
            final boolean[] authorized = {false};
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Leading array brackets and an optional L are stripped, so
                    // "[[Ljava.lang.String;" is checked as "java.lang.String;" and a primitive
                    // array such as "[I" becomes "I".
                    String name = desc.getName().replaceFirst("^\\[+L?", "");
                    // Before authentication only primitive-array codes and java. or
                    // com.ibm.storage.ess. classes may be read; anything else fails the read and
                    // lands in the outer catch, which closes the socket.
                    if (!authorized[0] && !(name.length() <= 1 || name.startsWith("java.")
                            || name.startsWith("com.ibm.storage.ess."))) {
                        throw new InvalidClassException(name, "class not allowed before authentication");
                    }
                    return super.resolveClass(desc);
                }
            };
            // The first object must be the hello; any other type raises ClassCastException and the
            // connection is refused.
            NIConnectionCommunication hello = (NIConnectionCommunication) in.readObject();
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            NIClientConnectionToken token;
            synchronized (clients) {
                token = new NIClientConnectionToken(nextToken++, hello.getClientType());
            }
            NIConnectionCommunication answer = new NIConnectionCommunication(token, null);
            answer.setVersionCode(NIConnectionCommunication.VERSION_ACK_ALL_CMD_SERVER);
            NIAuthorizationInfo authorization = null;
            // A missing authenticator counts as a failed authentication, and the failure travels
            // back to the client inside the answer rather than as a dropped connection.
            try {
                if (authenticator == null) {
                    throw new NIAuthenticationFailureException(1);
                }
                authorization = authenticator.getAuthorizationInfo(hello.getAuthenticationInfo());
            } catch (NIAuthenticationFailureException e) {
                answer.handleException(e);
            }
            // The answer is written even on failure, so the client learns why before the socket is
            // closed.
            out.writeObject(answer);
            out.flush();
            // Also closes when the authenticator returns null without throwing.
            if (authorization == null) {
                socket.close();
                return;
            }
            // From here the class filter no longer restricts what the session's stream may read.
            authorized[0] = true;
            NIClientConnection client = new NIClientConnection(this, socket, in, out, new NIClientDescriptor(
                    socket.getInetAddress(), authorization.getUserName(), authorization.getUserGroups(), null, token,
                    authorization.getUserScope(), hello.getClientType(), hello.getClientVersion(),
                    hello.getGuiProtocol(), hello.getUserAddress()), authorization);
            // Registered before the session loop starts, so the client is visible to lookups and
            // disconnects while it runs; NIClientConnection.close removes it again.
            addClient(client);
            // Blocks this handshake thread for the whole session.
            client.run();
        } catch (Exception e) {
            logger.debug_general("NI connection refused: " + e);
            try {
                socket.close();
            } catch (IOException closed) {
                // already closed
            }
        }
    }

    void addClient(NIClientConnection client) {
        synchronized (clients) {
            clients.put(client.getClientDescriptor().getToken(), client);
        }
    }

    void removeClient(NIClientConnectionToken token) {
        synchronized (clients) {
            clients.remove(token);
        }
    }

    public NIClientConnection getClient(NIClientConnectionToken token) {
        synchronized (clients) {
            return clients.get(token);
        }
    }

    public NIClientDescriptor getClientDescriptor(NIClientConnectionToken token) {
        NIClientConnection client = getClient(token);
        return client == null ? null : client.getClientDescriptor();
    }

    /** The client whose token reads as the text given (NICommandProcessor hands the token on as text). */
    public NIClientDescriptor getClientDescriptor(String token) {
        synchronized (clients) {
            for (NIClientConnection client : clients.values()) {
                if (client.getClientDescriptor().getToken().toString().equals(token)) {
                    return client.getClientDescriptor();
                }
            }
        }
        return null;
    }

    public NIClientDescriptor[] getConnectedClients() {
        synchronized (clients) {
            NIClientDescriptor[] result = new NIClientDescriptor[clients.size()];
            int i = 0;
            for (NIClientConnection client : clients.values()) {
                result[i++] = client.getClientDescriptor();
            }
            return result;
        }
    }

    /** Disconnects every session of the user. */
    public void disconnectClient(String userName) {
        // Iterates a copy because each disconnect ends in close, which removes the entry from the
        // map.
        for (NIClientConnection client : snapshot()) {
            if (userName.equals(client.getClientDescriptor().getUserName())) {
                disconnect(client);
            }
        }
    }

    public void disconnectAllExceptCIMClient() {
        for (NIClientConnection client : snapshot()) {
            // Sessions whose client type is exactly "CIM" are kept; a null type counts as non-CIM
            // and is disconnected.
            if (!"CIM".equals(client.getClientDescriptor().getClientType())) {
                disconnect(client);
            }
        }
    }

    public void stopAcceptIncomingConnection() {
        accepting = false;
    }

    public void startAcceptIncomingConnection() {
        accepting = true;
    }

    public void stop() throws IOException {
        // Closing the socket first ends the listener loop and stops new sessions before the
        // existing ones are disconnected.
        serverSocket.close();
        for (NIClientConnection client : snapshot()) {
            disconnect(client);
        }
    }

    private List<NIClientConnection> snapshot() {
        synchronized (clients) {
            // Copied under the lock so callers can send to clients without holding it while the
            // write blocks.
            return new ArrayList<>(clients.values());
        }
    }

    private void disconnect(NIClientConnection client) {
        try {
            // Sending the disconnection also closes the session, since handleLowLevelCommunication
            // calls close after writing one.
            client.handleLowLevelCommunication(
                    new NIDisconnectionCommunication(client.getClientDescriptor().getToken()), null);
        } catch (IOException e) {
            // If the write fails the session is closed directly, so it still leaves the map.
            client.close();
        }
    }
}
