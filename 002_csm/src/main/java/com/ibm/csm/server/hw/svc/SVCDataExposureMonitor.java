package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.CSMConfiguration;

/**
 * The data exposure of SVC Global Mirror sessions: how often it is read from the clusters.
 */
public final class SVCDataExposureMonitor {

	private static final String INTERVAL_KEY = "com.ibm.csm.server.hw.svc.SVCDataExposureMonitor.interval";

	private static final int DEFAULT_INTERVAL_SECS = 60;

	private SVCDataExposureMonitor() {
	}

	/** @return the seconds between two reads of a session's data exposure */
	public static int getSVCDateExposureIntervalTime() {
		return Math.max(1, CSMConfiguration.get(INTERVAL_KEY, DEFAULT_INTERVAL_SECS));
	}
}
