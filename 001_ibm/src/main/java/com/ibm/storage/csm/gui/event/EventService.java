package com.ibm.storage.csm.gui.event;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Delivers the GUI model's events to their listeners on one background thread, in the order they
 * are posted, so the poster does not wait for the listeners.
 */
public final class EventService {
	private static final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "GUI EventService");
		t.setDaemon(true);
		return t;
	});

	private EventService() {
	}

	public static void postEvent(final EventListener[] listeners, final Event event) {
		dispatcher.execute(() -> {
			for (EventListener listener : listeners) {
				try {
					listener.eventFired(event);
				}
				catch (RuntimeException e) {
					// one failing listener does not keep the event from the others
				}
			}
		});
	}
}
