package com.ibm.storage.ess.ni.agent.hmc;

/**
 * The EKM (encryption key manager) service of the HMC's command agent, on the domain service that
 * holds the key servers.
 */
public class NIEKMServiceAgent
{
	private final NIDomainServiceAgent dsa;

	public NIEKMServiceAgent(NIDomainServiceAgent dsa)
	{
		this.dsa = dsa;
	}
}
