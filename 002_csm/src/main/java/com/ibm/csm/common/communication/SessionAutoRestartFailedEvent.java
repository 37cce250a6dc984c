package com.ibm.csm.common.communication;

import com.ibm.csm.common.results.query.SessionOverview;

/**
 * The automatic restart of a session failed.
 */
public class SessionAutoRestartFailedEvent extends SessionOverviewEvent {
	private static final long serialVersionUID = 1L;

	public SessionAutoRestartFailedEvent(SessionOverview sessionOverview) {
		super(sessionOverview);
	}
}
