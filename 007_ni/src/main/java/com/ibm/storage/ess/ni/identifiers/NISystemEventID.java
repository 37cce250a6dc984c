/*
 * Wraps a system event number as a resource identifier; toString gives just the decimal number,
 * e.g. 42 becomes "42", with no storage image prefix.
 */
package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a system event by its number.
 */
public class NISystemEventID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final int number;

    public NISystemEventID(int number) {
        this.number = number;
    }

    public int getEventNumber() {
        return number;
    }

    public String toString() {
        return String.valueOf(number);
    }
}
