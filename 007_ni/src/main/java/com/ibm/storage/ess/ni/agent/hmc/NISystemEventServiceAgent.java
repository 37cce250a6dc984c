package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.services.NISystemEventService;

/**
 * The system event service of the HMC's command agent (one per server, from getInstance()).
 */
public class NISystemEventServiceAgent implements NISystemEventService
{
	private static NISystemEventServiceAgent instance = null;

	public static synchronized NISystemEventServiceAgent getInstance()
	{
		if (instance == null) {
			instance = new NISystemEventServiceAgent();
		}
		return instance;
	}
}
