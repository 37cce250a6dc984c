/*
 * Keeps a JVM-wide registry of connection monitors keyed by ZOSID. The native connection is stored
 * under a ZOSID built with no arguments, and socket connections under one built from a name.
 * Lookup and removal build a fresh ZOSID from the same input, so they find an entry only if such
 * IDs are equal map keys. Adding under an equal key replaces the earlier monitor. getAll and
 * getAllIds hand back copies taken under the map's lock.
 */
package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.client.zos.ip.ZOSNativeConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor;
import com.ibm.ess.api.tools.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class ZOSConnectionManager {
    /**
     * The complete set of all IZOSConnectionMonitor implementations
     * in this JVM.
     */
    private static final Map<ZOSID, IZOSConnectionMonitor> allConnections =
        new Hashtable<ZOSID, IZOSConnectionMonitor>();

    /**
     * Every native entry uses the same no-argument ID, so a later call replaces the earlier
     * monitor.
     */
    public static void addNativeConnection(ZOSNativeConnectionMonitor conn) {
        synchronized (allConnections) {
            ZOSID id = new ZOSID();
            allConnections.put(id, conn);
        }
    }

    /**
     * The lookup and removal by hostname build their key the same way, so they find this entry
     * when given the same string.
     */
    public static void addUniqueNameConnection(String uniqueName, ZOSSocketConnectionMonitor conn) {
        synchronized (allConnections) {
            ZOSID id = new ZOSID(uniqueName);
            allConnections.put(id, conn);
        }
    }

    /**
     * A single get relies on Hashtable's own synchronization and needs no outer lock.
     */
    public static IZOSConnectionMonitor findConnectionByID(ZOSID id) {
        return allConnections.get(id);
    }

    public static IZOSConnectionMonitor findConnectionByHostname(String hostname) {
        ZOSID id = new ZOSID(hostname);
        return allConnections.get(id);
    }

    /**
     * True only if a monitor was actually removed.
     */
    public static boolean removeNativeConnection() {
        ZOSID id = new ZOSID();
        return allConnections.remove(id) != null;
    }

    public static boolean removeHostnameConnection(String hostname) {
        ZOSID id = new ZOSID(hostname);
        return allConnections.remove(id) != null;
    }

    /**
     * Returns the complete list of connections, so that they can easily
     * be accessed by callers.
     *
     * @return A complete list of connections.
     */
    public static Collection<IZOSConnectionMonitor> getAll() {
        // Copying while holding the map's lock gives callers a snapshot they can iterate while
        // other threads add or remove entries.
        synchronized (allConnections) {
            return new ArrayList<IZOSConnectionMonitor>(allConnections.values());
        }
    }

    public static Set<ZOSID> getAllIds() {
        synchronized (allConnections) {
            Logger.debug(new Object(), "getAllIds", " getAllIDs size " + allConnections.size() + " keyset size" + allConnections.keySet().size());
            for(ZOSID type: allConnections.keySet()) {
                Logger.debug(new Object(), "getAllIds", " ZOSID " + type.getUniqueName());

            }
            return new HashSet<ZOSID>(allConnections.keySet());
        }
    }


}
