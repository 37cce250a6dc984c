package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;

import java.util.Map;

/**
 * Sets the consistency group names of the role pairs of sessions: each field names a role pair
 * and holds its new name.
 */
public class SetHardwareCGNamesCommand extends Command {
	private final String[] sessionNames;
	private final Map<String, String> fields;

	public SetHardwareCGNamesCommand(String[] sessionNames, Map<String, String> fields) {
		this.sessionNames = sessionNames;
		this.fields = fields;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			for (String sessionName : sessionNames) {
				for (Map.Entry<String, String> field : fields.entrySet()) {
					addResult(getClient().getSessionMgr().setSessionRolePairCGName(sessionName, field.getKey(),
							field.getValue() == null ? "" : field.getValue()));
				}
			}
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
