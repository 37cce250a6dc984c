/*
 * Checks that a driver name built from two SVC volumes can be parsed back into both system names.
 */
package com.ibm.csm.server.session.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;

import org.junit.jupiter.api.Test;

class SVCHelperTest {

    @Test
    void driverNameCarriesBothSystemsBackToTheDriver() throws Exception {
        String name = new SVCHelper().computeDriverName(new SVCVolumeIdentification("SVC:VOL:SYS1:5"),
                new SVCVolumeIdentification("SVC:VOL:SYS2:7"), "S", "H1-H2");

        Object[] parsed = SVCHelper.parseName(name);

        assertEquals("SYS1", parsed[SVCHelper.SOURCE_SYSTEM_NAME]);
        assertEquals("SYS2", parsed[SVCHelper.TARGET_SYSTEM_NAME]);
        // A name without the system parts is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SVCHelper.parseName("S:H1-H2"));
    }
}
