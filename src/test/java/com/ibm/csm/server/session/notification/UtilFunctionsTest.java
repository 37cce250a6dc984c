/*
 * Checks two helpers. getBoxName reduces a subsystem element id to its box id and leaves a box id
 * unchanged. isIPv4Address accepts only four dot-separated numbers from 0 to 255 and refuses null.
 */
package com.ibm.csm.server.session.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilFunctionsTest {

    @Test
    void subsystemEventsAreFiledUnderTheirBox() {
        // an LSS element id reduces to the id of its box, which box events carry
        assertEquals("ESS:BOX:2107.ABC12", UtilFunctions.getBoxName("ESS:2107.ABC12:LSS:0A"));
        assertEquals("ESS:BOX:2107.ABC12", UtilFunctions.getBoxName("ESS:BOX:2107.ABC12"));
    }

    @Test
    void onlyDottedQuadsAreIPv4() {
        assertTrue(UtilFunctions.isIPv4Address("192.168.0.255"));
        // 256 is one past the largest value a part may have.
        assertFalse(UtilFunctions.isIPv4Address("192.168.0.256"));
        assertFalse(UtilFunctions.isIPv4Address("fe80::1"));
        // Three parts are refused even though each one is in range.
        assertFalse(UtilFunctions.isIPv4Address("10.0.0"));
        assertFalse(UtilFunctions.isIPv4Address(null));
    }
}
