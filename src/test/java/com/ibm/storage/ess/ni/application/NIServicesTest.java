/*
 * Runs the NI client against a hand-made server on a random loopback address. The server thread
 * accepts connections and serves each one on a daemon thread. It reads a hello, answers with a
 * token or an authentication failure, and then reads commands one at a time. warmstart and
 * onDemandDump are written back with a result or an exception set on them. connect switches the
 * session into a byte channel. Any other command ends the session. serverSocket and address are
 * static and are set once before all tests.
 */
package com.ibm.storage.ess.ni.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIHMCConnectionStatusChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIHMCConnectionStatusChangedEventListener;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.communication.connection.NIConnectionFactory;
import com.ibm.storage.ess.ni.communication.extensions.common.NIClientConnectionToken;
import com.ibm.storage.ess.ni.communication.extensions.common.NIConnectionCommunication;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.results.NIResultImpl;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connects through the NI client to a loopback server on port 1751 that takes the user "admin"
 * with the password "secret", answers warmstart with a failed result, refuses onDemandDump as
 * unsupported, turns the session into a CCW channel on FastCCW connect and closes the session on
 * any other call.
 */
class NIServicesTest {
    /**
     * Set in startServer and closed in stopServer. Closing it ends the accept loop.
     */
    private static ServerSocket serverSocket;
    /** A loopback address of this run's own, so that builds running side by side do not share port 1751. */
    private static InetAddress address;

