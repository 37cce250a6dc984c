// Stand-in for the SnmpV1API class of the outside SNMP library com.tivoli.snmp: starts and stops
// the SNMP stack (an org.snmp4j Snmp over UDP) that the trap sessions send through.
package com.tivoli.snmp;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpV1API {

    private static Snmp snmp;

    private SnmpV1API() {
    }

    /** Opens the UDP transport on the given local port; zero or less takes any free port. */
    public static synchronized void initialize(int localPort) throws IOException {
        if (snmp == null) {
            DefaultUdpTransportMapping transport = localPort > 0
                    ? new DefaultUdpTransportMapping(new UdpAddress(localPort)) : new DefaultUdpTransportMapping();
            snmp = new Snmp(transport);
            snmp.listen();
        }
    }

    public static synchronized void terminate() {
        if (snmp != null) {
            try {
                snmp.close();
            } catch (IOException e) {
                // the transport is gone either way
            }
            snmp = null;
        }
    }

    static synchronized Snmp snmp() throws IOException {
        if (snmp == null) {
            throw new IOException("The SNMP stack is not initialized");
        }
        return snmp;
    }
}
