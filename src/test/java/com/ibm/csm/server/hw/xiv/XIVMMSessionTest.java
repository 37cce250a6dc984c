package com.ibm.csm.server.hw.xiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.api.TestRest;
import com.ibm.csm.server.license.TestLicence;
import com.ibm.xiv.standin.TestBoxes;
import com.ibm.xiv.standin.XIVStandIn;

import java.util.Map;

import org.apache.wink.json4j.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Metro Mirror and a Global Mirror session between two stand-in boxes through the REST API, behind
 * the licence of their feature: copy sets, Start, Suspend, Recover, Start back and Terminate change
 * the mirrors on both boxes.
 */
class XIVMMSessionTest {

    private static XIVStandIn a;

    private static XIVStandIn b;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        TestLicence.install(FeatureLicense.FEATURE_ADVANCED);
        String addressA = TestBoxes.address(4);
        String addressB = TestBoxes.address(5);
        a = TestBoxes.start("xiv_m1", "1300011", addressA, "db_data:17:p1,db_log:34:p1,gm_data:17:g1", "xiv_m2@" + addressB);
        b = TestBoxes.start("xiv_m2", "1300012", addressB, "db_data_r:17:p2,db_log_r:34:p2,gm_data_r:17:g2", "xiv_m1@" + addressA);
    }

    @AfterAll
    static void stop() throws Exception {
        TestRest.call("DELETE", "/sessions/mm35", null);
        TestRest.call("DELETE", "/sessions/gm35", null);
        TestRest.call("DELETE", XIVManagerTest.BASE + "/XIV:BOX:1300011", null);
        TestRest.call("DELETE", XIVManagerTest.BASE + "/XIV:BOX:1300012", null);
        TestLicence.remove();
        a.close();
        b.close();
    }

    private static String msg(String answer) throws Exception {
        return new JSONObject(answer).getString("msg");
    }

    private static String run(String command) throws Exception {
        return run("mm35", command);
    }

    private static String run(String session, String command) throws Exception {
        return msg(TestRest.call("POST", "/sessions/" + session, Map.of("cmd", command)));
    }

    private static void awaitState(String state) throws Exception {
        awaitState("mm35", state);
    }

    private static void awaitState(String session, String state) throws Exception {
        String now = null;
        for (int i = 0; i < 100 && !state.equals(now); i++) {
            Thread.sleep(100);
            now = new JSONObject(TestRest.call("GET", "/sessions/" + session, null)).getString("state");
        }
        assertEquals(state, now);
    }

    /** Adds both boxes (unless they are already), the session and its copy sets, once the boxes' volumes are catalogued. */
    private static void addBoxesAndCopySets(String session, String type, String copySets) throws Exception {
        XIVManagerTest.add(a.getAddress().getAddress().getHostAddress(), TestBoxes.PASSWORD);
        XIVManagerTest.add(b.getAddress().getAddress().getHostAddress(), TestBoxes.PASSWORD);
        assertEquals("IWNR1021I", msg(TestRest.call("PUT", "/sessions/" + session, Map.of("type", type, "description", type))));
        String added = "";
        for (int i = 0; i < 50 && !added.equals("IWNR1000I"); i++) {
            Thread.sleep(100);
            added = msg(TestRest.call("POST", "/sessions/" + session + "/copysets", Map.of("copysets", copySets)));
        }
        assertEquals("IWNR1000I", added);
    }

    /** The rows of the box's mirror_list answer, each as its role, state and whether it is active. */
    private static String mirrors(XIVStandIn box) {
        return box.execute("mirror_list", Map.of()).replaceAll("<mirror><id[^>]*>(<[^>]*>)*?<current_role value=\"(\\w+)\"/>"
            + "(<[^>]*>)*?<sync_state value=\"(\\w+)\"/><active value=\"(\\w+)\"/>.*?</mirror>", "$2 $4 $5;")
            .replaceAll("^.*<return>|</return>$", "");
    }

    @Test
    void startSuspendRecoverStartBackAndTerminateChangeTheMirrorsOnBothBoxes() throws Exception {
        addBoxesAndCopySets("mm35", "MMXIV", "[[\"XIV:VOL:1300011:1\",\"XIV:VOL:1300012:1\"],[\"XIV:VOL:1300011:2\",\"XIV:VOL:1300012:2\"]]");

        assertEquals("IWNR1026I", run("Start H1->H2"));
        awaitState("Prepared");
        assertEquals("Master Synchronized yes;Master Synchronized yes;Master Synchronized yes;", mirrors(a));
        assertEquals("Slave Consistent yes;Slave Consistent yes;Slave Consistent yes;", mirrors(b));

        assertEquals("IWNR1026I", run("Suspend"));
        awaitState("Suspended");
        assertEquals("Master Unsynchronized no;Master Unsynchronized no;Master Unsynchronized no;", mirrors(a));
        assertEquals("Slave Consistent no;Slave Consistent no;Slave Consistent no;", mirrors(b));

        assertEquals("IWNR1026I", run("Recover"));
        awaitState("Target Available");
        assertEquals("IWNR1026I", run("Start H2->H1"));
        awaitState("Prepared");
        assertEquals("Slave Consistent yes;Slave Consistent yes;Slave Consistent yes;", mirrors(a));
        assertEquals("Master Synchronized yes;Master Synchronized yes;Master Synchronized yes;", mirrors(b));

        assertEquals("IWNR1026I", run("Terminate"));
        awaitState("Defined");
        assertTrue(mirrors(a).isEmpty());
        assertTrue(mirrors(b).isEmpty());
    }

    @Test
    void globalMirrorIsSuspendedRecoveredAndStartedBack() throws Exception {
        addBoxesAndCopySets("gm35", "GMXIV", "[[\"XIV:VOL:1300011:3\",\"XIV:VOL:1300012:3\"]]");
        assertEquals("IWNR1026I", run("gm35", "Start H1->H2"));
        awaitState("gm35", "Prepared");
        assertEquals("IWNR1026I", run("gm35", "Suspend"));
        awaitState("gm35", "Suspended");
        assertEquals("Master Unsynchronized no;Master Unsynchronized no;", mirrors(a));
        assertEquals("IWNR1026I", run("gm35", "Recover"));
        awaitState("gm35", "Target Available");
        assertEquals("IWNR1026I", run("gm35", "Start H2->H1"));
        awaitState("gm35", "Prepared");
        assertEquals("Slave RPO_OK yes;Slave RPO_OK yes;", mirrors(a));
        assertEquals("Master RPO_OK yes;Master RPO_OK yes;", mirrors(b));
        assertEquals("IWNR1026I", run("gm35", "Terminate"));
        awaitState("gm35", "Defined");
    }
}
