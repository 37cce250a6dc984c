package com.ibm.csm.common.communication;

/**
 * Is told of {@link SessionRPOAlertEvent}s.
 */
public interface SessionRPOAlertListener extends CSMListener {
	void sessionRPOAlertChange(SessionRPOAlertEvent event);
}
