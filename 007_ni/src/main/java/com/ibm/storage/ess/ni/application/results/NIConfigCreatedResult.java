package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a request that creates a resource; the resource ID is the one created.
 */
public interface NIConfigCreatedResult extends NIConfigResult {
}
