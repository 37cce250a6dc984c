/*
 * Holds a host port's WWPN as plain text, compared as text. The same port written in other letter
 * case makes a different identifier.
 */
package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a host port by its WWPN.
 */
public class NIHostPortWWPN extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final String name;

    public NIHostPortWWPN(String name) {
        this.name = name;
    }

    public String getWWPN() {
        return name;
    }

    public String toString() {
        return name;
    }
}
