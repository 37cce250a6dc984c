/*
 * Serves site topology data to the GUI through the user's topology manager, obtained from
 * ConnectionFactory. Each entry from the manager becomes JSON by serializing its buildJSONMap
 * result and parsing it back, and the entries are placed under one key of the reply built by
 * prepareRequestResult. refreshTopology returns a command result instead.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.iface.TopologyManagerInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.topology.LSSMappingInfo;
import com.ibm.csm.common.topology.SiteTopologyInfo;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.replication.util.json.Obj2Json;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TopologyRequestHandler extends AbstractRequestHandler {
	
	public String topology(Map<String, String[]> parms, String additionalArgs,
			ClientProcessor clientProc, Hashtable<String, String> inserts)
			throws Exception {
		// build the JSONObject
		JSONObject data = new JSONObject();
		InternalClient client = ConnectionFactory.getClient(clientProc
				.getUsername());
		TopologyManagerInterface topology = client.getTopologyMgr();
		JSONArray siteTopologyOverview = new JSONArray();
		List<SiteTopologyInfo> siteTopo = topology.getSiteTopologyOverview()
				.getSortedListOfSiteTopologyInfos();
		for (SiteTopologyInfo siteT : siteTopo) {
			if (siteT.getSiteBoxes().size() != 0) { // skip sites without any boxes
				JSONObject siteInfo = JSONObject
						.parse(Obj2Json.toJson(siteT.buildJSONMap()).serialize());
				siteTopologyOverview.add(siteInfo);
			}
		}

		data.put("siteTopologyOverview", siteTopologyOverview);

		return prepareRequestResult(clientProc, data);
	}
	
	/**
	 * Reads optional source and target site names from the raw parameter map. Only the first value
	 * of each is used, trimmed, and a blank value or the text null becomes a Java null before the
	 * lookup. A null list from the manager gives an empty lssMappings array.
	 */
	public String siteLSSMappings(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		// build the JSONObject
		JSONObject data = new JSONObject();
		String[] testS;

		Iterator<Map.Entry<String, String[]>> paramIter = parms.entrySet()
				.iterator();
		String source = null;
		String target = null;
		while (paramIter.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry entry = (Map.Entry) paramIter.next();
			testS = (String[]) entry.getValue();
			if (testS.length > 0 && entry.getKey().equals("source")) {
				source = testS[0].trim();
				if (source.equals("null") || source.equals("")) {
					source = null;
				}
			}
			if (testS.length > 0 && entry.getKey().equals("target")) {
				target = testS[0].trim();
				if (target.equals("null") || target.equals("")) {
					target = null;
				}
			}
		}
		InternalClient client = ConnectionFactory.getClient(clientProc
				.getUsername());
		TopologyManagerInterface topology = client.getTopologyMgr();
		List<LSSMappingInfo> map = topology.getSiteLSSMappings(source, target);
		JSONArray lssMappings = new JSONArray();
		
		if(map!= null) {
		for (LSSMappingInfo mapInfo : map) {
			lssMappings.add(JSONObject.parse(Obj2Json.toJson(
					mapInfo.buildJSONMap()).serialize()));
			}
		}
		
		data.put("lssMappings", lssMappings);
		return prepareRequestResult(clientProc, data);
	}
	
	/**
	 * Asks the topology manager to refresh and returns its command result.
	 */
	public String refreshTopology(Map<String, String[]> parms, String additionalArgs,
			ClientProcessor clientProc, Hashtable<String, String> inserts)
			throws Exception {
		InternalClient client = ConnectionFactory.getClient(clientProc
				.getUsername());
		TopologyManagerInterface topology = client.getTopologyMgr();
		CmdResult results = topology.refreshTopology();
		// The allocated row is replaced on the next line by the result's own inserts array, so the
		// single row holds exactly those inserts when passed to prepareCmdResult.
		String[][] insertsCmdResult = new String[1][results.getInserts().length];
		insertsCmdResult[0] = results.getInserts();		
		return prepareCmdResult(clientProc, insertsCmdResult, results);
	}	
}
