package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Removes SNMP managers the server sends its alerts to.
 */
public class DeleteSnmpCommand extends Command {
	private final String[] hosts;

	public DeleteSnmpCommand(String[] hosts) {
		this.hosts = hosts;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			// A CSMException stops the loop, so later hosts stay registered while earlier
			// deletions stand.
			for (String host : hosts) {
				addResult(getClient().getSnmpMgr().deleteSNMPManager(host));
			}
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
