package com.ibm.storage.ess.ni.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McSession;
import com.ibm.rsct.util.CtString;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.NIServices;
import com.ibm.storage.ess.ni.application.NIServicesInfo;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroup;
import com.ibm.storage.ess.ni.application.resource.NILSS;
import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroup;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock512;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeFB;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeFixedBlockBase;
import com.ibm.storage.ess.ni.resource.NIVolumeGroupImpl;
import com.ibm.storage.ess.ni.resource.NIVolumeGroupMaskImpl;
import com.ibm.storage.ess.ni.resource.NIVolumeImpl;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;

import java.net.BindException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A client logged in to the started NI server queries and configures each box, whose LPAR answers for it alone. */
class NIESSNIServerQueryTest {

    private static void define(String className, String... pairs) throws Exception {
        McAttribute[] attributes = new McAttribute[pairs.length / 2];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = new McAttribute(pairs[2 * i], new CtString(pairs[2 * i + 1]));
        }
        NIMcSessionManager.localSession.defineResource(className, attributes);
    }

    private static final NIESSID first = new NIESSID("2107-75NR581");
    private static final NIESSID second = new NIESSID("2107-75NR591");
    private static InetAddress address;

    @BeforeAll
    static void startServer() throws Exception {
        System.setProperty("com.ibm.jsse2.sp800-131", "strict");
        System.setProperty("com.ibm.storage.ess.ni.security.dir",
                Files.createTempDirectory("essni-security").toString());
        for (NIESSID box : new NIESSID[] { first, second }) {
            String lss = box == first ? "1a" : "2b";
            define("IBM.EssStorageFacilityImage", "storageFacilityImageMTMS", box.toString(),
                    "numEncryptionGroupsSupported", "4");
            define("IBM.EssLogicalSubsystem", "storageFacilityImageMTMS", box.toString(), "logicalSubsystem", lss,
                    "subsystemIdentifier", "ff" + lss, "deviceType", String.valueOf(NIDeviceTypeFB.Option.getValue()));
            define("IBM.EssLogicalVolume", "storageFacilityImageMTMS", box.toString(), "logicalVolumeNumber",
                    lss + "00", "requestedCapacity", "1024");
        }
        Random random = new Random();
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
    }

    private static NIServices connect() throws Exception {
        NIServices services = new NIServices(new NIServicesInfo(address), new NIAuthenticationInfo("admin", "admin"), true);
        assertEquals(NIServices.CONNECTION_SUCCESSFUL, services.connect("CSM", "test", NIServices.PORT_1751));
        return services;
    }

    @Test
    void eachBoxAnswersItsOwnLssesAndVolumes() throws Exception {
        NIServices services = connect();
        try {
            NILogicalConfigurationService config = services.getLogicalConfigurationService();
            NIConfigQueryResult lsss = config.getLogicalSubsystems(second);
            assertEquals(1, lsss.getResourceList().size());
            NILSSID lss = (NILSSID) ((NILSS) lsss.getResourceList().get(0)).getID();
            assertEquals(0x2b, lss.getLSSNumber());
            assertEquals(second, lss.getESS());
            assertEquals(1, config.getVolumes(first).getResourceList().size());

            NIVolumeID created = new NIVolumeID(second, "2b05");
            NIVolume volume = new NIVolumeImpl(created, "new", null, null, null, new NIExtentPoolID(second, 1),
                    false, NIVolumeTypeFixedBlockBase.Option, NIDataTypeBlock512.Option, 0, 2048L, 0, 0, 0, 0, 0, null,
                    null, null, NIVolumeBackupType.REGULAR);
            assertTrue(config.createVolumes(new NIVolume[] { volume })[0].isSuccessful());
            assertFalse(config.createVolumes(new NIVolume[] { volume })[0].isSuccessful());
            NIVolume read = (NIVolume) config.getVolumes(new NIVolumeID[] { created }).getResourceList().get(0);
            assertEquals("2107-75NR591/2B05", read.getSerialNumber());
            assertEquals(2048L, read.getCapacity());
            assertEquals(0, config.getVolumes(new NIVolumeID[] { new NIVolumeID(first, "2b05") }).getResourceList().size());

            assertTrue(config.deleteVolumes(new NIVolumeID[] { created })[0].isSuccessful());
            assertFalse(config.deleteVolumes(new NIVolumeID[] { created })[0].isSuccessful());
        } finally {
            services.disconnect();
        }
    }

    @Test
    void volumeAndEncryptionGroupChangesReadBack() throws Exception {
        String image = second.toString();
        define("IBM.EssVolumeGroup", "storageFacilityImageMTMS", image, "volumeGroupNumber", "3", "name", "hosts");
        define("IBM.EssSegmentPool", "storageFacilityImageMTMS", image, "segmentPool", "1", "encryptionGroup", "2");
        define("IBM.EssSegmentPool", "storageFacilityImageMTMS", image, "segmentPool", "4", "encryptionGroup", "0");
        define("IBM.EssEncryptionGroup", "storageFacilityImageMTMS", image, "encryptionGroupNumber", "2", "type", "DAR",
                "keyLabel", "key", "secondaryKeyLabel", "key2", "protocol", "IPP");
        NIServices services = connect();
        try {
            NILogicalConfigurationService config = services.getLogicalConfigurationService();
            NIVolumeID volume = new NIVolumeID(second, "2b00");
            NIVolumeGroupImpl group = new NIVolumeGroupImpl(new NIVolumeGroupID(second, 3), null, "hosts");
            group.setVolumeGroupList(new NIVolumeGroupMaskImpl(Arrays.asList(new NIVolumeID(second, "2bff"))));
            assertFalse(config.modifyVolumeGroup(group, null).isSuccessful());
            assertEquals(0, config.getVolumeGroups(volume).getResourceList().size());
            group.setVolumeGroupList(new NIVolumeGroupMaskImpl(Arrays.asList(volume)));
            assertTrue(config.modifyVolumeGroup(group, null).isSuccessful());
            NIVolumeGroup read = (NIVolumeGroup) config.getVolumeGroups(volume).getResourceList().get(0);
            assertEquals(Arrays.asList(volume), read.getVolumeGroupList().getVolumesInVolumeGroup());

            NIEncryptionGroupID groupID = new NIEncryptionGroupID(second, 2);
            assertTrue(config.relabelEncryptionGroup(groupID, "new", "other").isSuccessful());
            NIEncryptionGroup read2 = (NIEncryptionGroup) config.getEncryptionGroups(second).getEncryptionGroups().get(0);
            assertEquals("new", read2.getKeyLabel());
            assertFalse(config.deleteEncryptionGroup(groupID).isSuccessful());
            assertTrue(config.mergeExtentPool(new NIExtentPoolID(second, 1), new NIExtentPoolID(second, 4)).isSuccessful());
            assertTrue(config.deleteEncryptionGroup(groupID).isSuccessful());
            assertEquals(0, config.getEncryptionGroups(second).getEncryptionGroups().size());
        } finally {
            services.disconnect();
        }
    }
}
