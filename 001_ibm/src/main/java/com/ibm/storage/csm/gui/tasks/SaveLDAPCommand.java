package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.ldap.LDAPConfiguration;

/**
 * Saves the LDAP configuration, with the certificate of an SSL connection, in place of the
 * current one.
 */
public class SaveLDAPCommand extends Command {
	private final LDAPConfiguration ldapConfig;
	private final byte[] cert;

	public SaveLDAPCommand(LDAPConfiguration ldapConfig, byte[] cert) {
		this.ldapConfig = ldapConfig;
		this.cert = cert;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			addResult(getClient().getUserMgr().setLDAPConfiguration(ldapConfig, cert, true));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
