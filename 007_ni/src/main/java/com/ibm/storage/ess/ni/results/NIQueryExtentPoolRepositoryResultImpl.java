/*
 * Adds an extent pool ID, two percentages and five flags to the config result's resource ID,
 * success flag and code, all fixed at construction.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryExtentPoolRepositoryResult;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * The repository of an extent pool: its warning and threshold percentages and its state.
 */
public class NIQueryExtentPoolRepositoryResultImpl extends NIConfigResultImpl implements NIQueryExtentPoolRepositoryResult {
    private static final long serialVersionUID = 1L;

    private final NIExtentPoolID extentPoolID;
    private final int repCapAvailableWarningPercentage;
    private final int realExtThresholdPercentage;
    private final boolean repositoryConfigured;
    private final boolean CKD;
    private final boolean eseVolsConfigured;
    private final boolean realCapAtWarningPercentage;
    private final boolean noAvailableRealCap;

    /**
     * Stores every value unchecked, so a percentage outside 0 to 100 is kept as given; the
     * booleans are positional, so their order must match the parameter list.
     */
    public NIQueryExtentPoolRepositoryResultImpl(NIResourceID resourceID, boolean successful, long code, NIExtentPoolID extentPoolID, int repCapAvailableWarningPercentage, int realExtThresholdPercentage, boolean repositoryConfigured, boolean CKD, boolean eseVolsConfigured, boolean realCapAtWarningPercentage, boolean noAvailableRealCap) {
        super(resourceID, successful, code);
        this.extentPoolID = extentPoolID;
        this.repCapAvailableWarningPercentage = repCapAvailableWarningPercentage;
        this.realExtThresholdPercentage = realExtThresholdPercentage;
        this.repositoryConfigured = repositoryConfigured;
        this.CKD = CKD;
        this.eseVolsConfigured = eseVolsConfigured;
        this.realCapAtWarningPercentage = realCapAtWarningPercentage;
        this.noAvailableRealCap = noAvailableRealCap;
    }

    /**
     * For a result without repository data, extentPoolID becomes null, both percentages 0 and
     * every flag false. These are the same values a pool reporting zeros and no flags would give.
     */
    public NIQueryExtentPoolRepositoryResultImpl(NIResourceID resourceID, boolean successful, long code) {
        this(resourceID, successful, code, null, 0, 0, false, false, false, false, false);
    }
}
