// Stand-in for the OctetString class of the outside SNMP library com.tivoli.snmp: an SNMP string,
// held as an org.snmp4j OctetString.
package com.tivoli.snmp.data;

public class OctetString extends org.snmp4j.smi.OctetString {

    private static final long serialVersionUID = 1L;

    /** The text's bytes; printable tells that it is text, which is all this is used for. */
    public OctetString(String text, boolean printable) {
        super(text);
    }
}
