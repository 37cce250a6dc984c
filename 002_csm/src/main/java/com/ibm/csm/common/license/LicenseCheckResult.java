/*
 * Carries the kind of licence found in a key string, along with the message key of the result.
 */
package com.ibm.csm.common.license;

import com.ibm.csm.common.results.CmdResult;

/**
 * What kind of licence key a key string is.
 */
public class LicenseCheckResult extends CmdResult {
	private static final long serialVersionUID = 1L;

	public enum LicenseType {
		NONE, INVALID, FULL, TRYANDBUY
	}

	private final LicenseType type;

	public LicenseCheckResult(String msgKey, LicenseType type) {
		super(msgKey);
		this.type = type;
	}

	public LicenseType getType() {
		return type;
	}

	/**
	 * Both checks compare the stored type, so null, NONE and INVALID make each of them false.
	 */
	public boolean isFull() {
		return type == LicenseType.FULL;
	}

	public boolean isTryAndBuy() {
		return type == LicenseType.TRYANDBUY;
	}
}
