package com.ibm.csm.server.hw.ess;

import com.ibm.ess.api.client.essni.ESSNIClient;

import java.net.UnknownHostException;

/**
 * Puts back the ESSNI connection of a storage system reached through two HMCs.
 */
public class ESSNIClientDualHMCRollback extends ESSNIClientRollback {

	public ESSNIClientDualHMCRollback(String hmc1, String hmc2, String username, String password) {
		super(hmc1, hmc2, username, password);
	}

	@Override
	protected void restore() throws UnknownHostException {
		ESSNIClient.addEssniDualConfig(hmc1, hmc2, username, password, 1);
	}
}
