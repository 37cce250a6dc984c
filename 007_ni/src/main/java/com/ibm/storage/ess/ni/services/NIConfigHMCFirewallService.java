package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;

/**
 * The firewall settings of the HMCs.
 */
public interface NIConfigHMCFirewallService {
    /** The firewall options of the HMC (1 or 2). */
    NIResult getHMCFirewallConfigureOptions(int hmc) throws NIServerException;
}
