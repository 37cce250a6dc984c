package com.ibm.csm.server.session.driver.mm;

import com.ibm.csm.server.session.events.StateChangeEvent;

import java.util.Comparator;

/**
 * Orders the state change events of a Metro Mirror driver for delivery: events that carry an
 * event name (such as the freeze trigger "UNEXPECTED Suspend" or a switch) before plain pair
 * state changes; null events last. The sort is stable, so events of one kind keep their order.
 */
public class FreezeEventPriorityComparator implements Comparator<StateChangeEvent> {

	@Override
	public int compare(StateChangeEvent e1, StateChangeEvent e2) {
		return Integer.compare(priority(e1), priority(e2));
	}

	private static int priority(StateChangeEvent event) {
		if (event == null) {
			return 2;
		}
		return event.getEventName() != null ? 0 : 1;
	}
}
