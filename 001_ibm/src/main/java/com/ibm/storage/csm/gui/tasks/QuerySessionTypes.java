package com.ibm.storage.csm.gui.tasks;

import com.ibm.storage.csm.system.CSMSystem;

/**
 * Reads the session types (copy rules) the server offers into the session handler's cache; queued
 * at each login.
 */
public class QuerySessionTypes extends Query {

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		CSMSystem.getInstance().getSessionHandler().queryAvailableSessionTypes();
		logger.exit("doWork#" + taskId);
	}
}
