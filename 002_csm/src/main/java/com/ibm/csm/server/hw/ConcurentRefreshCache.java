package com.ibm.csm.server.hw;

import com.ibm.ess.api.tools.ConcurrentRefreshCache;

/**
 * The hardware layer's name for the ESS API's wait/notify point between threads.
 */
public class ConcurentRefreshCache extends ConcurrentRefreshCache {
}
