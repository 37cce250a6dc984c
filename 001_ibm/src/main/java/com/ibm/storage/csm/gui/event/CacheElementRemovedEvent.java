package com.ibm.storage.csm.gui.event;

/**
 * An object left the cache, removed or expired.
 */
public class CacheElementRemovedEvent extends CacheEvent {
	private final boolean expired;

	public CacheElementRemovedEvent(Object element) {
		this(element, false);
	}

	/**
	 * @param expired
	 *            true when the cache cleaner dropped it for its age
	 */
	public CacheElementRemovedEvent(Object element, boolean expired) {
		super(element);
		this.expired = expired;
	}

	public boolean wasElementExpired() {
		return expired;
	}
}
