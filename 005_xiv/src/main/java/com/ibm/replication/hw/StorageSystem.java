/*
 * Holds the identity, site and connections of one managed storage system. Subclasses name their
 * kind through getStorageSystemType and pass element id, serial and name to the protected
 * constructor. buildJSONMap turns this state and each connection into nested maps for the REST
 * output. Equality and hashing go by element id alone, so systems of different subclasses with the
 * same id are equal.
 */
package com.ibm.replication.hw;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.replication.hw.conn.XIVDirectConnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A storage system the server manages: its element id, serial, name, site and connections.
 * Two systems are equal when their element ids are.
 */
public abstract class StorageSystem implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String VENDOR = "IBM";

    private final String uniqueIdentifier;

    private final String serial;

    private final String name;

    private SiteLocation location;

    /**
     * Starts as an empty array, and setConnections keeps it non-null, so the loop in buildJSONMap
     * never meets null.
     */
    private Connection[] connections = new Connection[0];

    protected StorageSystem(String uniqueIdentifier, String serial, String name) {
        this.uniqueIdentifier = uniqueIdentifier;
        this.serial = serial;
        this.name = name;
    }

    /**
     * The element id of a box: device type, box category and box name, joined by the separator.
     */
    protected static String buildBoxIdentifier(String deviceType, String boxName) {
        // For device type "XIV" and box name "123" the result is "XIV", separator, the box
        // category constant, separator, "123".
        return deviceType + StorageIdentification.SEPARATOR + ECConstants.deviceBoxConstant()
            + StorageIdentification.SEPARATOR + boxName;
    }

    public abstract StorageSystemType getStorageSystemType();

    /**
     * @return the element id of the system
     */
    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * @return the name (nickname) of the system, or null
     */
    public String getName() {
        return name;
    }

    public String getVendor() {
        return VENDOR;
    }

    public SiteLocation getLocation() {
        return location;
    }

    public void setLocation(SiteLocation location) {
        this.location = location;
    }

    public Connection[] getConnections() {
        return connections;
    }

    public void setConnections(Connection[] connections) {
        // A null argument becomes an empty array. Any other array is kept as given, so later
        // changes to it by the caller show in getConnections and buildJSONMap.
        this.connections = connections == null ? new Connection[0] : connections;
    }

    /**
     * @return the system as the REST services give it out
     */
    public Map<String, Object> buildJSONMap() {
        // LinkedHashMap keeps put order, so the fields come out as id, name, serial, type, vendor,
        // location, connections.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", uniqueIdentifier);
        map.put("name", name);
        map.put("serial", serial);
        map.put("type", getStorageSystemType().getType());
        map.put("vendor", getVendor());
        // With no site set, the key is still present, with a null value.
        map.put("location", location == null ? null : location.getSiteLocationName());
        List<Map<String, Object>> conns = new ArrayList<Map<String, Object>>();
        for (Connection connection : connections) {
            Map<String, Object> conn = new LinkedHashMap<String, Object>();
            conn.put("type", connection.getType());
            conn.put("identifier", connection.getIdentifier());
            // String.valueOf turns a null status into the text "null" instead of a null value.
            conn.put("status", String.valueOf(connection.getConnectionStatus()));
            // Only direct xiv connections get the high-availability flag and the peer's status;
            // other connections give just type, identifier and status.
            if (connection instanceof XIVDirectConnection) {
                XIVDirectConnection xiv = (XIVDirectConnection) connection;
                conn.put("serverInHA", xiv.isServerInHA());
                conn.put("remoteStatus", String.valueOf(xiv.getRemoteConnectionStatus()));
            }
            conns.add(conn);
        }
        map.put("connections", conns);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StorageSystem)) {
            return false;
        }
        String other = ((StorageSystem) o).uniqueIdentifier;
        // Null-aware comparison: two systems that both have a null element id are equal.
        return uniqueIdentifier == null ? other == null : uniqueIdentifier.equals(other);
    }

    @Override
    public int hashCode() {
        // Matches equals: the id's hash, or 0 for a null id.
        return uniqueIdentifier == null ? 0 : uniqueIdentifier.hashCode();
    }

    @Override
    public String toString() {
        // For example "XIV id (name)", using the enum constant's name.
        return getStorageSystemType() + " " + uniqueIdentifier + " (" + name + ")";
    }
}
