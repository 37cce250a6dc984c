package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a VPN (remote support connection) request on an HMC.
 */
public interface NIVPNResult extends NIResult {
}
