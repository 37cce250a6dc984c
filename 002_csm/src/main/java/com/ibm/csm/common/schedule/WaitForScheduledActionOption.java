/*
 * Holds the state a session must reach and how long to wait for it; ScheduledActionOptionFactory
 * rebuilds it from the "state" and "timeout" keys written here.
 */
package com.ibm.csm.common.schedule;

import java.util.Map;

/**
 * Waits until a session reaches a state.
 */
public class WaitForScheduledActionOption extends ScheduledActionOption {
	private static final long serialVersionUID = 1L;

	public static final String TYPE = "Wait Scheduled Action Option";

	private final String state;
	private final long timeout;

	/**
	 * @param timeout milliseconds; negative for the server's default
	 */
	public WaitForScheduledActionOption(String sessionName, String state, long timeout) {
		super(sessionName);
		this.state = state;
		this.timeout = timeout;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	public String getState() {
		return state;
	}

	public long getTimeout() {
		return timeout;
	}

	@Override
	protected void putOptions(Map<String, Object> options) {
		options.put("state", state);
		// A timeout absent from stored options is read back by the factory as -1.
		options.put("timeout", Long.valueOf(timeout));
	}
}
