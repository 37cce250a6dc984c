package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPath;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPathChangedData;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPathData;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;

import java.util.Arrays;

/**
 * The PPRC paths from a source LSS to a target LSS, one entry per port pair; a queried path has no
 * changed sub paths.
 */
public class NILogicalPPRCPathImpl implements NILogicalPPRCPath {
    private static final long serialVersionUID = 1L;

    private final NIResourceIDPair resourcePair;
    private final NILogicalPPRCPathData[] pathData;

    public NILogicalPPRCPathImpl(NIResourceIDPair resourcePair, NILogicalPPRCPathData[] pathData) {
        this.resourcePair = resourcePair;
        this.pathData = pathData;
    }

    public NIResourceIDPair getResourcePair() {
        return resourcePair;
    }

    public NILogicalPPRCPathData[] getPPRCPathData() {
        return pathData;
    }

    public NILogicalPPRCPathChangedData[] getPathChangedData() {
        return new NILogicalPPRCPathChangedData[0];
    }

    public String toString() {
        return resourcePair + " " + Arrays.toString(pathData);
    }
}
