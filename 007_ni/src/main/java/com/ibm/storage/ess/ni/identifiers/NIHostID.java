/*
 * Names a host definition by its bare name. It equals only another NIHostID with that name, not an
 * NIHostName of the same text.
 */
package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a host definition by its name.
 */
public class NIHostID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final String name;

    public NIHostID(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
