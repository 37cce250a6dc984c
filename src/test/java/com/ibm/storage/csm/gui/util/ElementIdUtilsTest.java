/*
 * Checks how ElementIdUtils parses colon-separated element ids. For a DS8000 volume id, the LSS
 * subsystem id comes from the first two hex digits of the volume number, and the box id puts BOX
 * before the serial. SVC volume ids carry the cluster after VOL and lead to SVC:BOX:cluster, and
 * no subsystem id is derived from them.
 */
package com.ibm.storage.csm.gui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ElementIdUtilsTest {

	@Test
	void ds8000IdsLeadToTheirLssAndBox() {
		String vol = "DS8000:2107.75ABCD1:VOL:0A1F";
		assertTrue(ElementIdUtils.isVolumeId(vol));
		assertFalse(ElementIdUtils.isSubsystemId(vol));
		// For example, volume 0A1F lies in LSS 0A, the first two of its four digits.
		assertEquals("DS8000:2107.75ABCD1:LSS:0A", ElementIdUtils.getSubsystemIdFromVolumeId(vol));
		assertTrue(ElementIdUtils.isSubsystemId(ElementIdUtils.getSubsystemIdFromVolumeId(vol)));
		assertEquals("DS8000:BOX:2107.75ABCD1", ElementIdUtils.getDeviceId(vol));
		assertTrue(ElementIdUtils.isDeviceId(ElementIdUtils.getDeviceId(vol)));
		assertEquals("2107.75ABCD1", ElementIdUtils.getBoxName("DS8000:BOX:2107.75ABCD1"));
	}

	@Test
	void svcIdsNameTheClusterSecond() {
		String vol = "SVC:VOL:cluster1:12";
		assertTrue(ElementIdUtils.isVolumeId(vol));
		assertEquals("SVC:BOX:cluster1", ElementIdUtils.getDeviceId(vol));
		assertTrue(ElementIdUtils.isSubsystemId("SVC:IOGROUP:cluster1:0"));
		// No subsystem id is derived from an SVC volume id, so the result is null.
		assertNull(ElementIdUtils.getSubsystemIdFromVolumeId(vol));
	}
}
