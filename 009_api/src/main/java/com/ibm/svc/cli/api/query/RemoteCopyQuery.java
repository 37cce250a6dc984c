package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.RemoteCopyRelationship;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.query.result.RemoteCopyQueryResult;
import com.ibm.svc.cli.api.util.QueryGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class used to query all SVC Remote Copy relationships on an SVC cluster.
 * 
 */
public class RemoteCopyQuery extends AbstractQuery {

	public static final String FILTER_KEY_CONSISTENCY_GROUP_NAME = "consistency_group_name";
	public static final String FILTER_KEY_CONSISTENCY_GROUP_ID = "consistency_group_id";
	public static final String FILTER_KEY_COPY_TYPE = "copy_type";
	public static final String FILTER_VALUE_COPY_TYPE_METRO_MIRROR = "metro";
	public static final String FILTER_VALUE_COPY_TYPE_GLOBAL_MIRROR = "global";
	
	private static final String LS_RC_RELATIONSHIP_QUERY_COMMAND = "svcinfo lsrcrelationship";
	private String relationshipName = "";
	private String filterKey = null;
	private String filterValue = null;

	/**
	 * An empty string value for the relationship name that queries all Remote Copy relationships on the SVC cluster
	 */
	public static final String QUERY_ALL_RELATIONSHIPS_NAME = "";
	
	/**
	 * Creates a new SVC Remote Copy relationship query
	 */
	public RemoteCopyQuery() {
		this(QUERY_ALL_RELATIONSHIPS_NAME);
	}

	/**
	 * Creates a new RemoteCopyQuery for just a single relationship name.
	 * @param relationship name of the relationship you want to query. Set to <BR>
	 * 			null if you want all relationships.
	 */
	public RemoteCopyQuery(String relationship) {
		this.setRelationshipName(relationship);
	}
	
	/**
	 * Creates a new RemoteCopyQuery with the specified filter
	 * 
	 * @param filterKey one of the filter keys listed in this class
	 * @param filterValue the filter value
	 */
	public RemoteCopyQuery(String filterKey, String filterValue) {
		super();
		this.filterKey = filterKey;
		this.filterValue = filterValue;
	}
	
	/**
	 * Returns the name of the relationship being queried. Returns empty string if querying
	 * all available relationships or null was set for the relationshipName in the constructor
	 * @return name of the relationship being queried
	 */
	public String getRelationshipName() {
		if (relationshipName == null) {
			relationshipName = "";
		}		
		
		return relationshipName;
	}
	
	/**
	 * Allows you to set the relationship name, so that you can use the query
	 * object for multiple relationships. Note that the next query call will
	 * use this new name.
	 * 
	 * Set to null if you want to set the name to empty string, so that all of
	 * the relationships are getting queried at the next query call.
	 * @param relationshipName the relationshipName to set
	 */
	public void setRelationshipName(String relationshipName) {
		if (relationshipName == null) {
			this.relationshipName = "";
		} else {
			this.relationshipName = relationshipName;
		}
	}

	/**
	 * getCommandStrings returns the commands that may be given to the cli.
	 * 
	 * @return the command strings.
	 */
	@Override
	public String[] getCommandStrings(CLIEnvironment env) {
		StringBuilder text = new StringBuilder(LS_RC_RELATIONSHIP_QUERY_COMMAND);

		QueryGenerator generator;
		if ("".equalsIgnoreCase(getRelationshipName()) && (filterKey != null) && (filterValue != null)) {
			text.append(" -filtervalue ").append(filterKey).append("=").append(filterValue);
			generator = new QueryGenerator(env, text.toString());
		} else {
			generator = new QueryGenerator(env, text.toString(), getRelationshipName());
		}
		return generator.compile();
	}

	@Override
	public CliResult parseResults(int returnCode, StringBuffer stdOut, StringBuffer stdErr) {
		try {
			ArrayList<RemoteCopyRelationship> relationships = new ArrayList<>();
			if ((getRelationshipName() != null) && !"".equals(getRelationshipName())) {
				Map<String, String> objectMap = parseStanza(stdOut.toString(), stdErr.toString());;
				relationships.add(new RemoteCopyRelationship(objectMap));
			} else {
				List<Map<String, String>> objectMappings = parseTable(stdOut.toString(), stdErr.toString());
				for (Map<String, String> objectMap : objectMappings) {
					relationships.add(new RemoteCopyRelationship(objectMap));
				}
			}
			
			RemoteCopyRelationship[] pairs = relationships.toArray(new RemoteCopyRelationship[relationships.size()]);
			return new RemoteCopyQueryResult(null, null, pairs);
		} catch (CommandFailedException cfex) {
			if (RCConsistencyGroupQuery.OBJECT_DOESNT_EXIST.equals(cfex.getMessageIdentifier())) {
				return new RemoteCopyQueryResult(null, null, new RemoteCopyRelationship[0]);
			}
			
			return new RemoteCopyQueryResult(cfex.getMessageIdentifier(), cfex.getMessage(), new RemoteCopyRelationship[0]);
		}
	}

	@Override
	public String getCommandName() {
		return LS_RC_RELATIONSHIP_QUERY_COMMAND.substring("svcinfo ".length());
	}
}
