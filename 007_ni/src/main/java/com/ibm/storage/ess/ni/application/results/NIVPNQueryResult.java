package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a query of the VPN (remote support) connections of an HMC.
 */
public interface NIVPNQueryResult extends NIResult {
}
