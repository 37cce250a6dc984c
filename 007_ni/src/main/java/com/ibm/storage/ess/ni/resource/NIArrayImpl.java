package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIArray;
import com.ibm.storage.ess.ni.identifiers.NIArrayID;
import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.option.config.NIRaidType;

/**
 * An array: its RAID type, the array sites it is made of, the rank it belongs to (null for none)
 * and the class of its disks.
 */
public class NIArrayImpl extends NIResourceImpl implements NIArray {
    private static final long serialVersionUID = 1L;

    private final NIArrayID id;
    private final NIRaidType raidType;
    private final NIArraySiteID[] arraySites;
    private final NIRankID rankID;
    private final int diskClass;

    public NIArrayImpl(NIArrayID id, NIRaidType raidType, NIArraySiteID[] arraySites, NIRankID rankID, int diskClass) {
        this.id = id;
        this.raidType = raidType;
        this.arraySites = arraySites;
        this.rankID = rankID;
        this.diskClass = diskClass;
    }

    public NIArrayID getID() {
        return id;
    }

    public NIRaidType getRaidType() {
        return raidType;
    }

    public NIArraySiteID[] getArraySites() {
        return arraySites;
    }

    public NIRankID getRankID() {
        return rankID;
    }

    public int getDiskClass() {
        return diskClass;
    }
}
