package com.ibm.csm.common.communication;

import com.ibm.csm.common.events.LogEvent;

/**
 * Is told of {@link LogEvent}s.
 */
public interface LogEventListener extends CSMListener {
	void logMessageAdded(LogEvent event);
}
