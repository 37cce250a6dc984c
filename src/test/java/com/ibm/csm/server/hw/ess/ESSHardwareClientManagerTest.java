/*
 * Checks how ESSHardwareClientManager picks a changed server location by connection type, and how
 * it refuses to start a client from null, too-short or layerless parameters. The parms helper
 * builds a seventeen-entry array with the connection type at index 1, an API location at index 2
 * and an ESSNI location at index 12.
 */
package com.ibm.csm.server.hw.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.csm.server.hw.ClientStartupException;

import org.junit.jupiter.api.Test;

class ESSHardwareClientManagerTest {

	private final ESSHardwareClientManager manager = new ESSHardwareClientManager();

	private static String[] parms(String type) {
		String[] parms = new String[17];
		parms[0] = "hostA:hostB";
		parms[1] = type;
		parms[2] = "hostC:hostD";
		parms[12] = "ESSNI:hmc2:";
		return parms;
	}

	@Test
	void aChangedLocationIsReadFromTheParameterOfItsConnectionType() {
		assertEquals("hostC:hostD", manager.checkForNewServerLocation(parms("API")));
		assertEquals("ESSNI:hmc2:", manager.checkForNewServerLocation(parms("ESSNI")));
		// A type with no location parameter of its own, such as ZOS, gives null rather than either
		// stored entry.
		assertNull(manager.checkForNewServerLocation(parms("ZOS")));
	}

	@Test
	void aClientIsNotStartedFromMissingOrShortParametersOrWithoutItsLayer() {
		ClientStartupException missing = assertThrows(ClientStartupException.class,
				() -> manager.startHardwareClient(null));
		assertEquals("IWNH1210E", missing.hwMessage());

		ClientStartupException shortParms = assertThrows(ClientStartupException.class,
				() -> manager.startHardwareClient(new ESSDeviceParameters(new String[16], true)));
		assertEquals("IWNH1213E", shortParms.hwMessage());
		// The insert reports the received length; the helper's 17-entry array gets past this check
		// and fails only on the missing hardware layer.
		assertEquals("16", shortParms.messageInserts()[0]);

		ClientStartupException noLayer = assertThrows(ClientStartupException.class,
				() -> manager.startHardwareClient(new ESSDeviceParameters(parms("API"), true)));
		assertEquals("IWNH1210E", noLayer.hwMessage());
		assertEquals("getHardwareLayer()", noLayer.messageInserts()[0]);
	}
}
