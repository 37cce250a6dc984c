package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.services.NISyslogConfigurationService;

/**
 * The syslog configuration service of the HMC's command agent (one per server, from getInstance()).
 */
public class NISyslogConfigurationServiceAgent implements NISyslogConfigurationService
{
	private static NISyslogConfigurationServiceAgent instance = null;

	public static synchronized NISyslogConfigurationServiceAgent getInstance()
	{
		if (instance == null) {
			instance = new NISyslogConfigurationServiceAgent();
		}
		return instance;
	}
}
