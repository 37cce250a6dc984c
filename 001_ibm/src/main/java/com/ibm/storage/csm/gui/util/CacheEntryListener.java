package com.ibm.storage.csm.gui.util;

/**
 * Told when an entry leaves the GUI cache.
 */
public interface CacheEntryListener {

	/**
	 * @param key
	 *            the key of the entry removed
	 */
	void cacheEntryRemoved(Object key);
}
