// Stand-in for the IPAddress class of the outside SNMP library com.tivoli.snmp: an IPv4 address
// value, held as an org.snmp4j IpAddress.
package com.tivoli.snmp.data;

public class IPAddress extends org.snmp4j.smi.IpAddress {

    private static final long serialVersionUID = 1L;

    public IPAddress(String address) {
        super(address);
    }
}
