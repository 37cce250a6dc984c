/*
 * Sets up the server, the basic licence and one box with volumes app1 and app2, once for the
 * class; stop() deletes the session and the box without checking the answers. The single test
 * checks each REST command's effect by querying the box directly, with inGroup reading the members
 * of group xivsnap_H1.
 */
package com.ibm.csm.server.hw.xiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * A snapshot session on a stand-in box through the REST API, behind the licence of its feature:
 * Create Snapshot takes a snapshot group of the session's volumes, whose snapshots the session
 * lists and which the group commands change; removing a copy set takes its volume out of the
 * session's group, and removing the session takes the group and its snapshot groups off the box.
 */
class XIVSnapshotSessionTest {

    private static XIVStandIn box;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        TestLicence.install(FeatureLicense.FEATURE_BASIC);
        box = TestBoxes.start("xiv_s", "1300021", TestBoxes.address(6), "app1:10:p1,app2:10:p1", "");
    }

    @AfterAll
    static void stop() throws Exception {
        TestRest.call("DELETE", "/sessions/xivsnap", null);
        TestRest.call("DELETE", XIVManagerTest.BASE + "/XIV:BOX:1300021", null);
        TestLicence.remove();
        box.close();
    }

    private static String msg(String answer) throws Exception {
        return new JSONObject(answer).getString("msg");
    }

    /** The names of the volumes in the box's group of the session. */
    private static String inGroup() {
        // Each volume element becomes its name followed by ";", and the text up to <return> and
        // the closing </return> are dropped. Two members give "app1;app2;" and an empty group
        // gives "".
        return box.execute("vol_list", Map.of("cg", "xivsnap_H1")).replaceAll("<volume><id[^>]*><name value=\"([^\"]*)\"/>.*?</volume>", "$1;")
            .replaceAll("^.*<return>|</return>$", "");
    }

    @Test
    void createSnapshotTakesASnapshotGroupThatTheGroupCommandsChange() throws Exception {
        assertEquals("IWNH1612I", XIVManagerTest.add(box.getAddress().getAddress().getHostAddress(), TestBoxes.PASSWORD));
        assertEquals("IWNR1021I", msg(TestRest.call("PUT", "/sessions/xivsnap", Map.of("type", "Snapshot", "description", "s"))));
        String added = "";
        // Retries up to 50 times, 100 ms apart, until the copy sets are accepted with IWNR1000I.
        for (int i = 0; i < 50 && !added.equals("IWNR1000I"); i++) {
            Thread.sleep(100);
            added = msg(TestRest.call("POST", "/sessions/xivsnap/copysets",
                Map.of("copysets", "[[\"XIV:VOL:1300021:1\"],[\"XIV:VOL:1300021:2\"]]")));
        }
        assertEquals("IWNR1000I", added);
        assertEquals("IWNR1026I", msg(TestRest.call("POST", "/sessions/xivsnap", Map.of("cmd", "Create Snapshot"))));
        // Keeps the name attribute of the last snap_group in the answer; only one exists at this
        // point.
        String group = box.execute("snap_group_list", Map.of()).replaceAll(".*<snap_group><name value=\"([^\"]*)\".*", "$1");
        // The snapshot group's name is the session's group name, a dot and a suffix.
        assertEquals("xivsnap_H1", group.substring(0, group.indexOf('.')));
        String snapshots = TestRest.call("GET", "/sessions/xivsnap/snapshots/" + group, null);
        // Each snapshot is named after the group, a dot and its source volume.
        assertTrue(snapshots.contains("\"" + group + ".app1\"") && snapshots.contains("\"" + group + ".app2\""), snapshots);
        // Unlocking an unknown group must give a translated message with no "{" left, that is,
        // with every placeholder filled.
        assertFalse(new JSONObject(TestRest.call("POST", "/sessions/xivsnap/snapgroups", Map.of("cmd", "Unlock", "groups", "[\"none\"]")))
            .getString("msgTranslated").contains("{"));
        assertEquals("IWNR1026I", msg(TestRest.call("POST", "/sessions/xivsnap/snapgroups", Map.of("cmd", "Unlock", "groups", "[\"" + group + "\"]"))));
        assertTrue(box.execute("snap_group_list", Map.of()).contains("<locked value=\"no\"/>"));
        assertEquals("IWNR1026I", msg(TestRest.call("POST", "/sessions/xivsnap/snapgroups", Map.of("cmd", "Delete", "groups", "[\"" + group + "\"]"))));
        // An empty return means no snapshot group is left.
        assertTrue(box.execute("snap_group_list", Map.of()).endsWith("<return></return>"));

        assertEquals("app1;app2;", inGroup());
        // Volume 2 is app2, the second volume listed for the box.
        assertEquals("IWNR1058I", msg(TestRest.call("DELETE", "/sessions/xivsnap/false/false/copysets", Map.of("copysets", "[\"XIV:VOL:1300021:2\"]"))));
        assertEquals("app1;", inGroup());
        // The session can still take snapshots with the one remaining volume.
        assertEquals("IWNR1026I", msg(TestRest.call("POST", "/sessions/xivsnap", Map.of("cmd", "Create Snapshot"))));
        assertEquals("IWNR1022I", msg(TestRest.call("DELETE", "/sessions/xivsnap", null)));
        assertEquals("", inGroup());
        // the session's group and its snapshot groups went with it: a new session of its name takes snapshots
        assertTrue(box.execute("cg_list", Map.of()).endsWith("<return></return>"));
        assertTrue(box.execute("snap_group_list", Map.of()).endsWith("<return></return>"));
        assertEquals("IWNR1021I", msg(TestRest.call("PUT", "/sessions/xivsnap", Map.of("type", "Snapshot", "description", "s"))));
        // No retry is needed this time, as volume 1 is already in the catalogue.
        assertEquals("IWNR1000I", msg(TestRest.call("POST", "/sessions/xivsnap/copysets", Map.of("copysets", "[[\"XIV:VOL:1300021:1\"]]"))));
        assertEquals("IWNR1026I", msg(TestRest.call("POST", "/sessions/xivsnap", Map.of("cmd", "Create Snapshot"))));
        // The new snapshot group belongs to the recreated session's group.
        assertTrue(box.execute("snap_group_list", Map.of()).contains("<cg value=\"xivsnap_H1\"/>"));
    }
}
