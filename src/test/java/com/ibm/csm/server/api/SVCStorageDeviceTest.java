package com.ibm.csm.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.Element;
import com.ibm.csm.server.CSM;
import com.ibm.svc.cli.api.CLI;
import com.ibm.svc.cli.api.PasswordAuthentication;
import com.ibm.svc.cli.api.command.CreateVDiskCommand;
import com.ibm.svc.standin.SVCClusterStandIn;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An svc cluster (the stand-in, on 127.0.0.1 and a free port) added, listed, catalogued, refreshed,
 * located and removed through the REST API of the running server.
 */
class SVCStorageDeviceTest {

    private static final String ID = "SVC:CLUSTER:svcrest";

    private static SVCClusterStandIn cluster;

    private static String token;

    private static String location;

    @BeforeAll
    static void start() throws Exception {
        RestApiTest.start();
        Properties settings = new Properties();
        settings.setProperty("com.ibm.svc.standin.clusters", "svcrest=127.0.0.1:0");
        cluster = new SVCClusterStandIn(settings);
        cluster.start();
        location = "127.0.0.1:" + cluster.getPort("svcrest");
        token = new JSONObject(RestApiTest.body(RestApiTest.call("POST", "/system" + SystemService.V1_TOKENS_PATH, null,
                "username=csmadmin&password=passw0rd"))).getString("token");
    }

    @AfterAll
    static void stop() throws Exception {
        cluster.stop();
    }

    private static String call(String method, String path, String form) throws Exception {
        return RestApiTest.body(RestApiTest.call(method, path, token, form));
    }

    private static String add(String password) throws Exception {
        return new JSONObject(call("PUT", "/storagedevices", "type=SVC&deviceip=" + location
                + "&deviceusername=superuser&devicepassword=" + password)).getString("msg");
    }

    /** @return the cluster as the storage device list shows it, null when not listed */
    private static JSONObject system() throws Exception {
        JSONArray systems = new JSONArray(call("GET", "/storagedevices?type=SVC", null));
        for (int i = 0; i < systems.size(); i++) {
            if (ID.equals(systems.getJSONObject(i).getString("id"))) {
                return systems.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<String> vdisksInCatalog() {
        Hashtable<String, String> query = new Hashtable<String, String>();
        query.put("superParentID", ID);
        query.put("baseType", "VOL");
        return Arrays.stream(CSM.getECMgr().getElement(query).getEntities()).map(e -> ((Element) e).getNickname())
            .sorted().collect(Collectors.toList());
    }

    @Test
    void clusterIsAddedListedCataloguedRefreshedLocatedAndRemoved() throws Exception {
        assertEquals("IWNH1612I", add("passw0rd"));
        // the catalogue is filled after the cluster's client has connected
        for (int i = 0; i < 40 && (system() == null || vdisksInCatalog().isEmpty()); i++) {
            Thread.sleep(500);
        }
        JSONObject connection = system().getJSONArray("connections").getJSONObject(0);
        assertEquals(location, connection.getString("identifier"));
        assertEquals("Connected", connection.getString("status"));
        assertEquals(Arrays.asList("vdisk0", "vdisk1", "vdisk2", "vdisk3"), vdisksInCatalog());

        assertEquals("IWNH1201E", add("passw0rd"));
        CLI cli = new CLI("127.0.0.1", new PasswordAuthentication("superuser", "passw0rd".toCharArray()), cluster.getPort("svcrest"));
        cli.connect();
        assertTrue(cli.execute(new CreateVDiskCommand(0, 0, 1024, new String[] { "added" })).isSuccess());
        cli.disconnect();
        assertEquals("IWNH1611I", new JSONObject(call("PUT", "/storagedevices/" + ID + "/refreshconfig", null)).getString("msg"));
        assertTrue(vdisksInCatalog().contains("added"));

        assertEquals("IWNH1222I", new JSONObject(call("POST", "/storagedevices/" + ID, "location=Tucson")).getString("msg"));
        assertEquals("Tucson", system().getString("location"));

        assertEquals("IWNH1624I", new JSONObject(call("DELETE", "/storagedevices/" + ID, null)).getString("msg"));
        assertNull(system());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        assertEquals("IWNH1355E", add("wrong"));
    }
}
