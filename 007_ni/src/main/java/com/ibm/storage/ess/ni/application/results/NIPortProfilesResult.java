package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the host port profiles.
 */
public interface NIPortProfilesResult extends NIResult {
}
