package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the network addresses of the HMCs.
 */
public interface NIHMCNetworkAddressResult extends NIResult {
}
