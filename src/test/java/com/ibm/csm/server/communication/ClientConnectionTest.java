package com.ibm.csm.server.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.communication.CommandParameter;
import com.ibm.csm.common.communication.CommandParcel;
import com.ibm.csm.common.communication.LogEventListener;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.server.TestServer;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Java client against the started server's client port (TLS with the build's key store): the
 * default administrator logs in, hears the server's log messages and adds a user, who can then log
 * in in turn with only the rights of the role given.
 */
class ClientConnectionTest {

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = TestServer.start();
        System.setProperty("csmclient.trustStore", "etc/csmTrust.jks");
    }

    @AfterAll
    static void clear() {
        System.clearProperty("csmclient.trustStore");
    }


    @Test
    void adminLogsInAndAddsAUserWhoLogsIn() throws Exception {
        CSMClient admin = new CSMClient("127.0.0.1", port, "csmadmin", "passw0rd");
        UserMgrInterface users = admin.getUserMgr();
        BlockingQueue<LogEvent> logged = new LinkedBlockingQueue<LogEvent>();
        admin.getSessionMgr().addLogEventListener(logged::add);
        try {
            assertEquals("IWNR4036I", users.addUser("watcher", "s3cret", new Monitor()).getMsgKey());
            // the message the server logged reaches the client as an event
            LogEvent event;
            do {
                event = logged.poll(10, TimeUnit.SECONDS);
            } while (event != null && !"IWNR4036I".equals(event.getMsgID()));
            assertNotNull(event);
            assertEquals("csmadmin", event.getUser());
            // the new user logs in, and runs its calls as itself: a monitor may not add users
            CSMClient watcher = new CSMClient("127.0.0.1", port, "watcher", "s3cret");
            try {
                assertEquals("IWNR4000E", watcher.getUserMgr().addUser("another", "s3cret", new Monitor()).getMsgKey());
            } finally {
                watcher.shutdown();
            }
        } finally {
            assertEquals("IWNR4037I", users.deleteUser("watcher").getMsgKey());
            admin.shutdown();
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        assertThrows(CSMClientException.class, () -> new CSMClient("127.0.0.1", port, "csmadmin", "wrong"));
    }

    @Test
    void aClientThatSendsNothingDoesNotKeepOthersOut() throws Exception {
        try (Socket silent = new Socket("127.0.0.1", port)) {
            assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> new CSMClient("127.0.0.1", port, "csmadmin", "passw0rd").shutdown());
        }
    }

    @Test
    void aListenerCommandThatFailsRegistersTheClientForNoEvents() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                Socket accepted = server.accept()) {
            ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
            out.flush();
            ObjectOutputStream answers = new ObjectOutputStream(accepted.getOutputStream());
            answers.flush();
            new Thread(new ClientConnection(accepted, new ObjectInputStream(accepted.getInputStream()), answers,
                    new CommControl(), 0, null)).start();
            ObjectInputStream in = new ObjectInputStream(client.getInputStream());
            // a method the user manager lacks, as a client of another level may ask for
            CommandParcel add = new CommandParcel(UserMgrInterface.class, "addLogEventListener",
                    new CommandParameter[] {new CommandParameter(LogEventListener.class, null)});
            out.writeObject(add);
            out.flush();
            assertInstanceOf(NoSuchMethodException.class, in.readObject());
            EventService.postEvent(new LogEvent(1, -1, "IWNR1950I", 0, new String[0], new Date(), "csmadmin", null, 0), true);
            out.writeObject(add);
            out.flush();
            // the next thing the client gets is the answer, not the event
            assertInstanceOf(NoSuchMethodException.class, in.readObject());
        }
    }
}
