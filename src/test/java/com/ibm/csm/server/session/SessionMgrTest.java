package com.ibm.csm.server.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.TestServer;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The session jobs through the Java client against the started server. No licence is installed,
 * and every rule set needs one: the server offers no session type and refuses to create one, so a
 * session's later jobs (options, removal, command checks) meet the unknown session.
 */
class SessionMgrTest {

    private static CSMClient admin;

    @BeforeAll
    static void start() throws Exception {
        int port = TestServer.start();
        System.setProperty("csmclient.trustStore", "etc/csmTrust.jks");
        admin = new CSMClient("127.0.0.1", port, "csmadmin", "passw0rd");
    }

    @AfterAll
    static void stop() {
        admin.shutdown();
        System.clearProperty("csmclient.trustStore");
    }

    @Test
    void sessionOfAnUnlicensedTypeIsRefusedAndNotListed() throws Exception {
        SessionMgrInterface sessions = admin.getSessionMgr();
        assertEquals("IWNR1064E", sessions.getAvailableCopyRules().getMsgKey());
        RMCmdResult created = sessions.createSession("jobs13", "FC", "first");
        assertEquals("IWNR1178E", created.getMsgKey());
        assertEquals("FlashCopy", created.getInserts()[1]);
        SessionOverview[] overviews = sessions.getSessionOverviews().getOverviews();
        assertTrue(Arrays.stream(overviews).noneMatch(o -> "jobs13".equals(o.getSessionName())));
        assertEquals("IWNR1502E", sessions.getSessionInfo("jobs13").getMsgKey());
        assertEquals("IWNR1236E", sessions.setOptionsAndDescription("jobs13", "second", new Options[0]).getMsgKey());
        assertEquals("IWNR1024E", sessions.destroySession("jobs13").getMsgKey());
    }

    @Test
    void commandOnAnUnknownSessionIsRefused() throws Exception {
        assertEquals("IWNR1107E", admin.getSessionMgr().checkCommand("jobs13", "Flash").getMsgKey());
    }
}
