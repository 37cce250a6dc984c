/*
 * Collects an integer outcome per key, set singly or in bulk; a later write to the same key
 * overwrites the earlier one.
 */
package com.ibm.storage.ess.ni.agent.sfiserver.utility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NIOverProvisioningRatioPrecheckResult<T> implements Serializable
{
	private static final long serialVersionUID = 1L;
	private Map<T, Integer> results = new HashMap<T, Integer>();

	public void fillResult(T[] key, int value) {
		for (int i=0; i<key.length; i++) {
			results.put(key[i], value);
		}
	}

	public void fillResult(List<T> key, int value) {
		for(T element: key) {
			results.put(element, value);
		}
	}

	public void putResult(T key, int value) {
		results.put(key, value);
	}

	/**
	 * A key that was never set reads as 2.
	 */
	public int getResult(T key) {
		if (results.get(key) != null) {
			return results.get(key);
		}
		return 2;
	}

	/**
	 * Merges another result into this one in place; its values win on shared keys, and this
	 * instance is returned.
	 */
	NIOverProvisioningRatioPrecheckResult<T> add(NIOverProvisioningRatioPrecheckResult<T> newResult) {
		for(T k : newResult.results.keySet()) {
			results.put(k, newResult.results.get(k));
		}
		return this;
	}
}
