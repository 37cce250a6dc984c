package com.ibm.storage.ess.ni.application.results;

/**
 * A sub path of a logical PPRC path whose status changed, with its status from before.
 */
public interface NILogicalPPRCPathChangedData extends NILogicalPPRCPathData {
    NILogicalPPRCPathStatus getOldStatus();
}
