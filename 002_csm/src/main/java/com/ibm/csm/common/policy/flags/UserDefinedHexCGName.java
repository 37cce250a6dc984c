package com.ibm.csm.common.policy.flags;

/**
 * A consistency group (session) number given in hexadecimal: 1 or 2 hex digits, not 00.
 */
public class UserDefinedHexCGName extends UserDefinedCGNameValidator {

    private static final long serialVersionUID = 1L;

    public UserDefinedHexCGName() {
        addRule(new ValidationRule("IWNR1280E", new String[] {"01", "FF"}, "(?!0{1,2}$)[0-9A-Fa-f]{1,2}"));
    }
}
