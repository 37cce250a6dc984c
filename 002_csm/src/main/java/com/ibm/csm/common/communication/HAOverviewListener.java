package com.ibm.csm.common.communication;

import com.ibm.csm.common.events.HaOverviewEvent;

/**
 * Is told of {@link HaOverviewEvent}s.
 */
public interface HAOverviewListener extends CSMListener {
	void haOverviewChange(HaOverviewEvent event);
}
