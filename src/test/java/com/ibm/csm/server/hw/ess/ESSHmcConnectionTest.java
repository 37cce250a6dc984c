package com.ibm.csm.server.hw.ess;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtString;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.NIServices;
import com.ibm.storage.ess.ni.server.NIESSNIServer;

import java.net.BindException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Random;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

/** A DS8000 is added through its HMC (an NI server started in process) by the REST call's code, and removed. */
class ESSHmcConnectionTest {

    private static <T> T asServer(PrivilegedExceptionAction<T> action) throws Exception {
        Subject subject = new Subject();
        subject.getPrincipals().add(new CSMPrincipal("csm", CSMPrincipal.INTERNAL, CSMPrincipal.BASIC) { });
        return Subject.doAs(subject, action);
    }

    @Test
    void boxAddedThroughItsHmcIsListedAndRemoved() throws Exception {
        TestServer.start();
        System.setProperty("com.ibm.jsse2.sp800-131", "strict");
        System.setProperty("com.ibm.storage.ess.ni.security.dir", Files.createTempDirectory("essni-security").toString());
        NIMcSessionManager.localSession.defineResource("IBM.EssStorageFacilityImage",
                new McAttribute[] { new McAttribute("storageFacilityImageMTMS", new CtString("2107-75NR601")) });
        Random random = new Random();
        InetAddress address = null;
        for (int attempt = 0; address == null; attempt++) {
            InetAddress candidate = InetAddress.getByAddress(new byte[] { 127, (byte) (1 + random.nextInt(254)),
                    (byte) random.nextInt(256), (byte) (1 + random.nextInt(254)) });
            try {
                NIESSNIServer.start(NIServices.PORT_1751, candidate);
                address = candidate;
            } catch (BindException e) {
                if (attempt == 10) {
                    throw e;
                }
            }
        }
        String ip = address.getHostAddress();
        HardwareService rest = new HardwareService();
        assertTrue(asServer(() -> rest.addHardwareMapping(null, "DS8000", ip, null, "admin", "wrong", null, null, null,
                null)).contains("IWNH1650E"));
        assertTrue(asServer(() -> rest.addHardwareMapping(null, "DS8000", ip, null, "admin", "admin", null, null, null,
                null)).contains("IWNH1612I"));
        assertTrue(asServer(() -> rest.queryHardwareMappings(null, "DS8000")).contains("DS8000:BOX:2107.NR601"));
        assertTrue(asServer(() -> rest.removeHardwareMapping(null, "DS8000:BOX:2107.NR601")).contains("IWNH1624I"));
        assertFalse(asServer(() -> rest.queryHardwareMappings(null, "DS8000")).contains("2107.NR601"));
    }
}
