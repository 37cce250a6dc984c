/*
 * Drives three session types against three boxes through the server's REST API, and after each
 * command reads each box's own mirror list. The server, the licence and the boxes are set up once
 * and shared by the tests, each of which uses its own session name. stop() deletes the sessions
 * and the boxes from the server before closing the boxes. Each command posted by run is followed
 * by awaitState, which polls the session until it reaches the expected state; only then do mirrors
 * or rpos read mirror_list from a box.
 */
package com.ibm.csm.server.hw.xiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.RPOXIVOption;
import com.ibm.csm.common.options.ScheduleOption;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.api.TestRest;
import com.ibm.csm.server.license.TestLicence;
import com.ibm.csm.server.session.polling.XIVGMRPOMonitor;
import com.ibm.xiv.standin.TestBoxes;
import com.ibm.xiv.standin.XIVStandIn;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.wink.json4j.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Metro Mirror and a Global Mirror session between two stand-in boxes, and a Metro Mirror - Global
 * Mirror session over three, through the REST API, behind the licence of their feature: copy sets,
 * Start, Suspend, Recover, Start back and Terminate change the mirrors on the boxes.
 */
class XIVMMSessionTest {

    /**
     * Box with serial 1300011. Its volumes are numbered in listing order from 1, so
     * XIV:VOL:1300011:3 is gm_data. In the sessions it holds the H1 volumes.
     */
    private static XIVStandIn a;

    /**
     * Box 1300012 holds the H2 volumes, each named after its H1 counterpart with _r added.
     */
    private static XIVStandIn b;

