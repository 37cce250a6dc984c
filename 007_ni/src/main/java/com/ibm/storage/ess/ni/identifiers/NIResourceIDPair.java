package com.ibm.storage.ess.ni.identifiers;

import java.io.Serializable;

/**
 * A source and a target resource, such as the two volumes of a copy relationship or the two LSSs
 * of a path.
 */
public class NIResourceIDPair implements Serializable {
    private static final long serialVersionUID = 1L;

    private final NIResourceID source;
    private final NIResourceID target;

    public NIResourceIDPair(NIResourceID source, NIResourceID target) {
        this.source = source;
        this.target = target;
    }

    public NIResourceID getSource() {
        return source;
    }

    public NIResourceID getTarget() {
        return target;
    }

    public boolean equals(Object obj) {
        return obj instanceof NIResourceIDPair && String.valueOf(source).equals(String.valueOf(((NIResourceIDPair) obj).source))
                && String.valueOf(target).equals(String.valueOf(((NIResourceIDPair) obj).target));
    }

    public int hashCode() {
        return String.valueOf(source).hashCode() * 31 + String.valueOf(target).hashCode();
    }

    public String toString() {
        return source + ":" + target;
    }
}
