package com.ibm.csm.common.hw.base;

import java.io.Serializable;

/**
 * Identifies a piece of storage (a volume, a path) by its element id, whose parts are separated
 * by {@link #SEPARATOR} and whose first part is the device type.
 */
public abstract class StorageIdentification implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SEPARATOR = ":";

    public abstract String getElementID();

    /** The device type: the first part of the element id. */
    public String getStorageType() {
        String id = getElementID();
        int end = id.indexOf(SEPARATOR);
        return end < 0 ? id : id.substring(0, end);
    }

    @Override
    public String toString() {
        return getElementID();
    }
}
