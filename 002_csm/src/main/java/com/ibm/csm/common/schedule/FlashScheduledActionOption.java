/*
 * A scheduled action that runs Flash on a session and is told apart by its type constant alone.
 */
package com.ibm.csm.common.schedule;

import java.util.Map;

/**
 * Runs the Flash command of a session.
 */
public class FlashScheduledActionOption extends ScheduledActionOption {
	private static final long serialVersionUID = 1L;

	public static final String TYPE = "Flash Scheduled Action Option";

	public FlashScheduledActionOption(String sessionName) {
		super(sessionName);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Adds no options, so getOptionsForDB stores an empty JSON object.
	 */
	@Override
	protected void putOptions(Map<String, Object> options) {
	}
}
