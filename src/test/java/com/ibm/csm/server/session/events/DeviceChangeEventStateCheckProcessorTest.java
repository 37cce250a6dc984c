/*
 * Checks the equality rule that keeps a driver from being queued twice for the same kind of device
 * check.
 */
package com.ibm.csm.server.session.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.session.events.DeviceChangeEventStateCheckProcessor.HSIBCheck;
import com.ibm.csm.server.session.events.DeviceChangeEventStateCheckProcessor.StateCheck;

class DeviceChangeEventStateCheckProcessorTest {

    private static DriverIdentifier driver(String name) {
        // Only the driver name varies; the session and role pair are fixed.
        return new DriverIdentifier("s1", "H1-H2", name);
    }

    @Test
    void aDriverIsQueuedOncePerKindOfCheck() {
        // the checks are only queued here: the processor's thread service has no drivers to find
        StateCheck check = new StateCheck(driver("d1"));
        // Checks are equal only when both their kind and their driver match.
        assertTrue(check.equals(new StateCheck(driver("d1"))));
        assertFalse(check.equals(new HSIBCheck(driver("d1"))));
        assertFalse(check.equals(new StateCheck(driver("d2"))));
    }
}
