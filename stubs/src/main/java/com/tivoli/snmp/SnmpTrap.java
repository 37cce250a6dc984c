// Stand-in for the SnmpTrap class of the outside SNMP library com.tivoli.snmp: the fields and
// variable bindings of an SNMPv1 trap, as org.snmp4j values.
package com.tivoli.snmp;

import com.tivoli.snmp.data.IPAddress;
import com.tivoli.snmp.data.OID;
import com.tivoli.snmp.data.OctetString;
import com.tivoli.snmp.data.TimeTicks;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpTrap {

    public OctetString communityString;

    public int genericTrap;

    public OID enterprise;

    public int specificTrap;

    public TimeTicks timeStamp;

    public IPAddress agentAddr;

    final List<VariableBinding> bindings = new ArrayList<VariableBinding>();

    /** A value: an SNMP value (OID, OctetString, TimeTicks...), an Integer or a String. */
    public void addVarBind(OID oid, Object value) {
        bindings.add(new VariableBinding(oid, variable(value)));
    }

    static Variable variable(Object value) {
        if (value instanceof Variable) {
            return (Variable) value;
        }
        if (value instanceof Integer) {
            return new Integer32((Integer) value);
        }
        if (value instanceof String) {
            return new org.snmp4j.smi.OctetString((String) value);
        }
        throw new IllegalArgumentException("Not an SNMP value: " + value);
    }

    public String toString() {
        return "SnmpTrap[enterprise=" + enterprise + ", generic=" + genericTrap + ", specific=" + specificTrap
                + ", agent=" + agentAddr + ", time=" + timeStamp + ", " + bindings + "]";
    }
}
