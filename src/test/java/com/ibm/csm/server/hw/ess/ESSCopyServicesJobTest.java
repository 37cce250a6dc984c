package com.ibm.csm.server.hw.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.license.LicenseVerify;
import com.ibm.csm.common.version.CSMVersionFinder;
import com.ibm.csm.wlp.tools.version.Version;
import com.ibm.ess.ccwserver.CCWServerStandIn;
import com.ibm.ess.ccwserver.TestBoxes;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.server.NIESSNIServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Copy services on DS8000 boxes of the box stand-in, added through an in-process NI server (the
 * HMC) to the running server, with sessions behind the licence that the test installs.
 */
class ESSCopyServicesJobTest {

    private static Path licenses;
    private static String hmc;
    private static List<CCWServerStandIn> boxes;

    @BeforeAll
    static void start() throws Exception {
        licenses = Files.createTempDirectory("csm-licenses");
        Version version = new Version(CSMVersionFinder.getComponentVersion("csmserver").getVersion());
        for (String feature : new String[] { "AA", "AB" }) {
            new File(licenses.toFile(), LicenseVerify.licenseNameBuilder(feature, version)).createNewFile();
        }
        licensePath(licenses.toString());
        System.setProperty("com.ibm.storage.ess.ni.security.dir", Files.createTempDirectory("essni-security").toString());
        boxes = TestBoxes.start(NIMcSessionManager.localSession, "75FC101", "75MM201");
        hmc = TestBoxes.freeAddress(1751);
        NIESSNIServer.start(1751, InetAddress.getByName(hmc));
        TestServer.start();
        assertEquals("IWNH1612I", asServer(() -> CSM.getEssHwMgr().addHardwareMapping(
                new String[] { hmc, "admin", "admin", null, null })).getMsgKey());
    }

    @AfterAll
    static void stop() throws Exception {
        licensePath(null);
        for (CCWServerStandIn box : boxes) {
            box.stop();
        }
    }

    /** Points the licence check at the folder, or back at the server's own. */
    private static void licensePath(String path) throws Exception {
        LicenseChecker.licensePathOverride(path);
        Field checker = LicenseChecker.class.getDeclaredField("theChecker");
        checker.setAccessible(true);
        checker.set(null, null);
        LicenseChecker.clearLicCache();
    }

    /** Runs the call as the server's own internal user. */
    private static <T> T asServer(PrivilegedExceptionAction<T> action) throws Exception {
        Subject subject = new Subject();
        subject.getPrincipals().add(new CSMPrincipal("csm", CSMPrincipal.INTERNAL, CSMPrincipal.BASIC) { });
        return Subject.doAs(subject, action);
    }

    private static List<String> volumesInCatalog(String box) throws Exception {
        Hashtable<String, String> query = new Hashtable<String, String>();
        query.put("superParentID", "DS8000:BOX:" + box);
        query.put("baseType", ECConstants.volumeConstant());
        for (int i = 0; i < 1500; i++) {
            List<String> volumes = Arrays.stream(CSM.getECMgr().getElement(query).getEntities())
                    .map(e -> ((Element) e).getElementID()).sorted().collect(Collectors.toList());
            if (volumes.size() == 5) {
                return volumes;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void theBoxesOfTheHmcShowTheirVolumes() throws Exception {
        assertEquals(Arrays.asList("DS8000:2107.FC101:VOL:1000", "DS8000:2107.FC101:VOL:1001",
                "DS8000:2107.FC101:VOL:1002", "DS8000:2107.FC101:VOL:1100", "DS8000:2107.FC101:VOL:1101"),
                volumesInCatalog("2107.FC101"));
    }
}
