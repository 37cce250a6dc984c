/*
 * Holds a syslog server's name as its whole identity; toString gives the bare name, with no
 * storage image prefix.
 */
package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a syslog server by its name.
 */
public class NISyslogServerID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final String name;

    public NISyslogServerID(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
