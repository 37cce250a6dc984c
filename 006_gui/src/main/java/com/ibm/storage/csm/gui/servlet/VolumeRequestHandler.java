/*
 * Returns the volumes of one storage system or one LSS as JSON for the GUI, each tagged with the
 * sessions that include it. Elements come from the hardware manager and are converted to Volume
 * objects, which are matched to them by array index before each volume's JSON map is serialized.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.Element;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.replication.util.json.Obj2Json;
import com.ibm.storage.csm.gui.hw.Volume;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class VolumeRequestHandler extends AbstractRequestHandler {
	
	public String getJSONVolumes(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		final String METHOD = "getVolumes";
		// param from client are
		// ?storageSystemName=<storage unique ID>
		// ?lss=<lss unique ID>
		
		// build the JSONObject
		JSONObject data = new JSONObject();
		String storageSystemName = getArg(parms, "storageSystemName");
		String lssName = getArg(parms, "lss");
		// The page sends the text null when no LSS is given. Elements are then looked up by
		// storage system name with false, and otherwise by LSS with true.
		if ("null".equals(lssName))
			lssName = null;
		Element[] elements = null;
		try {			
			if (lssName == null)
				elements = CSMSystem.getHWManager().getAllElements(
						storageSystemName, false);
			else
				elements = CSMSystem.getHWManager().getAllElements(lssName,
						true);
		} catch (NumberFormatException nfe) {
			log.error(METHOD, nfe.toString());
			throw nfe;
		}
	
		// volumesArray is read with the same index as elements, so the two arrays must line up one
		// to one.
		Volume[] volumesArray = Volume.getVolumesFromElements(elements, false);
		JSONArray volumes = new JSONArray();
		for (int i = 0; i < elements.length; i++) {
			List<String> sessions = elements[i].getIncludedSessions();

			Volume volume = volumesArray[i];

			String sessionsInfo = "";
			Map<String, Object> map = volume.buildJSONMap(clientProc.getLocale());
			// Session names are joined with commas and the trailing comma is cut off, so sessions
			// A and B give A,B. The volume identifier is added only when there is at least one
			// session.
			for (String session : sessions) {
				sessionsInfo = sessionsInfo + session + ",";
			}
			if(sessionsInfo.length()>0) {
				sessionsInfo = sessionsInfo.substring(0, sessionsInfo.length()-1);
				map.put("volume", volume.getIdentifier());
			}
			map.put("sessionsInfo", sessionsInfo);
			JSONObject volInfo = JSONObject.parse(Obj2Json.toJson(map).serialize());
			volumes.add(volInfo);
		}		
		data.put("volumes", volumes);		
		return prepareRequestResult(clientProc, data);		
	}
}
