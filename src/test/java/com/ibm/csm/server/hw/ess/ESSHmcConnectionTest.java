package com.ibm.csm.server.hw.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.hw.pst.PSTCopierMgr;
import com.ibm.ess.ccwserver.CCWServerStandIn;
import com.ibm.ess.ccwserver.TestBoxes;
import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McSession;
import com.ibm.rsct.util.CtString;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.NIServices;
import com.ibm.storage.ess.ni.server.NIESSNIServer;

import java.net.BindException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.Subject;

import org.apache.wink.json4j.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * A DS8000 is added through its HMC (an NI server started in process), or by the direct form to its
 * clusters (the box stand-in), by the REST call's code, and removed.
 */
class ESSHmcConnectionTest {

    /**
     * Runs the action inside Subject.doAs with a subject whose only principal is an internal csm
     * principal, so the REST and PST calls run under that identity and return the action's result
     * or throw its exception.
     */
    private static <T> T asServer(PrivilegedExceptionAction<T> action) throws Exception {
        Subject subject = new Subject();
        subject.getPrincipals().add(new CSMPrincipal("csm", CSMPrincipal.INTERNAL, CSMPrincipal.BASIC) { });
        return Subject.doAs(subject, action);
    }

    /** The type of the first connection of the listed storage system, or null when it is not listed. */
    private static String connectionType(String listed, String id) throws Exception {
        // Parses the listing as a JSON array of systems, matches each entry's id, and reads the
        // type of the first element of its connections array.
        JSONArray systems = new JSONArray(listed);
        for (int i = 0; i < systems.size(); i++) {
            if (id.equals(systems.getJSONObject(i).getString("id"))) {
                return systems.getJSONObject(i).getJSONArray("connections").getJSONObject(0).getString("type");
            }
        }
        return null;
    }

    @Test
    void boxAddedThroughItsHmcIsListedAndRemoved() throws Exception {
        TestServer.start();
        System.setProperty("com.ibm.jsse2.sp800-131", "strict");
        // The NI security directory is a new temporary directory on each run, and it is set before
        // the NI server starts.
        System.setProperty("com.ibm.storage.ess.ni.security.dir", Files.createTempDirectory("essni-security").toString());
        // Two storage facility images are defined in the local RMC session; the later assertions
        // expect them as boxes 2107.NR601 and 2107.NR602 behind the one HMC.
        NIMcSessionManager.localSession.defineResource("IBM.EssStorageFacilityImage",
                new McAttribute[] { new McAttribute("storageFacilityImageMTMS", new CtString("2107-75NR601")) });
        NIMcSessionManager.localSession.defineResource("IBM.EssStorageFacilityImage",
                new McAttribute[] { new McAttribute("storageFacilityImageMTMS", new CtString("2107-75NR602")) });
        Random random = new Random();
        InetAddress address = null;
        // Chooses a random 127.x.y.z address for port 1751: the second and last octets fall in 1
        // to 254 and the third in 0 to 255, so a port already bound on one loopback address does
        // not stop the test.
        for (int attempt = 0; address == null; attempt++) {
            InetAddress candidate = InetAddress.getByAddress(new byte[] { 127, (byte) (1 + random.nextInt(254)),
                    (byte) random.nextInt(256), (byte) (1 + random.nextInt(254)) });
            try {
                NIESSNIServer.start(NIServices.PORT_1751, candidate);
                address = candidate;
            } catch (BindException e) {
                // Attempts run from 0 to 10, so the eleventh failed bind rethrows its
                // BindException instead of looping forever.
                if (attempt == 10) {
                    throw e;
                }
            }
        }
        String ip = address.getHostAddress();
        HardwareService rest = new HardwareService();
        // With the wrong password the call reports IWNH1650E; only the following call with the
        // right password gives IWNH1612I.
        assertTrue(asServer(() -> rest.addHardwareMapping(null, "DS8000", ip, null, "admin", "wrong", null, null, null,
                null)).contains("IWNH1650E"));
        assertTrue(asServer(() -> rest.addHardwareMapping(null, "DS8000", ip, null, "admin", "admin", null, null, null,
                null)).contains("IWNH1612I"));
        assertEquals("HMC", connectionType(asServer(() -> rest.queryHardwareMappings(null, "DS8000")), "DS8000:BOX:2107.NR601"));
        assertTrue(PSTCopierMgr.isEssPSTEnabled("2107.NR601"));
        // the heat-map transfer reaches the HMC of the box
        System.setProperty("com.ibm.storage.ess.et.sldt.hmcPort", String.valueOf(NIServices.PORT_1751));
        PSTCopierMgr pst = CSM.getPSTCopierManager();
        assertEquals("IWNH1768I", asServer(() -> pst.enablePSTCopier(0, "auto")).getMsgKey());
        assertEquals("Connected", pst.getPSTCopierStatus().getPSTSources().get("2107.NR601").getStatus());
        assertEquals("IWNH1764I", asServer(() -> pst.disablePSTCopier()).getMsgKey());
        // The box is removed by its listed id, DS8000:BOX:2107.NR601.
        assertTrue(asServer(() -> rest.removeHardwareMapping(null, "DS8000:BOX:2107.NR601")).contains("IWNH1624I"));
        assertFalse(asServer(() -> rest.queryHardwareMappings(null, "DS8000")).contains("2107.NR601"));
        // removing a box reached through an HMC removes the HMC connection, and every box behind it
        assertFalse(asServer(() -> rest.queryHardwareMappings(null, "DS8000")).contains("2107.NR602"));
    }

