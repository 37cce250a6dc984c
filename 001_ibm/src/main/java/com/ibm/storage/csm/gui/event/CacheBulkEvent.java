package com.ibm.storage.csm.gui.event;

import java.util.List;

/**
 * Several cache events sent as one. Its element is that of the first event, so it goes to the
 * listeners of that element's class.
 */
public class CacheBulkEvent extends CacheEvent {
	private final List<? extends Event> cacheEvents;

	public CacheBulkEvent(List<? extends Event> cacheEvents) {
		super(!cacheEvents.isEmpty() && cacheEvents.get(0) instanceof CacheEvent ? ((CacheEvent) cacheEvents.get(0)).getElement() : null);
		this.cacheEvents = cacheEvents;
	}

	public List<? extends Event> getCacheEvents() {
		return cacheEvents;
	}
}
