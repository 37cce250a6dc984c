/*
 * Re-adds a dual-HMC ESSNI configuration from the main and secondary addresses when a server
 * location update fails.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.ess.api.client.essni.ESSNIClient;

import java.net.UnknownHostException;

/**
 * Restores a connection to a pair of HMCs.
 */
public class ESSNIClientDualHMCRollback extends ESSNIClientRollback {

	public ESSNIClientDualHMCRollback(String hmcAddressMain, String hmcAddressSecondary, String username, String password) {
		super(hmcAddressMain, hmcAddressSecondary, username, password);
	}

	@Override
	protected String restore() throws UnknownHostException {
		// A null location makes rollback() report failure, and it logs unknown hosts and bad
		// arguments.
		return ESSNIClient.addEssniDualConfig(hmcAddressMain, hmcAddressSecondary, username, password, POLICY);
	}
}
