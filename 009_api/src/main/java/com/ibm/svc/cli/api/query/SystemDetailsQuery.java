/*
 * Runs svcinfo lssystem and parses its single key-value stanza into a SystemDetails wrapped in a
 * SystemQueryResult. A CommandFailedException raised while parsing becomes a result holding the
 * message identifier and the message text.
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.SystemDetails;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.query.result.SystemQueryResult;
import com.ibm.svc.cli.api.util.QueryGenerator;

import java.util.Map;

public class SystemDetailsQuery extends AbstractQuery {

	private static final String COMMAND = "svcinfo lssystem";

	
	@Override
	public String getCommandName() {
		// Unlike the other queries here, this name keeps the svcinfo prefix because it returns the
		// full command constant.
		return COMMAND;
	}

	@Override
	public String[] getCommandStrings(CLIEnvironment env) {
		QueryGenerator generator = new QueryGenerator(env, COMMAND);
		return generator.compile();
	}

	@Override
	public CliResult parseResults(int returnCode, StringBuffer stdOut, StringBuffer stdErr) {		
		try {
			Map<String, String> objectMap = parseStanza(stdOut.toString(), stdErr.toString());;			
			return new SystemQueryResult(new SystemDetails(objectMap));
		} catch (CommandFailedException cfex) {
			return new SystemQueryResult(cfex.getMessageIdentifier(), cfex.getMessage());
		}
	}
}
