package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIPerformanceGroup;
import com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID;

/**
 * A performance group (I/O priority class) of a storage image, known by its number.
 */
public class NIPerformanceGroupImpl extends NIResourceImpl implements NIPerformanceGroup {
    private static final long serialVersionUID = 1L;

    private final NIPerformanceGroupID id;

    public NIPerformanceGroupImpl(NIPerformanceGroupID id) {
        this.id = id;
    }

    public NIPerformanceGroupID getID() {
        return id;
    }
}
