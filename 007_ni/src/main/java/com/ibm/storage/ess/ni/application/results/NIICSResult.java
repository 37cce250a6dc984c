package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.application.resource.NIICS;

/**
 * The ICS result as the NI services hand it out; NIICSResultImpl implements it.
 */
public interface NIICSResult extends NIResult {
    boolean isPeerSuccessful();

    boolean peerExists();

    int getPeerCode();

    int getPeerHMC();

    NIICS [] getICS();
}
