/*
 * Reports a site location change whose kind is one of the int constants UPDATED, REMOVED or
 * SESSION. The five-argument constructor carries a location's old and new id and name, the
 * three-argument one copies the old values into the new ones, and the session constructor carries
 * only a session name; eventType is not checked against the constants.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;

/**
 * A site location was renamed (type {@link #UPDATED}) or removed ({@link #REMOVED}), or the site
 * locations of a session changed ({@link #SESSION}).
 */
public class SiteLocationEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	public static final int UPDATED = 1;
	public static final int REMOVED = 2;
	public static final int SESSION = 3;

	private final int eventType;
	private final int siteLocationID;
	private final String siteLocationName;
	private final int updatedSiteLocationID;
	private final String updatedSiteLocationName;
	private final String sessionName;

	public SiteLocationEvent(int eventType, int siteLocationID, String siteLocationName, int updatedSiteLocationID,
		String updatedSiteLocationName) {
		this.eventType = eventType;
		this.siteLocationID = siteLocationID;
		this.siteLocationName = siteLocationName;
		this.updatedSiteLocationID = updatedSiteLocationID;
		this.updatedSiteLocationName = updatedSiteLocationName;
		this.sessionName = null;
	}

	public SiteLocationEvent(int eventType, int siteLocationID, String siteLocationName) {
		// With no new values given, the updated id and name equal the old ones, e.g. (REMOVED, 7,
		// "A") gives 7 and "A" for both.
		this(eventType, siteLocationID, siteLocationName, siteLocationID, siteLocationName);
	}

	public SiteLocationEvent(int eventType, String sessionName) {
		this.eventType = eventType;
		// In a session event the location ids are 0 and the names null.
		this.siteLocationID = 0;
		this.siteLocationName = null;
		this.updatedSiteLocationID = 0;
		this.updatedSiteLocationName = null;
		this.sessionName = sessionName;
	}

	public int getEventType() {
		return eventType;
	}

	public int getSiteLocationID() {
		return siteLocationID;
	}

	public String getSiteLocationName() {
		return siteLocationName;
	}

	public int getUpdatedSiteLocationID() {
		return updatedSiteLocationID;
	}

	public String getUpdatedSiteLocationName() {
		return updatedSiteLocationName;
	}

	public String getSessionName() {
		return sessionName;
	}
}
