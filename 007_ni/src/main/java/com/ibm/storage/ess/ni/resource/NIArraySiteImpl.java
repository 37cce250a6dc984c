package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;

/**
 * An array site and the dual loop its disks are on.
 */
public class NIArraySiteImpl extends NIResourceImpl {
    private static final long serialVersionUID = 1L;

    private final NIArraySiteID id;
    private int dualLoop;

    public NIArraySiteImpl(NIArraySiteID id) {
        this.id = id;
    }

    public NIArraySiteID getID() {
        return id;
    }

    public void setDualLoop(int dualLoop) {
        this.dualLoop = dualLoop;
        addChangedMethod("setDualLoop");
    }
}
