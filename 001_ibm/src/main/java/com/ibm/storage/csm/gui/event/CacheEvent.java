package com.ibm.storage.csm.gui.event;

/**
 * A change of the GUI cache, about one cached element.
 */
public abstract class CacheEvent extends Event {
	private final Object element;

	protected CacheEvent(Object element) {
		this.element = element;
	}

	/**
	 * @return the cached object the event is about
	 */
	public Object getElement() {
		return element;
	}
}
