/*
 * Takes one box through the hardware manager's cycle and checks each step three ways: by the REST
 * answers, by the box's own commands and by the element catalogue. BASE and the add helpers are
 * also used by the session tests in this package to register their boxes. awaitVolumes polls the
 * catalogue contents until they match, for up to about ten seconds, before asserting them.
 */
package com.ibm.csm.server.hw.xiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.api.TestRest;
import com.ibm.replication.hw.conn.XIVDirectConnection;
import com.ibm.xiv.standin.TestBoxes;
import com.ibm.xiv.standin.XIVStandIn;

import java.net.PasswordAuthentication;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.Subject;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A stand-in box added, catalogued, its connection updated, given a volume, refreshed, located and removed through the
 * REST API and the hardware manager of the running server.
 */
class XIVManagerTest {

    /**
     * Element id of the box started below with serial 1300001; catalogued volumes carry it as
     * their super parent.
     */
    private static final String BOX = "XIV:BOX:1300001";

    static final String BASE = "/storagedevices";

    private static XIVStandIn xiv;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Two volumes, db_data and db_log, and an empty peer list.
        xiv = TestBoxes.start("xiv_a", "1300001", TestBoxes.address(3), "db_data:17:p1,db_log:34:p1", "");
    }

    @AfterAll
    static void stop() throws Exception {
        xiv.close();
    }

    /** Adds the box by REST; gives the message id of the answer. */
    static String add(XIVStandIn box, String password) throws Exception {
        // Uses the IP address the box listens on.
        return add(box.getAddress().getAddress().getHostAddress(), password);
    }

    static String add(String address, String password) throws Exception {
        // Form fields for adding a box. The answer's msg is returned so callers can check for
        // success or refusal.
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("type", "XIV");
        form.put("deviceip", address);
        form.put("deviceusername", TestBoxes.USER);
        form.put("devicepassword", password);
        return new JSONObject(TestRest.call("PUT", BASE, form)).getString("msg");
    }

    /** Updates the box's connection with the password, as the GUI's update does; gives the message id of the answer. */
    private static String update(String password) throws Exception {
        // The update runs inside Subject.doAs with an internal CSMPrincipal attached, and returns
        // the message key of the manager's result.
        Subject subject = new Subject();
        subject.getPrincipals().add(new CSMPrincipal("csm", CSMPrincipal.INTERNAL, CSMPrincipal.BASIC) { });
        return Subject.doAs(subject, (PrivilegedExceptionAction<String>) () -> CSM.getXivHwMgr().updateHardwareMapping(new XIVDirectConnection(
            xiv.getAddress().getAddress().getHostAddress(), new PasswordAuthentication(TestBoxes.USER, password.toCharArray()))).getMsgKey());
    }

    private static List<String> volumesInCatalog() {
        Hashtable<String, String> query = new Hashtable<String, String>();
        // Queries for the volume elements under this box. The nicknames are sorted so the
        // comparison ignores catalogue order.
        query.put("superParentID", BOX);
        query.put("baseType", XIVECConstants.volumeConstant());
        return Arrays.stream(CSM.getECMgr().getElement(query).getEntities()).map(e -> ((Element) e).getNickname())
            .sorted().collect(Collectors.toList());
    }

    private static void awaitVolumes(List<String> expected) throws InterruptedException {
        // Rechecks up to 100 times, 100 ms apart; the final assert reports the list last seen.
        for (int i = 0; i < 100 && !volumesInCatalog().equals(expected); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, volumesInCatalog());
    }

    @Test
    void addedBoxIsCataloguedRefreshedLocatedAndRemoved() throws Exception {
        // A wrong password is refused with IWNH1634E before the correct one is accepted.
        assertEquals("IWNH1634E", add(xiv, "wrong"));
        assertEquals("IWNH1612I", add(xiv, TestBoxes.PASSWORD));
        JSONArray boxes = new JSONArray(TestRest.call("GET", BASE + "?type=XIV", null));
        assertEquals(1, boxes.size());
        // The name xiv_a comes from TestBoxes.start above.
        assertEquals("xiv_a", boxes.getJSONObject(0).getString("name"));
        assertEquals("Connected", boxes.getJSONObject(0).getJSONArray("connections").getJSONObject(0).getString("status"));
        awaitVolumes(Arrays.asList("db_data", "db_log"));
        // the box checks an update's password: it refuses a wrong one, and its connection stays
        assertEquals("IWNH1634E", update("wrong"));
        assertEquals("Connected", new JSONArray(TestRest.call("GET", BASE + "?type=XIV", null)).getJSONObject(0).getJSONArray("connections")
            .getJSONObject(0).getString("status"));
        assertEquals("IWNH1613I", update(TestBoxes.PASSWORD));

        // The volume is created on the box directly, bypassing the server, and the catalogue then
        // picks it up without a refresh.
        assertTrue(xiv.execute("vol_create", Map.of("vol", "db_new", "size", "5", "pool", "p1")).contains("SUCCESS"));
        awaitVolumes(Arrays.asList("db_data", "db_log", "db_new"));
        // A forced refresh leaves the same three volumes, with no duplicates.
        assertEquals("IWNH1611I", new JSONObject(TestRest.call("PUT", BASE + "/" + BOX + "/refreshconfig", null)).getString("msg"));
        awaitVolumes(Arrays.asList("db_data", "db_log", "db_new"));

        assertEquals("IWNH1222I", new JSONObject(TestRest.call("POST", BASE + "/" + BOX, Map.of("location", "Mainz"))).getString("msg"));
        assertEquals("Mainz", new JSONArray(TestRest.call("GET", BASE + "?type=XIV", null)).getJSONObject(0).getString("location"));

        assertEquals("IWNH1624I", new JSONObject(TestRest.call("DELETE", BASE + "/" + BOX, null)).getString("msg"));
        assertEquals("[]", TestRest.call("GET", BASE + "?type=XIV", null));
        // Removing the box also clears its volumes from the catalogue.
        assertEquals(Arrays.asList(), volumesInCatalog());
    }
}
