package com.ibm.csm.common.schedule;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * One step of a scheduled task: what to do with which session. The type names the kind of step
 * (as registered with the server's ScheduledActionFactory); the options are kept in the database
 * as the JSON text of {@link #getOptionsForDB()} and read back by {@link ScheduledActionOptionFactory}.
 */
public abstract class ScheduledActionOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String sessionName;

	protected ScheduledActionOption(String sessionName) {
		this.sessionName = sessionName;
	}

	public abstract String getType();

	public String getSessionName() {
		return sessionName;
	}

	/** Puts this action's own options into the map. */
	protected abstract void putOptions(Map<String, Object> options);

	/** The options as JSON text, for the OPTIONS column of REPMGR.SCHEDULEDACTION. */
	public String getOptionsForDB() {
		JSONObject json = new JSONObject();
		putOptions(json);
		return json.toString();
	}

	/** A copy with the same type, session and options. */
	public ScheduledActionOption copy() {
		return ScheduledActionOptionFactory.createActionOption(getType(), getSessionName(), getOptionsForDB());
	}

	@Override
	public String toString() {
		return getType() + "[" + sessionName + "] " + getOptionsForDB();
	}
}
