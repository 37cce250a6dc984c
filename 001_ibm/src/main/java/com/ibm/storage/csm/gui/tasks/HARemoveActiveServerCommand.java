package com.ibm.storage.csm.gui.tasks;

/**
 * Removes the active server from this standby management server.
 */
public class HARemoveActiveServerCommand extends HARemoveServerCommand {

	@Override
	protected String role() {
		return "ACTIVE";
	}
}
