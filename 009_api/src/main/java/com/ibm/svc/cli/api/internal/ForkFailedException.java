/*
 * Signals a command failure whose standard error was recognised as a fork failure.
 */
package com.ibm.svc.cli.api.internal;

public class ForkFailedException extends CommandFailedException {
	private static final long serialVersionUID = 1724651225356104897L;

	public ForkFailedException(String message) {
		super(message);
	}

}
