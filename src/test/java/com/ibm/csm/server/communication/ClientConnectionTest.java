package com.ibm.csm.server.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.server.TestServer;

import java.net.Socket;
import java.time.Duration;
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
}
