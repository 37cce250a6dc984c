/*
 * Overview event that adds the restart delay, which its JSON map leaves out; deleted is always
 * false, as the one-argument parent constructor is used.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.results.query.SessionOverview;

/**
 * A session was restarted automatically after the given delay.
 */
public class SessionAutoRestartProcessedEvent extends SessionOverviewEvent {
	private static final long serialVersionUID = 1L;

	private final int delaytime;

	public SessionAutoRestartProcessedEvent(SessionOverview sessionOverview, int delaytime) {
		super(sessionOverview);
		this.delaytime = delaytime;
	}

	public int getDelaytime() {
		return delaytime;
	}
}
