package com.ibm.csm.common.topology;

import com.ibm.csm.common.results.RMCmdResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The topology of all sessions: rows of storage systems by site. Sessions with the same row are
 * counted in that row.
 */
public class SiteTopologyOverview extends RMCmdResult {
	private static final long serialVersionUID = 1L;

	private final List<SiteTopologyInfo> siteTopologyInfos = new ArrayList<SiteTopologyInfo>();

	public SiteTopologyOverview() {
		super();
	}

	public SiteTopologyOverview(String msgKey, String[] inserts, Date date) {
		super(msgKey, inserts, date);
	}

	/**
	 * Adds a row, or counts one more session in an equal row.
	 * @return true when the row was new
	 */
	public synchronized boolean addASiteTopologyInfo(SiteTopologyInfo info) {
		for (SiteTopologyInfo existing : siteTopologyInfos) {
			if (existing.getSiteBoxes().equals(info.getSiteBoxes())) {
				existing.addSession();
				return false;
			}
		}
		siteTopologyInfos.add(info);
		return true;
	}

	public synchronized void clear() {
		siteTopologyInfos.clear();
	}

	/** The rows, sorted by their boxes. */
	public synchronized List<SiteTopologyInfo> getSortedListOfSiteTopologyInfos() {
		List<SiteTopologyInfo> sorted = new ArrayList<SiteTopologyInfo>(siteTopologyInfos);
		sorted.sort(Comparator.comparing(SiteTopologyInfo::key));
		return sorted;
	}
}
