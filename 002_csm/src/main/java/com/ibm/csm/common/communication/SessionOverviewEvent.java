/*
 * Event carrying a session overview plus a flag telling whether the session was deleted; the
 * one-argument constructor sets the flag false. The JSON map adds the session name and the flag.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.results.query.SessionOverview;

import java.util.Map;

/**
 * A session's overview changed, or the session was deleted.
 */
public class SessionOverviewEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private final SessionOverview sessionOverview;
	/**
	 * Set only at construction.
	 */
	private final boolean deleted;

	public SessionOverviewEvent(SessionOverview sessionOverview) {
		this(sessionOverview, false);
	}

	public SessionOverviewEvent(SessionOverview sessionOverview, boolean deleted) {
		this.sessionOverview = sessionOverview;
		this.deleted = deleted;
	}

	public SessionOverview getSessionOverview() {
		return sessionOverview;
	}

	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = super.buildJSONMap();
		// A null overview yields a null name instead of throwing.
		map.put("sessionName", sessionOverview == null ? null : sessionOverview.getSessionName());
		map.put("deleted", deleted);
		return map;
	}
}
