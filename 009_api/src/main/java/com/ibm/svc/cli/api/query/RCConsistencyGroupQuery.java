package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.RemoteCopyConsistencyGroup;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.query.result.RCConsistencyGroupQueryResult;
import com.ibm.svc.cli.api.util.QueryGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class used to query all SVC Remote Copy consistency groups in a CLI environment. Alternately, a single consistency group ID or name can be specified
 * to return information on only that group.
 * 
 */
public class RCConsistencyGroupQuery extends AbstractQuery {
	public static final String OBJECT_DOESNT_EXIST = "CMMVC5804E";
	private static final String RC_CG_QUERY_STRING = "svcinfo lsrcconsistgrp";
	private String consistgrp = null;
	
	/**
	 * Constructs a new query object to return all Remote Copy consistency groups
	 */
	public RCConsistencyGroupQuery() {
		this(null);
	}

	/**
	 * Constructs a new query object to return a single Remote Copy consistency group
	 * @param consistgrp the name or ID of a consistency group to query. Set to 'null' to instead return all consistency groups.
	 */
	public RCConsistencyGroupQuery(String consistgrp) {
		setConsistencyGroup(consistgrp);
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
		StringBuilder cmd = new StringBuilder(RC_CG_QUERY_STRING);
		String cmdAfterDelim = "";
		QueryGenerator generator = null;
		
		if (this.consistgrp != null && !"".equals(this.consistgrp)) {
			cmdAfterDelim = this.consistgrp;
			generator = new QueryGenerator(env, cmd.toString(), cmdAfterDelim);
		} else {
			generator = new QueryGenerator(env, cmd.toString());
		}
		
		return generator.compile();
	}

	@Override
	public CliResult parseResults(int returnCode, StringBuffer stdOut, StringBuffer stdErr) {
		ArrayList<RemoteCopyConsistencyGroup> consistencyGroups = new ArrayList<>();
		
		try {
			if ((this.consistgrp != null) && !this.consistgrp.equals("")) {
				Map<String, String> objectMap = parseStanza(stdOut.toString(), stdErr.toString());;
				consistencyGroups.add(new RemoteCopyConsistencyGroup(objectMap));
			} else {
				List<Map<String, String>> objectMappings = parseTable(stdOut.toString(), stdErr.toString());
				for (Map<String, String> objectMap : objectMappings) {
					consistencyGroups.add(new RemoteCopyConsistencyGroup(objectMap));
				}
			}
		} catch (CommandFailedException cfex) {
			return new RCConsistencyGroupQueryResult(cfex.getMessageIdentifier(), cfex.getMessage(), new RemoteCopyConsistencyGroup[0]);
		}
		
		RemoteCopyConsistencyGroup[] groupArray = consistencyGroups.toArray(new RemoteCopyConsistencyGroup[consistencyGroups.size()]);
		return new RCConsistencyGroupQueryResult(null, null, groupArray);
	}

	@Override
	public String getCommandName() {
		return "lsrcconsistgrp";
	}
}
