package com.ibm.storage.ess.ni.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McSession;
import com.ibm.rsct.util.CtString;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.NIServices;
import com.ibm.storage.ess.ni.application.NIServicesInfo;
import com.ibm.storage.ess.ni.application.resource.NILSS;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeFB;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;

import java.net.BindException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** A client logged in to the started NI server queries a box's LSSs, which its LPAR reads from the box. */
class NIESSNIServerQueryTest {

    @Test
    void lssesOfTheBoxComeFromItsResourceManager() throws Exception {
        System.setProperty("com.ibm.jsse2.sp800-131", "strict");
        System.setProperty("com.ibm.storage.ess.ni.security.dir",
                Files.createTempDirectory("essni-security").toString());
        NIESSID box = new NIESSID("2107-75NR581");
        McSession rmc = NIMcSessionManager.localSession;
        rmc.defineResource("IBM.EssStorageFacilityImage",
                new McAttribute[] { new McAttribute("storageFacilityImageMTMS", new CtString(box.toString())) });
        rmc.defineResource("IBM.EssLogicalSubsystem", new McAttribute[] {
                new McAttribute("storageFacilityImageMTMS", new CtString(box.toString())),
                new McAttribute("logicalSubsystem", new CtString("1a")),
                new McAttribute("subsystemIdentifier", new CtString("ff1a")),
                new McAttribute("deviceType", new CtString(NIDeviceTypeFB.Option.getValue())) });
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
        NIServices services = new NIServices(new NIServicesInfo(address), new NIAuthenticationInfo("admin", "admin"), true);
        assertEquals(NIServices.CONNECTION_SUCCESSFUL, services.connect("CSM", "test", NIServices.PORT_1751));
        try {
            NIConfigQueryResult lsss = services.getLogicalConfigurationService().getLogicalSubsystems(box);
            assertEquals(1, lsss.getResourceList().size());
            assertEquals(0x1a, ((NILSSID) ((NILSS) lsss.getResourceList().get(0)).getID()).getLSSNumber());
        } finally {
            services.disconnect();
        }
    }
}
