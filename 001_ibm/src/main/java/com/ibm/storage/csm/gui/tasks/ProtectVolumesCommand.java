package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

/**
 * Sets on the server which volumes are protected from being used in copy sets: volume i is
 * protected when protect[i] is set, else no longer protected.
 */
public class ProtectVolumesCommand extends Command {
	private final String[] volumes;
	private final boolean[] protect;

	public ProtectVolumesCommand(String[] volumes, boolean[] protect) {
		this.volumes = volumes;
		this.protect = protect;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, volumes.length + " volumes");
		try {
			addResult(getClient().getECMgr().setElementProtection(volumes, protect));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