    @BeforeAll
    static void startServer() throws Exception {
        // Strict mode is set before the server socket is created.
        System.setProperty("com.ibm.jsse2.sp800-131", "strict");
        Random random = new Random();
        // Picks a random address 127.x.y.z whose second and last bytes lie between 1 and 254. A
        // BindException leads to a new try, and the eleventh failure (attempt 10) is rethrown.
        for (int attempt = 0; serverSocket == null; attempt++) {
            address = InetAddress.getByAddress(new byte[] { 127, (byte) (1 + random.nextInt(254)),
                    (byte) random.nextInt(256), (byte) (1 + random.nextInt(254)) });
            try {
                serverSocket = NIConnectionFactory.getTimedConnectionFactory().createNewServerSocket(1751, address);
            } catch (BindException e) {
                if (attempt == 10) {
                    throw e;
                }
            }
        }
        Thread server = new Thread(() -> {
            // Runs until stopServer closes the socket. accept then throws, the catch swallows the
            // exception, and the loop condition ends the thread.
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    // Each session runs on its own daemon thread. A session held in the endless
                    // CCW loop therefore blocks neither the accept loop nor JVM exit.
                    Thread session = new Thread(() -> {
                        // try-with-resources closes the socket whenever serve returns or throws.
                        try (Socket open = socket) {
                            serve(open);
                        } catch (Exception e) {
                            // the client went away
                        }
                    });
                    session.setDaemon(true);
                    session.start();
                } catch (Exception e) {
                    // the server socket is closed
                }
            }
        });
        server.setDaemon(true);
        server.start();
    }

    private static void serve(Socket socket) throws Exception {
        // The ObjectInputStream constructor blocks until the client's stream header arrives. The
        // output stream is opened only after the hello is read, so the client must send its header
        // and hello before it waits for an answer.
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        NIConnectionCommunication hello = (NIConnectionCommunication) in.readObject();
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        NIAuthenticationInfo user = hello.getAuthenticationInfo();
        // The answer carries client token 7 in both cases. With any other user or password it also
        // carries an authentication failure, which the test expects connect to throw.
        NIConnectionCommunication answer = new NIConnectionCommunication(new NIClientConnectionToken(7), null);
        if (!"admin".equals(user.getUsername()) || !"secret".equals(user.getPassword())) {
            answer.handleException(new NIAuthenticationFailureException(1));
        }
        out.writeObject(answer);
        out.flush();
        while (true) {
            NICommand command = (NICommand) in.readObject();
            String method = command.getMethod().getName();
            // warmstart is answered only when its first parameter is an NIESSID, with a failed
            // result whose code the test checks. Any other parameter type falls to the last branch
            // and ends the session.
            if (method.equals("warmstart") && command.getParameters()[0] instanceof NIESSID) {
                command.setResponseData(new NIResultImpl(false, -1099689594L));
            } else if (method.equals("onDemandDump")) {
                // The exception set on the command travels back with it, and the test expects the
                // client to rethrow it with this message.
                command.setException(new NIUnsupportedException("no dumps here"));
            } else if (method.equals("connect")) {
                out.writeObject(command);
                out.flush();
                // the session is now a CCW channel: each block of bytes is answered with its reverse
                while (true) {
                    byte[] block = (byte[]) in.readObject();
                    // Reverses each block, so 1, 2, 3 comes back as 3, 2, 1.
                    byte[] reply = new byte[block.length];
                    for (int i = 0; i < block.length; i++) {
                        reply[i] = block[block.length - 1 - i];
                    }
                    out.writeObject(reply);
                    out.flush();
                }
            } else {
                // Returning closes the socket through the caller's try-with-resources. This is how
                // an unknown call makes the client lose its connection.
                return;
            }
            // The command object itself is the reply, carrying the response data or the exception
            // set above.
            out.writeObject(command);
            out.flush();
        }
    }

    @AfterAll
    static void stopServer() throws Exception {
        serverSocket.close();
    }

    /**
     * Each test builds its own NIServices for user admin on this run's address.
     */
    private static NIServices services(String password) {
        return new NIServices(new NIServicesInfo(address),
                new NIAuthenticationInfo("admin", password), true);
    }

    @Test
    void serviceCallsReachTheServerAndItsAnswersComeBack() throws Exception {
        NIServices services = services("secret");
        // With the expected credentials, connect must report success and the connection must be of
        // type 2107.
        assertEquals(NIServices.CONNECTION_SUCCESSFUL, services.connect("CSM", "test", NIServices.PORT_1751));
        assertEquals(NIServices.CONNECTION_TYPE_2107, services.getConnectionType());
        NIResult result = services.getDiagnosticControlService().warmstart(new NIESSID("2107-75NR571"));
        assertEquals(-1099689594, result.getCode());
        NIUnsupportedException refused = assertThrows(NIUnsupportedException.class,
                () -> services.getDiagnosticControlService().onDemandDump(new NIESSID("2107-75NR571")));
        assertEquals("no dumps here", refused.getMessage());
        services.disconnect();
        // After disconnect, the service getter gives null.
        assertNull(services.getDiagnosticControlService());
    }

    @Test
    void lostConnectionIsReportedToTheListenersAndInTheStatus() throws Exception {
        NIServices services = services("secret");
        services.connect("CSM", "test", NIServices.PORT_1751);
        // Status 0 for HMC 0 is what the live connection reports. After the session is lost, the
        // test expects a non-zero status.
        assertEquals(0, services.getEssniService().getStatusOfConnectionToHMC(0));
        // Capacity 1 is enough for the one status event expected. A second event would make add
        // throw inside the listener.
        BlockingQueue<NIEvent> events = new ArrayBlockingQueue<>(1);
        services.getEventService().addListener(new NIHMCConnectionStatusChangedEventListener() {
            public void process(NIEvent event) {
                events.add(event);
            }
        });
        // the server closes the session on a call it does not know
        assertThrows(Exception.class, () -> services.getFileManagementService().exportConfigurationData(
                new NIESSID("2107-75NR571"), null, false));
        // The event may arrive on another thread, so the test waits up to 10 seconds. If none
        // arrives, poll gives null and the next line fails.
        NIHMCConnectionStatusChangedEvent event = (NIHMCConnectionStatusChangedEvent) events.poll(10,
                TimeUnit.SECONDS);
        assertEquals(0, event.getHMCNumber());
        assertTrue(event.getConnectionStatus() != 0);
        assertTrue(services.getEssniService().getStatusOfConnectionToHMC(0) != 0);
        services.disconnect();
    }

    @Test
    void fastCCWConnectGivesAChannelToTheStorageImage() throws Exception {
        NIServices services = services("secret");
        services.connect("CSM", "test", NIServices.PORT_1751);
        // Opens a channel for the box, with the arguments 1 and 16 passed as they stand. The
        // server's connect branch turns the session into the byte-reversing loop.
        NIFastCCWIOStream channel = services.getFastCCWService().connect(new NIESSID("2107-75NR571"), 1, 16);
        channel.getOutputStream().write(new byte[] { 1, 2, 3 });
        channel.getOutputStream().flush();
        byte[] reply = new byte[3];
        // Writing 1, 2, 3 gets 3, 2, 1 back, so the first byte is 3 and the last is 1.
        assertEquals(3, channel.getInputStream().read(reply, 0, 3));
        assertEquals(3, reply[0]);
        assertEquals(1, reply[2]);
        channel.close();
        services.disconnect();
    }

    @Test
    void wrongPasswordIsRefused() {
        // The server attaches an authentication failure for any other password, and connect must
        // throw it.
        assertThrows(NIAuthenticationFailureException.class,
                () -> services("guess").connect("CSM", "test", NIServices.PORT_1751));
    }
}
