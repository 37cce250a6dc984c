package com.ibm.csm.common.license;

/**
 * A licence key could not be read or does not hold valid features.
 */
public class InvalidLicenseKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidLicenseKeyException(String message) {
		super(message);
	}

	public InvalidLicenseKeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidLicenseKeyException(Throwable cause) {
		super(cause);
	}
}
