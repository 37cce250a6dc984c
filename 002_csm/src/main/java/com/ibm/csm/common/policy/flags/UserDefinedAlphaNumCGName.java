package com.ibm.csm.common.policy.flags;

/**
 * A consistency group name of 1 to 16 letters, digits, '_' or '-'.
 */
public class UserDefinedAlphaNumCGName extends UserDefinedCGNameValidator {

    private static final long serialVersionUID = 1L;

    public UserDefinedAlphaNumCGName() {
        addRule(new ValidationRule("IWNR1280E", new String[] {"1", "16"}, ".{1,16}"));
        addRule(new ValidationRule("IWNR1280E", new String[0], "[A-Za-z0-9_-]*"));
    }
}
