package com.ibm.rsct.util;

import java.io.Serializable;

/*
 * Stand-in for the data types of the RMC (resource monitoring and control) library that the
 * storage system's LPARs run; no library serves them. A plain holder of one value.
 */
public abstract class CtDataType implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The value as Java holds it. */
    public abstract Object getValue();

    /** The value as it is written in a selection string. */
    public String toString() {
        return String.valueOf(getValue());
    }

    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && String.valueOf(getValue()).equals(
                String.valueOf(((CtDataType) obj).getValue()));
    }

    public int hashCode() {
        return String.valueOf(getValue()).hashCode();
    }
}
