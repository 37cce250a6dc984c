package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.log.HWLog;

import java.net.UnknownHostException;

/**
 * Puts back the ESSNI connection of an HMC that an update of a storage system's mapping replaced,
 * when the update fails (ESSManagerImpl.updateHardwareMapping).
 */
public abstract class ESSNIClientRollback {

	protected final String hmc1;
	protected final String hmc2;
	protected final String username;
	protected final String password;

	protected ESSNIClientRollback(String hmc1, String hmc2, String username, String password) {
		this.hmc1 = hmc1;
		this.hmc2 = hmc2;
		this.username = username;
		this.password = password;
	}

	/** @return true if the old connection is registered again */
	public boolean rollback() {
		try {
			restore();
			return true;
		} catch (UnknownHostException | IllegalArgumentException e) {
			HWLog.log.exception(this, "rollback", e);
			return false;
		}
	}

	/** Registers the old connection with the ESSNI client again. */
	protected abstract void restore() throws UnknownHostException;
}
