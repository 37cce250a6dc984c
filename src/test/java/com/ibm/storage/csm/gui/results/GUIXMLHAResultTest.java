/*
 * Wraps three HAStatusResult values in GUIXMLHAResult and checks the standby status text, whether
 * the local server is active, and the XML that describes the standby.
 */
package com.ibm.storage.csm.gui.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.results.query.HAStatusResult;

import org.junit.jupiter.api.Test;

class GUIXMLHAResultTest {

	/**
	 * Builds a standby HAServerInfo with the given haState; the other constructor values are the
	 * same in every case.
	 */
	private static HAServerInfo standby(int haState) {
		HAServerInfo s = new HAServerInfo("standby.example", "127.0.0.2", "STANDBY", 9561, 9559);
		s.setHaState(haState);
		return s;
	}

	@Test
	void statusOfTheOtherServer() {
		// With a null standby array the status is No Standby and the XML is empty.
		GUIXMLHAResult none = new GUIXMLHAResult(new HAStatusResult("IWNR3070E", null, true, null, 0));
		assertEquals("No Standby", none.getHAStatus());
		assertTrue(none.isLocalActive());
		assertEquals("", none.getBasicXMLData());

		// One standby in haState 1 gives Synchronized, and the XML names that standby.
		GUIXMLHAResult synced = new GUIXMLHAResult(new HAStatusResult("IWNR3000I", null, false, new HAServerInfo[] { standby(1) }, 1));
		assertEquals("Synchronized", synced.getHAStatus());
		assertFalse(synced.isLocalActive());
		assertTrue(synced.getBasicXMLData().contains("name=\"standby.example\""));

		// A standby in haState 42 is reported as Unknown.
		assertEquals("Unknown", new GUIXMLHAResult(new HAStatusResult("IWNR3000I", null, true, new HAServerInfo[] { standby(42) }, 0)).getHAStatus());
	}
}
