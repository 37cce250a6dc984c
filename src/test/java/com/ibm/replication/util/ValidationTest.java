/*
 * Checks Validation's character rules: session and property names must be single words, and free
 * text may not carry markup or line breaks.
 */
package com.ibm.replication.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidationTest {

    @Test
    void sessionAndPropertyNamesAreWords() {
        // Letters, digits, underscore, hyphen and dot pass, while a space or an empty name fails.
        assertTrue(Validation.isValidSessionNameChars("MM_site-1.a"));
        assertFalse(Validation.isValidSessionNameChars("two words"));
        assertFalse(Validation.isValidSessionNameChars(""));
        assertTrue(Validation.isValidPropertyName("csm.server.port"));
        assertFalse(Validation.isValidPropertyName("a=b"));
    }

    @Test
    void textMayNotBreakMarkupOrLines() {
        assertTrue(Validation.isValidChars("Site A (east)"));
        assertFalse(Validation.isValidChars("<b>"));
        assertTrue(Validation.isValidValueChars("a b\tc"));
        // Spaces and tabs are allowed in values, but the string with a newline and an equals sign
        // is not.
        assertFalse(Validation.isValidValueChars("a\nb=c"));
    }
}
