package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.option.config.NIRaidType;

/**
 * An array: the array sites it is made of, its RAID type, its disk class and the rank it forms.
 */
public interface NIArray extends NIResource {
    NIRaidType getRaidType();

    NIArraySiteID[] getArraySites();

    NIRankID getRankID();

    int getDiskClass();
}
