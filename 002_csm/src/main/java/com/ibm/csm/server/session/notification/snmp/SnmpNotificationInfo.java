package com.ibm.csm.server.session.notification.snmp;

import com.tivoli.snmp.data.OID;

/**
 * The SNMP trap of an alert: its specific trap number and OID, and the alert variables bound into
 * it, by position with their types (1 string, 2 integer) and OIDs.
 */
public class SnmpNotificationInfo {

    private final int specificTrap;

    private final OID oid;

    private final String[] hashNames;

    private final int[] argTypes;

    private final OID[] argOIDs;

    public SnmpNotificationInfo(int specificTrap, OID oid, String[] hashNames, int[] argTypes, OID[] argOIDs) {
        this.specificTrap = specificTrap;
        this.oid = oid;
        this.hashNames = hashNames;
        this.argTypes = argTypes;
        this.argOIDs = argOIDs;
    }

    public int getSpecificTrap() {
        return specificTrap;
    }

    public OID getOid() {
        return oid;
    }

    public String[] getHashNames() {
        return hashNames;
    }

    public int[] getArgTypes() {
        return argTypes;
    }

    public OID[] getArgOIDs() {
        return argOIDs;
    }

    @Override
    public String toString() {
        return "trap " + specificTrap + " " + oid;
    }
}
