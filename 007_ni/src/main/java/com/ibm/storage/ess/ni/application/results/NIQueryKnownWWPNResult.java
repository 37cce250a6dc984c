package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the WWPNs that belong to defined hosts.
 */
public interface NIQueryKnownWWPNResult extends NIResult {
}
