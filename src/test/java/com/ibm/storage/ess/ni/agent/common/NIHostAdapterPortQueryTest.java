/*
 * Checks two things for host adapter ports defined on an RMC session: that they are selected by
 * port type, and that the port converter gives fibre channel types their own port class while
 * other ports keep their numeric type. A helper defines one port per call. The test defines three
 * ports and queries twice with different select strings.
 */
package com.ibm.storage.ess.ni.agent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McSession;
import com.ibm.rsct.util.CtInt32;
import com.ibm.rsct.util.CtString;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIIOPortConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIIOPortConverter.Constants.Attr;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.resource.NIFibreChannelPortImpl;
import com.ibm.storage.ess.ni.resource.NIPortImpl;

import org.junit.jupiter.api.Test;

/** The host adapter ports of a box are read from the RMC resource manager, fibre channel ports apart. */
class NIHostAdapterPortQueryTest {
    /**
     * Each port gets a location that ends in its number and an interface ID of 0x10 plus the
     * number, so port 2 has interface 0x12. State and topology are the same for every port.
     */
    private static void port(McSession session, int number, int type) throws Exception {
        session.defineResource("IBM.EssHAPort", new McAttribute[] {
                new McAttribute(Attr.SFI_MTMS, new CtString("2107-75NR571")),
                new McAttribute(Attr.PORT_NUMBER, new CtInt32(number)),
                new McAttribute(Attr.LOCATION, new CtString("U1400.1B1.RJ01-P1-C1-T" + number)),
                new McAttribute(Attr.INTERFACE_ID, new CtInt32(0x10 + number)),
                new McAttribute(Attr.STATE, new CtInt32(1)),
                new McAttribute(Attr.PORT_TYPE, new CtInt32(type)),
                new McAttribute(Attr.TOPOLOGY, new CtInt32(0)) });
    }

    @Test
    void fibreChannelPortsAreTheOnesOfTypes20To22() throws Exception {
        McSession session = McSession.open("test-ports");
        // Types 21 and 22 fall within the fibre channel select below and type 10 does not, so two
        // of the three ports match.
        port(session, 0, 21);
        port(session, 1, 10);
        port(session, 2, 22);
        NIConfigServiceAgent agent = new NIConfigServiceAgent() {
        };
        NIConfigQueryResult fc = agent.executeQuery("IBM.EssHAPort",
                "portType==20 OR portType==21 OR portType==22", new NIIOPortConverter(), session);
        assertEquals(2, fc.getResourceList().size());
        // The second match is expected to come back as the fibre channel port class, not as a
        // plain port.
        assertTrue(fc.getResourceList().get(1) instanceof NIFibreChannelPortImpl);
        NIConfigQueryResult escon = agent.executeQuery("IBM.EssHAPort", "portType==10", new NIIOPortConverter(), session);
        // The single type-10 port comes back as a plain port that keeps portType 10.
        assertEquals(10, ((NIPortImpl) escon.getResourceList().get(0)).getPortType());
    }
}
