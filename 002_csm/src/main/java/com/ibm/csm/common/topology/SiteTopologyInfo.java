package com.ibm.csm.common.topology;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row of the site topology: the storage systems a branch of a session's role pairs goes
 * through, by column, and how many sessions share that row.
 */
public class SiteTopologyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<Integer, SiteBoxInfo> siteBoxes = new HashMap<Integer, SiteBoxInfo>();
	private int numSessions = 1;

	public void addSiteBox(int column, SiteBoxInfo box) {
		siteBoxes.put(column, box);
	}

	public HashMap<Integer, SiteBoxInfo> getSiteBoxes() {
		return siteBoxes;
	}

	public int getNumSessions() {
		return numSessions;
	}

	void addSession() {
		numSessions++;
	}

	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		List<Map<String, Object>> boxes = new ArrayList<Map<String, Object>>();
		for (Map.Entry<Integer, SiteBoxInfo> e : new TreeMap<Integer, SiteBoxInfo>(siteBoxes).entrySet()) {
			Map<String, Object> box = e.getValue().buildJSONMap();
			box.put("column", e.getKey());
			boxes.add(box);
		}
		map.put("siteBoxes", boxes);
		map.put("numSessions", numSessions);
		return map;
	}

	/** The boxes by column, for sorting and comparing rows. */
	String key() {
		return new TreeMap<Integer, SiteBoxInfo>(siteBoxes).toString();
	}

	@Override
	public String toString() {
		return key() + " x" + numSessions;
	}
}
