/*
 * Holds one extent pool's level 2 details from query 53 in package-private fields with no setters,
 * so only code in this package can fill them, and hands them out through read-only accessors.
 */
package com.ibm.storage.ess.ni.agent.sfiserver.config;

/**
 * The details of an extent pool in the answer to query 53 at level 2: its number, the sizes and
 * allocations of the pool and its repository (in extents) and the state of the repository.
 */
public class NIMcQuery53ResponseDetailedInfoVer2 {
    /**
     * Each field keeps its Java default (0 or false) until set, so an unfilled object reads as an
     * empty pool with no repository flags raised.
     */
    int extentPoolID;
    long sizeOfExtentPool;
    long spaceAllocatedInExtentPool;
    long sizeOfRepository;
    long spaceAllocatedInRepository;
    long guaranteedSpaceInRepository;
    long realCapConsumedForESE;
    long eseVolsVirCapConfigured;
    long tseVolsVirCapConfigured;
    long realCapConsumedForVR;
    boolean repCapNotAvailable;
    boolean repAtWarningPercentage;
    boolean noAvailableRepCap;

    public int getExtentPoolID() {
        return extentPoolID;
    }

    public long getSizeOfExtentPool() {
        return sizeOfExtentPool;
    }

    public long getSpaceAllocatedInExtentPool() {
        return spaceAllocatedInExtentPool;
    }

    public long getSizeOfRepository() {
        return sizeOfRepository;
    }

    public long getSpaceAllocatedInRepository() {
        return spaceAllocatedInRepository;
    }

    public long getGuaranteedSpaceInRepository() {
        return guaranteedSpaceInRepository;
    }

    public long getRealCapConsumedForESE() {
        return realCapConsumedForESE;
    }

    public long getEseVolsVirCapConfigured() {
        return eseVolsVirCapConfigured;
    }

    public long getTseVolsVirCapConfigured() {
        return tseVolsVirCapConfigured;
    }

    public long getRealCapConsumedForVR() {
        return realCapConsumedForVR;
    }

    /**
     * The three flag accessors differ in form (Is prefix or none), so callers must use them
     * exactly as declared.
     */
    public boolean IsRepCapNotAvailable() {
        return repCapNotAvailable;
    }

    public boolean IsRepAtWarningPercentage() {
        return repAtWarningPercentage;
    }

    public boolean noAvailableRepCap() {
        return noAvailableRepCap;
    }
}
