/*
 * Wraps a key server number. toString gives its decimal text, which equality and ordering compare,
 * so server 10 orders before server 9.
 */
package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a key server (EKM) by its number.
 */
public class NIEKMServerID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final int number;

    public NIEKMServerID(int number) {
        this.number = number;
    }

    public int getEKMNumber() {
        return number;
    }

    public String toString() {
        return String.valueOf(number);
    }
}
