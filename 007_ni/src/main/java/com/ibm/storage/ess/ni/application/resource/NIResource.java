package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIResourceID;

import java.io.Serializable;
import java.util.List;

/**
 * A resource of the storage system as the NI services hand it out. Besides its ID it keeps the
 * names of the setters called on it, so that a modify request changes only what the caller set.
 */
public interface NIResource extends Serializable {
    NIResourceID getID();

    /** The names of the setters called since the resource was built or last cleared, e.g. "setCapacity". */
    List getSetMethods();

    void clearSetMethods();
}
