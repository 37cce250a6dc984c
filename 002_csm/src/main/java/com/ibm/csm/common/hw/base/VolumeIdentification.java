package com.ibm.csm.common.hw.base;

/**
 * Identifies a volume of a storage box. Two identifications are equal when they name the same
 * volume, i.e. when their element ids are equal.
 */
public abstract class VolumeIdentification extends StorageIdentification {

    private static final long serialVersionUID = 1L;

    /** The name of the box (storage system) the volume is on. */
    public abstract String getBoxName();

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && getElementID().equals(((VolumeIdentification) other).getElementID());
    }

    @Override
    public int hashCode() {
        return getElementID().hashCode();
    }
}
