package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;

/**
 * Elements (volumes, paths) of the element catalog changed.
 */
public class ElementBulkEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;
}