    @Test
    void boxAddedByTheDirectFormIsReportedConnectedAndRemoved() throws Exception {
        TestServer.start();
        // the box's only LSS (10) is of cluster 0: cluster 1 connects with no LSS numbers
        CCWServerStandIn box = TestBoxes.start(McSession.open("rest-direct"), new String[] { "10" }, "75DR301").get(0);
        // A CopyOnWriteArrayList lets the listener append events while the test thread streams
        // over the list in its checks.
        List<DeviceBoxEvent> events = new CopyOnWriteArrayList<DeviceBoxEvent>();
        // The cast relies on the listener being registered only for DeviceBoxBulkEvent; each bulk
        // event's device events are flattened into the list.
        InternalEventListener listener = e -> events.addAll(Arrays.asList(((DeviceBoxBulkEvent) e).getDeviceEvents()));
        EventService.register(DeviceBoxBulkEvent.class, null, listener);
        try {
            // The direct form takes each cluster's address, port 2433 and credentials, cluster 0
            // first and cluster 1 second.
            String[] clusters = box.getImage().getClusterAddresses();
            HardwareService rest = new HardwareService();
            assertTrue(asServer(() -> rest.addHardwareMapping(null, "DS8000", clusters[0], "2433", "admin", "admin",
                    clusters[1], "2433", "admin", "admin")).contains("IWNH1612I"));
            // the device listeners (the GUI among them) hear that the box connected (state 2)
            for (int i = 0; i < 300 && events.stream().noneMatch(e -> e.getDeviceName().equals("DS8000:BOX:2107.DR301")
                    && e.getDeviceStatus() == 2); i++) {
                // The wait polls every 100 ms up to 300 times, so a connect event has about 30
                // seconds to arrive before the assertion below fails and prints the collected
                // events.
                Thread.sleep(100);
            }
            assertTrue(events.stream().anyMatch(e -> e.getDeviceName().equals("DS8000:BOX:2107.DR301")
                    && e.getDeviceStatus() == 2), events.toString());
            // the box is catalogued: at once when cluster 0 connects first (the LSS-less 110 of cluster 1 populates),
            // by the reconfiguration's populate a minute later when cluster 1 does
            Hashtable<String, String> volumes = new Hashtable<String, String>();
            volumes.put("superParentID", "DS8000:BOX:2107.DR301");
            volumes.put("baseType", ECConstants.volumeConstant());
            // The wait polls every 100 ms up to 900 times, about 90 seconds, which leaves room for
            // the populate that the reconfiguration runs a minute later.
            for (int i = 0; i < 900 && CSM.getECMgr().getElement(volumes).getEntities().length < 3; i++) {
                Thread.sleep(100);
            }
            assertEquals(3, CSM.getECMgr().getElement(volumes).getEntities().length);
            assertEquals("ESSDirect", connectionType(asServer(() -> rest.queryHardwareMappings(null, "DS8000")),
                    "DS8000:BOX:2107.DR301"));
            assertTrue(asServer(() -> rest.removeHardwareMapping(null, "DS8000:BOX:2107.DR301")).contains("IWNH1624I"));
            assertFalse(asServer(() -> rest.queryHardwareMappings(null, "DS8000")).contains("2107.DR301"));
        } finally {
            // The listener is unregistered and the box stopped even when an assertion fails, so
            // neither carries over into later tests.
            EventService.unregister(DeviceBoxBulkEvent.class, null, listener);
            box.stop();
        }
    }
}
