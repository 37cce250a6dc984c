/*
 * Checks that isValidParameterCharacters rejects markup in either the parameter name or its value.
 * Form-encoded values are decoded first, so %3C and %3E count as < and >, and a value that does
 * not decode, such as 100%, is judged as written.
 */
package com.ibm.storage.csm.gui.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidationUtilsTest {

	@Test
	void markupIsRefusedEvenWhenFormEncoded() {
		// +, %2C and - decode to a space, a comma and a hyphen, all of which are accepted.
		assertTrue(ValidationUtils.isValidParameterCharacters("session", "My+Session%2C+H1-H2"));
		assertFalse(ValidationUtils.isValidParameterCharacters("session", "%3Cscript%3E"));
		assertFalse(ValidationUtils.isValidParameterCharacters("a<b", "x"));
		// a value that is not form-encoded is checked as it is
		assertTrue(ValidationUtils.isValidParameterCharacters("rate", "100%"));
	}
}
