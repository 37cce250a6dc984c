/*
 * Drives the server's REST API end to end against local SVC clusters, and checks both the REST
 * replies (message ids, session states, JSON fields) and what each cluster itself reports through
 * its own CLI. The class setup starts the REST server, brings up twelve named clusters, and logs
 * in once. Every test then sends the shared static token with each request and looks up cluster
 * ports through the shared static cluster set. Each test adds only its own clusters and uses its
 * own session names, and in finally removes the license it installed and deletes its devices.
 * waitFor bridges the server's asynchronous cataloguing and state polling.
 */
package com.ibm.csm.server.api;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.CyclePeriodOption;
import com.ibm.csm.common.options.SVCFCOptions;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.topology.LSSMappingInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.license.TestLicence;
import com.ibm.svc.cli.api.CLI;
import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.PasswordAuthentication;
import com.ibm.svc.cli.api.command.CreatePartnershipCommand;
import com.ibm.svc.cli.api.command.CreateVDiskCommand;
import com.ibm.svc.cli.api.config.FlashCopyRelationship;
import com.ibm.svc.cli.api.config.RemoteCopyRelationship;
import com.ibm.svc.cli.api.config.SVCConstants;
import com.ibm.svc.cli.api.query.FCMapQuery;
import com.ibm.svc.cli.api.query.RemoteCopyQuery;
import com.ibm.svc.cli.api.query.result.FCMapQueryResult;
import com.ibm.svc.cli.api.query.result.RemoteCopyQueryResult;
import com.ibm.svc.standin.SVCClusterStandIn;

import java.net.URLEncoder;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.security.auth.Subject;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * svc clusters (the stand-in, on 127.0.0.1 and free ports) through the REST API of the running
 * server: one added, listed, catalogued, refreshed, located and removed; one whose vdisks make a
 * FlashCopy session, which is started, gains and loses a copy set, is flashed and restored; two partners whose vdisks
 * make a Metro Mirror session, which is started, loses a copy set, gains two, is suspended and recovered. The clusters hold the server's key (etc/svcKey.pem, made
 * by the build).
 */
class SVCRestJobsTest {

    /**
     * Started once in start and stopped in stop; getPort maps each configured cluster name to the
     * port it actually listens on.
     */
    private static SVCClusterStandIn clusters;

