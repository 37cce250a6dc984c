package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

import javax.xml.bind.DatatypeConverter;

/**
 * Gives the server a new licence: a try-and-buy key, or a licence file (its content sent in
 * base64), whichever the user entered.
 */
public class UpdateLicenseKeyCommand extends Command {
	private final String tryBuyKey;
	private final String keyFile;

	public UpdateLicenseKeyCommand(String tryBuyKey, String keyFile) {
		this.tryBuyKey = tryBuyKey;
		this.keyFile = keyFile;
	}

	private static boolean isGiven(String value) {
		return value != null && !"".equals(value.trim()) && !"undefined".equals(value.trim());
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			if (isGiven(keyFile)) {
				addResult(getClient().getSessionMgr().updateLicenseFile(DatatypeConverter.parseBase64Binary(keyFile)));
			}
			if (isGiven(tryBuyKey)) {
				addResult(getClient().getSessionMgr().updateLicense(tryBuyKey.trim()));
			}
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
