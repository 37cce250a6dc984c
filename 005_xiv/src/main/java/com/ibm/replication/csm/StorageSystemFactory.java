/*
 * Builds storage systems from the server configurations the hardware managers report: one per ESS
 * box and one per SVC cluster. Each system gets a single connection holding the configuration's
 * name and state and the way the box is reached. HMC and z/OS configurations are containers, and
 * each box configuration inside them is converted on its own; box configurations listed by
 * themselves are converted directly. ESS boxes pass through add, which skips null results and
 * systems the collection already holds by StorageSystem's equality, so a box reported twice
 * appears once. The result keeps input order.
 */
package com.ibm.replication.csm;

import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.replication.hw.DS6000;
import com.ibm.replication.hw.DS8000;
import com.ibm.replication.hw.ESS800;
import com.ibm.replication.hw.SANVolumeController;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.StorageSystemType;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.replication.hw.conn.ServerLocationConnection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Turns the server configurations the hardware managers report into storage systems: one per ESS
 * box (of a direct, HMC or z/OS connection) and one per SVC cluster, with its connection. Other configurations give none.
 */
public final class StorageSystemFactory {

    private StorageSystemFactory() {
    }

    public static Collection<StorageSystem> convertStorageSystems(ServerConfig[] serverConfigs) {
        Collection<StorageSystem> systems = new ArrayList<StorageSystem>();
        // A null array gives an empty collection rather than failing.
        if (serverConfigs == null) {
            return systems;
        }
        for (ServerConfig config : serverConfigs) {
            if (config instanceof HmcServerConfig) {
                // Each box behind the HMC is an HmcEssServerConfig, so convertESS gives it an HMC
                // connection.
                for (HmcEssServerConfig ess : ((HmcServerConfig) config).getHmcEssServerConfigs()) {
                    add(systems, convertESS(ess));
                }
            } else if (config instanceof ZOSServerConfig) {
                for (ZOSEssServerConfig ess : ((ZOSServerConfig) config).getEssConfigs()) {
                    add(systems, convertESS(ess));
                }
            } else if (config instanceof ESSServerConfig || config instanceof HmcEssServerConfig
                    || config instanceof ZOSEssServerConfig) {
                // A box configuration reported on its own; convertESS picks its connection type
                // from its class.
                add(systems, convertESS(config));
            } else if (config instanceof SVCServerConfig) {
                String elementID = ((SVCServerConfig) config).getDeviceElementID();
                // The cluster's third constructor argument is the text after the last SEPARATOR in
                // the element ID, or the whole ID when it holds no separator.
                int last = elementID.lastIndexOf(StorageIdentification.SEPARATOR);
                SANVolumeController svc = new SANVolumeController(elementID, config.getDeviceName(),
                    last < 0 ? elementID : elementID.substring(last + 1));
                svc.setLocation(config.getSiteLocation());
                svc.setConnections(new Connection[] {
                    new ServerLocationConnection(ServerLocationConnection.SVC_DIRECT, config.getServerConfigName(), config.getServerState()) });
                // SVC systems are added directly rather than through add.
                systems.add(svc);
            }
        }
        return systems;
    }

    private static void add(Collection<StorageSystem> systems, StorageSystem system) {
        // Equality is whatever StorageSystem defines, so the same box from an HMC and from a z/OS
        // configuration counts once.
        if (system != null && !systems.contains(system)) {
            systems.add(system);
        }
    }

    /**
     * An ESS box from its box name ("2107.12345"), with its HMC, direct or z/OS connection; null for a name
     * of no known machine type.
     */
    private static StorageSystem convertESS(ServerConfig config) {
        String boxName = config.getDeviceName();
        // Without a dot the name has no serial part, so no system is made.
        if (boxName == null || boxName.indexOf('.') < 0) {
            return null;
        }
        String cuType = ESSVolumeIdentification.getESSMachineType(boxName);
        // The serial is everything after the first dot: "2107.12345" gives "12345".
        String serial = boxName.substring(boxName.indexOf('.') + 1);
        StorageSystem system;
        // Only the three known control unit types map to a class; any other type returns null,
        // which add then skips.
        if (StorageSystemType.DS8000.getCUType().equals(cuType)) {
            system = new DS8000(serial, boxName);
        } else if (StorageSystemType.DS6000.getCUType().equals(cuType)) {
            system = new DS6000(serial, boxName);
        } else if (StorageSystemType.ESS800.getCUType().equals(cuType)) {
            system = new ESS800(serial, boxName);
        } else {
            return null;
        }
        system.setLocation(config.getSiteLocation());
        // Connection type follows the configuration's class; a configuration of none of these
        // three classes gets no connection set here.
        if (config instanceof HmcEssServerConfig) {
            system.setConnections(new Connection[] { new ServerLocationConnection(ServerLocationConnection.HMC,
                config.getServerConfigName(), config.getServerState()) });
        } else if (config instanceof ESSServerConfig) {
            system.setConnections(new Connection[] {
                new ServerLocationConnection(ServerLocationConnection.ESS_DIRECT, config.getServerConfigName(), config.getServerState()) });
        } else if (config instanceof ZOSEssServerConfig) {
            system.setConnections(new Connection[] {
                new ServerLocationConnection(ServerLocationConnection.ZOS, config.getServerConfigName(), config.getServerState()) });
        }
        return system;
    }
}
