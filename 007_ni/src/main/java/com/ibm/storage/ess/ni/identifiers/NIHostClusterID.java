/*
 * Names a host cluster by its bare name. Because equals also checks the class, it never equals a
 * host ID of the same name.
 */
package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a host cluster by its name.
 */
public class NIHostClusterID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final String name;

    public NIHostClusterID(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
