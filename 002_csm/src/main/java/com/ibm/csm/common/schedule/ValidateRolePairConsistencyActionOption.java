/*
 * Names one role pair of a session for a consistency check; the TYPE constant is what
 * ScheduledActionOptionFactory matches to rebuild it.
 */
package com.ibm.csm.common.schedule;

import java.util.Map;

/**
 * Checks that the pairs of a role pair are consistent.
 */
public class ValidateRolePairConsistencyActionOption extends ScheduledActionOption {
	private static final long serialVersionUID = 1L;

	public static final String TYPE = "Validate Role Pair Consistency Action Option";

	private final String rolePair;

	public ValidateRolePairConsistencyActionOption(String sessionName, String rolePair) {
		super(sessionName);
		this.rolePair = rolePair;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	public String getRolePair() {
		return rolePair;
	}

	@Override
	protected void putOptions(Map<String, Object> options) {
		// Written under "rolePair", the key the factory reads back; a null role pair is stored as
		// null.
		options.put("rolePair", rolePair);
	}
}
