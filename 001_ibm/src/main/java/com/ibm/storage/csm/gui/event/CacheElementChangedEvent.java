package com.ibm.storage.csm.gui.event;

/**
 * An object in the cache was replaced by another under the same key; the element is the new one.
 */
public class CacheElementChangedEvent extends CacheEvent {
	private final Object previousElement;

	public CacheElementChangedEvent(Object previousElement, Object currentElement) {
		super(currentElement);
		this.previousElement = previousElement;
	}

	public Object getPreviousElement() {
		return previousElement;
	}

	public Object getCurrentElement() {
		return getElement();
	}
}
