package com.ibm.storage.csm.gui.event;

/**
 * An object was put into the cache under a new key.
 */
public class CacheElementAddedEvent extends CacheEvent {

	public CacheElementAddedEvent(Object element) {
		super(element);
	}
}
