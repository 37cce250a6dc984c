/*
 * Drives copy-service sessions end to end against boxes started inside the test JVM and checks the
 * outcome on each box's StorageImage. start() installs the licence and starts the boxes, the
 * in-process NI server on port 1751 and the test server. It then adds one hardware mapping through
 * the NI server and one for every second direct box. Each test creates its session through
 * SessionMgr as the internal user (asServer), adds copy sets, runs commands and polls with
 * stateAfter. All tests share one server and the static boxes list; stop() terminates and destroys
 * the sessions they leave behind.
 */
package com.ibm.csm.server.hw.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.aixhost.AIXHostStandIn;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.BackupIdCommandOption;
import com.ibm.csm.common.options.BackupRecoveryOptions;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.BackupResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.api.SessionService;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.license.TestLicence;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.polling.ESSSGCBackupStateMonitor;
import com.ibm.ess.ccwserver.CCWServerStandIn;
import com.ibm.ess.ccwserver.StorageImage;
import com.ibm.ess.ccwserver.TestBoxes;
import com.ibm.rsct.rmcjni.McSession;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.server.NIESSNIServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Copy services on DS8000 boxes of the box stand-in added to the running server, one through an
 * in-process NI server (the HMC), three by the direct form, with sessions behind the licence that the
 * test installs (an Open HyperSwap one with an AIX host stand-in).
 */
class ESSCopyServicesJobTest {

    /**
     * Address the NI server listens on. start() also passes it as the first entry of the mapping
     * through which the server reaches the boxes started on the local session.
     */
    private static String hmc;
    /**
     * Every box started, in this order: the first four boxes on the NI local session, then the
     * direct boxes in the order they were started, then the last two on the local session. Tests
     * that read boxes.get(n) depend on this order, and stop() stops each entry.
     */
    private static List<CCWServerStandIn> boxes;

