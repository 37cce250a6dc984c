/*
 * Runs the client against a server socket on the loopback address that a background thread in this
 * test answers itself with object streams. The thread reads the authentication parcel, replies
 * with a connection-accept parcel carrying client ID 7, and then answers each command parcel with
 * a result, with an event followed by null, or with an exception object. The tests check that the
 * client turns these written objects into return values, listener callbacks and thrown exceptions,
 * and that a logon the server drops becomes an authentication failure. Both tests share the one
 * socket and thread, which stay open until close runs after all tests.
 */
package com.ibm.csm.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.CommandParcel;
import com.ibm.csm.common.communication.ConnectionAcceptParcel;
import com.ibm.csm.common.communication.HAOverviewListener;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.results.CmdResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client against a loopback socket that answers as the server's client port does: the
 * parcels go over the object streams and come back as the client's results and exceptions.
 */
class CSMClientTest {

    /**
     * Shared by both tests; binding to port 0 lets the system pick a free port, which the tests
     * read back with getLocalPort.
     */
    private static ServerSocket server;

    @BeforeAll
    static void plainSockets() throws Exception {
        // Set before any client is created, since the server below is a plain ServerSocket; close
        // clears it again so it does not carry over to other tests in the same JVM.
        System.setProperty("csmclient.enableSSL", "false");
        // Allows a queue of 5 connections, bound only to the loopback address.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(CSMClientTest::serve, "test-server");
        // A daemon thread, so the serving loop, which spends its time blocked in accept, cannot
        // keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    static void close() throws Exception {
        // Closing the socket makes the blocked accept throw; serve catches that, sees isClosed and
        // leaves its loop.
        server.close();
        System.clearProperty("csmclient.enableSSL");
    }

    /**
     * Accepts user "admin" with password "pw". Answers setServerAsStandby with IWNR3046I; for
     * addHaOverviewListener it first sends an event; anything else gets an exception.
     */
    private static void serve() {
        // Serves one connection at a time: each client is handled until its stream fails, then the
        // next one is accepted.
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
                ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
                // The stream header is flushed before anything is read, because an
                // ObjectInputStream constructor at the other end blocks until it has read that
                // header; without the flush both ends could wait on each other.
                out.flush();
                AuthenticationParcel auth = (AuthenticationParcel) in.readObject();
                // A wrong password closes the socket through try-with-resources without writing
                // any reply; the second test expects this to surface as AUTHENTICATION_FAILED.
                if (!"pw".equals(auth.getPassword())) {
                    continue;
                }
                // 7 is the client ID the first test expects from getClientID.
                out.writeObject(new ConnectionAcceptParcel(7));
                out.flush();
                // Runs until the client disconnects; readObject then throws, and the catch below
                // ends this connection.
                while (true) {
                    CommandParcel cmd = (CommandParcel) in.readObject();
                    // Sends the first parameter back as the result's insert, so the test can see
                    // that the argument reached the server.
                    if (cmd.getInterface() == HAMgrInterface.class && cmd.getCmd().equals("setServerAsStandby")) {
                        out.writeObject(new CmdResult("IWNR3046I", (String) cmd.getParameterValues()[0]));
                    } else if (cmd.getCmd().equals("addHaOverviewListener") && cmd.getParameterValues()[0] == null) {
                        // The event is written before the null reply, so the listener has already
                        // been handed it by the time addHaOverviewListener returns.
                        out.writeObject(new HaOverviewEvent("local", "10.0.0.1", true, true, null, null));
                        // null is the reply to the registration call itself.
                        out.writeObject(null);
                    } else {
                        // The exception is written as an object, not thrown here; the test expects
                        // the client to throw it on the caller's side.
                        out.writeObject(new UnsupportedOperationException(cmd.toString()));
                    }
                    out.flush();
                }
            } catch (Exception e) {
                // the client went away
            }
        }
    }

    @Test
    void callsGoToTheServerAndItsAnswersAndErrorsComeBack() throws Exception {
        // Connects and logs on in the constructor, using whatever port the system gave the server
        // socket.
        CSMClient client = new CSMClient("127.0.0.1", server.getLocalPort(), "admin", "pw");
        try {
            assertEquals(7, client.getClientID());
            // The arguments go out in a command parcel, and the server sends the first one back as
            // the only insert.
            CmdResult result = client.getHAMgr().setServerAsStandby("active.example.com", "9561", true);
            assertEquals("IWNR3046I", result.getMsgKey());
            assertArrayEquals(new String[] {"active.example.com"}, result.getInserts());
            // haTakeover matches no case in serve, so its reply is the exception object.
            assertThrows(UnsupportedOperationException.class, () -> client.getHAMgr().haTakeover());

            List<HaOverviewEvent> events = new ArrayList<HaOverviewEvent>();
            // Collects events in the order the client delivers them.
            HAOverviewListener listener = events::add;
            client.getHAMgr().addHaOverviewListener(listener);
            // Exactly one event arrives: the one serve writes before its null reply.
            assertEquals(1, events.size());
            assertEquals("local", events.get(0).getLocalServerHostName());
        } finally {
            // Runs even when an assertion fails, so the client is not left open.
            client.shutdown();
        }
    }

    @Test
    void aRefusedLogonIsAnAuthenticationFailure() {
        // The server closes the connection without an accept parcel when the password is not "pw",
        // and the constructor must turn that into a CSMClientException.
        CSMClientException e = assertThrows(CSMClientException.class,
            () -> new CSMClient("127.0.0.1", server.getLocalPort(), "admin", "wrong"));
        assertEquals(CSMClientException.AUTHENTICATION_FAILED, e.getType());
    }
}
