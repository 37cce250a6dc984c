/*
 * Holds a role pair, a target percentage and a timeout for one session. putOptions writes all
 * three under the keys ScheduledActionOptionFactory reads, so an option survives the trip to text
 * and back.
 */
package com.ibm.csm.common.schedule;

import java.util.Map;

/**
 * Waits until a role pair has copied a percentage of its data.
 */
public class WaitForRolePairProgressActionOption extends ScheduledActionOption {
	private static final long serialVersionUID = 1L;

	public static final String TYPE = "Wait For Role Pair Progress Action Option";

	private final String rolePair;
	private final long percentageComplete;
	private final long timeout;

	/**
	 * @param timeout milliseconds; negative for the server's default
	 */
	public WaitForRolePairProgressActionOption(String sessionName, String rolePair, long percentageComplete, long timeout) {
		super(sessionName);
		this.rolePair = rolePair;
		this.percentageComplete = percentageComplete;
		this.timeout = timeout;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	public String getRolePair() {
		return rolePair;
	}

	public long getPercentageComplete() {
		return percentageComplete;
	}

	public long getTimeout() {
		return timeout;
	}

	@Override
	protected void putOptions(Map<String, Object> options) {
		options.put("rolePair", rolePair);
		// Boxed as Long; the factory reads any Number back with longValue, and a key missing from
		// stored options comes back as -1.
		options.put("percentageComplete", Long.valueOf(percentageComplete));
		options.put("timeout", Long.valueOf(timeout));
	}
}
