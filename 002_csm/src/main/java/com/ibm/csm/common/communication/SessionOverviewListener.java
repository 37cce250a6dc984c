package com.ibm.csm.common.communication;

/**
 * Is told of {@link SessionOverviewEvent}s.
 */
public interface SessionOverviewListener extends CSMListener {
	void sessionOverviewChange(SessionOverviewEvent event);
}
