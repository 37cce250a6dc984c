/*
 * Two callbacks for connection events: one for status changes and one for removed connections.
 */
package com.ibm.csm.common.connections;

import com.ibm.csm.common.communication.CSMListener;

/**
 * Is told of {@link ConnectionStatusEvent}s.
 */
public interface ConnectionStatusListener extends CSMListener {
	void statusEvent(ConnectionStatusEvent event);

	void connectionRemoved(ConnectionStatusEvent event);
}
