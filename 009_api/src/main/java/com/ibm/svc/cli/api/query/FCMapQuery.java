package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.FlashCopyRelationship;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.query.result.FCMapQueryResult;
import com.ibm.svc.cli.api.util.QueryGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class used to query all FlashCopy relationships on an SVC cluster.
 * 
 */
public class FCMapQuery extends AbstractQuery {
	
	public static final String FILTER_KEY_CONSISTENCY_GROUP_NAME = "group_name";
	public static final String FILTER_KEY_CONSISTENCY_GROUP_ID = "group_id";
	
	private static final String LS_FC_MAP_QUERY_COMMAND = "svcinfo lsfcmap";
	private String mapName = null;
	private String filterString = null;
	
	/**
	 * Creates a new FlashCopyMap query
	 */
	public FCMapQuery() {
	}

	/**
	 * Creates a new FlashCopyMap query for just a single relationship map name.
	 * @param mapName name of the map you want to query. Set to <BR>
	 * 			null if you want all maps.
	 */
	public FCMapQuery(String mapName) {
		this.mapName = mapName;
	}
	
	/**
	 * Creates a new FlashCopy map query with a filter.
	 * @param filterKey filter key to apply to the search
	 * @param filterValue filter value to apply to the search
	 */
	public FCMapQuery(String filterKey, String filterValue) {
		this.filterString = filterKey + "=" + filterValue;
	}
	
	/**
	 * Creates an FCMapQuery filtered by source and target VDISK ids
	 * @param sourceId the source vdisk id
	 * @param targetId the target vdisk id
	 */
	public FCMapQuery(int sourceId, int targetId) {
		this.filterString = "source_vdisk_id=" + sourceId + ":target_vdisk_id=" + targetId;
	}
	
	/**
	 * Returns the name of the map being queried. Returns empty string if querying
	 * all available relationships maps or null was set for the mapname in the constructor
	 * @return the map being queried.
	 */
	public String getMapName() {
		if (mapName == null) {
			return "";
		}		
		return mapName;
	}
	
	@Override
	public String[] getCommandStrings(CLIEnvironment env) {
		StringBuilder cmd = new StringBuilder(LS_FC_MAP_QUERY_COMMAND);
		if((mapName == null || "".equalsIgnoreCase(mapName)) && (filterString != null && !"".equals(filterString))){ 
			cmd.append(" -filtervalue ").append(filterString);
		} else {
			if (!"".equals(getMapName())) {
				cmd.append(" ");
			}
			cmd.append(getMapName());
		}		
		QueryGenerator generator = new QueryGenerator(env, cmd.toString());
		return generator.compile();
	}

	@Override
	public CliResult parseResults(int returnCode, StringBuffer stdOut, StringBuffer stdErr) {
		try {
			ArrayList<FlashCopyRelationship> relationships = new ArrayList<>();
			if ((this.getMapName() != null) && !this.getMapName().equals("")) {
				Map<String, String> objectMap = parseStanza(stdOut.toString(), stdErr.toString());;
				relationships.add(new FlashCopyRelationship(objectMap));
			} else {
				List<Map<String, String>> objectMappings = parseTable(stdOut.toString(), stdErr.toString());
				for (Map<String, String> objectMap : objectMappings) {
					relationships.add(new FlashCopyRelationship(objectMap));
				}
			}
			
			FlashCopyRelationship[] fcmaps = relationships.toArray(new FlashCopyRelationship[relationships.size()]);
			return new FCMapQueryResult(null, null, fcmaps);
		} catch (CommandFailedException cfex) {
			return new FCMapQueryResult(cfex.getMessageIdentifier(), cfex.getMessage(), new FlashCopyRelationship[0]);
		}
	}

	@Override
	public String getCommandName() {
		return "lsfcmap";
	}
}
