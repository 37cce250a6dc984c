package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the WWPNs that log in to the storage system but belong to no host.
 */
public interface NIQueryUnknownWWPNResult extends NIResult {
}
