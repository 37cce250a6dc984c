package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.application.resource.NIICS;

/**
 * The ICSHMC result as the NI services hand it out; NIICSHMCResultImpl implements it.
 */
public interface NIICSHMCResult extends NIResult {
    NIICS [] getICS();

    int getHMC();

    String getHMCName();
}
