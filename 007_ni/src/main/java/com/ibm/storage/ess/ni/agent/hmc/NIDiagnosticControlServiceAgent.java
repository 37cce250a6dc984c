package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.services.NIDiagnosticControlService;

/**
 * The diagnostic control service of the HMC's command agent. A dump or warm start is carried out by
 * the storage image's LPARs, which this console has no channel to, so both answer
 * NIUnsupportedException.
 */
public class NIDiagnosticControlServiceAgent implements NIDiagnosticControlService
{
	public NIResult onDemandDump(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		throw new NIUnsupportedException("NIDiagnosticControlServiceAgent: on demand dump of " + essID + " is not supported on this HMC");
	}

	public NIResult warmstart(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		throw new NIUnsupportedException("NIDiagnosticControlServiceAgent: warm start of " + essID + " is not supported on this HMC");
	}
}
