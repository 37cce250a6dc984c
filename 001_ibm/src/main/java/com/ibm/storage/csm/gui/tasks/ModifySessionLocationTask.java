package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * Sets the locations of the sites of a session: the i-th site of the session to the location
 * sites[i].
 */
public class ModifySessionLocationTask extends Command {
	private final CSMSystem system;
	private final String sessionName;
	private final String[] sites;

	public ModifySessionLocationTask(CSMSystem system, String sessionName, String[] sites) {
		this.system = system;
		this.sessionName = sessionName;
		this.sites = sites;
	}

	/**
	 * Sets site i of the session to the location sites[i]; an empty location or "null" clears it.
	 */
	static void setSiteLocations(Command command, String sessionName, String[] sites) throws CSMException {
		SessionInfo info = command.getClient().getSessionMgr().getSessionInfo(sessionName);
		SessionSite[] sessionSites = info.getSites();
		for (int i = 0; sessionSites != null && i < sessionSites.length && i < sites.length; i++) {
			String location = sites[i] == null ? "" : sites[i].trim();
			String[] locations = location.isEmpty() || "null".equals(location) ? new String[0] : new String[] { location };
			command.addResult(command.getClient().getSessionMgr().setLocationsForSite(sessionName, sessionSites[i].getName(), locations));
		}
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, sessionName);
		try {
			setSiteLocations(this, sessionName, sites);
			system.sessHandler.updateSessionDetails(sessionName);
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