    /**
     * Session token from the login in start; call sends it on every request, so no request can be
     * made before start has run.
     */
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        // Must run first: the token request below and every later call go through the server that
        // this starts.
        RestApiTest.start();
        Properties settings = new Properties();
        // Each entry is name=host:port, and port 0 lets each cluster listen on a free port that
        // getPort reads back. Each name also becomes the id the server lists, for example
        // SVC:CLUSTER:svcrest.
        settings.setProperty("com.ibm.svc.standin.clusters", "svcrest=127.0.0.1:0,svckey=127.0.0.1:0,svcfc=127.0.0.1:0,svcfcrate=127.0.0.1:0,svcmm1=127.0.0.1:0,svcmm2=127.0.0.1:0,svccv1=127.0.0.1:0,svccv2=127.0.0.1:0,svcpr1=127.0.0.1:0,svcpr2=127.0.0.1:0,svctp1=127.0.0.1:0,svctp2=127.0.0.1:0");
        clusters = new SVCClusterStandIn(settings);
        clusters.start();
        // Logs in with form-encoded credentials and keeps the "token" field of the JSON reply.
        token = new JSONObject(RestApiTest.body(RestApiTest.call("POST", "/system" + SystemService.V1_TOKENS_PATH, null,
                "username=csmadmin&password=passw0rd"))).getString("token");
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops only the clusters; the REST server started through RestApiTest is not stopped
        // here.
        clusters.stop();
    }

    private static String call(String method, String path, String form) throws Exception {
        // Returns the raw reply body. form is null for requests without a body, such as GET and
        // most DELETE calls.
        return RestApiTest.body(RestApiTest.call(method, path, token, form));
    }

    private static String msg(String method, String path, String form) throws Exception {
        // Reads the "msg" field of the JSON reply, the message id that the tests compare, such as
        // IWNH1612I after a successful add.
        return new JSONObject(call(method, path, form)).getString("msg");
    }

    private static String location(String cluster) {
        // host:port string sent to the server as deviceip; the server later reports the same
        // string as the connection identifier.
        return "127.0.0.1:" + clusters.getPort(cluster);
    }

    private static String add(String cluster, String password) throws Exception {
        // Always adds as superuser; the password is a parameter so the key test can send a wrong
        // one. Returns the message id of the reply.
        return msg("PUT", "/storagedevices", "type=SVC&deviceip=" + location(cluster)
                + "&deviceusername=superuser&devicepassword=" + password);
    }

    /** @return the cluster as the storage device list shows it, null when not listed */
    private static JSONObject system(String cluster) throws Exception {
        // Fetches the whole SVC list on each call and scans it linearly, because waitFor calls it
        // repeatedly until the cluster appears.
        JSONArray systems = new JSONArray(call("GET", "/storagedevices?type=SVC", null));
        for (int i = 0; i < systems.size(); i++) {
            if (("SVC:CLUSTER:" + cluster).equals(systems.getJSONObject(i).getString("id"))) {
                return systems.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Reads the server's element catalogue in-process rather than over REST, selecting VOL
     * elements under the cluster. Nicknames are sorted so results compare as lists, for example
     * [vdisk0, vdisk1, vdisk2, vdisk3]. The list is empty until the cluster has been catalogued.
     */
    private static List<String> vdisksInCatalog(String cluster) {
        Hashtable<String, String> query = new Hashtable<String, String>();
        query.put("superParentID", "SVC:CLUSTER:" + cluster);
        query.put("baseType", "VOL");
        return Arrays.stream(CSM.getECMgr().getElement(query).getEntities()).map(e -> ((Element) e).getNickname())
            .sorted().collect(Collectors.toList());
    }

    /** Waits up to 90 s: the catalogue is filled after a client connects, group states are polled every 15 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 180 checks 500 ms apart, so about 90 s plus the time the checks take. It returns
        // quietly on timeout, so the assertion after each call is what reports the failure.
        for (int i = 0; i < 180 && !condition.call(); i++) {
            Thread.sleep(500);
        }
    }

    private static CLI connect(String cluster) throws Exception {
        // Opens a fresh CLI session to the named cluster as superuser; the caller has to
        // disconnect it.
        CLI cli = new CLI("127.0.0.1", new PasswordAuthentication("superuser", "passw0rd".toCharArray()), clusters.getPort(cluster));
        cli.connect();
        return cli;
    }

    /**
     * Runs one CLI command on its own connection and disconnects in finally, so the connection is
     * closed even when execute throws.
     */
    private static CliResult query(String cluster, CliCommand query) throws Exception {
        CLI cli = connect(cluster);
        try {
            return cli.execute(query);
        } finally {
            cli.disconnect();
        }
    }

    private static String removeCopySet(String session, String volume) throws Exception {
        // Sends a one-element JSON array of volume ids, URL encoded; for example SVC:VOL:svcfc:2
        // is sent as ["SVC:VOL:svcfc:2"].
        return msg("DELETE", "/sessions/" + session + "/false/false/copysets", "copysets=" + URLEncoder.encode("[\"" + volume + "\"]", "UTF-8"));
    }

    private static String state(String session) throws Exception {
        // Session state string as the REST reply gives it, such as Defined, Preparing, Prepared or
        // Target Available.
        return new JSONObject(call("GET", "/sessions/" + session, null)).getString("state");
    }

    @Test
    void clusterIsAddedListedCataloguedRefreshedLocatedAndRemoved() throws Exception {
        // the GUI rediscovers its systems on the server's connected events
        Set<String> connected = ConcurrentHashMap.newKeySet();
        // Registered before the add so that the event for this add cannot be missed. The set is
        // concurrent so the listener can fill it while the test reads it.
        EventService.register(DeviceBoxBulkEvent.class, null, e -> {
            for (DeviceBoxEvent d : ((DeviceBoxBulkEvent) e).getDeviceEvents()) {
                // Only device events whose status is 2 record the device name.
                if (d.getDeviceStatus() == 2) connected.add(d.getDeviceName());
            }
        });
        assertEquals("IWNH1612I", add("svcrest", "passw0rd"));
        // listed also before the cluster is read
        assertTrue(call("GET", "/storagedevices?type=SVC", null).contains(location("svcrest")));
        // Waits until the cluster is both listed and catalogued; by then the listener is expected
        // to have seen its event.
        waitFor(() -> system("svcrest") != null && !vdisksInCatalog("svcrest").isEmpty());
        assertTrue(connected.contains("SVC:CLUSTER:svcrest"));
        // An added cluster is expected to have a single connection, so only entry 0 is read.
        JSONObject connection = system("svcrest").getJSONArray("connections").getJSONObject(0);
        assertEquals(location("svcrest"), connection.getString("identifier"));
        assertEquals("Connected", connection.getString("status"));
        // Every cluster starts with four vdisks, vdisk0 to vdisk3; the other tests wait for a
        // catalogue size of 4 for the same reason.
        assertEquals(Arrays.asList("vdisk0", "vdisk1", "vdisk2", "vdisk3"), vdisksInCatalog("svcrest"));

        // Adding the same cluster a second time yields IWNH1201E instead of the id returned by the
        // first add.
        assertEquals("IWNH1201E", add("svcrest", "passw0rd"));
        CLI cli = connect("svcrest");
        // Creates a vdisk named "added" directly on the cluster, out of the server's sight, so
        // that only refreshconfig can bring it into the catalogue.
        assertTrue(cli.execute(new CreateVDiskCommand(0, 0, 1024, new String[] { "added" })).isSuccess());
        cli.disconnect();
        // The next line checks the catalogue without waiting, so the vdisk must already be
        // catalogued when refreshconfig replies.
        assertEquals("IWNH1611I", msg("PUT", "/storagedevices/SVC:CLUSTER:svcrest/refreshconfig", null));
        assertTrue(vdisksInCatalog("svcrest").contains("added"));

        // Sets the location field that the storage device list then reports for this cluster.
        assertEquals("IWNH1222I", msg("POST", "/storagedevices/SVC:CLUSTER:svcrest", "location=Tucson"));
        assertEquals("Tucson", system("svcrest").getString("location"));

        assertEquals("IWNH1624I", msg("DELETE", "/storagedevices/SVC:CLUSTER:svcrest", null));
        // After the delete the cluster is no longer listed, so system returns null.
        assertNull(system("svcrest"));
    }

    /** A refused password is refused by a cluster that does not hold the server's key; one that holds it lets the server in by key. */
    @Test
    void wrongPasswordIsRefusedUnlessTheClusterHoldsTheServersKey() throws Exception {
        // A second, separate cluster set with a different keyFile setting, used only for the
        // refused login.
        Properties settings = new Properties();
        settings.setProperty("com.ibm.svc.standin.clusters", "svcnokey=127.0.0.1:0");
        settings.setProperty("com.ibm.svc.standin.keyFile", "no key");
        SVCClusterStandIn keyless = new SVCClusterStandIn(settings);
        keyless.start();
        try {
            // With the wrong password this cluster cannot be added, and the reply is IWNH1355E.
            assertEquals("IWNH1355E", msg("PUT", "/storagedevices", "type=SVC&deviceip=127.0.0.1:" + keyless.getPort("svcnokey")
                    + "&deviceusername=superuser&devicepassword=wrong"));
        } finally {
            // Stopped in finally so that its port is released even when the assertion fails.
            keyless.stop();
        }
        try {
            // assertAll runs all four steps in order and reports every failure together; finally
            // removes svckey whether or not they passed.
            assertAll("key login",
                () -> assertEquals("IWNH1612I", add("svckey", "wrong")),
                () -> waitFor(() -> vdisksInCatalog("svckey").size() == 4),
                () -> assertEquals("Connected", system("svckey").getJSONArray("connections").getJSONObject(0).getString("status")),
                () -> assertEquals("IWNH1611I", msg("PUT", "/storagedevices/SVC:CLUSTER:svckey/refreshconfig", null)));
        } finally {
            // Uses call, not msg, so the reply of this clean-up delete is not checked.
            call("DELETE", "/storagedevices/SVC:CLUSTER:svckey", null);
        }
    }

    @Test
    void flashCopySessionOfTwoCopySetsIsStartedLosesOneAndIsFlashed() throws Exception {
        // The license is installed for this test only and removed in finally.
        TestLicence.install(FeatureLicense.FEATURE_BASIC);
        try {
            assertEquals("IWNH1612I", add("svcfc", "passw0rd"));
            waitFor(() -> vdisksInCatalog("svcfc").size() == 4);
            // Creates the FlashCopy session; type=FC selects the session type.
            assertEquals("IWNR1021I", msg("PUT", "/sessions/svcfc1", "type=FC&description=svc"));
            // Each inner array is one copy set, given as [source, target] volume ids of the form
            // SVC:VOL:cluster:vdiskId; here vdisk 0 is copied to vdisk 1.
            assertEquals("IWNR1000I", msg("POST", "/sessions/svcfc1/copysets", "copysets=" + URLEncoder.encode(
                    "[[\"SVC:VOL:svcfc:0\",\"SVC:VOL:svcfc:1\"]]", "UTF-8")));

            assertEquals("IWNR1026I", msg("POST", "/sessions/svcfc1", "cmd=Start"));
            waitFor(() -> "Prepared".equals(state("svcfc1")));
            // Checked again after waitFor so that a timeout fails here rather than later.
            assertEquals("Prepared", state("svcfc1"));
            // a restarted session manager restores the session and its copy set from the database
            CSM.getSessionMgr().restartSessionMgr();
            // Checked straight after the restart, with no wait.
            assertEquals("Prepared", state("svcfc1"));
            // a copy set added to the Prepared session waits for the next Start, which makes its map
            assertEquals("IWNR1000I", msg("POST", "/sessions/svcfc1/copysets", "copysets=" + URLEncoder.encode(
                    "[[\"SVC:VOL:svcfc:2\",\"SVC:VOL:svcfc:3\"]]", "UTF-8")));
            // Start is still offered while the session is Prepared, because the new copy set has
            // no map yet.
            assertTrue(call("GET", "/sessions/svcfc1/availablecommands", null).contains("\"Start\""));
            assertEquals("IWNR1026I", msg("POST", "/sessions/svcfc1", "cmd=Start"));
            waitFor(() -> "Prepared".equals(state("svcfc1")));
            // Two maps, one for each copy set, show that the second Start made the new copy set's
            // map.
            assertEquals(2, ((FCMapQueryResult) query("svcfc", new FCMapQuery())).getFlashCopyRelationships().length);
            // the box keeps the other copy set's map
            assertEquals("IWNR1058I", removeCopySet("svcfc1", "SVC:VOL:svcfc:2"));
            FlashCopyRelationship[] maps = ((FCMapQueryResult) query("svcfc", new FCMapQuery())).getFlashCopyRelationships();
            assertEquals(1, maps.length);
            // The remaining map belongs to the first copy set, whose source is vdisk 0.
            assertEquals(0, maps[0].getSourceVDiskId());
            assertEquals("IWNR1026I", msg("POST", "/sessions/svcfc1", "cmd=Flash"));
            // Flash reaches Target Available by the time it replies, with no wait.
            assertEquals("Target Available", state("svcfc1"));
            // Initiate Background Copy is for ESS and DS8000 volumes: an svc map's background copy is its copy rate
            assertFalse(call("GET", "/sessions/svcfc1/availablecommands", null).contains("Initiate Background Copy"));
            // Polls the H1-T1 pairs until the reply shows progress 100, then reads them once more
            // to check them.
            waitFor(() -> call("GET", "/sessions/svcfc1/pairs/H1-T1", null).contains("\"progress\":100"));
            JSONArray pairs = new JSONArray(call("GET", "/sessions/svcfc1/pairs/H1-T1", null));
            assertEquals(1, pairs.size());
            assertEquals("Target Available", pairs.getJSONObject(0).getString("state"));
            assertEquals(100, pairs.getJSONObject(0).getInt("progress"));
            // the pair read back by the restarted session manager names its vdisks
            assertEquals("vdisk0", pairs.getJSONObject(0).getString("sourceNickname"));
            // Restore makes and starts the target-to-source map
            assertEquals("IWNR1026I", msg("POST", "/sessions/svcfc1", "cmd=Restore"));
            assertEquals("Restored", state("svcfc1"));
            // The restore map runs in reverse of the copy set, from vdisk 1 back to vdisk 0. get
            // throws if no such map exists, which fails the test.
            FlashCopyRelationship restore = Arrays.stream(((FCMapQueryResult) query("svcfc", new FCMapQuery())).getFlashCopyRelationships())
                .filter(m -> m.getSourceVDiskId() == 1 && m.getTargetVDiskId() == 0).findFirst().get();
            // A non-empty start time shows the map was started as well as made.
            assertTrue(restore.getStartTime() != null && !restore.getStartTime().isEmpty());

            assertEquals("IWNR1026I", msg("POST", "/sessions/svcfc1", "cmd=Terminate"));
            waitFor(() -> "Defined".equals(state("svcfc1")));
            // After Terminate the cluster has no maps left from either copy set.
            assertEquals(0, ((FCMapQueryResult) query("svcfc", new FCMapQuery())).getFlashCopyRelationships().length);
            // The session is deleted only after it has returned to Defined.
            assertEquals("IWNR1022I", msg("DELETE", "/sessions/svcfc1", null));
        } finally {
            TestLicence.remove();
            call("DELETE", "/storagedevices/SVC:CLUSTER:svcfc", null);
        }
    }

    /** The copy rate and incremental set session-wide, as the GUI's session properties send them, make the maps of the next Start. */
    @Test
    void flashCopySessionsCopyRateAndIncrementalSetSessionWideMakeItsMaps() throws Exception {
        TestLicence.install(FeatureLicense.FEATURE_BASIC);
        try {
            assertEquals("IWNH1612I", add("svcfcrate", "passw0rd"));
            waitFor(() -> vdisksInCatalog("svcfcrate").size() == 4);
            assertEquals("IWNR1021I", msg("PUT", "/sessions/svcfcrate", "type=FC&description=svc"));
            assertEquals("IWNR1000I", msg("POST", "/sessions/svcfcrate/copysets", "copysets=" + URLEncoder.encode(
                    "[[\"SVC:VOL:svcfcrate:0\",\"SVC:VOL:svcfcrate:1\"],[\"SVC:VOL:svcfcrate:2\",\"SVC:VOL:svcfcrate:3\"]]", "UTF-8")));
            // Options are sent as a JSON list whose classType names SVCFCOptions, with the copy
            // rate 80 and incremental set for the whole session.
            assertEquals("IWNR1228I", msg("PUT", "/sessions/svcfcrate/options", "options=" + URLEncoder.encode("[{\"classType\":\""
                    + SVCFCOptions.class.getName() + "\",\"properties\":{\"backgroundCopyRate\":80,\"incremental\":true}}]", "UTF-8")));
            String options = call("GET", "/sessions/svcfcrate/options", null);
            // The options body is passed as the assertion message, so a failure shows what the
            // server returned.
            assertTrue(options.contains("\"backgroundCopyRate\":80") && options.contains("\"incremental\":true"), options);

            assertEquals("IWNR1026I", msg("POST", "/sessions/svcfcrate", "cmd=Start"));
            waitFor(() -> "Prepared".equals(state("svcfcrate")));
            // Asks the cluster for maps with incremental on. Two maps at rate 80 show that both
            // copy sets' maps took the session options.
            FlashCopyRelationship[] maps = ((FCMapQueryResult) query("svcfcrate", new FCMapQuery("incremental", "on"))).getFlashCopyRelationships();
            assertEquals(Arrays.asList(80, 80), Arrays.stream(maps).map(FlashCopyRelationship::getCopyRate).collect(Collectors.toList()));
            // a copy rate changed on the live maps reaches them
            assertEquals("IWNR1228I", msg("PUT", "/sessions/svcfcrate/options", "options=" + URLEncoder.encode("[{\"classType\":\""
                    + SVCFCOptions.class.getName() + "\",\"properties\":{\"backgroundCopyRate\":60,\"incremental\":true}}]", "UTF-8")));
            // Unfiltered query, made straight after the options change without a restart or wait;
            // both maps must already carry 60.
            maps = ((FCMapQueryResult) query("svcfcrate", new FCMapQuery())).getFlashCopyRelationships();
            assertEquals(Arrays.asList(60, 60), Arrays.stream(maps).map(FlashCopyRelationship::getCopyRate).collect(Collectors.toList()));

            assertEquals("IWNR1026I", msg("POST", "/sessions/svcfcrate", "cmd=Terminate"));
            waitFor(() -> "Defined".equals(state("svcfcrate")));
            assertEquals("IWNR1022I", msg("DELETE", "/sessions/svcfcrate", null));
        } finally {
            TestLicence.remove();
            call("DELETE", "/storagedevices/SVC:CLUSTER:svcfcrate", null);
        }
    }

    @Test
    void metroMirrorSessionBetweenPartnersIsStartedLosesACopySetAndIsSuspended() throws Exception {
        // The license is installed for this test and removed in finally.
        TestLicence.install(FeatureLicense.FEATURE_ADVANCED);
        try {
            // The partnership is created from each side in turn, each cluster naming the other,
            // and each cluster is added right after its side is made. 50 is passed as it stands.
            for (String[] partners : new String[][] { { "svcmm1", "svcmm2" }, { "svcmm2", "svcmm1" } }) {
                CLI cli = connect(partners[0]);
                assertTrue(cli.execute(new CreatePartnershipCommand(partners[1], 50)).isSuccess());
                cli.disconnect();
                assertEquals("IWNH1612I", add(partners[0], "passw0rd"));
            }
            waitFor(() -> vdisksInCatalog("svcmm1").size() == 4 && vdisksInCatalog("svcmm2").size() == 4);
            assertEquals("IWNR1021I", msg("PUT", "/sessions/svcmm", "type=MM&description=svc"));
            assertEquals("IWNR1000I", msg("POST", "/sessions/svcmm/copysets", "copysets=" + URLEncoder.encode(
                    "[[\"SVC:VOL:svcmm1:1\",\"SVC:VOL:svcmm2:1\"],[\"SVC:VOL:svcmm1:2\",\"SVC:VOL:svcmm2:2\"]]", "UTF-8")));

            // Start H1->H2 starts copying from the first cluster to the second and replies while
            // the session is still Preparing.
            assertEquals("IWNR1026I", msg("POST", "/sessions/svcmm", "cmd=Start H1->H2"));
            assertEquals("Preparing", state("svcmm"));
            // a copy set added to the started session, before the clusters' first poll, joins the session's group once its relationship is synchronized
            Callable<RemoteCopyRelationship[]> onCluster = () -> ((RemoteCopyQueryResult) query("svcmm1", new RemoteCopyQuery())).getRemoteCopyRelationships();
            assertEquals("IWNR1000I", msg("POST", "/sessions/svcmm/copysets", "copysets=" + URLEncoder.encode("[[\"SVC:VOL:svcmm1:3\",\"SVC:VOL:svcmm2:3\"]]", "UTF-8")));
            // Waits for both conditions together: all three relationships in the svcmm group and
            // the session Prepared.
            waitFor(() -> Arrays.stream(onCluster.call()).filter(r -> "svcmm".equals(r.getCgName())).count() == 3 && "Prepared".equals(state("svcmm")));
            assertEquals(Arrays.asList("svcmm", "svcmm", "svcmm"), Arrays.stream(onCluster.call()).map(RemoteCopyRelationship::getCgName).collect(Collectors.toList()));
            assertEquals("Prepared", state("svcmm"));
            // the relationship of the removed copy set goes, the others stay
            assertEquals("IWNR1058I", removeCopySet("svcmm", "SVC:VOL:svcmm1:2"));
            // Master vdisks 1 and 3 remain, and the relationship of the removed copy set (master
            // 2) is gone.
            assertEquals(Arrays.asList(1, 3), Arrays.stream(onCluster.call()).map(RemoteCopyRelationship::getMasterVDiskId).collect(Collectors.toList()));
            // one of other vdisk ids on the two sides is suspended before its relationship joins the group, and recovered on both clusters
            assertEquals("IWNR1000I", msg("POST", "/sessions/svcmm/copysets", "copysets=" + URLEncoder.encode("[[\"SVC:VOL:svcmm1:2\",\"SVC:VOL:svcmm2:0\"]]", "UTF-8")));
            // Waits until that relationship is consistent synchronized, so Suspend finds it ready.
            waitFor(() -> Arrays.stream(onCluster.call()).anyMatch(r -> r.getAuxVDiskId() == 0 && r.getState() == SVCConstants.STATE_CONSISTENT_SYNCHRONIZED));
            assertEquals("IWNR1026I", msg("POST", "/sessions/svcmm", "cmd=Suspend"));
            assertEquals("Suspended", state("svcmm"));
            JSONArray pairs = new JSONArray(call("GET", "/sessions/svcmm/pairs/H1-H2", null));
            assertEquals("Suspended", pairs.getJSONObject(0).getString("state"));
            assertEquals("IWNR1026I", msg("POST", "/sessions/svcmm", "cmd=Recover"));
            assertEquals("Target Available", state("svcmm"));
            for (String cluster : new String[] { "svcmm1", "svcmm2" }) {
                // Three relationships, for masters 1, 3 and 2, must all be idling on each cluster
                // after Recover.
                assertEquals(Arrays.asList(SVCConstants.STATE_IDLING, SVCConstants.STATE_IDLING, SVCConstants.STATE_IDLING), Arrays.stream(((RemoteCopyQueryResult)
                    query(cluster, new RemoteCopyQuery())).getRemoteCopyRelationships()).map(RemoteCopyRelationship::getState).collect(Collectors.toList()));
            }

            assertEquals("IWNR1026I", msg("POST", "/sessions/svcmm", "cmd=Terminate"));
            waitFor(() -> "Defined".equals(state("svcmm")));
            // the group's relationships go; Terminate detaches no recovered pair outside the group
            assertEquals(0, Arrays.stream(onCluster.call()).filter(r -> "svcmm".equals(r.getCgName())).count());
            assertEquals("IWNR1022I", msg("DELETE", "/sessions/svcmm", null));
        } finally {
            TestLicence.remove();
            call("DELETE", "/storagedevices/SVC:CLUSTER:svcmm1", null);
            call("DELETE", "/storagedevices/SVC:CLUSTER:svcmm2", null);
        }
    }

    /** The site mapping of a Metro Mirror session shows the I/O group of each side of its copy set. */
    @Test
    void siteMappingOfAMetroMirrorSessionShowsTheTargetsIOGroup() throws Exception {
        TestLicence.install(FeatureLicense.FEATURE_ADVANCED);
        try {
            // Makes the two clusters partners, adds both, and waits until both are catalogued.
            addPartners("svctp1", "svctp2");
            CLI cli = connect("svctp2");
            // Creates vdisk grp1 on the target cluster; the copy set below names it as
            // SVC:VOL:svctp2:4.
            assertTrue(cli.execute(new CreateVDiskCommand(0, 1, 1024, new String[] { "grp1" })).isSuccess());
            cli.disconnect();
            // The refresh puts the new vdisk into the catalogue before the copy set refers to it.
            assertEquals("IWNH1611I", msg("PUT", "/storagedevices/SVC:CLUSTER:svctp2/refreshconfig", null));
            assertEquals("IWNR1021I", msg("PUT", "/sessions/svctp", "type=MM&description=svc"));
            assertEquals("IWNR1000I", msg("POST", "/sessions/svctp/copysets", "copysets=" + URLEncoder.encode(
                    "[[\"SVC:VOL:svctp1:1\",\"SVC:VOL:svctp2:4\"]]", "UTF-8")));

            // the server's own rebuild of the topology
            Subject server = new Subject();
            server.getPrincipals().add(new CSMPrincipal("csm", CSMPrincipal.INTERNAL, CSMPrincipal.BASIC) { });
            Subject.doAs(server, (PrivilegedAction<Void>) () -> {
                Repository.topologyRepo.initialize();
                return null;
            });

            // Picks the mapping of this session, with the arguments passed as they stand; get
            // throws and fails the test when there is none.
            LSSMappingInfo mapping = Repository.topologyRepo.getCachedSiteToSiteMappingInfo().getLSSMappings(null, null).stream()
                    .filter(m -> "svctp".equals(m.getSession())).findFirst().get();
            // Source IOGROUP:0 and target IOGROUP:1; the 1 on the target side matches the 1 passed
            // when grp1 was created.
            assertEquals("IOGROUP:0 IOGROUP:1", mapping.getSourceLSS() + " " + mapping.getTargetLSS());
            assertEquals("IWNR1022I", msg("DELETE", "/sessions/svctp", null));
        } finally {
            TestLicence.remove();
            call("DELETE", "/storagedevices/SVC:CLUSTER:svctp1", null);
            call("DELETE", "/storagedevices/SVC:CLUSTER:svctp2", null);
        }
    }

    /** Makes the two clusters partners and adds them, and waits until their vdisks are catalogued. */
    private static void addPartners(String cluster1, String cluster2) throws Exception {
        // Runs twice, first cluster1 then cluster2, creating the partnership from that side and
        // adding that cluster.
        for (String[] partners : new String[][] { { cluster1, cluster2 }, { cluster2, cluster1 } }) {
            CLI cli = connect(partners[0]);
            assertTrue(cli.execute(new CreatePartnershipCommand(partners[1], 50)).isSuccess());
            cli.disconnect();
            assertEquals("IWNH1612I", add(partners[0], "passw0rd"));
        }
        // Each cluster starts with four vdisks, so a catalogue size of 4 on both means both are
        // fully read.
        waitFor(() -> vdisksInCatalog(cluster1).size() == 4 && vdisksInCatalog(cluster2).size() == 4);
    }

    /** Each copy set's C1 and C2 become the master and aux change volumes of its relationship when the session starts. */
    @Test
    void changeVolumeSessionsAttachEachCopySetsChangeVolumes() throws Exception {
        TestLicence.install(FeatureLicense.FEATURE_ADVANCED);
        try {
            addPartners("svccv1", "svccv2");
            // The two session types are run one after the other; each session is created, started,
            // terminated and deleted before the next one.
            for (String type : new String[] { "MMCVSVC", "GMCVSVC" }) {
                // MMCVSVC uses vdisks 0 and 1 and GMCVSVC uses 2 and 3, so the two sessions never
                // share a vdisk.
                int h = "MMCVSVC".equals(type) ? 0 : 2;
                assertEquals("IWNR1021I", msg("PUT", "/sessions/cv" + type, "type=" + type + "&description=svc"));
                // The copy set lists H1, H2, C1, C2 in that order; for h=2 it is svccv1:2,
                // svccv2:2, svccv1:3, svccv2:3.
                assertEquals("IWNR1000I", msg("POST", "/sessions/cv" + type + "/copysets", "copysets=" + URLEncoder.encode("[[\"SVC:VOL:svccv1:" + h
                        + "\",\"SVC:VOL:svccv2:" + h + "\",\"SVC:VOL:svccv1:" + (h + 1) + "\",\"SVC:VOL:svccv2:" + (h + 1) + "\"]]", "UTF-8")));
                if ("GMCVSVC".equals(type)) {
                    // The cycle period of 3 is set only for the GMCVSVC session.
                    assertEquals("IWNR1228I", msg("PUT", "/sessions/cv" + type + "/options", "options=" + URLEncoder.encode("[{\"classType\":\""
                            + CyclePeriodOption.class.getName() + "\",\"properties\":{\"cyclePeriod\":3}}]", "UTF-8")));
                }
                assertEquals("IWNR1026I", msg("POST", "/sessions/cv" + type, "cmd=Start H1->H2"));
                waitFor(() -> "Prepared".equals(state("cv" + type)));
                // Finds the relationship whose master is vdisk h on the first cluster.
                RemoteCopyRelationship r = Arrays.stream(((RemoteCopyQueryResult) query("svccv1", new RemoteCopyQuery())).getRemoteCopyRelationships())
                    .filter(rel -> rel.getMasterVDiskId() == h).findFirst().get();
                // Both change volumes are vdisk h+1, for example 3 and 3 for GMCVSVC.
                assertEquals(Arrays.asList(h + 1, h + 1), Arrays.asList(r.getMasterChangeVdiskId(), r.getAuxChangeVdiskId()));
                if ("GMCVSVC".equals(type)) {
                    assertEquals(Arrays.asList("multi", 3), Arrays.asList(r.getCyclingMode(), r.getCyclePeriod()));
                    // while it cycles, the data exposure (in ms) stays within a cycle period, read twice a period apart
                    for (int i = 0; i < 2; i++) {
                        long exposure = new JSONObject(call("GET", "/sessions/cv" + type + "/sequencespecs/H1-H2", null)).getLong("exposureTime");
                        assertTrue(exposure >= 0 && exposure <= 4000, "exposure " + exposure);
                        Thread.sleep(3000);
                    }
                }
                assertEquals("IWNR1026I", msg("POST", "/sessions/cv" + type, "cmd=Terminate"));
                waitFor(() -> "Defined".equals(state("cv" + type)));
                assertEquals("IWNR1022I", msg("DELETE", "/sessions/cv" + type, null));
            }
        } finally {
            TestLicence.remove();
            call("DELETE", "/storagedevices/SVC:CLUSTER:svccv1", null);
            call("DELETE", "/storagedevices/SVC:CLUSTER:svccv2", null);
        }
    }

    /** The copy rate and incremental set for H2-I2 make the practice maps of the next Flash. */
    @Test
    void practiceSessionsFlashH2I2WithItsCopyRateAndIncremental() throws Exception {
        TestLicence.install(FeatureLicense.FEATURE_ADVANCED);
        try {
            addPartners("svcpr1", "svcpr2");
            for (String type : new String[] { "MMPracticeOneSiteSVC", "GMPracticeOneSiteSVC" }) {
                // MM sessions use h=0 and GM sessions h=1, which keeps their vdisks apart.
                int h = type.startsWith("MM") ? 0 : 1;
                assertEquals("IWNR1021I", msg("PUT", "/sessions/pr" + type, "type=" + type + "&description=svc"));
                // The copy set is H1, H2, I2: MM uses svcpr1:0, svcpr2:0, svcpr2:1, and GM uses
                // svcpr1:1, svcpr2:2, svcpr2:3.
                assertEquals("IWNR1000I", msg("POST", "/sessions/pr" + type + "/copysets", "copysets=" + URLEncoder.encode("[[\"SVC:VOL:svcpr1:" + h
                        + "\",\"SVC:VOL:svcpr2:" + 2 * h + "\",\"SVC:VOL:svcpr2:" + (2 * h + 1) + "\"]]", "UTF-8")));
                // sequenceName ties the copy rate 70 and incremental to H2-I2; the reply reports
                // it back as "sequence".
                assertEquals("IWNR1228I", msg("PUT", "/sessions/pr" + type + "/options", "options=" + URLEncoder.encode("[{\"classType\":\"" + SVCFCOptions.class.getName()
                        + "\",\"properties\":{\"backgroundCopyRate\":70,\"incremental\":true,\"sequenceName\":\"H2-I2\"}}]", "UTF-8")));
                String options = call("GET", "/sessions/pr" + type + "/options", null);
                assertTrue(options.contains("\"sequence\":\"H2-I2\"") && options.contains("\"backgroundCopyRate\":70") && options.contains("\"incremental\":true"), options);
                assertEquals("IWNR1026I", msg("POST", "/sessions/pr" + type, "cmd=Start H1->H2"));
                waitFor(() -> "Prepared".equals(state("pr" + type)));
                assertEquals("IWNR1026I", msg("POST", "/sessions/pr" + type, "cmd=Flash"));
                assertEquals("Target Available", state("pr" + type));
                // The practice maps are on the second cluster, and only maps with incremental on
                // are asked for.
                FlashCopyRelationship[] maps = ((FCMapQueryResult) query("svcpr2", new FCMapQuery("incremental", "on"))).getFlashCopyRelationships();
                // the first session's practice map went with its Terminate
                assertEquals(Arrays.asList(1, 2 * h, 70), Arrays.asList(maps.length, maps[0].getSourceVDiskId(), maps[0].getCopyRate()));
                assertEquals("IWNR1026I", msg("POST", "/sessions/pr" + type, "cmd=Terminate"));
                waitFor(() -> "Defined".equals(state("pr" + type)));
                assertEquals("IWNR1022I", msg("DELETE", "/sessions/pr" + type, null));
            }
        } finally {
            TestLicence.remove();
            call("DELETE", "/storagedevices/SVC:CLUSTER:svcpr1", null);
            call("DELETE", "/storagedevices/SVC:CLUSTER:svcpr2", null);
        }
    }
}