    @BeforeAll
    static void start() throws Exception {
        // Runs in sequence: the licence and the NI security folder first, then the boxes, the NI
        // server and the test server, and only then the hardware mappings, which go through the
        // running server's hardware manager.
        TestLicence.install(FeatureLicense.FEATURE_BASIC, FeatureLicense.FEATURE_ADVANCED, FeatureLicense.FEATURE_MGM);
        // A fresh temporary folder for each run, set as a system property before any box or the NI
        // server starts.
        System.setProperty("com.ibm.storage.ess.ni.security.dir", Files.createTempDirectory("essni-security").toString());
        // These six boxes share NIMcSessionManager.localSession. Each later group of direct boxes
        // gets a McSession of its own, opened under its own name.
        List<CCWServerStandIn> behindHmc = TestBoxes.start(NIMcSessionManager.localSession, "75FC101", "75FC102", "75MT501",
                "75MT502", "75MT503", "75SG301");
        // A copy rather than the subList view. Adding to the view would write through into
        // behindHmc and shift the boxes that subList(4, size) picks up further down.
        boxes = new ArrayList<CCWServerStandIn>(behindHmc.subList(0, 4));
        List<CCWServerStandIn> direct = TestBoxes.start(McSession.open("direct-boxes"), "75MM201", "75MM202", "75FC103", "75ES901",
                "75GJ401", "75GJ402", "75GP401", "75GP402", "75PT801", "75PT802");
        direct.addAll(TestBoxes.start(McSession.open("four-site-boxes"), "75MF601", "75MF602", "75MF603", "75MF604"));
        direct.addAll(TestBoxes.start(McSession.open("three-site-boxes"), "75SL101", "75SL102", "75SL103"));
        direct.addAll(TestBoxes.start(McSession.open("site3-recover-boxes"), "75FS601", "75FS602", "75FS603", "75FS604"));
        boxes.addAll(direct);
        boxes.addAll(behindHmc.subList(4, behindHmc.size()));
        // A free address for port 1751, on which the NI server started next then listens.
        hmc = TestBoxes.freeAddress(1751);
        NIESSNIServer.start(1751, InetAddress.getByName(hmc));
        TestServer.start();
        // Maps the NI server's address with user and password admin and two null entries. It must
        // return the same message key that each direct mapping below is expected to return.
        assertEquals("IWNH1612I", asServer(() -> CSM.getEssHwMgr().addHardwareMapping(
                new String[] { hmc, "admin", "admin", null, null })).getMsgKey());
        // Steps by two through the 21 direct boxes (10 + 4 + 3 + 4), adding a mapping for indexes
        // 0, 2, 4 and so on up to 20, eleven in all. Each mapping uses the first two cluster
        // addresses of that box's image.
        for (int box = 0; box < direct.size(); box += 2) {
            String[] clusters = direct.get(box).getImage().getClusterAddresses();
            // Each cluster takes four entries in a row: address, port, user and password. The
            // array therefore holds two clusters of the same image.
            ServerMappingResult added = asServer(() -> CSM.getEssHwMgr().addHardwareMapping(
                    new String[] { clusters[0], "2433", "admin", "admin", clusters[1], "2433", "admin", "admin" }));
            // The whole mapping result is the failure message, so a refused mapping shows its
            // details.
            assertEquals("IWNH1612I", added.getMsgKey(), added.toString());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // the server is shared with the other tests: its sessions go with this test
        for (String session : new String[] { "fcjob", "fcnocopy" }) {
            // Only fcjob and fcnocopy are terminated here: their tests end with the session still
            // flashed. Every other test that starts a session terminates it itself.
            asServer(() -> CSM.getSessionMgr().runCommand(session, "Terminate"));
            // Waits up to about 30 seconds for Defined. The result is not asserted, so a slow
            // terminate does not stop the cleanup from going on.
            stateAfter(session, "Defined");
        }
        for (String session : new String[] { "fcjob", "fcnocopy", "mmjob", "mmjob2", "mmhmc", "gmjob", "osjob", "sgcjob", "esejob",
                "gmjournal", "gmpractice", "mgmjob", "mt4job", "mmpractice", "mtgmjob", "mtmmjob", "mt4site3", "mt3site3", "site3gmjob",
                "mgmpractice" }) {
            // destroySession runs for every listed name and its results are not checked, including
            // names whose tests already destroyed them.
            asServer(() -> CSM.getSessionMgr().destroySession(session));
        }
        // The licence is removed before the boxes stop. Every entry of boxes, on the local session
        // or direct, is then stopped.
        TestLicence.remove();
        for (CCWServerStandIn box : boxes) {
            box.stop();
        }
    }

    /** Runs the call as the server's own internal user. */
    private static <T> T asServer(PrivilegedExceptionAction<T> action) throws Exception {
        // Builds a Subject holding one anonymous CSMPrincipal named csm with the INTERNAL and
        // BASIC values, then runs the action under Subject.doAs. An exception thrown by the action
        // arrives wrapped in PrivilegedActionException, which the throws Exception clause passes
        // on to fail the test.
        Subject subject = new Subject();
        subject.getPrincipals().add(new CSMPrincipal("csm", CSMPrincipal.INTERNAL, CSMPrincipal.BASIC) { });
        return Subject.doAs(subject, action);
    }

    private static List<String> volumesInCatalog(String box) throws Exception {
        // Polls the element catalog for volumes whose super-parent is the box. It makes at most
        // 600 attempts 100 ms apart and returns their sorted IDs once exactly five are listed.
        // Most tests call it only to wait until the box's volumes have reached the catalog, and
        // they ignore the result.
        Hashtable<String, String> query = new Hashtable<String, String>();
        query.put("superParentID", "DS8000:BOX:" + box);
        query.put("baseType", ECConstants.volumeConstant());
        for (int i = 0; i < 600; i++) {
            // True at i = 99, 199 and so on up to 599. A full run therefore makes six synchronous
            // refreshes, one after every hundred polls that found a count other than five.
            if (i % 100 == 99) {
                // the user's refresh of the box's configuration
                asServer(() -> CSM.getEssHwMgr().refreshStorageSystemConfigSynchronous("DS8000:BOX:" + box));
            }
            // Sorted as strings so the result compares directly with an expected list, for example
            // the IDs ending 1000, 1001, 1002, 1100 and 1101.
            List<String> volumes = Arrays.stream(CSM.getECMgr().getElement(query).getEntities())
                    .map(e -> ((Element) e).getElementID()).sorted().collect(Collectors.toList());
            // Exactly five, the count that theBoxesAddedThroughTheHmcAndDirectlyShowTheirVolumes
            // expects. A box that lists any other count waits out the whole loop.
            if (volumes.size() == 5) {
                return volumes;
            }
            Thread.sleep(100);
        }
        // Returns null instead of failing. Callers that ignore the result carry on, and their
        // later assertions fail instead.
        return null;
    }

    private static CopySet copySet(String... volumes) {
        // Adds one Element per ID in argument order. The tests pass the volumes in their session's
        // role order, with the source first.
        CopySet copySet = new CopySet();
        for (String volume : volumes) {
            copySet.addElement(new Element(volume));
        }
        return copySet;
    }

    /** Adds the copy set of the two volumes to the FC session, Starts it and Flashes it: Target Available. */
    private static void startedAndFlashed(String session, String source, String target) throws Exception {
        // The createCopyset result is not checked here, unlike in the tests. Each stateAfter
        // result is asserted, so a timeout fails with the last state read.
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createCopyset(session, new CopySet[] { copySet(source, target) }));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand(session, "Start")).getMsgKey());
        assertEquals("Prepared", stateAfter(session, "Prepared"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand(session, "Flash")).getMsgKey());
        assertEquals("Target Available", stateAfter(session, "Target Available"));
    }

    /** The driver's query through the box's copy services of the FlashCopy relationship of the box's volumes 1000 and 1001. */
    private static RelationshipResult relationshipOf1000And1001(String box) throws Exception {
        // LSS 0x10 with devices 0 and 1 names the box's volumes 1000 and 1001: the LSS gives the
        // first two hex digits of the ID and the device the last two.
        return CSM.getEssHwMgr().queryFCRelationships(box, new ESSVolumeIdentification[] { new ESSVolumeIdentification(box, 0x10, 0) },
                new ESSVolumeIdentification[] { new ESSVolumeIdentification(box, 0x10, 1) });
    }

    /** The driver's query through the primary box's copy services of the PPRC pair of the two boxes' volume (LSS and device, e.g. 0x1001). */
    private static Relationship<?, ?> pprcOf(String primary, String secondary, int volume) throws Exception {
        // Splits the four-digit volume into LSS and device. For 0x1100, >> 8 gives LSS 0x11 and &
        // 0xff gives device 0; 0x1001 gives LSS 0x10 and device 1. Only the first relationship
        // returned is used.
        return CSM.getEssHwMgr().queryPPRCRelationships(primary, new ESSVolumeIdentification[] { new ESSVolumeIdentification(primary, volume >> 8, volume & 0xff) },
                new ESSVolumeIdentification[] { new ESSVolumeIdentification(secondary, volume >> 8, volume & 0xff) }, false).getTheRelationships()[0];
    }

    /** The base copy type (MM, GC...) that the session reads for the role pair. */
    private static String baseCopyType(String session, String rolePair) throws Exception {
        // findFirst().get() throws NoSuchElementException when no sequence has that role-pair
        // name, which fails the test.
        return Arrays.stream(asServer(() -> CSM.getSessionMgr().getSessionInfo(session)).getSequences())
                .filter(s -> rolePair.equals(s.getSequenceName())).findFirst().get().getBaseCopyType();
    }

    /** The image's Global Mirror sessions and masters, once one of its masters runs (or after 30 s). */
    private static List<String> globalMirrorRunning(StorageImage image) throws Exception {
        // At most 300 checks 100 ms apart. The list is returned whether or not a master runs, so
        // callers that need a running master assert on it themselves.
        for (int i = 0; i < 300 && image.getGlobalMirror().stream().noneMatch(m -> m.contains(" running")); i++) {
            Thread.sleep(100);
        }
        return image.getGlobalMirror();
    }

    /** The image of the box stand-in with the serial, e.g. "75SG301". */
    private static StorageImage image(String serial) {
        // get() throws when no started box has that serial.
        return boxes.stream().map(CCWServerStandIn::getImage).filter(i -> serial.equals(i.getSerial())).findFirst().get();
    }

    private static String stateAfter(String session, String state) throws Exception {
        // now starts as null, so the loop always sleeps and reads at least once; it reads at most
        // 300 times, about 30 seconds. It returns the last state read, so asserting the return
        // against the same state both waits and reports the real state on timeout.
        String now = null;
        for (int i = 0; i < 300 && !state.equals(now); i++) {
            Thread.sleep(100);
            now = asServer(() -> CSM.getSessionMgr().getSessionInfo(session)).getState();
        }
        return now;
    }

    @Test
    void flashCopySessionFlashesItsCopySetsOnTheBox() throws Exception {
        // Waits for FC101's volumes, since the copy sets below name them by catalog ID: the box
        // prefix plus LSS and device.
        volumesInCatalog("2107.FC101");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("fcjob", "FC", "FlashCopy job"));
        String box = "DS8000:2107.FC101:VOL:";
        // Two copy sets, each with source and target on the same LSS: 1000 to 1001 on LSS 10, and
        // 1100 to 1101 on LSS 11.
        RMCmdResult added = asServer(() -> sessions.createCopyset("fcjob", new CopySet[] {
                copySet(box + "1000", box + "1001"), copySet(box + "1100", box + "1101") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("fcjob", "Start")).getMsgKey());
        assertEquals("Prepared", stateAfter("fcjob", "Prepared"));
        // the progress monitor's query (retried for up to a minute) finds no relationship of the pairs: they copy nothing
        SequenceInfo prepared = null;
        // Up to 800 reads 100 ms apart, about 80 seconds. The loop ends as soon as a read shows
        // the first sequence with no pair shadowing.
        for (int i = 0; i < 800 && (prepared == null || prepared.getNumShadowing() > 0); i++) {
            Thread.sleep(100);
            prepared = asServer(() -> sessions.getSessionInfo("fcjob")).getSequences()[0];
        }
        assertEquals(0, prepared.getNumShadowing());
        SessionInfo started = asServer(() -> sessions.getSessionInfo("fcjob"));
        // State and status string are joined with a space, so one assertion checks both: Prepared
        // with a Warning status before the Flash.
        assertEquals("Prepared Warning", started.getState() + " " + started.getStatusStr(started.getStatus()));

        RMCmdResult flashed = asServer(() -> sessions.runCommand("fcjob", "Flash"));

        assertEquals("IWNR1026I", flashed.getMsgKey(), flashed.toString());
        assertEquals("Target Available", stateAfter("fcjob", "Target Available"));
        // the progress monitor's next query of the relationships (every second) goes through the HMC's copy services
        Thread.sleep(2500);
        SessionInfo info = asServer(() -> sessions.getSessionInfo("fcjob"));
        assertEquals("Normal", info.getStatusStr(info.getStatus()), info.getStatusMessages().toString());
        // getFlashCopies lists each relationship on the box as source>target. Both copy sets
        // appear, 1000 to 1001 before 1100 to 1101.
        assertEquals(Arrays.asList("1000>1001", "1100>1101"), boxes.get(0).getImage().getFlashCopies());
    }

    @Test
    void flashCopySessionWithNoCopyLeavesItsRelationshipUncopiedOnTheBox() throws Exception {
        // Three tests use FC102 on separate volumes: this session uses 1000 and 1001, the restore
        // test 1100 and 1101, and mmhmc 1002.
        volumesInCatalog("2107.FC102");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("fcnocopy", "FC", "FlashCopy job with No Copy"));
        // the session's options as the GUI's session properties set them: No Copy alone checked
        ESSFCOptions options = new ESSFCOptions();
        // Exactly three flash options are set, NO_COPY among them. setOptions must answer with
        // result type 0.
        options.setFlashFlags(new CmdFlags(new CmdFlagOption[] { ESSFCFlashCmdOption.NO_COPY,
                ESSFCFlashCmdOption.ENABLE_SEFC, ESSFCFlashCmdOption.FAIL_FC_SEFC_OUT_OF_SPACE }));
        RMCmdResult set = asServer(() -> sessions.setOptions("fcnocopy", new Options[] { options }));
        assertEquals(0, set.getResultType(), set.toString());

        // The session is left in Target Available, and stop() terminates it.
        startedAndFlashed("fcnocopy", "DS8000:2107.FC102:VOL:1000", "DS8000:2107.FC102:VOL:1001");

        // the driver's query of the pair through the HMC: established, no background copy, its tracks out of sync
        RelationshipResult onBox = relationshipOf1000And1001("2107.FC102");
        // Only the first relationship returned is checked, and the full query result is the
        // failure message.
        Relationship<?, ?> relationship = onBox.getTheRelationships()[0];
        assertEquals("PIT_ESTABLISHED", relationship.getPairState(), onBox.toString());
        // Copy mode 10 is absent, which is the mode the cascade test below calls background copy.
        // Tracks still out of sync show that nothing has been copied.
        assertTrue(!relationship.hasCopyMode(10) && relationship.getNumberOutOfSync() > 0, relationship.toString());
    }

    @Test
    void restoreOfAFlashedSessionCopiesItsTargetsBackAndEndsTheRelationshipsOnTheBox() throws Exception {
        // Uses volumes 1100 and 1101 of FC102, which the No Copy test does not touch. The test
        // ends with Terminate and destroySession, so stop() has nothing of this session to clean
        // up.
        volumesInCatalog("2107.FC102");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("fcrestore", "FC", "FlashCopy job restored"));
        startedAndFlashed("fcrestore", "DS8000:2107.FC102:VOL:1100", "DS8000:2107.FC102:VOL:1101");
        StorageImage box = boxes.get(2).getImage();
        assertTrue(box.getFlashCopies().contains("1100>1101"), box.getFlashCopies().toString());

        RMCmdResult restored = asServer(() -> sessions.runCommand("fcrestore", "Restore"));

        assertEquals("IWNR1026I", restored.getMsgKey(), restored.toString());
        assertEquals("Restored", stateAfter("fcrestore", "Restored"));
        // The 1100 to 1101 relationship is already gone from the box once the session reads
        // Restored.
        assertTrue(!box.getFlashCopies().contains("1100>1101"), box.getFlashCopies().toString());
        // the progress monitor's query (retried for up to a minute) finds no relationship of the pair: restored in full
        int percent = 0;
        // Up to 800 reads 100 ms apart, about 80 seconds, of the first H1-T1 pair's percent
        // complete; a value of 100 ends the loop.
        for (int i = 0; i < 800 && percent != 100; i++) {
            Thread.sleep(100);
            percent = asServer(() -> sessions.getPairInfo("fcrestore", "H1-T1")).getPairs()[0].getProgress().getPercentComplete();
        }
        assertEquals(100, percent);
        SessionInfo info = asServer(() -> sessions.getSessionInfo("fcrestore"));
        // State and status are joined as in the first FlashCopy test, with the status messages as
        // failure text.
        assertEquals("Restored Normal", info.getState() + " " + info.getStatusStr(info.getStatus()), info.getStatusMessages().toString());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("fcrestore", "Terminate")).getMsgKey());
        assertEquals("Defined", stateAfter("fcrestore", "Defined"));
        asServer(() -> sessions.destroySession("fcrestore"));
    }

    @Test
    void metroMirrorSessionStartsSuspendsAndTerminatesItsPairOnTheBoxes() throws Exception {
        // Waits for the volumes of both boxes, since each copy set below names a volume on each.
        volumesInCatalog("2107.MM201");
        volumesInCatalog("2107.MM202");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("mmjob", "MM", "Metro Mirror job"));
        RMCmdResult added = asServer(() -> sessions.createCopyset("mmjob", new CopySet[] {
                copySet("DS8000:2107.MM201:VOL:1002", "DS8000:2107.MM202:VOL:1002") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());
        // another session holds a copy set on the same LSS pair
        asServer(() -> sessions.createSession("mmjob2", "MM", "Metro Mirror job on the same LSSs"));
        // mmjob2 uses 1001 to 1000 on the same two LSSs and is never started. Its copy set gets
        // the same key as mmjob's first one, and the pair list below shows nothing of it on the
        // box.
        RMCmdResult samePair = asServer(() -> sessions.createCopyset("mmjob2", new CopySet[] {
                copySet("DS8000:2107.MM201:VOL:1001", "DS8000:2107.MM202:VOL:1000") }));
        assertEquals("IWNR1000I", samePair.getMsgKey(), samePair.toString());
        // Volume 10ff is not among the five volumes the catalog lists for these boxes. The
        // expected key is searched for among the per-item results, not taken as the top-level key.
        RMCmdResult unknown = asServer(() -> sessions.createCopyset("mmjob", new CopySet[] {
                copySet("DS8000:2107.MM201:VOL:10ff", "DS8000:2107.MM202:VOL:10ff") }));
        assertTrue(Arrays.stream(unknown.getResults()).anyMatch(r -> "IWNR1193E".equals(r.getMsgKey())),
                unknown.toString());

        // The command name carries the direction, so the pair runs from MM201 to MM202.
        RMCmdResult started = asServer(() -> sessions.runCommand("mmjob", "Start H1->H2"));

        assertEquals("IWNR1026I", started.getMsgKey(), started.toString());
        assertEquals("Prepared", stateAfter("mmjob", "Prepared"));
        // Each entry reads source>box:target and its state. Only 1002 is listed, so mmjob2's copy
        // set did not reach the box.
        assertEquals(Arrays.asList("1002>MM202:1002 duplex"), boxes.get(4).getImage().getPairs());
        // One pair in H1-H2, and the sequence totals agree: one pair, and it is shadowing.
        assertEquals(1, asServer(() -> sessions.getPairInfo("mmjob", "H1-H2")).getPairs().length);
        SequenceInfo sequence = asServer(() -> sessions.getSessionInfo("mmjob")).getSequences()[0];
        assertEquals(1, sequence.getTotalNumPairs());
        assertEquals(1, sequence.getNumShadowing());
        // the paths between the LSSs run over two established port pairs: no "less than two paths" warning
        ESSPathIdentification path = asServer(() -> CSM.getEssHwMgr().queryAllPaths("2107.MM201")).getThePaths()[0];
        assertEquals("2 2 0", path.getNumberOfPaths() + " " + path.getNumberOfGoodPaths() + " " + path.getNumberOfErrorPaths());
        assertEquals(0x21, path.getTargetMachineType());
        GenericPathIdentification generic = asServer(() -> CSM.getEssHwMgr().queryAllGenericPaths()).getThePaths()[0];
        assertEquals("2 2 0", generic.getNumberOfPaths() + " " + generic.getNumberOfGoodPaths() + " " + generic.getNumberOfErrorPaths());
        SessionInfo info = asServer(() -> sessions.getSessionInfo("mmjob"));
        assertEquals("Normal", info.getStatusStr(info.getStatus()), info.getStatusMessages().toString());
        // Suspend keeps the pair on the box, now suspended. Only Terminate removes it, which
        // leaves the list empty.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mmjob", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("mmjob", "Suspended"));
        assertEquals(Arrays.asList("1002>MM202:1002 suspended"), boxes.get(4).getImage().getPairs());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mmjob", "Terminate")).getMsgKey());
        assertEquals("Defined", stateAfter("mmjob", "Defined"));
        assertEquals(Arrays.asList(), boxes.get(4).getImage().getPairs());
    }

    @Test
    void suspendedMetroMirrorPairBehindTheHmcIsNoFailoverAtItsTarget() throws Exception {
        // mmhmc pairs FC101:1002 with FC102:1002. No other test's copy set names either of these
        // volumes.
        volumesInCatalog("2107.FC101");
        volumesInCatalog("2107.FC102");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("mmhmc", "MM", "Metro Mirror job behind the HMC"));
        asServer(() -> sessions.createCopyset("mmhmc", new CopySet[] {
                copySet("DS8000:2107.FC101:VOL:1002", "DS8000:2107.FC102:VOL:1002") }));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mmhmc", "Start H1->H2")).getMsgKey());
        assertEquals("Prepared", stateAfter("mmhmc", "Prepared"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mmhmc", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("mmhmc", "Suspended"));
        assertEquals(Arrays.asList("1002>FC102:1002 suspended"), boxes.get(0).getImage().getPairs());

        // the session's state check (as after a restart) asks the target for a pair copying from it: there is none
        ESSVolumeIdentification h1 = new ESSVolumeIdentification("2107.FC101", 0x10, 2);
        // h2 is passed as the source and h1 as the target, the reverse of the session's pair. The
        // query asks FC102 about a pair copying from FC102, and the expected state is Defined.
        ESSVolumeIdentification h2 = new ESSVolumeIdentification("2107.FC102", 0x10, 2);
        RelationshipResult atTarget = CSM.getEssHwMgr().queryPPRCRelationships("2107.FC102",
                new ESSVolumeIdentification[] { h2 }, new ESSVolumeIdentification[] { h1 }, false);
        assertEquals("Defined", atTarget.getTheRelationships()[0].getPairState(), atTarget.toString());
        // its stop of the freeze heartbeat (none is on) and a heartbeat started and stopped as the MM driver does
        ESSMgrInterface hw = CSM.getEssHwMgr();
        // The 30-second limit makes a hanging heartbeat call fail the test instead of blocking it.
        // assertTimeoutPreemptively runs the block in a separate thread.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // The first stop runs with no heartbeat on and must still return result type 0.
            assertEquals(0, hw.stopFreezeHeartbeat("mmhmc", "2107.FC101", 0x10, "2107.FC102", 0x10).getResultType());
            CommandResult started = hw.startFreezeHeartbeat(new FreezeThawFlags(1), "mmhmc", "2107.FC101", 0x10, 0xff10,
                    "2107.FC102", 0x10, 0xff10);
            assertEquals(0, started.getResultType(), started.toString());
            // One mapping per cluster of FC101, each from its LSS 10 to LSS 10 of FC102.
            assertEquals(Arrays.asList("cluster 0 1000>FC102:10", "cluster 1 1000>FC102:10"),
                    boxes.get(0).getImage().getHeartbeatMappings());
            assertEquals(0, hw.stopFreezeHeartbeat("mmhmc", "2107.FC101", 0x10, "2107.FC102", 0x10).getResultType());
        });
        // This is read after the block returns, so the empty list reflects the second stop.
        assertEquals(Arrays.asList(), boxes.get(0).getImage().getHeartbeatMappings());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mmhmc", "Terminate")).getMsgKey());
        assertEquals("Defined", stateAfter("mmhmc", "Defined"));
    }

    @Test
    void globalMirrorSessionStartsPausesAndTerminatesItsMasterOnTheBoxes() throws Exception {
        // The GM session uses LSS 11 of MM201 and MM202 (1100 and 1101), apart from the Metro
        // Mirror test's 1002 on LSS 10.
        volumesInCatalog("2107.MM201");
        volumesInCatalog("2107.MM202");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("gmjob", "GM", "Global Mirror job"));
        // Three volumes in role order: H1 on MM201, then H2 and J2 on MM202. The role pair H1-J2
        // is the one queried below.
        RMCmdResult added = asServer(() -> sessions.createCopyset("gmjob", new CopySet[] { copySet(
                "DS8000:2107.MM201:VOL:1100", "DS8000:2107.MM202:VOL:1100", "DS8000:2107.MM202:VOL:1101") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());
        // GET /sessions/gmjob/sequencespecs/H1-J2 before the first Start, no master yet: the command result
        String noMaster = asServer(() -> new SessionService().getSequenceSpecifics(null, "gmjob", "H1-J2"));
        assertTrue(noMaster.contains("IWNR1580I") && !noMaster.contains("sequenceSpecificType"), noMaster);

        RMCmdResult started = asServer(() -> sessions.runCommand("gmjob", "Start H1->H2"));

        assertEquals("IWNR1026I", started.getMsgKey(), started.toString());
        assertEquals("Prepared", stateAfter("gmjob", "Prepared"));
        StorageImage h1 = boxes.get(4).getImage();
        // Checked right after Prepared, without waiting. The first entry gives the LSS, the number
        // after the colon and the bracketed volumes; the second gives the master on that LSS and
        // whether it runs.
        assertEquals(Arrays.asList("11:01 [1100]", "master 01 on 11 running[]"), h1.getGlobalMirror());
        assertEquals(Arrays.asList("1100>MM202:1100 duplex"), h1.getPairs());
        // GET /sessions/gmjob/sequencespecs/H1-J2: the status of its master
        String gm = asServer(() -> new SessionService().getSequenceSpecifics(null, "gmjob", "H1-J2"));
        // After the Start the specifics carry a type field of 1 and name the H1 box.
        assertTrue(gm.contains("\"sequenceSpecificType\":1") && gm.contains("MM201"), gm);
        // a Global Copy on the box: extended distance (copy mode 11), not synchronous
        Relationship<?, ?> globalCopy = pprcOf("2107.MM201", "2107.MM202", 0x1100);
        // All copy modes are the failure text, so a mismatch lists every mode the box reported.
        assertTrue(globalCopy.hasCopyMode(11), globalCopy.getAllCopyModes().toString());
        // the LSS pair frozen from outside the session (as a Metro Mirror's Suspend on the same LSSs does)
        CSM.getEssHwMgr().freezeThawCommand(new FreezeThawFlags(1), "2107.MM201", 0x11, 0xff11, "2107.MM202", 0x11, 0xff11);
        // requeryStates returns its own key, and the session then reaches Suspended from the
        // frozen pair.
        assertEquals("IWNR1306I", asServer(() -> sessions.requeryStates("gmjob")).getMsgKey());
        assertEquals("Suspended", stateAfter("gmjob", "Suspended"));
        // After 1.5 seconds more the state is still Suspended, so a later poll does not turn it
        // back to Prepared.
        Thread.sleep(1500);
        assertEquals("Suspended", asServer(() -> sessions.getSessionInfo("gmjob")).getState());
        // A Start after the freeze brings the session back to Prepared before its own Suspend is
        // tested.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmjob", "Start H1->H2")).getMsgKey());
        assertEquals("Prepared", stateAfter("gmjob", "Prepared"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmjob", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("gmjob", "Suspended"));
        // The session's Suspend pauses the master rather than removing it, and the pair stays on
        // the box, suspended.
        assertEquals(Arrays.asList("11:01 [1100]", "master 01 on 11 paused[]"), h1.getGlobalMirror());
        assertEquals(Arrays.asList("1100>MM202:1100 suspended"), h1.getPairs());
        // a Start resumes the pair and, after its first pass, the master
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmjob", "Start H1->H2")).getMsgKey());
        assertEquals("Prepared", stateAfter("gmjob", "Prepared"));
        // Checked as soon as Prepared: the master runs again on the same LSS with the same number.
        assertEquals(Arrays.asList("11:01 [1100]", "master 01 on 11 running[]"), h1.getGlobalMirror());
        // the specifics of the polled master (its poll on the resume): the consistency groups since its query before, its interval
        String polled = gm;
        for (int i = 0; i < 100 && polled.contains("\"numberofSucessfulcgs\":0"); i++) {
            Thread.sleep(100);
            polled = asServer(() -> new SessionService().getSequenceSpecifics(null, "gmjob", "H1-J2"));
        }
        // Both conditions go into one assertion, with the last text read as the message.
        assertTrue(!polled.contains("\"numberofSucessfulcgs\":0") && polled.contains("\"querytimeintervalsecs\":60"), polled);
        RMCmdResult terminated = asServer(() -> sessions.runCommand("gmjob", "Terminate"));
        assertEquals("IWNR1026I", terminated.getMsgKey(), terminated.toString());
        assertEquals("Defined", stateAfter("gmjob", "Defined"));
        // Terminate removes both the master and the pair from MM201's image.
        assertEquals(Arrays.asList(), h1.getGlobalMirror());
        assertEquals(Arrays.asList(), h1.getPairs());
    }

    @Test
    void aMasterMonitorWithoutAResultYetQueriesTheMasterOnDemand() throws Exception {
        // as at a server start: the monitor restarted from the database polls before its box is connected
        ESSAsyncMasterQueryMonitor monitor = new ESSAsyncMasterQueryMonitor(new ESSHardwareLayer());
        // 2107.NC001 is not among the boxes this class starts. The number 0x7e, LSS 0x10 and
        // 0xff10 identify the query that the finally block ends with the same arguments.
        monitor.startAsyncMasterQuery(0x7e, "2107.NC001", 0x10, 0xff10);
        monitor.start();
        try {
            // Waits up to 10 seconds for the monitor's first worker thread, so the query below
            // meets a monitor that runs but has no result yet.
            for (int i = 0; i < 100 && monitor.getCurrNumThreads() == 0; i++) {
                Thread.sleep(100);
            }
            QueryAsyncMasterStatusResultDetailed status = monitor.queryAsyncMaster(new SessionFlags(), 0x7e, "2107.NC001", 0x10, 0xff10);
            // the box's answer (no client reaches it yet), not the monitor's empty result
            assertEquals("IWNH1200E", status.getMsgKey(), status.toString());
        } finally {
            // Both calls sit in finally, so the query and the thread end even when the assertion
            // fails.
            monitor.terminateAsyncMasterQuery(0x7e, "2107.NC001", 0x10, 0xff10);
            monitor.stopThread();
        }
    }

    @Test
    void aMasterMonitorStoppedRightAfterItsStartEnds() throws Exception {
        // as at a server stop during its start: the stop comes before the thread has read the database
        ESSAsyncMasterQueryMonitor monitor = new ESSAsyncMasterQueryMonitor(new ESSHardwareLayer());
        // start and stopThread run back to back with no pause, so the stop can arrive before the
        // thread's first pass. join then waits at most 10 seconds for the thread to end.
        monitor.start();
        monitor.stopThread();
        monitor.join(10000);
        assertTrue(!monitor.isAlive());
    }

    @Test
    void deviceDumpOfTheBoxBehindTheHmcIsTakenByTheBox() throws Exception {
        volumesInCatalog("2107.FC101");
        CmdResult dumped = asServer(() -> CSM.getEssHwMgr().createStateSave("2107.FC101", false));
        assertEquals("IWNH2001I", dumped.getMsgKey(), dumped.toString());
        // One state save for each cluster of FC101, both listed on its image.
        assertEquals(Arrays.asList("odd cluster 0", "odd cluster 1"), boxes.get(0).getImage().getStateSaves());
    }

    @Test
    void candidatePathsBetweenTwoBoxesAreTheirFibrePorts() throws Exception {
        volumesInCatalog("2107.MM201");
        volumesInCatalog("2107.MM202");
        // 1 is the first argument. Any candidate path at all satisfies the check on the count.
        QueryCandidatePathsResult paths = asServer(() -> CSM.getEssHwMgr().queryCandidatePaths(1, "2107.MM201", "2107.MM202"));
        assertEquals("IWNH1000I", paths.getMsgKey(), paths.toString());
        assertTrue(paths.getCandidatePaths().length > 0);
    }

    @Test
    void openHyperSwapSessionLoadsItsPairsOnTheAixHostAtStart() throws Exception {
        volumesInCatalog("2107.MM201");
        volumesInCatalog("2107.MM202");
        // Port 0 lets the host bind a free ephemeral port, which getPort reads back when the
        // connection is added.
        AIXHostStandIn host = new AIXHostStandIn(InetAddress.getLoopbackAddress(), 0);
        // The Open HyperSwap option is switched on before the connection is added. The finally
        // block switches it off again so the option does not stay on for the other tests.
        CSMConfiguration.set(LicenseChecker.OPTION_OPEN_SWAP, true);
        ConnectionDescriptor aix = asServer(() -> CSM.getConnectionService()
                .add(new OpenSwapConnection(new InetSocketAddress("127.0.0.1", host.getPort())))).getConnection();
        SessionMgr sessions = CSM.getSessionMgr();
        try {
            asServer(() -> sessions.createSession("osjob", "MM", "Open HyperSwap job"));
            // The options go in before the copy set is added and the session is started.
            asServer(() -> sessions.setOptions("osjob", new Options[] { new OpenSwapOptions(true, true) }));
            // MM201:1101 to MM202:1001. No other session in this class names either of these
            // volumes.
            asServer(() -> sessions.createCopyset("osjob", new CopySet[] {
                    copySet("DS8000:2107.MM201:VOL:1101", "DS8000:2107.MM202:VOL:1001") }));

            assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("osjob", "Start H1->H2")).getMsgKey());

            assertEquals("Prepared", stateAfter("osjob", "Prepared"));
            String status = null;
            // Up to 10 seconds, 100 ms apart, for the HyperSwap status string to read "hs loaded".
            for (int i = 0; i < 100 && !"hs loaded".equals(status); i++) {
                Thread.sleep(100);
                status = asServer(() -> sessions.getSessionInfo("osjob")).getHyperswapStatus();
            }
            assertEquals("hs loaded", status);
            // The host keeps the pairs by session name. Each pair is one comma-separated line:
            // source, target, direction and a last field.
            assertEquals(Arrays.asList("DS8000:2107.MM201:VOL:1101,DS8000:2107.MM202:VOL:1001,PrimaryToSecondary,None"),
                    host.getPairs("osjob"));
        } finally {
            // Cleanup runs in order: Terminate and wait for Defined, then remove the connection,
            // reset the option and close the host. Neither the Terminate result nor the state is
            // asserted here.
            asServer(() -> sessions.runCommand("osjob", "Terminate"));
            stateAfter("osjob", "Defined");
            asServer(() -> CSM.getConnectionService().remove(aix));
            CSMConfiguration.set(LicenseChecker.OPTION_OPEN_SWAP, false);
            host.close();
        }
    }

    @Test
    void theBoxesAddedThroughTheHmcAndDirectlyShowTheirVolumes() throws Exception {
        // One box on the NI server's session and one added directly. Both must show the same five
        // volumes in the catalog.
        for (String box : new String[] { "2107.FC101", "2107.MM201" }) {
            String prefix = "DS8000:" + box + ":VOL:";
            // The string sort of the five IDs, which here matches their numeric order.
            assertEquals(Arrays.asList(prefix + "1000", prefix + "1001", prefix + "1002", prefix + "1100",
                    prefix + "1101"), volumesInCatalog(box));
        }
    }

    @Test
    void initiateBackgroundCopyCopiesTheFlashedRelationshipAndKeepsItIncremental() throws Exception {
        // No other test uses FC103. This session is terminated and destroyed at the end.
        volumesInCatalog("2107.FC103");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("fcbgcopy", "FC", "FlashCopy job with a background copy"));
        startedAndFlashed("fcbgcopy", "DS8000:2107.FC103:VOL:1000", "DS8000:2107.FC103:VOL:1001");

        // Runs after the Flash, with the session in Target Available.
        RMCmdResult copied = asServer(() -> sessions.runCommand("fcbgcopy", "Initiate Background Copy"));

        assertEquals("IWNR1026I", copied.getMsgKey(), copied.toString());
        // the box keeps the relationship, copied, persistent (4) and recording changes (11) for the next Flash
        RelationshipResult onBox = relationshipOf1000And1001("2107.FC103");
        // Exactly one relationship remains, so the background copy did not end it.
        assertEquals(1, onBox.getTheRelationships().length, onBox.toString());
        Relationship<?, ?> relationship = onBox.getTheRelationships()[0];
        assertTrue(relationship.hasCopyMode(4) && relationship.hasCopyMode(11) && relationship.getNumberOutOfSync() == 0,
                relationship + " " + relationship.getAllCopyModes());
        // After more than two one-second polls, the session state has not moved from Target
        // Available following the copy.
        Thread.sleep(2500);
        assertEquals("Target Available", asServer(() -> sessions.getSessionInfo("fcbgcopy")).getState());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("fcbgcopy", "Terminate")).getMsgKey());
        assertEquals("Defined", stateAfter("fcbgcopy", "Defined"));
        asServer(() -> sessions.destroySession("fcbgcopy"));
    }

    /** The backups of the Safeguarded Copy session, as the client's getBackupInfo reads them. */
    private static List<BackupResult> backupsOf(String session) throws Exception {
        // Reads only the first backup-info entry; get(0) throws if the session reports none.
        return asServer(() -> CSM.getSessionMgr().getSessionInfo(session)).getBackupInfo().get(0).getBackups();
    }

    /** A clean stop and start of the server for the session's backup driver: it reads its backups from the database again. */
    private static void restartBackupDriver(String session) {
        // Takes the first driver found for the session's H1-B1 sequence; next() throws
        // NoSuchElementException if none is registered. shutdown followed by startup is the
        // restart that the javadoc describes.
        DriverControl driver = Repository.driver.findDriversBySequence("H1-B1", session).iterator().next().getCgInfo();
        driver.shutdown();
        driver.startup();
    }

    /** The drivers' query of the Safeguarded Copy recovery relationship of 75SG301's volumes 1000 and 1001. */
    private static Relationship<?, ?> recoveryOf1000And1001() throws Exception {
        // Same volumes 1000 and 1001 on LSS 0x10, asked through the overload that takes one LSS
        // and a device list per side. Only the first relationship is returned.
        return CSM.getEssHwMgr().queryFCRelationships("2107.SG301", 0x10, new int[] { 0 }, 0x10, new int[] { 1 }, false, true)
                .getTheRelationships()[0];
    }

    @Test
    void safeguardedCopySessionBacksUpRecoversExpiresAndTerminatesOnTheBox() throws Exception {
        // SG301 is used only by this test. The image is fetched by serial, not by index.
        volumesInCatalog("2107.SG301");
        StorageImage box = image("75SG301");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("sgcjob", "SGC", "Safeguarded Copy job"));
        // Recover Persistent by name, as PUT /sessions/sgcjob/options sets it
        String persistent = "[{\"classType\":\"" + BackupRecoveryOptions.class.getName()
                + "\",\"properties\":{\"flags\":{\"cmdOptions\":[{\"optionName\":\"SGC_RECOVER_PERSISTENT\"}]}}}]";
        // The options travel as JSON through SessionService, the layer behind the REST call. The
        // JSON is a one-element array naming BackupRecoveryOptions by class, with flags that name
        // the single option SGC_RECOVER_PERSISTENT.
        String set = asServer(() -> new SessionService().setOptions(null, "sgcjob", persistent));
        assertTrue(set.contains("IWNR1228I"), set);
        RMCmdResult added = asServer(() -> sessions.createCopyset("sgcjob", new CopySet[] {
                copySet("DS8000:2107.SG301:VOL:1000", "DS8000:2107.SG301:VOL:1001") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());

        // Two Backups one second apart. Without the pause both could fall in the same second and
        // share an ID.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("sgcjob", "Backup")).getMsgKey());
        Thread.sleep(1000); // a backup's ID is the second it was taken in
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("sgcjob", "Backup")).getMsgKey());

        assertEquals("Prepared", stateAfter("sgcjob", "Prepared"));
        // GET /sessions/sgcjob/sequences/{role pair} after the commands: only the backup role pair supports backups
        String h1b1 = asServer(() -> new SessionService().getSequenceInfo("sgcjob", "H1-B1"));
        String h1r1 = asServer(() -> new SessionService().getSequenceInfo("sgcjob", "H1-R1"));
        // Both strings go into one assertion and are joined as the failure message.
        assertTrue(h1b1.contains("\"backupSupported\":true") && h1r1.contains("\"backupSupported\":false"), h1b1 + h1r1);
        // GET /sessions/sgcjob/sequencespecs/{role pair}: no specifics, or an unknown role pair, answer the result
        String specs = asServer(() -> new SessionService().getSequenceSpecifics(null, "sgcjob", "H1-B1"));
        String unknownPair = asServer(() -> new SessionService().getSequenceSpecifics(null, "sgcjob", "H1-X1"));
        assertTrue(specs.contains("IWNR1585I") && unknownPair.contains("IWNR1583E"), specs + unknownPair);
        // Restarted before reading, so the two backups checked next are those the driver reads
        // back from the database.
        restartBackupDriver("sgcjob");
        List<BackupResult> backups = backupsOf("sgcjob");
        // Two valid backups. Their IDs are then checked against the box, which lists each backup
        // as volume 1000, ID and validity.
        assertTrue(backups.size() == 2 && backups.get(0).isValid() && backups.get(1).isValid(), backups.toString());
        int first = backups.get(0).getBackupID();
        int second = backups.get(1).getBackupID();
        assertEquals(Arrays.asList("1000 " + first + " valid", "1000 " + second + " valid"), box.getBackups());
        // GET /sessions/sgcjob/backups/H1/{id}
        String details = asServer(() -> new SessionService().getBackupDetails("sgcjob", "H1", second));
        assertTrue(details != null && details.contains("2107.SG301:VOL:1000"), details);
        // 12345 matches neither backup. The refusal key is searched for among the per-item
        // results.
        RMCmdResult unknown = asServer(() -> sessions.runCommand("sgcjob", "Recover Backup", new BackupIdCommandOption("12345")));
        assertTrue(Arrays.stream(unknown.getResults()).anyMatch(r -> "IWNR2812E".equals(r.getMsgKey())), unknown.toString());
        // Recovers the first backup, and the session moves to Target Available.
        RMCmdResult recovered = asServer(() -> sessions.runCommand("sgcjob", "Recover Backup",
                new BackupIdCommandOption(String.valueOf(first))));
        assertEquals("IWNR1026I", recovered.getMsgKey(), recovered.toString());
        assertEquals("Target Available", stateAfter("sgcjob", "Target Available"));
        // the progress monitor reads the recovery relationship through the HMC's Safeguarded Copy service: nothing copied yet
        int progress = Progress.UNKNOWN;
        // Up to 10 seconds until the H1-R1 pair's percent complete is known. A value of 0 shows
        // that nothing has been copied yet.
        for (int i = 0; i < 100 && progress == Progress.UNKNOWN; i++) {
            Thread.sleep(100);
            progress = asServer(() -> sessions.getPairInfo("sgcjob", "H1-R1")).getPairs()[0].getProgress().getPercentComplete();
        }
        assertEquals(0, progress);
        // the recovery relationship (21) on the box: persistent (4), as set, and not copied
        Relationship<?, ?> recovery = recoveryOf1000And1001();
        // Modes 21 and 4 with tracks out of sync. Mode 4 follows from the persistent option set
        // through JSON above.
        assertTrue(recovery.hasCopyMode(21) && recovery.hasCopyMode(4) && recovery.getNumberOutOfSync() > 0,
                recovery + " " + recovery.getAllCopyModes());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("sgcjob", "Initiate Background Copy")).getMsgKey());
        recovery = recoveryOf1000And1001();
        // After Initiate Background Copy the same relationship reads no tracks out of sync.
        assertTrue(recovery.hasCopyMode(21) && recovery.getNumberOutOfSync() == 0, recovery + " " + recovery.getAllCopyModes());
        // TerminateH1R1 ends only the recovery pair. The session returns to Prepared, and no
        // FlashCopy remains on SG301.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("sgcjob", "TerminateH1R1")).getMsgKey());
        assertEquals("Prepared", stateAfter("sgcjob", "Prepared"));
        assertEquals(Arrays.asList(), box.getFlashCopies());

        RMCmdResult expired = asServer(() -> sessions.runCommand("sgcjob", "Expire Backup", new BackupIdCommandOption(String.valueOf(first))));

        // Expiring the first backup removes it from both the box and the session, so only the
        // second ID remains in each.
        assertEquals("IWNR1026I", expired.getMsgKey(), expired.toString());
        assertEquals(Arrays.asList("1000 " + second + " valid"), box.getBackups());
        assertEquals(Arrays.asList(second), backupsOf("sgcjob").stream().map(BackupResult::getBackupID).collect(Collectors.toList()));
        // the box loses the backup (withdrawn from outside the session): the SGC state monitor's query marks it invalid
        FCFlags withdraw = new FCFlags(2);
        withdraw.addOption(258);
        withdraw.addOption(11);
        assertEquals(0, CSM.getEssHwMgr().invokeFCCommand(second, null, withdraw, "2107.SG301", 0x10, new int[] { 0 }).getResultType());
        // work() is called directly, so the test does not wait for the monitor's own schedule.
        new ESSSGCBackupStateMonitor().work();
        assertTrue(!backupsOf("sgcjob").get(0).isValid(), backupsOf("sgcjob").toString());
        restartBackupDriver("sgcjob");
        // The backup is still invalid after another driver restart, so its state was read back
        // from the database.
        assertTrue(!backupsOf("sgcjob").get(0).isValid(), backupsOf("sgcjob").toString());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("sgcjob", "Terminate")).getMsgKey());
        assertEquals("Defined", stateAfter("sgcjob", "Defined"));
        // Terminate leaves no backups, either in the session or on the box.
        assertEquals(Arrays.asList(), backupsOf("sgcjob"));
        assertEquals(Arrays.asList(), box.getBackups());
        // Expire Backup of the newest backup expires them all: Terminate then finds none left to expire
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("sgcjob", "Backup")).getMsgKey());
        // After the Terminate above this is the only backup, so get(0) gives the new backup's ID.
        String third = String.valueOf(backupsOf("sgcjob").get(0).getBackupID());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("sgcjob", "Expire Backup", new BackupIdCommandOption(third))).getMsgKey());
        // Only message keys are checked in this last part.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("sgcjob", "Terminate")).getMsgKey());
    }

    @Test
    void eseSizerSessionStartsResetsAndStopsTheWriteMonitorsOfItsVolumesOnTheBox() throws Exception {
        // ES901 is used only by this test.
        volumesInCatalog("2107.ES901");
        StorageImage box = image("75ES901");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("esejob", "ESESizer", "ESE Sizer job"));
        // Two copy sets of one volume each, on LSS 0x10 devices 0 and 1.
        RMCmdResult added = asServer(() -> sessions.createCopyset("esejob", new CopySet[] {
                copySet("DS8000:2107.ES901:VOL:1000"), copySet("DS8000:2107.ES901:VOL:1001") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());

        RMCmdResult started = asServer(() -> sessions.runCommand("esejob", "Start Monitor"));

        assertEquals("IWNR1026I", started.getMsgKey(), started.toString());
        assertEquals("Running", stateAfter("esejob", "Running"));
        // Each write monitor is listed as volume and count, and both counts start at 0.
        assertEquals(Arrays.asList("1000 0", "1001 0"), box.getWriteMonitors());
        // the box writes 1001 (a FlashCopy 1000->1001 from outside the session): the monitor's query reads its 16384 tracks
        assertEquals(0, CSM.getEssHwMgr().fcCommand(new FCFlags(1), "2107.ES901", 0x10, new int[] { 0 }, 0x10, new int[] { 1 })
                .getResultType());
        // Bitmaps for devices 0 and 1 of LSS 0x10 on ES901, with an empty int array as the first
        // argument and 10 as the last.
        QueryCSBitmapResult[] written = CSM.getEssHwMgr().queryCSBitmaps(new int[0], "2107.ES901", 0x10, 0, new int[] { 0, 1 }, 10)
                .getTheResults();
        // Skips the first 16 bytes of the first cylinder group's bitmap and counts the set bits in
        // bytes 16 to 2063. That is 2048 bytes of 8 bits, 16384 bits in all, so 16384 means every
        // bit is set on 1001 and 0 means none is set on 1000.
        assertEquals(Arrays.asList(0, 16384), Arrays.stream(written).map(r -> BitSet.valueOf(Arrays.copyOfRange(
                r.getBitmapsForAllCylinderGroups().get(0), 16, 2064)).cardinality()).collect(Collectors.toList()));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("esejob", "Reset Monitor")).getMsgKey());
        // After Reset Monitor both counts read 0 again.
        assertEquals(Arrays.asList("1000 0", "1001 0"), box.getWriteMonitors());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("esejob", "Stop Monitor")).getMsgKey());
        assertEquals("Defined", stateAfter("esejob", "Defined"));
        // Stop Monitor returns the session to Defined and removes both write monitors from the
        // box.
        assertEquals(Arrays.asList(), box.getWriteMonitors());
    }

    @Test
    void globalMirrorSessionKeepsItsJournalsOnTheBoxAndRunsBackFromSite2() throws Exception {
        volumesInCatalog("2107.GJ401");
        volumesInCatalog("2107.GJ402");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("gmjournal", "GM", "Global Mirror job with its journals"));
        asServer(() -> sessions.createCopyset("gmjournal", new CopySet[] { copySet(
                "DS8000:2107.GJ401:VOL:1000", "DS8000:2107.GJ402:VOL:1000", "DS8000:2107.GJ402:VOL:1001") }));
        // The copy set holds H1 on GJ401 and H2 and J2 on GJ402. Both images are fetched by
        // serial, and GJ401 and GJ402 are used only by this session.
        StorageImage h1 = image("75GJ401");
        StorageImage h2 = image("75GJ402");

        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmjournal", "Start H1->H2")).getMsgKey());

        assertEquals("Prepared", stateAfter("gmjournal", "Prepared"));
        // the journal H2->J2 beside the Global Copy pair and the master of its session
        assertEquals(Arrays.asList("1000>1001"), h2.getFlashCopies());
        assertEquals(Arrays.asList("1000>GJ402:1000 duplex"), h1.getPairs());
        // Takes characters 3 and 4 of the first entry: "10:01 [1000]" gives "01". Later checks
        // expect this same id on whichever image runs the master.
        String id = h1.getGlobalMirror().get(0).substring(3, 5);
        assertEquals(Arrays.asList("10:" + id + " [1000]", "master " + id + " on 10 running[]"), h1.getGlobalMirror());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmjournal", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("gmjournal", "Suspended"));
        // Run while Suspended. It removes the journal FlashCopy from GJ402.
        RMCmdResult freed = asServer(() -> sessions.runCommand("gmjournal", "Free Journal Space"));
        assertEquals("IWNR1026I", freed.getMsgKey(), freed.toString());
        assertEquals(Arrays.asList(), h2.getFlashCopies());
        // Recover from Suspended moves the session to Target Available, which is the state the
        // Start from H2 below begins from.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmjournal", "Recover")).getMsgKey());
        assertEquals("Target Available", stateAfter("gmjournal", "Target Available"));

        // H2 in production copies back to H1, its Global Mirror run from the H2 image
        RMCmdResult back = asServer(() -> sessions.runCommand("gmjournal", "Start H2->H1"));

        assertEquals("IWNR1026I", back.getMsgKey(), back.toString());
        assertEquals("Prepared", stateAfter("gmjournal", "Prepared"));
        // H2's image now holds the pair, pointing at GJ401, and the master with the unchanged id.
        // H1's image holds no master.
        assertEquals(Arrays.asList("1000>GJ401:1000 duplex"), h2.getPairs());
        assertEquals(Arrays.asList("10:" + id + " [1000]", "master " + id + " on 10 running[]"), h2.getGlobalMirror());
        assertEquals(Arrays.asList(), h1.getGlobalMirror());
        // and fails over to H1 with its Global Mirror, which then runs from the H1 image again
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmjournal", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("gmjournal", "Suspended"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmjournal", "Recover")).getMsgKey());
        assertEquals("Target Available", stateAfter("gmjournal", "Target Available"));
        // The H1-J2 pair also reads Target Available after the second Recover.
        assertEquals("Target Available", asServer(() -> sessions.getPairInfo("gmjournal", "H1-J2")).getPairs()[0].getState());
        assertEquals(Arrays.asList(), h2.getGlobalMirror());
        // Start H1->H2 puts the pair and the master back on H1's image with the same id.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmjournal", "Start H1->H2")).getMsgKey());
        assertEquals("Prepared", stateAfter("gmjournal", "Prepared"));
        assertEquals(Arrays.asList("1000>GJ402:1000 duplex"), h1.getPairs());
        assertEquals(Arrays.asList("10:" + id + " [1000]", "master " + id + " on 10 running[]"), h1.getGlobalMirror());
        assertEquals(Arrays.asList(), h2.getGlobalMirror());
        // Terminate leaves no pair, master or FlashCopy on either image. The session is then
        // destroyed.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmjournal", "Terminate")).getMsgKey());
        assertEquals("Defined", stateAfter("gmjournal", "Defined"));
        assertEquals(Arrays.asList(), h1.getGlobalMirror());
        assertEquals(Arrays.asList(), h2.getGlobalMirror());
        assertEquals(Arrays.asList(), h1.getPairs());
        assertEquals(Arrays.asList(), h2.getPairs());
        assertEquals(Arrays.asList(), h2.getFlashCopies());
        asServer(() -> sessions.destroySession("gmjournal"));
    }

    /** Prepared once the Global Copy H1-H2 has copied: till then a Global Mirror already Prepared turns the session Prepared and back each pass. */
    private static String preparedWithTheGlobalCopy(String session) throws Exception {
        // First waits up to 30 seconds for the first H1-H2 pair to read Prepared, then up to 30
        // seconds more for the session itself. A session state that flips with each pass is
        // therefore read only after the copy has finished.
        for (int i = 0; i < 300 && !"Prepared".equals(asServer(() -> CSM.getSessionMgr().getPairInfo(session, "H1-H2")).getPairs()[0].getState()); i++) {
            Thread.sleep(100);
        }
        return stateAfter(session, "Prepared");
    }

    @Test
    void gmPracticeFlashSuspendsTheGlobalCopyAndFlashesThePracticeVolumesAtEitherSite() throws Exception {
        volumesInCatalog("2107.GP401");
        volumesInCatalog("2107.GP402");
        // GP401 and GP402 are used only by this session, three volumes on each.
        StorageImage site1 = image("75GP401");
        StorageImage site2 = image("75GP402");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("gmpractice", "GMPracticeTwoSite", "Global Mirror job with practice at both sites"));
        RMCmdResult added = asServer(() -> sessions.createCopyset("gmpractice", new CopySet[] { copySet(
                "DS8000:2107.GP401:VOL:1000", "DS8000:2107.GP401:VOL:1001", "DS8000:2107.GP401:VOL:1002",
                "DS8000:2107.GP402:VOL:1000", "DS8000:2107.GP402:VOL:1001", "DS8000:2107.GP402:VOL:1002") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmpractice", "Start H1->H2")).getMsgKey());
        // The Global Copy wait applies here because a plain stateAfter could catch Prepared during
        // one of the flips that the helper's javadoc describes.
        assertEquals("Prepared", preparedWithTheGlobalCopy("gmpractice"));

        RMCmdResult flashed = asServer(() -> sessions.runCommand("gmpractice", "Flash"));

        assertEquals("IWNR1026I", flashed.getMsgKey(), flashed.toString());
        assertEquals("Target Available", stateAfter("gmpractice", "Target Available"));
        // H1 no longer copies to H2 (failed over, suspended) while H2 is flashed to I2
        assertEquals(Arrays.asList(), site1.getPairs());
        assertEquals(Arrays.asList("1000>GP401:1000 suspended"), site2.getPairs());
        assertTrue(site2.getFlashCopies().contains("1000>1001"), site2.getFlashCopies().toString());
        // A new Start returns the pair to site1, duplex toward GP402.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmpractice", "Start H1->H2")).getMsgKey());
        assertEquals("Prepared", preparedWithTheGlobalCopy("gmpractice"));
        assertEquals(Arrays.asList("1000>GP402:1000 duplex"), site1.getPairs());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmpractice", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("gmpractice", "Suspended"));
        // Suspend and then Recover put production at H2 before the Start from there.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmpractice", "Recover")).getMsgKey());
        assertEquals("Target Available", stateAfter("gmpractice", "Target Available"));
        // with H2 in production the session copies back to site 1 and practises there
        RMCmdResult back = asServer(() -> sessions.runCommand("gmpractice", "Start H2->H1"));
        assertEquals("IWNR1026I", back.getMsgKey(), back.toString());
        assertEquals("Prepared", preparedWithTheGlobalCopy("gmpractice"));
        assertEquals(Arrays.asList("1000>GP401:1000 duplex"), site2.getPairs());
        // A Flash with H2 in production suspends the pair on site1's image and flashes 1000 to
        // 1001 there.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmpractice", "Flash")).getMsgKey());
        assertEquals("Target Available", stateAfter("gmpractice", "Target Available"));
        assertEquals(Arrays.asList("1000>GP402:1000 suspended"), site1.getPairs());
        assertTrue(site1.getFlashCopies().contains("1000>1001"), site1.getFlashCopies().toString());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("gmpractice", "Terminate")).getMsgKey());
        assertEquals("Defined", stateAfter("gmpractice", "Defined"));
        asServer(() -> sessions.destroySession("gmpractice"));
    }

    @Test
    void fourSiteMetroMirrorGlobalMirrorSessionStartsAndTerminatesItsLegsOnTheBoxes() throws Exception {
        // MF601 to MF604 are used only by this session.
        for (String box : new String[] { "2107.MF601", "2107.MF602", "2107.MF603", "2107.MF604" }) {
            volumesInCatalog(box);
        }
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("mt4job", "MT_MM_GM_4Site", "Metro Mirror - Global Mirror 4 Site job"));
        // the roles H1, J1, H2, H3, J3 and H4
        RMCmdResult added = asServer(() -> sessions.createCopyset("mt4job", new CopySet[] { copySet("DS8000:2107.MF601:VOL:1000",
                "DS8000:2107.MF601:VOL:1100", "DS8000:2107.MF602:VOL:1000", "DS8000:2107.MF603:VOL:1000",
                "DS8000:2107.MF603:VOL:1100", "DS8000:2107.MF604:VOL:1000") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());

        // Both legs start in a single command.
        RMCmdResult started = asServer(() -> sessions.runCommand("mt4job", "Start H1->H2 H1->H3"));

        assertEquals("IWNR1026I", started.getMsgKey(), started.toString());
        assertEquals("Prepared", stateAfter("mt4job", "Prepared"));
        // MF601 holds two pairs, one for each leg. Only the count is checked, with the list as the
        // message.
        assertEquals(2, image("75MF601").getPairs().size(), image("75MF601").getPairs().toString());
        RMCmdResult terminated = asServer(() -> sessions.runCommand("mt4job", "Terminate"));
        assertEquals("IWNR1026I", terminated.getMsgKey(), terminated.toString());
        assertEquals("Defined", stateAfter("mt4job", "Defined"));
        // Every box is checked for pairs, masters and FlashCopies, with its serial as the message.
        for (String serial : new String[] { "75MF601", "75MF602", "75MF603", "75MF604" }) {
            assertEquals(Arrays.asList(), image(serial).getPairs(), serial);
            assertEquals(Arrays.asList(), image(serial).getGlobalMirror(), serial);
            assertEquals(Arrays.asList(), image(serial).getFlashCopies(), serial);
        }
        // its Global Mirror session number goes with it
        asServer(() -> sessions.destroySession("mt4job"));
    }

    @Test
    void metroGlobalMirrorSessionStartsItsCascadeOnTheBoxesBehindTheHmcAndTerminatesIt() throws Exception {
        // MT501 to MT503 are shared with mtgmjob, which uses their 1100 volumes. This session uses
        // 1000 on each box and 1001 on MT503.
        for (String box : new String[] { "2107.MT501", "2107.MT502", "2107.MT503" }) {
            volumesInCatalog(box);
        }
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("mgmjob", "MGM", "Metro Global Mirror job"));
        RMCmdResult added = asServer(() -> sessions.createCopyset("mgmjob", new CopySet[] { copySet("DS8000:2107.MT501:VOL:1000",
                "DS8000:2107.MT502:VOL:1000", "DS8000:2107.MT503:VOL:1000", "DS8000:2107.MT503:VOL:1001") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());

        RMCmdResult started = asServer(() -> sessions.runCommand("mgmjob", "Start H1->H2->H3"));

        assertEquals("IWNR1026I", started.getMsgKey(), started.toString());
        assertEquals("Prepared", stateAfter("mgmjob", "Prepared"));
        // the server reads both pairs of the H2 volume from the box: its pair to H3 is Prepared too
        String h2h3 = null;
        // Up to 10 seconds for the first H2-H3 pair to read Prepared.
        for (int i = 0; i < 100 && !"Prepared".equals(h2h3); i++) {
            Thread.sleep(100);
            h2h3 = asServer(() -> sessions.getPairInfo("mgmjob", "H2-H3")).getPairs()[0].getState();
        }
        assertEquals("Prepared", h2h3);
        // H2 copies on to H3 (the secondary of one pair and the primary of the other), its Global Mirror master on H2
        StorageImage h1 = image("75MT501");
        StorageImage h2 = image("75MT502");
        assertEquals(Arrays.asList("1000>MT502:1000 duplex"), h1.getPairs());
        assertEquals(Arrays.asList("1000>MT503:1000 duplex"), h2.getPairs());
        assertEquals(Arrays.asList("10:01 [1000]", "master 01 on 10 running[]"), h2.getGlobalMirror());
        // the Metro Mirror synchronous, the Global Copy in extended distance (11), which the session keeps as GC
        Relationship<?, ?> metroMirror = pprcOf("2107.MT501", "2107.MT502", 0x1000);
        // Mode 11 is absent from MT501 to MT502 and present from MT502 to MT503.
        assertTrue(!metroMirror.hasCopyMode(11), metroMirror.getAllCopyModes().toString());
        Relationship<?, ?> globalCopy = pprcOf("2107.MT502", "2107.MT503", 0x1000);
        assertTrue(globalCopy.hasCopyMode(11), globalCopy.getAllCopyModes().toString());
        // baseCopyType reads the session's own view of H2-H3, so it checks that the session
        // matches what the box reports.
        assertEquals("GC", baseCopyType("mgmjob", "H2-H3"));
        // the journal H3->J3: no background copy (10), recording the changes (11)
        Relationship<?, ?> journal = relationshipOf1000And1001("2107.MT503").getTheRelationships()[0];
        // The journal is the relationship of MT503's 1000 and 1001, the last two volumes of the
        // copy set.
        assertTrue(!journal.hasCopyMode(10) && journal.hasCopyMode(11), journal.getAllCopyModes().toString());
        // to H2 and back: each Recover fails over H1-H2 alone, each Start ends the legs it leaves
        for (String start : new String[] { "Start H2->H1->H3", "Start H1->H2->H3" }) {
            // before, the site in production suspends its Global Copy leg to H3 and the Global Mirror while the
            // Metro Mirror copies on; a Start resumes them, RecoverH3 makes H3 available with production where it is
            boolean fromH1 = start.startsWith("Start H2");
            // startsWith("Start H2") is true on the first pass, while production is still at H1.
            // fromH1 then picks H1 as production and H2 as the cascade; the second pass swaps
            // them.
            String leg = fromH1 ? "SuspendH2H3" : "SuspendH1H3";
            String resume = fromH1 ? "Start H1->H2->H3" : "Start H2->H1->H3";
            StorageImage production = fromH1 ? h1 : h2;
            StorageImage cascade = fromH1 ? h2 : h1;
            // Five commands per pass: suspend the cascade leg, resume, suspend it again,
            // RecoverH3, resume.
            for (String then : new String[] { leg, resume, leg, "RecoverH3", resume }) {
                if (then.equals(leg)) {
                    // Before each suspend of the leg, waits for the cascade's master to run, so
                    // the paused check that follows finds a master that was running.
                    globalMirrorRunning(cascade);
                }
                RMCmdResult next = asServer(() -> sessions.runCommand("mgmjob", then));
                assertEquals("IWNR1026I", next.getMsgKey(), next.toString());
                if (then.equals(leg)) {
                    // leg.substring(7) drops "Suspend": "SuspendH2H3" gives "H2H3" and so the
                    // expected state "SuspendedH2H3".
                    assertEquals("Suspended" + leg.substring(7), stateAfter("mgmjob", "Suspended" + leg.substring(7)));
                    assertEquals(Arrays.asList("1000>MT503:1000 suspended"), cascade.getPairs());
                    assertEquals(Arrays.asList(fromH1 ? "1000>MT502:1000 duplex" : "1000>MT501:1000 duplex"), production.getPairs());
                    assertTrue(cascade.getGlobalMirror().stream().anyMatch(m -> m.contains(" paused")), cascade.getGlobalMirror().toString());
                } else {
                    // A resume must reach Prepared after its Global Copy, and RecoverH3 must reach
                    // Target Available. The two ternaries pick both the expected state and the
                    // matching wait from the command.
                    assertEquals(then.equals(resume) ? "Prepared" : "Target Available",
                            then.equals(resume) ? preparedWithTheGlobalCopy("mgmjob") : stateAfter("mgmjob", "Target Available"));
                }
            }
            // Each pass ends by moving production: Suspend, Recover, then the outer start. The
            // next pass therefore begins with the other site in production.
            assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mgmjob", "Suspend")).getMsgKey());
            assertEquals("Suspended", stateAfter("mgmjob", "Suspended"));
            RMCmdResult recovered = asServer(() -> sessions.runCommand("mgmjob", "Recover"));
            assertEquals("IWNR1026I", recovered.getMsgKey(), recovered.toString());
            assertEquals("Target Available", stateAfter("mgmjob", "Target Available"));
            RMCmdResult restarted = asServer(() -> sessions.runCommand("mgmjob", start));
            assertEquals("IWNR1026I", restarted.getMsgKey(), restarted.toString());
            assertEquals("Prepared", preparedWithTheGlobalCopy("mgmjob"));
        }
        // After both passes production is back at H1, the cascade runs through H2, and H1's image
        // runs no master.
        assertEquals(Arrays.asList("1000>MT502:1000 duplex"), h1.getPairs());
        assertEquals(Arrays.asList("1000>MT503:1000 duplex"), h2.getPairs());
        assertEquals(Arrays.asList(), h1.getGlobalMirror());
        // production to site 3: RecoverH3 fails H3 over from H2-H3, the Start from H3 runs both legs in extended distance
        StorageImage h3 = image("75MT503");
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mgmjob", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("mgmjob", "Suspended"));
        RMCmdResult atSite3 = asServer(() -> sessions.runCommand("mgmjob", "RecoverH3"));
        assertEquals("IWNR1026I", atSite3.getMsgKey(), atSite3.toString());
        assertEquals("Target Available", stateAfter("mgmjob", "Target Available"));
        // The session reports H3 as its production role after RecoverH3.
        assertEquals("H3", asServer(() -> sessions.getSessionInfo("mgmjob")).getProductionRole());
        // H3's image shows its pair to MT502 suspended.
        assertEquals(Arrays.asList("1000>MT502:1000 suspended"), h3.getPairs());
        RMCmdResult fromSite3 = asServer(() -> sessions.runCommand("mgmjob", "Start H3->H1->H2"));
        assertEquals("IWNR1026I", fromSite3.getMsgKey(), fromSite3.toString());
        assertEquals("Prepared", preparedWithTheGlobalCopy("mgmjob"));
        assertEquals(Arrays.asList("1000>MT501:1000 duplex"), h3.getPairs());
        assertEquals(Arrays.asList("1000>MT502:1000 duplex"), h1.getPairs());
        Relationship<?, ?> h3h1 = pprcOf("2107.MT503", "2107.MT501", 0x1000);
        Relationship<?, ?> h1h2 = pprcOf("2107.MT501", "2107.MT502", 0x1000);
        // Both legs from H3 read mode 11, extended distance, on the box.
        assertTrue(h3h1.hasCopyMode(11) && h1h2.hasCopyMode(11), h3h1.getAllCopyModes() + " " + h1h2.getAllCopyModes());
        RMCmdResult terminated = asServer(() -> sessions.runCommand("mgmjob", "Terminate"));
        assertEquals("IWNR1026I", terminated.getMsgKey(), terminated.toString());
        assertEquals("Defined", stateAfter("mgmjob", "Defined"));
        assertEquals(Arrays.asList(), h1.getPairs());
        assertEquals(Arrays.asList(), h2.getPairs());
        assertEquals(Arrays.asList(), h3.getPairs());
        assertEquals(Arrays.asList(), h2.getGlobalMirror());
        assertEquals(Arrays.asList(), h3.getFlashCopies());
        // its Global Mirror session number is free again for the other sessions of the server
        asServer(() -> sessions.destroySession("mgmjob"));
    }

    @Test
    void metroGlobalMirrorPracticeSessionFlashesH3WithItsGlobalCopyLegSuspended() throws Exception {
        // SL101 to SL103 are shared with mtmmjob and site3gmjob. This session uses 1001 on SL101
        // and SL102, and 1001, 1002 and 1100 on SL103.
        for (String box : new String[] { "2107.SL101", "2107.SL102", "2107.SL103" }) {
            volumesInCatalog(box);
        }
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("mgmpractice", "MGMPracticeOneSite", "Metro Global Mirror job with practice"));
        RMCmdResult added = asServer(() -> sessions.createCopyset("mgmpractice", new CopySet[] { copySet("DS8000:2107.SL101:VOL:1001",
                "DS8000:2107.SL102:VOL:1001", "DS8000:2107.SL103:VOL:1001", "DS8000:2107.SL103:VOL:1002", "DS8000:2107.SL103:VOL:1100") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mgmpractice", "Start H1->H2->H3")).getMsgKey());
        assertEquals("Prepared", stateAfter("mgmpractice", "Prepared"));
        // Waits for a running master on SL102 before the practice Flash.
        globalMirrorRunning(image("75SL102"));
        // the practice Flash from Prepared: Preparing, then Prepared as the legs and the Global Mirror copy on
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mgmpractice", "Flash")).getMsgKey());
        assertEquals("Prepared", stateAfter("mgmpractice", "Prepared"));
        // SuspendH2H3 is among the commands offered after the Flash, and the next step runs it.
        assertTrue(asServer(() -> sessions.getAvailableCommands("mgmpractice")).containsCommand("SuspendH2H3"));
        // SL103 holds two FlashCopies from 1001: one to 1002 and one to 1100.
        assertEquals(Arrays.asList("1001>1002", "1001>1100"), image("75SL103").getFlashCopies());
        assertTrue(image("75SL102").getGlobalMirror().stream().anyMatch(m -> m.contains(" running")), image("75SL102").getGlobalMirror().toString());

        RMCmdResult suspended = asServer(() -> sessions.runCommand("mgmpractice", "SuspendH2H3"));

        assertEquals("IWNR1026I", suspended.getMsgKey(), suspended.toString());
        assertEquals("SuspendedH2H3", stateAfter("mgmpractice", "SuspendedH2H3"));
        // Only the H2-H3 leg on SL102 is suspended; H1-H2 on SL101 stays duplex.
        assertEquals(Arrays.asList("1001>SL102:1001 duplex"), image("75SL101").getPairs());
        assertEquals(Arrays.asList("1001>SL103:1001 suspended"), image("75SL102").getPairs());
        RMCmdResult flashed = asServer(() -> sessions.runCommand("mgmpractice", "Flash"));
        assertEquals("IWNR1026I", flashed.getMsgKey(), flashed.toString());
        // Preparing, then Prepared as the Flash restarts the suspended leg and its Global Mirror
        assertEquals("Prepared", stateAfter("mgmpractice", "Prepared"));
        // The Flash from SuspendedH2H3 brings the leg back to duplex.
        assertEquals(Arrays.asList("1001>SL103:1001 duplex"), image("75SL102").getPairs());
        // Waits up to 30 seconds for a running master, then asserts on the list it returns.
        List<String> globalMirror = globalMirrorRunning(image("75SL102"));
        assertTrue(globalMirror.stream().anyMatch(m -> m.contains(" running")), globalMirror.toString());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mgmpractice", "Terminate")).getMsgKey());
        assertEquals("Defined", stateAfter("mgmpractice", "Defined"));
        asServer(() -> sessions.destroySession("mgmpractice"));
    }

    @Test
    void terminateOfAFlashedPracticeSessionLeavesNothingOfItOnTheBoxes() throws Exception {
        // PT801 and PT802 are used only by this session. It is not destroyed here, so stop()
        // destroys it.
        volumesInCatalog("2107.PT801");
        volumesInCatalog("2107.PT802");
        StorageImage site1 = image("75PT801");
        StorageImage site2 = image("75PT802");
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("mmpractice", "MMPracticeOneSite", "Metro Mirror job with practice"));
        RMCmdResult added = asServer(() -> sessions.createCopyset("mmpractice", new CopySet[] { copySet(
                "DS8000:2107.PT801:VOL:1000", "DS8000:2107.PT802:VOL:1000", "DS8000:2107.PT802:VOL:1001") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mmpractice", "Start H1->H2")).getMsgKey());
        assertEquals("Prepared", stateAfter("mmpractice", "Prepared"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mmpractice", "Flash")).getMsgKey());
        assertEquals("Target Available", stateAfter("mmpractice", "Target Available"));
        // The Flash leaves PT802 with the practice copy from 1000 to 1001.
        assertEquals(Arrays.asList("1000>1001"), site2.getFlashCopies());

        RMCmdResult terminated = asServer(() -> sessions.runCommand("mmpractice", "Terminate"));

        assertEquals("IWNR1026I", terminated.getMsgKey(), terminated.toString());
        assertEquals("Defined", stateAfter("mmpractice", "Defined"));
        // Terminate removes the pair from both images and the practice FlashCopy from PT802.
        assertEquals(Arrays.asList(), site1.getPairs());
        assertEquals(Arrays.asList(), site2.getPairs());
        assertEquals(Arrays.asList(), site2.getFlashCopies());
    }

    @Test
    void multiTargetSessionRecoversAtSite2AndStartsFromThereOnTheBoxes() throws Exception {
        for (String box : new String[] { "2107.MT501", "2107.MT502", "2107.MT503" }) {
            volumesInCatalog(box);
        }
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("mtgmjob", "MT_MM_GM", "Metro Mirror - Global Mirror job"));
        RMCmdResult added = asServer(() -> sessions.createCopyset("mtgmjob", new CopySet[] { copySet("DS8000:2107.MT501:VOL:1100",
                "DS8000:2107.MT502:VOL:1100", "DS8000:2107.MT503:VOL:1100", "DS8000:2107.MT503:VOL:1101") }));
        // Uses the 1100 and 1101 volumes of MT501 to MT503, on LSS 11, leaving the 1000 volumes to
        // mgmjob.
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());
        StorageImage h1 = image("75MT501");
        StorageImage h2 = image("75MT502");
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mtgmjob", "Start H1->H2 H1->H3")).getMsgKey());
        assertEquals("Prepared", preparedWithTheGlobalCopy("mtgmjob"));
        // H1's image holds both legs, one to MT502 and one to MT503, both duplex.
        assertEquals(Arrays.asList("1100>MT502:1100 duplex", "1100>MT503:1100 duplex"), h1.getPairs());
        // The same substring as in gmjournal: the two characters after "11:" in the first entry.
        String id = h1.getGlobalMirror().get(0).substring(3, 5);
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mtgmjob", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("mtgmjob", "Suspended"));

        RMCmdResult recovered = asServer(() -> sessions.runCommand("mtgmjob", "RecoverH2"));

        assertEquals("IWNR1026I", recovered.getMsgKey(), recovered.toString());
        assertEquals("Target Available", stateAfter("mtgmjob", "Target Available"));
        // H2 alone failed over: H3 is still the secondary of H1
        assertEquals(Arrays.asList("1100>MT501:1100 suspended"), h2.getPairs());
        assertEquals(Arrays.asList("1100>MT503:1100 suspended"), h1.getPairs());
        // Starts from H2 to both other sites.
        RMCmdResult back = asServer(() -> sessions.runCommand("mtgmjob", "Start H2->H1 H2->H3"));
        assertEquals("IWNR1026I", back.getMsgKey(), back.toString());
        assertEquals("Prepared", preparedWithTheGlobalCopy("mtgmjob"));
        // H2 copies to both other sites with the Global Mirror master; nothing is left of H1's legs
        assertEquals(Arrays.asList("1100>MT501:1100 duplex", "1100>MT503:1100 duplex"), h2.getPairs());
        // The master now runs on H2's image, on LSS 11, with the id read from H1 earlier.
        assertEquals(Arrays.asList("11:" + id + " [1100]", "master " + id + " on 11 running[]"), h2.getGlobalMirror());
        assertEquals(Arrays.asList(), h1.getPairs());
        assertEquals(Arrays.asList(), h1.getGlobalMirror());
        RMCmdResult terminated = asServer(() -> sessions.runCommand("mtgmjob", "Terminate"));
        assertEquals("IWNR1026I", terminated.getMsgKey(), terminated.toString());
        assertEquals("Defined", stateAfter("mtgmjob", "Defined"));
        assertEquals(Arrays.asList(), h2.getPairs());
        assertEquals(Arrays.asList(), h2.getGlobalMirror());
        asServer(() -> sessions.destroySession("mtgmjob"));
    }

    @Test
    void suspendOfOneLegLeavesTheMultiTargetSessionSuspendedAndRecoverable() throws Exception {
        // Uses volume 1000 on all three SL boxes; neither other SL session names it.
        for (String box : new String[] { "2107.SL101", "2107.SL102", "2107.SL103" }) {
            volumesInCatalog(box);
        }
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("mtmmjob", "MT_MM_MM", "Metro Mirror - Metro Mirror job"));
        RMCmdResult added = asServer(() -> sessions.createCopyset("mtmmjob", new CopySet[] { copySet("DS8000:2107.SL101:VOL:1000",
                "DS8000:2107.SL102:VOL:1000", "DS8000:2107.SL103:VOL:1000") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());
        // This Start carries no direction in its name.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mtmmjob", "Start")).getMsgKey());
        assertEquals("Prepared", stateAfter("mtmmjob", "Prepared"));
        // a Metro Mirror pair on the box reads synchronous (copy type 3)
        Relationship<?, ?> metroMirror = pprcOf("2107.SL101", "2107.SL102", 0x1000);
        // Reads getCopyType, not a copy mode, from the first SL101 to SL102 relationship.
        assertEquals(3, metroMirror.getCopyType(), metroMirror.toString());

        RMCmdResult suspended = asServer(() -> sessions.runCommand("mtmmjob", "SuspendH1H2"));

        assertEquals("IWNR1026I", suspended.getMsgKey(), suspended.toString());
        assertEquals("Suspended", stateAfter("mtmmjob", "Suspended"));
        // SuspendH1H2 leaves SL101's pair to SL102 suspended and its pair to SL103 still duplex.
        assertEquals(Arrays.asList("1000>SL102:1000 suspended", "1000>SL103:1000 duplex"), image("75SL101").getPairs());
        // the H1-H3 leg still copying does not take the session back to Prepared
        Thread.sleep(1500);
        // Waits, asks for a requery, waits again and then reads the state, which stays Suspended
        // across both pauses.
        assertEquals("IWNR1306I", asServer(() -> sessions.requeryStates("mtmmjob")).getMsgKey());
        Thread.sleep(1500);
        assertEquals("Suspended", asServer(() -> sessions.getSessionInfo("mtmmjob")).getState());
        // RecoverH2 is offered in this state and is run next.
        assertTrue(asServer(() -> sessions.getAvailableCommands("mtmmjob")).containsCommand("RecoverH2"));
        RMCmdResult recovered = asServer(() -> sessions.runCommand("mtmmjob", "RecoverH2"));
        assertEquals("IWNR1026I", recovered.getMsgKey(), recovered.toString());
        assertEquals("Target Available", stateAfter("mtmmjob", "Target Available"));
        assertEquals(Arrays.asList("1000>SL101:1000 suspended"), image("75SL102").getPairs());
        // H1's volume is the secondary of H2's: a failback of H1-H3 from H3 would copy onto it from a second pair
        CommandResult failback = asServer(() -> CSM.getEssHwMgr().pprcCommand(new PPRCFlags(1, new int[] { 42 }), "2107.SL103", 0x10,
                0xff10, new int[] { 0 }, "2107.SL101", 0x10, 0xff10, new int[] { 0 }));
        // A PPRCFlags(1, {42}) command sent directly from SL103 LSS 0x10 device 0 to the same
        // address on SL101. The assertion needs only a non-zero result type.
        assertTrue(failback.getResultType() != 0, failback.toString());
        // SL101's pair to SL103 is still there, and its pair to SL102 no longer shows on SL101's
        // image.
        assertEquals(Arrays.asList("1000>SL103:1000 duplex"), image("75SL101").getPairs());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mtmmjob", "Terminate")).getMsgKey());
        assertEquals("Defined", stateAfter("mtmmjob", "Defined"));
        // All three images end with no pairs.
        for (String serial : new String[] { "75SL101", "75SL102", "75SL103" }) {
            assertEquals(Arrays.asList(), image(serial).getPairs(), serial);
        }
    }

    @Test
    void fourSiteSessionRecoversAtSite3AndStartsItsLegToSite4OnTheBoxes() throws Exception {
        // This session uses the 1000 and 1100 volumes of FS601 to FS604. mt3site3 uses 1001, 1002
        // and 1101 of the first three boxes.
        for (String box : new String[] { "2107.FS601", "2107.FS602", "2107.FS603", "2107.FS604" }) {
            volumesInCatalog(box);
        }
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("mt4site3", "MT_MM_GM_4Site", "four-site recover at site 3"));
        RMCmdResult added = asServer(() -> sessions.createCopyset("mt4site3", new CopySet[] { copySet("DS8000:2107.FS601:VOL:1000",
                "DS8000:2107.FS601:VOL:1100", "DS8000:2107.FS602:VOL:1000", "DS8000:2107.FS603:VOL:1000",
                "DS8000:2107.FS603:VOL:1100", "DS8000:2107.FS604:VOL:1000") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());
        StorageImage h1 = image("75FS601");
        StorageImage h3 = image("75FS603");
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mt4site3", "Start H1->H2 H1->H3")).getMsgKey());
        assertEquals("Prepared", preparedWithTheGlobalCopy("mt4site3"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mt4site3", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("mt4site3", "Suspended"));

        RMCmdResult recovered = asServer(() -> sessions.runCommand("mt4site3", "RecoverH3"));

        assertEquals("IWNR1026I", recovered.getMsgKey(), recovered.toString());
        assertEquals("Target Available", stateAfter("mt4site3", "Target Available"));
        // H3 alone failed over: H2 is still the secondary of H1
        assertEquals(Arrays.asList("1000>FS602:1000 suspended"), h1.getPairs());
        // Both legs from H3 start at once: one to the fourth site and one back to H1.
        RMCmdResult started = asServer(() -> sessions.runCommand("mt4site3", "Start H3->H4 H3->H1"));
        assertEquals("IWNR1026I", started.getMsgKey(), started.toString());
        // A plain stateAfter is used here, not the Global Copy wait.
        assertEquals("Prepared", stateAfter("mt4site3", "Prepared"));
        // H3 copies to the fourth site and back to H1; nothing is left of H1's legs
        assertEquals(Arrays.asList("1000>FS601:1000 duplex", "1000>FS604:1000 duplex"), h3.getPairs());
        assertEquals(Arrays.asList(), h1.getPairs());
        // the journal H1->J1 of the Global Mirror H3-J1
        assertEquals(Arrays.asList("1000>1100"), h1.getFlashCopies());
        RMCmdResult terminated = asServer(() -> sessions.runCommand("mt4site3", "Terminate"));
        assertEquals("IWNR1026I", terminated.getMsgKey(), terminated.toString());
        assertEquals("Defined", stateAfter("mt4site3", "Defined"));
        // All four images are checked clean of pairs, masters and FlashCopies.
        for (String serial : new String[] { "75FS601", "75FS602", "75FS603", "75FS604" }) {
            assertEquals(Arrays.asList(), image(serial).getPairs(), serial);
            assertEquals(Arrays.asList(), image(serial).getGlobalMirror(), serial);
            assertEquals(Arrays.asList(), image(serial).getFlashCopies(), serial);
        }
        asServer(() -> sessions.destroySession("mt4site3"));
    }

    @Test
    void threeSiteSessionRecoversAtSite3AndStartsTheCascadeFromThereOnTheBoxes() throws Exception {
        for (String box : new String[] { "2107.FS601", "2107.FS602", "2107.FS603" }) {
            volumesInCatalog(box);
        }
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("mt3site3", "MT_MM_GMPractice", "three-site recover at site 3"));
        RMCmdResult added = asServer(() -> sessions.createCopyset("mt3site3", new CopySet[] { copySet("DS8000:2107.FS601:VOL:1001",
                "DS8000:2107.FS602:VOL:1001", "DS8000:2107.FS603:VOL:1001", "DS8000:2107.FS603:VOL:1002", "DS8000:2107.FS603:VOL:1101") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());
        // The first steps repeat the four-site test: start both legs from H1, Suspend, then
        // RecoverH3.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mt3site3", "Start H1->H2 H1->H3")).getMsgKey());
        assertEquals("Prepared", preparedWithTheGlobalCopy("mt3site3"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mt3site3", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("mt3site3", "Suspended"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mt3site3", "RecoverH3")).getMsgKey());
        assertEquals("Target Available", stateAfter("mt3site3", "Target Available"));

        // StartGC runs from H3 through H2 to H1, with H3 in production.
        RMCmdResult started = asServer(() -> sessions.runCommand("mt3site3", "StartGC H3->H2->H1"));

        // not IWNR1027E, as it would be for 0f01: H3->H2 while H2 was H1's secondary, H2->H1 while the pair ran H1->H2
        assertEquals("IWNR1026I", started.getMsgKey(), started.toString());
        assertEquals("Prepared", preparedWithTheGlobalCopy("mt3site3"));
        // FS603 copies to FS602, and FS602 copies on to FS601, both duplex.
        assertEquals(Arrays.asList("1001>FS602:1001 duplex"), image("75FS603").getPairs());
        assertEquals(Arrays.asList("1001>FS601:1001 duplex"), image("75FS602").getPairs());
        // H1-H2, failed back to run H2->H1, in extended distance as the session reads it (the box kept it synchronous)
        Relationship<?, ?> globalCopy = pprcOf("2107.FS602", "2107.FS601", 0x1001);
        assertTrue(globalCopy.hasCopyMode(11), globalCopy.getAllCopyModes().toString());
        // The session also reads H1-H2 as GC while the pair runs from H2 to H1.
        assertEquals("GC", baseCopyType("mt3site3", "H1-H2"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mt3site3", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("mt3site3", "Suspended"));
        // StartGM turns the cascade around: H3 to H1, then H1 to H2.
        started = asServer(() -> sessions.runCommand("mt3site3", "StartGM H3->H1->H2"));
        // not IWNR1027E, as it would be for IWNR2999E: no proposed inactive role pair at H3
        assertEquals("IWNR1026I", started.getMsgKey(), started.toString());
        assertEquals("Prepared", preparedWithTheGlobalCopy("mt3site3"));
        assertEquals(Arrays.asList("1001>FS601:1001 duplex"), image("75FS603").getPairs());
        assertEquals(Arrays.asList("1001>FS602:1001 duplex"), image("75FS601").getPairs());
        // H1-H2, failed back to run H1->H2, in Global Copy on the box and read so, as the StartGM from H3 projects it
        Relationship<?, ?> cascade = pprcOf("2107.FS601", "2107.FS602", 0x1001);
        assertTrue(cascade.hasCopyMode(11), cascade.getAllCopyModes().toString());
        // The box's mode 11 and the session's GC agree for the H1 to H2 direction.
        assertEquals("GC", baseCopyType("mt3site3", "H1-H2"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mt3site3", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("mt3site3", "Suspended"));
        RMCmdResult recovered = asServer(() -> sessions.runCommand("mt3site3", "RecoverH2"));
        // not IWNR1027E, as it would be for 0f01 on H2-H3, which that Start ended, leaving H2 the secondary of H1->H2
        assertEquals("IWNR1026I", recovered.getMsgKey(), recovered.toString());
        assertEquals("Target Available", stateAfter("mt3site3", "Target Available"));
        assertEquals(Arrays.asList("1001>FS601:1001 suspended"), image("75FS602").getPairs());
        // not Severe, as it would be if the Suspend marked Suspended the H2-H3 pairs that Start ended and the failover wrote 0f01 onto them
        SessionInfo info = asServer(() -> sessions.getSessionInfo("mt3site3"));
        // The status messages are the failure text.
        assertEquals("Normal", info.getStatusStr(info.getStatus()), info.getStatusMessages().toString());
        // After RecoverH2, starts from H2 to both other sites.
        started = asServer(() -> sessions.runCommand("mt3site3", "Start H2->H1 H2->H3"));
        assertEquals("IWNR1026I", started.getMsgKey(), started.toString());
        assertEquals("Prepared", preparedWithTheGlobalCopy("mt3site3"));
        assertEquals(Arrays.asList("1001>FS601:1001 duplex", "1001>FS603:1001 duplex"), image("75FS602").getPairs());
        // FS603's image holds no pair of its own.
        assertEquals(Arrays.asList(), image("75FS603").getPairs());
        // H1-H2 a Metro Mirror again: synchronous on the box and read so
        Relationship<?, ?> metroMirror = pprcOf("2107.FS602", "2107.FS601", 0x1001);
        assertTrue(!metroMirror.hasCopyMode(11), metroMirror.getAllCopyModes().toString());
        // The session reads H1-H2 as MM once the box reports no mode 11.
        assertEquals("MM", baseCopyType("mt3site3", "H1-H2"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("mt3site3", "Terminate")).getMsgKey());
        assertEquals("Defined", stateAfter("mt3site3", "Defined"));
        asServer(() -> sessions.destroySession("mt3site3"));
    }

    @Test
    void site3GlobalMirrorSessionRunsItsGlobalMirrorFromSite3BackToSite1OnTheBoxes() throws Exception {
        // Uses SL101's 1001 and 1101, SL102's 1001, and SL103's 1001 and 1101.
        for (String box : new String[] { "2107.SL101", "2107.SL102", "2107.SL103" }) {
            volumesInCatalog(box);
        }
        SessionMgr sessions = CSM.getSessionMgr();
        asServer(() -> sessions.createSession("site3gmjob", "MT_MM_GM_Site3GM", "site 3 Global Mirror back to site 1"));
        RMCmdResult added = asServer(() -> sessions.createCopyset("site3gmjob", new CopySet[] { copySet("DS8000:2107.SL101:VOL:1001",
                "DS8000:2107.SL101:VOL:1101", "DS8000:2107.SL102:VOL:1001", "DS8000:2107.SL103:VOL:1001", "DS8000:2107.SL103:VOL:1101") }));
        assertEquals("IWNR1000I", added.getMsgKey(), added.toString());
        StorageImage h1 = image("75SL101");
        StorageImage h3 = image("75SL103");
        // The same preparation as the other site-3 tests: start both legs, Suspend, RecoverH3.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("site3gmjob", "Start H1->H2 H1->H3")).getMsgKey());
        assertEquals("Prepared", preparedWithTheGlobalCopy("site3gmjob"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("site3gmjob", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("site3gmjob", "Suspended"));
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("site3gmjob", "RecoverH3")).getMsgKey());
        assertEquals("Target Available", stateAfter("site3gmjob", "Target Available"));

        // StartGM H3->H1 runs from Target Available with H3 in production.
        RMCmdResult started = asServer(() -> sessions.runCommand("site3gmjob", "StartGM H3->H1"));

        assertEquals("IWNR1026I", started.getMsgKey(), started.toString());
        assertEquals("Prepared", stateAfter("site3gmjob", "Prepared"));
        // the Global Mirror H3-J1 runs from H3's image, its journal H1->J1 flashed on H1's
        assertTrue(h3.getGlobalMirror().stream().anyMatch(m -> m.startsWith("master ")), h3.getGlobalMirror().toString());
        assertEquals(Arrays.asList("1001>1101"), h1.getFlashCopies());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("site3gmjob", "Suspend")).getMsgKey());
        assertEquals("Suspended", stateAfter("site3gmjob", "Suspended"));
        // StartGC over both legs, run from the Suspended state.
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("site3gmjob", "StartGC H3->H1->H2")).getMsgKey());
        assertEquals("Prepared", preparedWithTheGlobalCopy("site3gmjob"));
        // past the first pass of the Global Copy (polled 1s after a start): StartGC ran no Global Mirror, nor its journal
        Thread.sleep(2000);
        // No master entry on H3's image and, next, no FlashCopy on H1's.
        assertTrue(h3.getGlobalMirror().stream().noneMatch(m -> m.startsWith("master ")), h3.getGlobalMirror().toString());
        assertEquals(Arrays.asList(), h1.getFlashCopies());
        assertEquals("IWNR1026I", asServer(() -> sessions.runCommand("site3gmjob", "Terminate")).getMsgKey());
        assertEquals("Defined", stateAfter("site3gmjob", "Defined"));
        // Terminate clears H3's masters and H1's FlashCopies, and the session is then destroyed.
        assertEquals(Arrays.asList(), h3.getGlobalMirror());
        assertEquals(Arrays.asList(), h1.getFlashCopies());
        asServer(() -> sessions.destroySession("site3gmjob"));
    }
}
