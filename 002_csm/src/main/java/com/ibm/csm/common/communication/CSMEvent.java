package com.ibm.csm.common.communication;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the events the server posts to its listeners (GUI, remote clients, alerts).
 */
public abstract class CSMEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Date createdDate = new Date();

	/**
	 * The key under which a listener for an event type with an extra filter is registered.
	 * @param eventType the event class
	 * @param addedFilter an extra filter, or null for none
	 */
	public static String buildEventFilterKey(Class<? extends CSMEvent> eventType, String addedFilter) {
		return addedFilter == null ? eventType.getName() : eventType.getName() + ":" + addedFilter;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	/** The event as a map for the REST JSON. Subclasses add their own values. */
	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", getClass().getSimpleName());
		map.put("createdDate", createdDate.getTime());
		return map;
	}
}
