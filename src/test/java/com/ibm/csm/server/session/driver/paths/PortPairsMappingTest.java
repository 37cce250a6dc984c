/*
 * Checks parsing of one mapping line: a box pair, then port pairs that can be hex or decimal. The
 * same ports are listed from either box, with their order swapped, and malformed port pairs are
 * rejected.
 */
package com.ibm.csm.server.session.driver.paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class PortPairsMappingTest {

    @Test
    void boxToBoxMappingGivesEachBoxItsOwnPortOrder() {
        // The first entry names the two boxes; each further entry is one port pair, and both
        // "0x0010" and "17" are accepted.
        PortPairsMapping mapping = new PortPairsMapping(new String[] {"BOXA:BOXB", "0x0010:0x0101", "17:0x0200"});

        // The box name is looked up without regard to case: "boxa" finds BOXA.
        List<PortPair> fromA = mapping.getPortsList("boxa", 0);
        List<PortPair> fromB = mapping.getPortsList("BOXB", 0);

        assertEquals(2, fromA.size());
        assertEquals(0x10, fromA.get(0).getPortOne());
        assertEquals(0x101, fromA.get(0).getPortTwo());
        assertEquals(17, fromA.get(1).getPortOne());
        assertEquals(0x101, fromB.get(0).getPortOne());
        assertEquals(0x10, fromB.get(0).getPortTwo());
        // The keys join the box names with '-', in the given order and reversed.
        assertEquals("BOXA-BOXB", mapping.getPortPairingKey());
        assertEquals("BOXB-BOXA", mapping.getPortPairingReverseKey());
    }

    @Test
    void malformedPortPairIsRejected() {
        // A port pair with one side missing, or with non-hex digits, throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new PortPairsMapping(new String[] {"BOXA:BOXB", "0x0010"}));
        assertThrows(IllegalArgumentException.class,
                () -> new PortPairsMapping(new String[] {"BOXA:BOXB", "0x00zz:0x0101"}));
    }
}
