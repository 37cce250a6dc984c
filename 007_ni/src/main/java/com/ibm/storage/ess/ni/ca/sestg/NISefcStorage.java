package com.ibm.storage.ess.ni.ca.sestg;

import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

import java.io.Serializable;

/**
 * The space efficient FlashCopy storage of an extent pool: the repository (an auxiliary volume of
 * the pool) that holds the data of its space efficient volumes, and the repository's capacity.
 */
public class NISefcStorage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final NIExtentPoolID extentPool;
    private final long repositoryCapacity;

    public NISefcStorage(NIExtentPoolID extentPool, long repositoryCapacity) {
        this.extentPool = extentPool;
        this.repositoryCapacity = repositoryCapacity;
    }

    public NIExtentPoolID getExtentPool() {
        return extentPool;
    }

    public long getRepositoryCapacity() {
        return repositoryCapacity;
    }
}
