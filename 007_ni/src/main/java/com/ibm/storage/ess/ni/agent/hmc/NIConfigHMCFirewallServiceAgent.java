package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.services.NIConfigHMCFirewallService;

/**
 * The HMC firewall configuration service of the HMC's command agent (one per server, from getInstance()).
 */
public class NIConfigHMCFirewallServiceAgent implements NIConfigHMCFirewallService
{
	private static NIConfigHMCFirewallServiceAgent instance = null;

	public static synchronized NIConfigHMCFirewallServiceAgent getInstance()
	{
		if (instance == null) {
			instance = new NIConfigHMCFirewallServiceAgent();
		}
		return instance;
	}

	/** This HMC keeps no firewall of its own to configure. */
	public NIResult getHMCFirewallConfigureOptions(int hmc) throws NIServerException
	{
		throw new NIUnsupportedException("no HMC firewall is configured on this HMC");
	}
}
