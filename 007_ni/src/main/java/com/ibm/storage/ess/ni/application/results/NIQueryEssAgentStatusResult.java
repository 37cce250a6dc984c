package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the status of the agents of a storage image.
 */
public interface NIQueryEssAgentStatusResult extends NIResult {
}
