/*
 * Drives the session manager over a real client connection: one admin client is opened once for
 * the class and shared by every test. Licence files are installed per test and removed in a
 * finally block, so the unlicensed test sees no licence whatever order the tests run in. The
 * private job helper runs one session through create, read, set, group, check and destroy, and
 * compares the message key of each answer. A last test builds an operation outcome directly,
 * without the server.
 */
package com.ibm.csm.server.session;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.SVCFCOptions;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.license.TestLicence;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The session jobs through the Java client against the started server. Without a licence the
 * server offers no session type and refuses to create one; with the test's own licence files
 * (basic for FlashCopy, advanced for Metro and Global Mirror) the sessions are created, read,
 * given settings, checked and removed.
 */
class SessionMgrTest {

    /**
     * Shared by all tests; opened in start and shut down in stop, so tests must not close it
     * themselves.
     */
    private static CSMClient admin;

    @BeforeAll
    static void start() throws Exception {
        int port = TestServer.start();
        // The trust store property is set before the client is built, because the client reads it
        // when connecting.
        System.setProperty("csmclient.trustStore", "etc/csmTrust.jks");
        admin = new CSMClient("127.0.0.1", port, "csmadmin", "passw0rd");
    }

    @AfterAll
    static void stop() {
        admin.shutdown();
        // Cleared so that later test classes in the same run do not inherit the trust store
        // setting.
        System.clearProperty("csmclient.trustStore");
    }

    @Test
    void sessionOfAnUnlicensedTypeIsRefusedAndNotListed() throws Exception {
        SessionMgrInterface sessions = admin.getSessionMgr();
        // With no licence the server has no copy rules to offer and answers with an error key
        // instead of a list.
        assertEquals("IWNR1064E", sessions.getAvailableCopyRules().getMsgKey());
        RMCmdResult created = sessions.createSession("unlicensedfc", "FC", "first");
        assertEquals("IWNR1178E", created.getMsgKey());
        // The second insert names the refused type in its display form: "FC" is reported as
        // "FlashCopy".
        assertEquals("FlashCopy", created.getInserts()[1]);
        SessionOverview[] overviews = sessions.getSessionOverviews().getOverviews();
        assertTrue(Arrays.stream(overviews).noneMatch(o -> "unlicensedfc".equals(o.getSessionName())));
        // The refused session was never stored, so reading, setting and destroying it each fail
        // with their own not-found style key.
        assertEquals("IWNR1502E", sessions.getSessionInfo("unlicensedfc").getMsgKey());
        assertEquals("IWNR1236E", sessions.setOptionsAndDescription("unlicensedfc", "second", new Options[0]).getMsgKey());
        assertEquals("IWNR1024E", sessions.destroySession("unlicensedfc").getMsgKey());
    }

    @Test
    void licensedSessionsAreCreatedReadSetCheckedAndRemoved() throws Exception {
        SessionMgrInterface sessions = admin.getSessionMgr();
        // Basic covers FC; advanced covers MM and GM; both are needed for the three job calls
        // below.
        TestLicence.install(FeatureLicense.FEATURE_BASIC, FeatureLicense.FEATURE_ADVANCED);
        try {
            assertEquals("IWNR1062I", sessions.getAvailableCopyRules().getMsgKey());
            assertEquals("IWNR1153E", sessions.createSession(" ", "FC", null).getMsgKey());
            // An unknown type gets the same key as an unlicensed one, IWNR1178E.
            assertEquals("IWNR1178E", sessions.createSession("clientjob", "NoSuchType", null).getMsgKey());
            job(sessions, "FC", new String[] { "H1-T1" }, new SVCFCOptions(80), "backgroundCopyRate=80");
            job(sessions, "MM", new String[] { "H1-H2" }, new FreezePolicyOption(true), "set=true");
            job(sessions, "GM", new String[] { "H1-J2", "H1-H2", "H2-J2" }, new RPOWarningLevelThresholdOption(600), "thresholdLevel=600");
        } finally {
            TestLicence.remove();
        }
    }

    @Test
    void operatorOfAllSessionsSetsASessionsGroup() throws Exception {
        // The operator is created with the all-sessions flag set to true, which is what lets it
        // act on a session it does not own.
        TestLicence.install(FeatureLicense.FEATURE_BASIC);
        CSMClient operator = null;
        try {
            assertEquals("IWNR1021I", admin.getSessionMgr().createSession("operatorjob", "FC", null).getMsgKey());
            assertEquals("IWNR4036I", admin.getUserMgr().addUser("alloperator", "operatorpw",
                    new SessionOperator(true, SessionPermission.NEW_OPERATOR_DEFAULT_ACTIONS)).getMsgKey());
            // The port comes from TestServer.start again; the operator logs in with its own
            // credentials on a second client.
            operator = new CSMClient("127.0.0.1", TestServer.start(), "alloperator", "operatorpw");
            assertEquals("IWNR1127I", operator.getSessionMgr().setSessionGroup(List.of("operatorjob"), "jobgroup").getMsgKey());
        } finally {
            // Cleanup runs even after a failed assertion: the client closes first, then the user,
            // the session and the licence are removed. The delete calls run even if the user or
            // session was never created.
            if (operator != null) {
                operator.shutdown();
            }
            admin.getUserMgr().deleteUser("alloperator");
            admin.getSessionMgr().destroySession("operatorjob");
            TestLicence.remove();
        }
    }

