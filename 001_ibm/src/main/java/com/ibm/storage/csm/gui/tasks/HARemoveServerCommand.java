package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.iface.HAMgrInterface;

/**
 * Removes the standby server from this active management server.
 */
public class HARemoveServerCommand extends Command {

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			HAMgrInterface haMgr = getClient().getHAMgr();
			for (HAServerInfo server : haMgr.getHAStatus().getServerInfo()) {
				if (role().equals(server.getServerRole())) {
					addResult(haMgr.removeHaServer(server));
				}
			}
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}

	/**
	 * @return the role of the server to remove
	 */
	protected String role() {
		return "STANDBY";
	}
}
