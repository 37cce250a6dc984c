package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NISyslogServerID;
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

	/* This HMC keeps no syslog servers: the queries are not carried out. */
	public boolean isTLSEnabled(int index) throws NIServerException
	{
		throw new NIUnsupportedException("no syslog servers are kept on this HMC");
	}

	public NIConfigQueryResult getSyslogServer() throws NIServerException
	{
		throw new NIUnsupportedException("no syslog servers are kept on this HMC");
	}

	public NIConfigQueryResult getSyslogServer(NISyslogServerID[] ids) throws NIServerException
	{
		throw new NIUnsupportedException("no syslog servers are kept on this HMC");
	}
}
