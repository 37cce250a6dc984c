package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;

import java.io.Serializable;

/**
 * The PPRC paths from a source LSS to a target LSS, one entry per port pair.
 */
public interface NILogicalPPRCPath extends Serializable {
    NIResourceIDPair getResourcePair();

    NILogicalPPRCPathData[] getPPRCPathData();

    /** The sub paths whose status changed, when the path comes with a path changed event. */
    NILogicalPPRCPathChangedData[] getPathChangedData();
}
