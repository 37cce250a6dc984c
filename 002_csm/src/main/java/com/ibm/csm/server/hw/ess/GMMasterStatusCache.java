package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the status (with its RPO history) of each polled Global Mirror master, so that a master
 * whose polling stops and starts again goes on with the status gathered so far.
 */
public final class GMMasterStatusCache {

	private static final GMMasterStatusCache CACHE = new GMMasterStatusCache();

	private final Map<String, QueryAsyncMasterStatusResultDetailed> results = new ConcurrentHashMap<String, QueryAsyncMasterStatusResultDetailed>();

	private GMMasterStatusCache() {
	}

	public static GMMasterStatusCache getMasterStatusCache() {
		return CACHE;
	}

	/**
	 * @return the status kept for the master of the given query (session, box, LSS and SSID); the
	 *         given query when none is kept yet, which is kept from then on
	 */
	public QueryAsyncMasterStatusResultDetailed getMasterStatusResult(QueryAsyncMasterStatusResultDetailed query) {
		String key = query.getSessionNumber() + ":" + query.getMasterEssName() + ":" + query.getMasterLss() + ":"
				+ query.getMasterSsid();
		QueryAsyncMasterStatusResultDetailed kept = results.putIfAbsent(key, query);
		return kept == null ? query : kept;
	}
}
