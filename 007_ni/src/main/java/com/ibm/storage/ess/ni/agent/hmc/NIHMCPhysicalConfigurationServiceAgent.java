package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.agent.common.NIPhysConfigServiceAgent;

/**
 * Physical configuration service of the HMC's command agent (one per server, from getInstance()).
 * It answers the hardware-tree and serviceable-event queries of its base class; the enclosure
 * queries, HMC enclosures included, stay unsupported as there.
 */
public class NIHMCPhysicalConfigurationServiceAgent extends NIPhysConfigServiceAgent
{
	private static NIHMCPhysicalConfigurationServiceAgent instance = null;

	public static synchronized NIHMCPhysicalConfigurationServiceAgent getInstance()
	{
		if (instance == null) {
			instance = new NIHMCPhysicalConfigurationServiceAgent();
		}
		return instance;
	}
}
