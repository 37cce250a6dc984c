/*
 * Extends the repository query result with extent counts for the pool and its repository and three
 * repository capacity flags. The short constructor builds a result with no data by delegating to
 * the full one with null, zeros and false. The full constructor hands its first eleven arguments
 * to the superclass and keeps the rest.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryExtentPoolRepositoryAllocResult;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

/**
 * Outcome of a repository allocation query for one extent pool: the pool's repository settings
 * and, in extents, the sizes and allocations of the pool and its repository.
 */
public class NIQueryExtentPoolRepositoryAllocResultImpl extends NIQueryExtentPoolRepositoryResultImpl
        implements NIQueryExtentPoolRepositoryAllocResult {
    private static final long serialVersionUID = 1L;

    private final int sizeOfExtentPool;
    private final int spaceAllocatedInExtentPool;
    private final int sizeOfRepository;
    private final int spaceAllocatedInRepository;
    private final int guaranteedSpaceInRepository;
    private final int realCapConsumedForESE;
    private final int eseVolsVirCapConfigured;
    private final int tseVolsVirCapConfigured;
    private final int realCapConsumedForVR;
    private final boolean repCapNotAvailable;
    private final boolean repAtWarningPercentage;
    private final boolean noAvailableRepCap;

    /**
     * Fills every data argument with null, 0 or false, so the superclass gets a null extentPoolID
     * and both percentages as 0, and poolID alone identifies the resource.
     */
    public NIQueryExtentPoolRepositoryAllocResultImpl(NIExtentPoolID poolID, boolean successful, long code) {
        this(poolID, successful, code, null, 0, 0, false, false, false, false, false, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                false, false, false);
    }

    /**
     * Arguments are positional and many share a type: repAtWarningPercentageOfPool goes to the
     * parameter the superclass keeps as realCapAtWarningPercentage. Swapping two adjacent ints or
     * booleans compiles without warning.
     */
    public NIQueryExtentPoolRepositoryAllocResultImpl(NIExtentPoolID poolID, boolean successful, long code,
            NIExtentPoolID extentPoolID, int repCapAvailableWarningPercentage, int realExtThresholdPercentage,
            boolean repositoryConfigured, boolean CKD, boolean eseVolsConfigured, boolean repAtWarningPercentageOfPool,
            boolean noAvailableRealCap, int sizeOfExtentPool, int spaceAllocatedInExtentPool, int sizeOfRepository,
            int spaceAllocatedInRepository, int guaranteedSpaceInRepository, int realCapConsumedForESE,
            int eseVolsVirCapConfigured, int tseVolsVirCapConfigured, int realCapConsumedForVR,
            boolean repCapNotAvailable, boolean repAtWarningPercentage, boolean noAvailableRepCap) {
        // poolID becomes the resource ID of the base result, while extentPoolID is kept separately
        // and may differ from it or be null.
        super(poolID, successful, code, extentPoolID, repCapAvailableWarningPercentage, realExtThresholdPercentage,
                repositoryConfigured, CKD, eseVolsConfigured, repAtWarningPercentageOfPool, noAvailableRealCap);
        this.sizeOfExtentPool = sizeOfExtentPool;
        this.spaceAllocatedInExtentPool = spaceAllocatedInExtentPool;
        this.sizeOfRepository = sizeOfRepository;
        this.spaceAllocatedInRepository = spaceAllocatedInRepository;
        this.guaranteedSpaceInRepository = guaranteedSpaceInRepository;
        this.realCapConsumedForESE = realCapConsumedForESE;
        this.eseVolsVirCapConfigured = eseVolsVirCapConfigured;
        this.tseVolsVirCapConfigured = tseVolsVirCapConfigured;
        this.realCapConsumedForVR = realCapConsumedForVR;
        this.repCapNotAvailable = repCapNotAvailable;
        this.repAtWarningPercentage = repAtWarningPercentage;
        this.noAvailableRepCap = noAvailableRepCap;
    }
}
