// Stand-in for the SnmpTrapSession class of the outside SNMP library com.tivoli.snmp: sends traps
// to one SNMP manager (host and UDP port) through org.snmp4j.
package com.tivoli.snmp;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class SnmpTrapSession {

    private final UdpAddress address;

    private boolean closed;

    private SnmpTrapSession(UdpAddress address) {
        this.address = address;
    }

    /** Fails when the host name cannot be resolved. */
    public static SnmpTrapSession open(String host, int port) throws IOException {
        return new SnmpTrapSession(new UdpAddress(InetAddress.getByName(host), port));
    }

    /**
     * Sends the trap as an SNMPv2c PDU of its operation with its community. An inform that the
     * manager does not acknowledge in time fails.
     */
    public void sendTrapOrInform(SnmpV2Trap trap) throws IOException {
        if (closed) {
            throw new IOException("The trap session to " + address + " is closed");
        }
        PDU pdu = new PDU();
        pdu.setType(0xA0 | trap.operation);
        for (VariableBinding vb : trap.bindings) {
            pdu.add(vb);
        }
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>();
        target.setCommunity(trap.communityString != null ? trap.communityString : new OctetString("public"));
        target.setVersion(SnmpConstants.version2c);
        target.setAddress(address);
        ResponseEvent<UdpAddress> answer = SnmpV1API.snmp().send(pdu, target);
        if (pdu.getType() == PDU.INFORM && (answer == null || answer.getResponse() == null)) {
            throw new IOException("The SNMP manager at " + address + " did not acknowledge the inform");
        }
    }

    public void close() {
        closed = true;
    }
}
