/*
 * Defines the svcinfo catauditlog command: a QueryGenerator builds the command strings, the
 * command reports itself retryable, and its output is not parsed.
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.util.QueryGenerator;

public class CatAuditLog implements CliCommand {
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.svc.cli.api.CliCommand#getCommandStrings(com.ibm.svc.cli.api.CLIEnvironment)
	 */
	@Override
	public String[] getCommandStrings(CLIEnvironment env) {
		QueryGenerator generator = new QueryGenerator(env, "svcinfo catauditlog");
		return generator.compile();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.svc.cli.api.CliCommand#parseResults(int, java.lang.StringBuffer,
	 *      java.lang.StringBuffer)
	 */
	@Override
	public CliResult parseResults(int returnCode, StringBuffer stdOut,
			StringBuffer stdErr) {
		// Builds an empty result and reads none of the return code, stdOut or stdErr.
		return new CliResult();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.svc.cli.api.CliCommand#getCommandName()
	 */
	@Override
	public String getCommandName() {
		return "catauditlog";
	}

	/**
	 * Declared here because this class implements CliCommand directly rather than extending
	 * AbstractQuery.
	 */
	@Override
	public boolean isRetryable() {
		return true;
	}
}
