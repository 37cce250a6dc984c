/*
 * Event that names a hardware session by its number string and adds that number to the JSON map
 * the base event builds.
 */
package com.ibm.csm.common.communication;

import java.util.Map;

/**
 * New Global Mirror history was recorded for a hardware session.
 */
public class GMHistoryChangeEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private final String sessionNumber;

	public GMHistoryChangeEvent(String sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	public String getSessionNumber() {
		return sessionNumber;
	}

	@Override
	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = super.buildJSONMap();
		// A null number is put as a null value.
		map.put("sessionNumber", sessionNumber);
		return map;
	}
}
