package com.ibm.storage.ess.ni.agent.sfiserver.config;

import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

/**
 * Puts together the answer to query 53 from the answers of the storage facility, which come back
 * under the request's ID: the summary of the image's pools, or the details of the given pools at
 * the given level.
 */
public class NIMcLogicalConfigQuery53ResultBuilder {
    private final NIESSID ess;
    private final NIExtentPoolID[] extentPools;
    private final int detailLevel;

    public NIMcLogicalConfigQuery53ResultBuilder(NIESSID ess) {
        this.ess = ess;
        this.extentPools = new NIExtentPoolID[0];
        this.detailLevel = 0;
    }

    public NIMcLogicalConfigQuery53ResultBuilder(NIExtentPoolID[] extentPools, int detailLevel) {
        this.ess = extentPools.length == 0 ? null : extentPools[0].getESS();
        this.extentPools = extentPools;
        this.detailLevel = detailLevel;
    }
}
