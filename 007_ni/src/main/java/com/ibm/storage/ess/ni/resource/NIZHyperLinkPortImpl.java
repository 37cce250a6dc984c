/*
 * Holds one zHyperLink port's ID, names, state and link attributes, all fixed by the constructor;
 * with no setters, nothing is ever added to the changed-method list inherited from NIResourceImpl.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIZHyperLinkPort;
import com.ibm.storage.ess.ni.identifiers.NIZHyperLinkPortID;

/**
 * A zHyperLink port of an I/O enclosure with its link state.
 */
public class NIZHyperLinkPortImpl extends NIResourceImpl implements NIZHyperLinkPort {
    private static final long serialVersionUID = 1L;

    private final NIZHyperLinkPortID id;
    private final String logicalName;
    private final String zHyperLinkLocationCode;
    private final int state;
    private final int linkStatus;
    private final String linkSpeed;
    private final int linkWidth;

    /**
     * Stores each argument as given; logicalName and zHyperLinkLocationCode are adjacent strings,
     * so swapping them still compiles.
     */
    public NIZHyperLinkPortImpl(NIZHyperLinkPortID id, String logicalName, String zHyperLinkLocationCode, int state, int linkStatus, String linkSpeed, int linkWidth) {
        this.id = id;
        this.logicalName = logicalName;
        this.zHyperLinkLocationCode = zHyperLinkLocationCode;
        this.state = state;
        this.linkStatus = linkStatus;
        this.linkSpeed = linkSpeed;
        this.linkWidth = linkWidth;
    }

    public NIZHyperLinkPortID getID() {
        return id;
    }

    /**
     * Returns the location code exactly as passed, null included.
     */
    public String getZHyperLinkLocationCode() {
        return zHyperLinkLocationCode;
    }
}
