package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of host names.
 */
public interface NIHostUserNamesResult extends NIResult {
}
