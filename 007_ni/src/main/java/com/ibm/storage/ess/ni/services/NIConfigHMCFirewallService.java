package com.ibm.storage.ess.ni.services;

/**
 * The firewall settings of the HMCs.
 */
public interface NIConfigHMCFirewallService {
}
