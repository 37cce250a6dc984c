/*
 * Names an authentication policy; since toString returns the bare name, two of these are equal and
 * hash alike exactly when their names match.
 */
package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies an authentication policy by its name.
 */
public class NIAuthenticationPolicyID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final String name;

    public NIAuthenticationPolicyID(String name) {
        this.name = name;
    }

    public String getPolicyName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
