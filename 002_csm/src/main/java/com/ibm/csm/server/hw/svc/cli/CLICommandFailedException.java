package com.ibm.csm.server.hw.svc.cli;

import com.ibm.svc.cli.api.CliResult;

/**
 * The cluster answered a CLI command with an error.
 */
public class CLICommandFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	private final transient CliResult result;

	public CLICommandFailedException(CliResult result) {
		super(result.getErrorCode() + " " + result.getMessage());
		this.result = result;
	}

	public CliResult getResult() {
		return result;
	}
}
