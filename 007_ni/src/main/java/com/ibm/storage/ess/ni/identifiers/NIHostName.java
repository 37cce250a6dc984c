/*
 * Names a host by its bare name. It equals only another NIHostName with the same name, never other
 * identifier classes.
 */
package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a host by its name.
 */
public class NIHostName extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final String name;

    public NIHostName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
