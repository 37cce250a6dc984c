package com.ibm.csm.common.communication;

import com.ibm.csm.common.events.ElementBulkEvent;

/**
 * Is told of {@link ElementBulkEvent}s.
 */
public interface ElementStatusListener extends CSMListener {
	void elementStatusChange(ElementBulkEvent event);
}