    @Test
    void supportOrder74SetsTheLockOfARolePair() throws Exception {
        TestLicence.install(FeatureLicense.FEATURE_BASIC);
        try {
            assertEquals("IWNR1021I", admin.getSessionMgr().createSession("lockjob", "FC", null).getMsgKey());
            // The command text carries the order number, the role pair and the setting, separated
            // by '?'.
            assertEquals("IWNR1026I", admin.getSessionMgr().runCommand("lockjob", "74?H1-T1?ON").getMsgKey());
        } finally {
            admin.getSessionMgr().destroySession("lockjob");
            TestLicence.remove();
        }
    }

    @Test
    void nullResultsOfADriverAreLeftOutOfTheOperationsOutcome() {
        OperationResult outcome = new OperationResult("nullresults");
        // Of three entries, the null is dropped and two results remain; the outcome reports an
        // error because one kept result is an error result.
        outcome.addResults(Arrays.asList(new CmdResult("IWNR2011I"), null, new CmdResult("IWNR2108E")));
        assertTrue(outcome.isError());
        assertEquals(2, outcome.getResults().size());
    }

    /** One session of the type through its jobs; its option is set and read back as the value. */
    private static void job(SessionMgrInterface sessions, String type, String[] rolePairs, Options option, String value)
            throws Exception {
        // Gives each type its own session name, for example "clientjobGM", so the three job calls
        // do not collide.
        String name = "clientjob" + type;
        assertEquals("IWNR1021I", sessions.createSession(name, type, "first").getMsgKey());
        // A second create with the same name is refused and leaves the first session in place.
        assertEquals("IWNR1019E", sessions.createSession(name, type, "again").getMsgKey());
        assertTrue(Arrays.stream(sessions.getSessionOverviews().getOverviews()).anyMatch(o -> name.equals(o.getSessionName())));
        SessionInfo info = sessions.getSessionInfo(name);
        assertEquals("IWNR1500I", info.getMsgKey());
        assertEquals("Defined", info.getState());
        // The session's sequences are expected in the same order as the role pairs passed in, for
        // example H1-J2, H1-H2, H2-J2 for GM.
        assertArrayEquals(rolePairs, Arrays.stream(info.getSequences()).map(s -> s.getSequenceName()).toArray());
        assertEquals("IWNR1517I", sessions.getPairInfo(name, rolePairs[0]).getMsgKey());

        assertEquals("IWNR1228I", sessions.setOptionsAndDescription(name, "second", new Options[] { option }).getMsgKey());
        // The option is found again by its key, and its text must contain the expected value, for
        // example "backgroundCopyRate=80" for FC.
        assertTrue(Arrays.stream(sessions.getOptions(name).getOptions()).anyMatch(o -> o.getKey().equals(option.getKey())
                && o.toString().contains(value)));
        // An RPO option aimed at role pair H9-H9, which no session has, fails the whole call, and
        // the first per-option result explains why.
        RMCmdResult unknownOption = sessions.setOptionsAndDescription(name, null, new Options[] { new RPOOption(5, "H9-H9") });
        assertEquals("IWNR1238E", unknownOption.getMsgKey());
        assertEquals("IWNR1244E", unknownOption.getResults()[0].getMsgKey());
        // Only the GM job passes an RPO threshold option, so only it checks the threshold rules.
        if (option instanceof RPOWarningLevelThresholdOption) {
            // a warning threshold not above the RPO, and a severe one below 0, are refused and the RPO not kept
            RMCmdResult badValue = sessions.setOptionsAndDescription(name, null,
                    new Options[] { new RPOOption(900), new RPOSevereLevelThresholdOption(-5) });
            // The three per-option keys must come back in this order, and no stored option may
            // mention 900, showing that the refused RPO was not kept.
            assertAll(() -> assertEquals("IWNR1238E", badValue.getMsgKey()),
                    () -> assertArrayEquals(new String[] { "IWNR1260E", "IWNR1261E", "IWNR1259E" },
                            Arrays.stream(badValue.getResults()).map(r -> r.getMsgKey()).toArray()),
                    () -> assertTrue(Arrays.stream(sessions.getOptions(name).getOptions()).noneMatch(o -> o.toString().contains("900"))));
        }
        assertEquals("IWNR1127I", sessions.setSessionGroup(List.of(name), "jobgroup").getMsgKey());
        info = sessions.getSessionInfo(name);
        // The description "second" set earlier is still there after the refused option calls.
        assertEquals("second", info.getDescription());
        assertEquals("jobgroup", info.getGroup());

        assertEquals("IWNR1104I", sessions.checkCommand(name, "Start").getMsgKey());
        assertEquals("IWNR1528I", sessions.getAvailableCommands(name).getMsgKey());
        assertEquals("IWNR1022I", sessions.destroySession(name).getMsgKey());
        // Once destroyed, the session answers reads with the same key as a name that never
        // existed.
        assertEquals("IWNR1502E", sessions.getSessionInfo(name).getMsgKey());
    }
}
