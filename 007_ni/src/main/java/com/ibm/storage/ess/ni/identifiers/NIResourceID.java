package com.ibm.storage.ess.ni.identifiers;

import java.io.Serializable;

/**
 * Base of every NI resource identifier. An identifier is a value: two identifiers are equal when
 * they are of the same class and their text forms (toString) are equal, and they order by that
 * text.
 */
public abstract class NIResourceID implements Serializable, Comparable<NIResourceID> {
    private static final long serialVersionUID = 1L;

    /** The storage unit the resource belongs to; null for one that belongs to none. */
    public NIESSID getESS() {
        return null;
    }

    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && obj.toString().equals(toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public int compareTo(NIResourceID other) {
        return toString().compareTo(String.valueOf(other));
    }
}
