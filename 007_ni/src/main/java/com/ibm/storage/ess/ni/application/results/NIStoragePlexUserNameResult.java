package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the user name of a storage plex.
 */
public interface NIStoragePlexUserNameResult extends NIResult {
}
