/*
 * Adds each named storage system to the z/OS connections, one server call and one recorded result
 * per name, then queues a hardware discovery task.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * Adds storage systems the z/OS connections reach to the server, then has the hardware
 * discovered again.
 */
public class AddZOSCandidateStorageSystemsCommand extends Command {
	private final String[] storageSystemNames;

	public AddZOSCandidateStorageSystemsCommand(String[] storageSystemNames) {
		this.storageSystemNames = storageSystemNames;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			// A CSMException ends the loop: later names are not added and no discovery is queued,
			// while results of earlier names stay recorded.
			for (String name : storageSystemNames) {
				addResult(getClient().getESSMgr().addStorageSystemToZOS(HWLayerUtils.boxNameToESSName(name)));
			}
			// Discovery is queued even if some results report failure; it runs on the task pool,
			// not in this thread.
			CSMSystem.getTaskManager().addThreadToPool(new HardwareDiscoveryCommand(1));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
