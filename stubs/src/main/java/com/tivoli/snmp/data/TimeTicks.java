// Stand-in for the TimeTicks class of the outside SNMP library com.tivoli.snmp: a time in
// hundredths of a second, held as an org.snmp4j TimeTicks.
package com.tivoli.snmp.data;

public class TimeTicks extends org.snmp4j.smi.TimeTicks {

    private static final long serialVersionUID = 1L;

    public TimeTicks(long hundredths) {
        super(hundredths);
    }
}