    /**
     * Box 1300013 holds the single H3 volume of the multisite session.
     */
    private static XIVStandIn c;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        TestLicence.install(FeatureLicense.FEATURE_ADVANCED, FeatureLicense.FEATURE_MGM);
        // Address indexes 4, 5 and 9 differ from the 3 and 6 that XIVManagerTest and
        // XIVSnapshotSessionTest use.
        String addressA = TestBoxes.address(4);
        String addressB = TestBoxes.address(5);
        String addressC = TestBoxes.address(9);
        // The last argument lists the two other boxes as name@address.
        a = TestBoxes.start("xiv_m1", "1300011", addressA, "db_data:17:p1,db_log:34:p1,gm_data:17:g1,mt_data:17:m1",
            "xiv_m2@" + addressB + ",xiv_m3@" + addressC);
        b = TestBoxes.start("xiv_m2", "1300012", addressB, "db_data_r:17:p2,db_log_r:34:p2,gm_data_r:17:g2,mt_data_r:17:m2",
            "xiv_m1@" + addressA + ",xiv_m3@" + addressC);
        c = TestBoxes.start("xiv_m3", "1300013", addressC, "mt_data_r3:17:m3", "xiv_m1@" + addressA + ",xiv_m2@" + addressB);
    }

    @AfterAll
    static void stop() throws Exception {
        // The answers are not checked, so cleanup goes on whether or not a test got as far as
        // creating each session.
        TestRest.call("DELETE", "/sessions/xivmm", null);
        TestRest.call("DELETE", "/sessions/xivgm", null);
        TestRest.call("DELETE", "/sessions/xivmt", null);
        TestRest.call("DELETE", XIVManagerTest.BASE + "/XIV:BOX:1300011", null);
        TestRest.call("DELETE", XIVManagerTest.BASE + "/XIV:BOX:1300012", null);
        TestRest.call("DELETE", XIVManagerTest.BASE + "/XIV:BOX:1300013", null);
        TestLicence.remove();
        a.close();
        b.close();
        c.close();
    }

    private static String msg(String answer) throws Exception {
        return new JSONObject(answer).getString("msg");
    }

    private static String run(String command) throws Exception {
        return run("xivmm", command);
    }

    private static String run(String session, String command) throws Exception {
        // The command is sent as form field cmd; only the answer's msg, a message id, is returned.
        return msg(TestRest.call("POST", "/sessions/" + session, Map.of("cmd", command)));
    }

    private static void awaitState(String state) throws Exception {
        awaitState("xivmm", state);
    }

    private static void awaitState(String session, String state) throws Exception {
        String now = null;
        // Sleeps before each read, up to 100 reads or about ten seconds. At least one read always
        // happens, and the final assertEquals reports the last state read.
        for (int i = 0; i < 100 && !state.equals(now); i++) {
            Thread.sleep(100);
            now = new JSONObject(TestRest.call("GET", "/sessions/" + session, null)).getString("state");
        }
        assertEquals(state, now);
    }

    /** Adds both boxes (unless they are already), the session and its copy sets, once the boxes' volumes are catalogued. */
    private static void addBoxesAndCopySets(String session, String type, String copySets) throws Exception {
        // The add answers are not checked, so a box already added by an earlier test does not fail
        // here.
        XIVManagerTest.add(a.getAddress().getAddress().getHostAddress(), TestBoxes.PASSWORD);
        XIVManagerTest.add(b.getAddress().getAddress().getHostAddress(), TestBoxes.PASSWORD);
        assertEquals("IWNR1021I", msg(TestRest.call("PUT", "/sessions/" + session, Map.of("type", type, "description", type))));
        String added = "";
        // Retries the copy set post up to 50 times, 100 ms apart, until it answers IWNR1000I.
        for (int i = 0; i < 50 && !added.equals("IWNR1000I"); i++) {
            Thread.sleep(100);
            added = msg(TestRest.call("POST", "/sessions/" + session + "/copysets", Map.of("copysets", copySets)));
        }
        assertEquals("IWNR1000I", added);
    }

    /** The rows of the box's mirror_list answer, each as its role, state and whether it is active, sorted. */
    private static String mirrors(XIVStandIn box) {
        // Each mirror element is cut to its current_role, sync_state and active values as "role
        // state active;", for example "Master Synchronized yes;". The text up to <return> and the
        // closing </return> are then dropped, and the rows are split after each ";", sorted and
        // rejoined. An empty list therefore gives "".
        return Arrays.stream(box.execute("mirror_list", Map.of()).replaceAll("<mirror><id[^>]*>(<[^>]*>)*?<current_role value=\"(\\w+)\"/>"
            + "(<[^>]*>)*?<sync_state value=\"(\\w+)\"/><active value=\"(\\w+)\"/>.*?</mirror>", "$2 $4 $5;")
            .replaceAll("^.*<return>|</return>$", "").split("(?<=;)")).sorted().collect(Collectors.joining());
    }

    /** The RPO, remote RPO and schedule of each mirror on the box, sorted. */
    private static String rpos(XIVStandIn box) {
        // Reads the three adjacent attributes of each mirror as "rpo remote schedule;", for
        // example "300 300 xivgm_H1H1-H2;". The \d* pattern lets an unset RPO through as an empty
        // field.
        return Pattern.compile("<specified_rpo value=\"(\\d*)\"/><remote_rpo value=\"(\\d*)\"/><schedule_name value=\"([^\"]*)\"")
            .matcher(box.execute("mirror_list", Map.of())).results().map(r -> r.group(1) + " " + r.group(2) + " " + r.group(3) + ";")
            .sorted().collect(Collectors.joining());
    }

    @Test
    void startSuspendRecoverStartBackAndTerminateChangeTheMirrorsOnBothBoxes() throws Exception {
        addBoxesAndCopySets("xivmm", "MMXIV", "[[\"XIV:VOL:1300011:1\",\"XIV:VOL:1300012:1\"],[\"XIV:VOL:1300011:2\",\"XIV:VOL:1300012:2\"]]");

        assertEquals("IWNR1026I", run("Start H1->H2"));
        awaitState("Prepared");
        // Two copy sets give three mirrors per box, one per volume and one for the group. The
        // single copy set in the xivgm test gives two.
        assertEquals("Master Synchronized yes;Master Synchronized yes;Master Synchronized yes;", mirrors(a));
        assertEquals("Slave Consistent yes;Slave Consistent yes;Slave Consistent yes;", mirrors(b));

        assertEquals("IWNR1026I", run("Suspend"));
        awaitState("Suspended");
        // Suspend leaves the mirrors defined but inactive on both sides.
        assertEquals("Master Unsynchronized no;Master Unsynchronized no;Master Unsynchronized no;", mirrors(a));
        assertEquals("Slave Consistent no;Slave Consistent no;Slave Consistent no;", mirrors(b));

        assertEquals("IWNR1026I", run("Recover"));
        awaitState("Target Available");
        assertEquals("IWNR1026I", run("Start H2->H1"));
        awaitState("Prepared");
        // After Recover and Start H2->H1 the roles swap: b is now master and a the slave.
        assertEquals("Slave Consistent yes;Slave Consistent yes;Slave Consistent yes;", mirrors(a));
        assertEquals("Master Synchronized yes;Master Synchronized yes;Master Synchronized yes;", mirrors(b));

        assertEquals("IWNR1026I", run("Terminate"));
        awaitState("Defined");
        // Terminate deletes the mirrors from both boxes, not only from the session.
        assertTrue(mirrors(a).isEmpty());
        assertTrue(mirrors(b).isEmpty());
    }

    @Test
    void globalMirrorIsSuspendedRecoveredAndStartedBack() throws Exception {
        addBoxesAndCopySets("xivgm", "GMXIV", "[[\"XIV:VOL:1300011:3\",\"XIV:VOL:1300012:3\"]]");
        assertEquals("IWNR1026I", run("xivgm", "Start H1->H2"));
        awaitState("xivgm", "Prepared");
        // RPO and schedule set on the Prepared session reach the group's and its volume's mirrors on both boxes
        assertEquals("IWNR1228I", msg(TestRest.call("PUT", "/sessions/xivgm/options", Map.of("options", "[{\"classType\":\""
            + RPOXIVOption.class.getName() + "\",\"properties\":{\"desiredRPO\":300}},{\"classType\":\""
            + ScheduleOption.class.getName() + "\",\"properties\":{\"schedule\":\"TWO_MINUTES\"}}]"))));
        // Each schedule name is the box's group name followed by the pair name: xivgm_H1 plus
        // H1-H2 on a, and xivgm_H2 plus H1-H2 on b.
        assertEquals("300 300 xivgm_H1H1-H2;300 300 xivgm_H1H1-H2;", rpos(a));
        assertEquals("300 300 xivgm_H2H1-H2;300 300 xivgm_H2H1-H2;", rpos(b));
        // TWO_MINUTES appears in the box's schedule as an interval of 00:02:00.
        assertTrue(b.execute("schedule_list", Map.of("schedule", "xivgm_H2H1-H2")).contains("00:02:00"));
        // the box's RPO above the session's: the RPO monitor shows the RPO lagging message until it is back
        a.execute("mirror_change_rpo", Map.of("cg", "xivgm_H1", "remote_rpo", "600"));
        // work() runs one monitor pass at once instead of waiting for the polling.
        new XIVGMRPOMonitor().work();
        // The warning is set on the H1-H2 pair's status message and raises the session's status to
        // Warning.
        assertEquals("IWNR1343W", CSM.getSessionMgr().getSessionStateMgr("xivgm").getStatusMessage("H1-H2").getMsgKey());
        assertEquals("Warning", new JSONObject(TestRest.call("GET", "/sessions/xivgm", null)).getString("status"));
        a.execute("mirror_change_rpo", Map.of("cg", "xivgm_H1", "remote_rpo", "300"));
        // With the RPO back at 300, one more pass returns the status to Normal.
        new XIVGMRPOMonitor().work();
        assertEquals("Normal", new JSONObject(TestRest.call("GET", "/sessions/xivgm", null)).getString("status"));
        assertEquals("IWNR1026I", run("xivgm", "Suspend"));
        awaitState("xivgm", "Suspended");
        assertEquals("Master Unsynchronized no;Master Unsynchronized no;", mirrors(a));
        assertEquals("IWNR1026I", run("xivgm", "Recover"));
        awaitState("xivgm", "Target Available");
        assertEquals("IWNR1026I", run("xivgm", "Start H2->H1"));
        awaitState("xivgm", "Prepared");
        // These mirrors report RPO_OK where the xivmm session's mirrors reported Synchronized.
        assertEquals("Slave RPO_OK yes;Slave RPO_OK yes;", mirrors(a));
        assertEquals("Master RPO_OK yes;Master RPO_OK yes;", mirrors(b));
        assertEquals("IWNR1026I", run("xivgm", "Terminate"));
        awaitState("xivgm", "Defined");
    }

    @Test
    void multisiteStartMirrorsToBothBoxesAndSuspendStartAndTerminateFollow() throws Exception {
        // addBoxesAndCopySets adds only a and b, so the third box is added here first.
        XIVManagerTest.add(c.getAddress().getAddress().getHostAddress(), TestBoxes.PASSWORD);
        // One copy set of three volumes: volume 4 on a and on b, and volume 1 on c.
        addBoxesAndCopySets("xivmt", "MT_MM_GM_XIV", "[[\"XIV:VOL:1300011:4\",\"XIV:VOL:1300012:4\",\"XIV:VOL:1300013:1\"]]");
        // Each round starts the session again and ends with one of the two suspend commands. After
        // the second round, which ends with SuspendH1H3, the state below is checked.
        for (String suspend : new String[] {"Suspend", "SuspendH1H3"}) {
            assertEquals("IWNR1026I", run("xivmt", "Start H1->H2 H1->H3"));
            awaitState("xivmt", "Prepared");
            // box 1 masters the sync mirror to box 2 and the async one to box 3; box 2 holds the standby to box 3
            assertEquals("Master RPO_OK yes;Master RPO_OK yes;Master Synchronized yes;Master Synchronized yes;", mirrors(a));
            assertEquals("Master Initializing no;Master Initializing no;Slave Consistent yes;Slave Consistent yes;", mirrors(b));
            assertEquals("Slave Initializing no;Slave Initializing no;Slave RPO_OK yes;Slave RPO_OK yes;", mirrors(c));
            // the standby's pairs are Suspended: the session stays Prepared
            Thread.sleep(1000);
            awaitState("xivmt", "Prepared");
            assertEquals("IWNR1026I", run("xivmt", suspend));
            awaitState("xivmt", "Suspended");
        }
        // SuspendH1H3 stops the async mirror only: the Metro Mirror pairs stay Prepared
        assertEquals("Master Synchronized yes;Master Synchronized yes;Master Unsynchronized no;Master Unsynchronized no;", mirrors(a));
        String h1h2 = null;
        // Polls the H1-H2 pairs up to 20 times over about two seconds for Suspended, then asserts
        // it never showed. At least one read always happens, so h1h2 is not null at the check.
        for (int i = 0; i < 20 && (h1h2 == null || !h1h2.contains("Suspended")); i++) {
            Thread.sleep(100);
            h1h2 = TestRest.call("GET", "/sessions/xivmt/pairs/H1-H2", null);
        }
        assertFalse(h1h2.contains("Suspended"));
        assertEquals("IWNR1026I", run("xivmt", "Terminate"));
        awaitState("xivmt", "Defined");
        assertTrue(mirrors(a).isEmpty() && mirrors(b).isEmpty() && mirrors(c).isEmpty());

        // box 3 down: the start leaves the Global Mirror leg undefined, and Terminate still ends the session
        c.close();
        assertEquals("IWNR1027E", run("xivmt", "Start H1->H2 H1->H3"));
        assertEquals("IWNR1026I", run("xivmt", "Terminate"));
        awaitState("xivmt", "Defined");
        assertTrue(mirrors(a).isEmpty());
    }
}
