/*
 * Re-adds a single-HMC ESSNI configuration from the main address when a server location update
 * fails.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.ess.api.client.essni.ESSNIClient;

import java.net.UnknownHostException;

/**
 * Restores a connection to a single HMC.
 */
public class ESSNIClientSingleHMCRollback extends ESSNIClientRollback {

	public ESSNIClientSingleHMCRollback(String hmcAddressMain, String hmcAddressSecondary, String username, String password) {
		super(hmcAddressMain, hmcAddressSecondary, username, password);
	}

	@Override
	protected String restore() throws UnknownHostException {
		// Only the main address and the credentials are passed, with the policy that adds the
		// connection on a host error.
		return ESSNIClient.addEssniSingleConfig(hmcAddressMain, username, password, POLICY);
	}
}
