/*
 * Checks ConfigurationManager against the shipped rmserver settings. getPortValue returns the
 * stored port, and returns the given default when the value is not a number or the key is absent.
 * A settings name with no file makes the constructor throw PropertyException.
 */
package com.ibm.storage.csm.gui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.storage.csm.gui.exception.PropertyException;

import org.junit.jupiter.api.Test;

class ConfigurationManagerTest {

	@Test
	void readsTheShippedServerSettingsAndFallsBackOnBadValues() throws Exception {
		ConfigurationManager rmserver = new ConfigurationManager("rmserver");
		assertEquals(9560, rmserver.getPortValue("communications.port", 1));
		// After the value is set to a non-number, getPortValue falls back to the default, here 1.
		rmserver.setPropertyValue("communications.port", "none");
		assertEquals(1, rmserver.getPortValue("communications.port", 1));
		assertEquals(1, rmserver.getPortValue("no.such.port", 1));
	}

	@Test
	void aMissingFileIsReported() {
		assertThrows(PropertyException.class, () -> new ConfigurationManager("noSuchSettings"));
	}
}
