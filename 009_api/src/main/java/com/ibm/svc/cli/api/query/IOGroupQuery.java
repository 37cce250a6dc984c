/*
 * Runs svcinfo lsiogrp with no options and parses each table row into an IOGroup. The list is
 * returned in an IOGroupQueryResult. A CommandFailedException raised while parsing becomes a
 * result built from the message identifier and the text instead.
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.IOGroup;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.query.result.IOGroupQueryResult;
import com.ibm.svc.cli.api.util.QueryGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IOGroupQuery extends AbstractQuery {

	private static final String IO_GROUP_QUERY_COMMAND = "svcinfo lsiogrp";
	
	@Override
	public String[] getCommandStrings(CLIEnvironment env) {
		QueryGenerator generator = new QueryGenerator(env, IO_GROUP_QUERY_COMMAND);
		return generator.compile();
	}

	@Override
	public CliResult parseResults(int returnCode, StringBuffer stdOut,
			StringBuffer stdErr) {
		ArrayList<IOGroup> ioGroupList = new ArrayList<>();
		
		try {
			List<Map<String, String>> objectMaps = parseTable(stdOut.toString(), stdErr.toString());
			for (Map<String, String> objectMap : objectMaps){
				ioGroupList.add(new IOGroup(objectMap));
			}
			return new IOGroupQueryResult(ioGroupList);
		} catch (CommandFailedException cfex) {
			return new IOGroupQueryResult(cfex.getMessageIdentifier(), cfex.getMessage());
		}
	}

	@Override
	public String getCommandName() {
		// Returns the bare command name without the svcinfo prefix used in the command text.
		return "lsiogrp";
	}

}
