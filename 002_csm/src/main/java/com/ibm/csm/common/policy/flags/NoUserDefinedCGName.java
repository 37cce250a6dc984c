package com.ibm.csm.common.policy.flags;

/**
 * The role pair takes no user-defined consistency group name: no name is valid.
 */
public class NoUserDefinedCGName extends UserDefinedCGNameValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean validateCGName(String name) {
        return false;
    }
}
