package com.ibm.storage.ess.ni.application.results;

/**
 * The query RPQ install result as the NI services hand it out; NIQueryRPQInstallResultImpl implements it.
 */
public interface NIQueryRPQInstallResult extends NIConfigResult {
    boolean isRPQInstalled();
}
