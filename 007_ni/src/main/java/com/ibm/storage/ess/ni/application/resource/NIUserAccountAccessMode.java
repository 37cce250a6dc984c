package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * Access mode of a user account. Each value is a subclass with a single shared instance.
 */
public abstract class NIUserAccountAccessMode implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Returns the internal String value of the option. */
    public abstract String getValue();

    /** Options are single values: two are equal when they are of the same class, also after serialization. */
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    public int hashCode() {
        return getClass().getName().hashCode();
    }

    public String toString() {
        return getValue();
    }
}
