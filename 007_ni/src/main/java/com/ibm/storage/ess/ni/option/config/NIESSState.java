package com.ibm.storage.ess.ni.option.config;

import java.io.Serializable;

/**
 * State of a storage image, kept as the code the storage server reports (no names of the codes
 * are known here).
 */
public class NIESSState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int code;

    public NIESSState(int code) {
        this.code = code;
    }

    /** Returns the internal String value of the option. */
    public String getValue() {
        return String.valueOf(code);
    }

    public boolean equals(Object obj) {
        return obj instanceof NIESSState && ((NIESSState) obj).code == code;
    }

    public int hashCode() {
        return code;
    }

    public String toString() {
        return getValue();
    }
}
