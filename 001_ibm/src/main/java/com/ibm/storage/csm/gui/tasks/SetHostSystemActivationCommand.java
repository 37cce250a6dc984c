/*
 * Toggles a host system connection: it fetches the connection that lookup finds, sets its enabled
 * flag and sends it back through update.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.ConnectionResult;

/**
 * Enables or disables a host system connection on the server.
 */
public class SetHostSystemActivationCommand extends Command {
	private final String id;
	private final String ipAddress;
	private final String port;
	private final boolean enabled;

	public SetHostSystemActivationCommand(String id, String ipAddress, String port, String isEnabled) {
		this.id = id;
		this.ipAddress = ipAddress;
		this.port = port;
		// parseBoolean gives true only for "true" in any case. Null or any other text, such as
		// "yes", disables the connection.
		this.enabled = Boolean.parseBoolean(isEnabled);
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, id + " enabled=" + enabled);
		try {
			ConnectionResult result = getClient().getConnectionService().get(RemoveHostSystemCommand.lookup(id, ipAddress, port));
			// When the fetch fails, its own result is reported and no update is sent. Otherwise
			// the update's result replaces it.
			if (result.isSuccessful()) {
				result.getConnection().setEnabled(enabled);
				result = getClient().getConnectionService().update(result.getConnection());
			}
			addResult(result);
		}
		catch (CSMException | IllegalArgumentException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
