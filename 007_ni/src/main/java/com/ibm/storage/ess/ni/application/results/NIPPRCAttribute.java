package com.ibm.storage.ess.ni.application.results;

/**
 * The state of a PPRC (remote mirror) relationship.
 */
public interface NIPPRCAttribute extends NIAttribute {
    long getOutofSyncTracks();

    boolean isSynchronous();

    boolean isExtendedDistance();

    /** 1 while the first pass of an extended distance copy is still running. */
    int getFirstPassState();

    NIPPRCState getState();

    int getSuspendReason();

    boolean isPPRCConsistencyGroup();

    int getErrorCode();
}
