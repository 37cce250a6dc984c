// Stand-in for the SnmpV2Trap class of the outside SNMP library com.tivoli.snmp: an SNMPv2c trap
// (community and variable bindings), sent through SnmpTrapSession over org.snmp4j.
package com.tivoli.snmp;

import com.tivoli.snmp.data.OID;
import com.tivoli.snmp.data.OctetString;

import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class SnmpV2Trap {

    public OctetString communityString;

    /** The SNMPv2 PDU number: 7 a trap (the default), 6 an inform, which the manager acknowledges. */
    public int operation = 7;

    final List<VariableBinding> bindings = new java.util.ArrayList<VariableBinding>();

    /** A value: an SNMP value (OID, OctetString, TimeTicks...), an Integer or a String. */
    public void addVarBind(OID oid, Object value) {
        bindings.add(new VariableBinding(oid, SnmpTrap.variable(value)));
    }

    public String toString() {
        return "SnmpV2Trap[community=" + communityString + ", operation=" + operation + ", " + bindings + "]";
    }
}
