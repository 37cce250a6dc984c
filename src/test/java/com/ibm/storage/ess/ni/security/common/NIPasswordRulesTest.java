/*
 * Checks NIPasswordRules.isPasswordFormatValid: a password needs both letters and digits, at least
 * the given length (third argument), no characters such as an underscore, and must not hold the
 * user name.
 */
package com.ibm.storage.ess.ni.security.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NIPasswordRulesTest {
    @Test
    void passwordNeedsLettersAndDigitsWithinTheLengthsAndNotTheUserName() {
        assertTrue(NIPasswordRules.isPasswordFormatValid("hist0ryPassword1", "cim", 8));
        assertFalse(NIPasswordRules.isPasswordFormatValid("abc12", "cim", 6));
        assertFalse(NIPasswordRules.isPasswordFormatValid("onlyletters", "cim", 6));
        assertFalse(NIPasswordRules.isPasswordFormatValid("12345678", "cim", 6));
        assertFalse(NIPasswordRules.isPasswordFormatValid("pass_word1", "cim", 6));
        // The user name is found whatever its case: "admin" inside "xADMIN42" refuses it.
        assertFalse(NIPasswordRules.isPasswordFormatValid("xADMIN42", "admin", 6));
        // 17 characters with letters and digits is refused, while the 16 of "hist0ryPassword1"
        // pass.
        assertFalse(NIPasswordRules.isPasswordFormatValid("a1234567890123456", "cim", 6));
    }
}
