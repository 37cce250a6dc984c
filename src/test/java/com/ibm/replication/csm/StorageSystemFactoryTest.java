/*
 * Passes server configurations to StorageSystemFactory.convertStorageSystems and checks the
 * storage systems that come back: one per distinct box behind an HMC config, one per SVC cluster,
 * and one per box reached through a ZOS config, each with its serial, site and connections. The
 * tests copy the returned collection into a list and index it, so they rely on the result keeping
 * the order of the configs and of the boxes within them.
 */
package com.ibm.replication.csm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.replication.hw.DS6000;
import com.ibm.replication.hw.DS8000;
import com.ibm.replication.hw.SANVolumeController;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.util.ElementIDUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StorageSystemFactoryTest {

    /**
     * Only the box name differs between calls, and every box sits at the same site, so the
     * location can be checked on any resulting system.
     */
    private static HmcEssServerConfig box(String name) {
        return new HmcEssServerConfig("hmc1", name, null, 0, 0, new SiteLocation(1, "site A"), false, false, false, false);
    }

    @Test
    void convertsEachBoxBehindAnHmcAndSvcClusters() {
        HmcServerConfig hmc = new HmcServerConfig("hmc1", "10.0.0.1", null, "admin", 0, 0, null,
            new HmcEssServerConfig[] { box("2107.12345"), box("1750.67890"), box("2107.12345"), box("nonsense") });
        SVCServerConfig svc = new SVCServerConfig("cluster1", "10.0.0.2", 0, "admin", 22, null,
            new String[] { "SVC:BOX:0000020060C14FA2" }, "SVC");
        List<StorageSystem> systems = new ArrayList<StorageSystem>(
            StorageSystemFactory.convertStorageSystems(new ServerConfig[] { hmc, svc }));

        // 3 is the DS8000 from 2107.12345, the DS6000 from 1750.67890, and the SVC cluster; the
        // duplicate and the nonsense name add nothing.
        assertEquals(3, systems.size());
        assertTrue(systems.get(0) instanceof DS8000);
        assertEquals("12345", systems.get(0).getSerial());
        assertEquals("site A", systems.get(0).getLocation().getSiteLocationName());
        // The unique identifier ends with the name ElementIDUtils builds from type and serial, so
        // it matches identifiers that the same helper builds elsewhere.
        assertTrue(systems.get(0).getUniqueIdentifier().endsWith(ElementIDUtils.buildESSName("2107", "12345")));
        assertTrue(systems.get(1) instanceof DS6000);
        SANVolumeController cluster = (SANVolumeController) systems.get(2);
        assertEquals("cluster1", cluster.getName());
        // The alias ID is the part of the cluster's box identifier that follows the SVC:BOX:
        // prefix.
        assertEquals("0000020060C14FA2", cluster.getAliasID());
    }

    @Test
    void boxReachedThroughZOSComesWithItsConnection() {
        // The box config is passed alone, not inside a ZOSServerConfig, and the system must still
        // carry exactly one ZOS connection whose identifier is the config's first argument.
        ZOSEssServerConfig zos = new ZOSEssServerConfig("proxy:SYS1", "DS8000:BOX:2107.54321", "2107.54321", "IBM", 0,
            new SiteLocation(1, "site A"), null);
        StorageSystem box = StorageSystemFactory.convertStorageSystems(new ServerConfig[] { zos }).iterator().next();

        assertEquals(1, box.getConnections().length);
        assertEquals("ZOS", box.getConnections()[0].getType());
        assertEquals("proxy:SYS1", box.getConnections()[0].getIdentifier());
    }

    @Test
    void convertsEachBoxBehindAZOSHost() {
        ZOSEssServerConfig box = new ZOSEssServerConfig("proxy:SYS1", "DS8000:BOX:2107.54321", "2107.54321", "IBM", 0,
            new SiteLocation(1, "site A"), null);
        // Here the same box sits inside a ZOSServerConfig host, and the factory has to take it
        // from the host's box array.
        ZOSServerConfig host = new ZOSServerConfig("SYS1", "SYS1", 0, null, new ZOSEssServerConfig[] { box }, null);
        List<StorageSystem> systems = new ArrayList<StorageSystem>(
            StorageSystemFactory.convertStorageSystems(new ServerConfig[] { host }));

        assertEquals(1, systems.size());
        assertEquals("54321", systems.get(0).getSerial());
    }
}
