package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.essni.ESSNIClient;

import java.net.UnknownHostException;

/**
 * Restores the HMC connection that an update of a server location replaced, when the update fails.
 */
public abstract class ESSNIClientRollback {

	protected final String hmcAddressMain;

	protected final String hmcAddressSecondary;

	protected final String username;

	protected final String password;

	protected ESSNIClientRollback(String hmcAddressMain, String hmcAddressSecondary, String username, String password) {
		this.hmcAddressMain = hmcAddressMain;
		this.hmcAddressSecondary = hmcAddressSecondary;
		this.username = username;
		this.password = password;
	}

	/**
	 * Adds the old HMC connection again.
	 *
	 * @return true when the connection is configured again
	 */
	public final boolean rollback() {
		try {
			return restore() != null;
		} catch (UnknownHostException ex) {
			HWLog.log.exception(this, "rollback", ex);
		} catch (IllegalArgumentException ex) {
			HWLog.log.exception(this, "rollback", ex);
		}
		return false;
	}

	/**
	 * @return the connection location of the restored connection
	 */
	protected abstract String restore() throws UnknownHostException;

	protected static final int POLICY = ESSNIClient.POLICY_ADD_CONNECTION_ON_HOST_ERROR;
}
