package com.ibm.csm.common.communication;

/**
 * Is told of {@link SessionInfoEvent}s.
 */
public interface SessionInfoListener extends CSMListener {
	void sessionInfoChange(SessionInfoEvent event);
}
