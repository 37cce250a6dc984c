/*
 * Checks that unicodeToAscii writes each non-ASCII character as a backslash-u escape with four hex
 * digits, and that asciiToUnicode turns it back. decodeFormEncodedString turns plus into a space
 * and percent escapes into their characters.
 */
package com.ibm.csm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EncodingUtilsTest {

    @Test
    void nonAsciiCharactersSurviveTheAsciiForm() {
        String name = "J\u00fcrgen \u4e2d";
        String ascii = EncodingUtils.unicodeToAscii(name);
        assertEquals("J\\u00fcrgen \\u4e2d", ascii);
        // Round trip: decoding the escaped form must give back the original string exactly.
        assertEquals(name, EncodingUtils.asciiToUnicode(ascii));
        // a backslash that starts no escape, and one at the end, are kept
        assertEquals("a\\ub\\", EncodingUtils.asciiToUnicode("a\\ub\\"));
        assertNull(EncodingUtils.asciiToUnicode(null));
        // %2F decodes to a slash and + to a space.
        assertEquals("a b/c", EncodingUtils.decodeFormEncodedString("a+b%2Fc"));
    }
}
