package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.RMCmdResult;

/**
 * Creates a session of a copy type and sets the locations of its sites, site i+1 to the location
 * sites[i] (a "null" or missing location leaves the site without one).
 */
public class CreateSessionCommand extends Command {
	private final String name;
	private final String type;
	private final String[] sites;

	public CreateSessionCommand(String name, String type, String[] sites) {
		this.name = name;
		this.type = type;
		this.sites = sites;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, name + " " + type);
		try {
			RMCmdResult result = getClient().getSessionMgr().createSession(name, type, "");
			addResult(result);
			if (result.isSuccessful()) {
				ModifySessionLocationTask.setSiteLocations(this, name, sites);
			}
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
