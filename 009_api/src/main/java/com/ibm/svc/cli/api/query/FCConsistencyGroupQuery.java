package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.FlashCopyConsistencyGroup;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.query.result.FCConsistencyGroupQueryResult;
import com.ibm.svc.cli.api.util.QueryGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class used to query all FlashCopy consistency groups in a CLI environment. Alternately, a single consistency group ID or name can be specified
 * to return information on only that group.
 * 
 */
public class FCConsistencyGroupQuery extends AbstractQuery implements CliCommand {
	
	private static final String FC_CG_QUERY_STRING = "svcinfo lsfcconsistgrp";
	private String consistgrp = null;
	
	/**
	 * Constructs a new query object to return all FlashCopy consistency groups
	 */
	public FCConsistencyGroupQuery() {
		this(null);
	}

	/**
	 * Constructs a new query object to return a single FlashCopy consistency group
	 * @param cgroup the name or ID of a consistency group to query. Set to 'null' to instead return all consistency groups.
	 */
	public FCConsistencyGroupQuery(String cgroup) {
		setConsistencyGroup(cgroup);
	}
	
	/**
	 * Sets the consistency group ID or name query specifier for this query object
	 * @param consistgrp the consistency group name or ID to query. Set to null to set the query to return all consistency groups
	 */
	public void setConsistencyGroup(String consistgrp) {
		this.consistgrp = consistgrp;
	}
	
	@Override
	public String[] getCommandStrings(CLIEnvironment env) {
		StringBuilder cmd = new StringBuilder(FC_CG_QUERY_STRING);
		if (consistgrp != null) {
			try
			{
				Integer.parseInt(consistgrp);
				cmd.append(" -filtervalue id=").append(this.consistgrp);
			} 
			catch (NumberFormatException nfe)
			{
				cmd.append(" -filtervalue name=").append(this.consistgrp);
			}
		}
		QueryGenerator generator = new QueryGenerator(env, cmd.toString());
		return generator.compile();
	}

	@Override
	public CliResult parseResults(int returnCode, StringBuffer stdOut, StringBuffer stdErr) {
		ArrayList<FlashCopyConsistencyGroup> consistencyGroups = new ArrayList<>();
		
		try {
			List<Map<String, String>> objectMappings = parseTable(stdOut.toString(), stdErr.toString());
			for (Map<String, String> objectMap : objectMappings) {
				consistencyGroups.add(new FlashCopyConsistencyGroup(objectMap));
			}
		} catch (CommandFailedException cfex) {
			return new FCConsistencyGroupQueryResult(cfex.getMessageIdentifier(), cfex.getMessage(), new FlashCopyConsistencyGroup[0]);
		}
		
		FlashCopyConsistencyGroup[] groupArray = consistencyGroups.toArray(new FlashCopyConsistencyGroup[consistencyGroups.size()]);
		return new FCConsistencyGroupQueryResult(null, null, groupArray);
	}

	@Override
	public String getCommandName() {
		return "lsfcconsistgrp";
	}
}
