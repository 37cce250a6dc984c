/*
 * Carries a SNAPGROUP_CMD dual control request for a session; everything about the command to run
 * is held in the single context object the constructor sets.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.command.SnapGroupCommandContext;

/**
 * A request to run a command on a snapshot group.
 */
public class SnapGroupCmdDCEvent extends DualControlEvent {
	private static final long serialVersionUID = 1L;

	private final SnapGroupCommandContext context;

	public SnapGroupCmdDCEvent(String session, String requestingUser, SnapGroupCommandContext context) {
		super(DualControlEventType.SNAPGROUP_CMD, session, requestingUser);
		this.context = context;
	}

	public SnapGroupCommandContext getContext() {
		return context;
	}
}
