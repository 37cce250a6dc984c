/*
 * Event describing an RPO threshold crossing for one role pair of a session: the constructor turns
 * a severe flag into the SEVERE or WARNING code, and buildJSONMap adds all four values to the base
 * map.
 */
package com.ibm.csm.common.communication;

import java.util.Map;

/**
 * The RPO of a role pair passed its warning or severe threshold.
 */
public class SessionRPOAlertEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	/** {@link #getEventType()} of a severe alert. */
	public static final int SEVERE = 1;
	/** {@link #getEventType()} of a warning. */
	public static final int WARNING = 0;

	private final int eventType;
	private final String sessionName;
	private final String rolePairName;
	private final int thresholdLevel;

	public SessionRPOAlertEvent(boolean severe, String sessionName, String rolePairName, int thresholdLevel) {
		// Only 1 (severe) or 0 (warning) can result, so getEventType never returns another value;
		// for example severe=false gives 0.
		this.eventType = severe ? SEVERE : WARNING;
		this.sessionName = sessionName;
		this.rolePairName = rolePairName;
		// Stored as given; no range is checked.
		this.thresholdLevel = thresholdLevel;
	}

	public int getEventType() {
		return eventType;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getRolePairName() {
		return rolePairName;
	}

	public int getThresholdLevel() {
		return thresholdLevel;
	}

	@Override
	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = super.buildJSONMap();
		map.put("eventType", eventType);
		map.put("sessionName", sessionName);
		map.put("rolePairName", rolePairName);
		map.put("thresholdLevel", thresholdLevel);
		return map;
	}
}
