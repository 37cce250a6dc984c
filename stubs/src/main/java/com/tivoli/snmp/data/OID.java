// Stand-in for the OID class of the outside SNMP library com.tivoli.snmp: an object identifier,
// held as an org.snmp4j OID.
package com.tivoli.snmp.data;

public class OID extends org.snmp4j.smi.OID {

    private static final long serialVersionUID = 1L;

    public OID(int[] value) {
        super(value);
    }

    /** A new OID: this one with the given arc added at the end. */
    public OID concatenate(int arc) {
        int[] v = getValue();
        int[] r = java.util.Arrays.copyOf(v, v.length + 1);
        r[v.length] = arc;
        return new OID(r);
    }
}
