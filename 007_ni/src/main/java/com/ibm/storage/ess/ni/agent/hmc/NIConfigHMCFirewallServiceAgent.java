package com.ibm.storage.ess.ni.agent.hmc;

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
}
