/*
 * Holds a COPYSET_ACTION dual control request that adds copy sets to a session or removes named
 * ones from it. Each of the two constructors fills one of the two copy set arrays and leaves the
 * other null, so a handler must read getCopysets or getCopysetStrings depending on which
 * constructor built the event.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.communication.CommandStatusListener;

/**
 * A request to add copy sets to, or remove them from, a session.
 */
public class CopysetActionDCEvent extends DualControlEvent {
	private static final long serialVersionUID = 1L;

	public enum CopysetActionType {
		ADD, REMOVE
	}

	private final CopysetActionType action;
	private final CopySet[] copysets;
	private final String[] copysetStrings;
	/** Only usable on the server that queued the request. */
	private final transient CommandStatusListener commandStatusListener;
	private final boolean force;
	private final boolean softdelete;

	/** Adding copy sets. */
	public CopysetActionDCEvent(String session, String requestingUser, CopysetActionType action, CopySet[] copysets,
		CommandStatusListener commandStatusListener) {
		super(DualControlEventType.COPYSET_ACTION, session, requestingUser);
		this.action = action;
		this.copysets = copysets;
		this.copysetStrings = null;
		this.commandStatusListener = commandStatusListener;
		// The add path takes no force or soft-delete choice, so both are fixed to false.
		this.force = false;
		this.softdelete = false;
	}

	/** Removing the copy sets named. */
	public CopysetActionDCEvent(String session, String requestingUser, CopysetActionType action, String[] copysets,
		CommandStatusListener commandStatusListener, boolean force, boolean softdelete) {
		super(DualControlEventType.COPYSET_ACTION, session, requestingUser);
		this.action = action;
		this.copysets = null;
		this.copysetStrings = copysets;
		this.commandStatusListener = commandStatusListener;
		this.force = force;
		this.softdelete = softdelete;
	}

	public CopysetActionType getAction() {
		return action;
	}

	public CopySet[] getCopysets() {
		return copysets;
	}

	public String[] getCopysetStrings() {
		return copysetStrings;
	}

	public CommandStatusListener getCommandStatusListener() {
		return commandStatusListener;
	}

	public boolean getForce() {
		return force;
	}

	public boolean getSoftdelete() {
		return softdelete;
	}

	@Override
	public String toString() {
		// Adds the action to the base text, e.g. "COPYSET_ACTION s1 by admin ADD"; the copy sets
		// themselves are not listed.
		return super.toString() + " " + action;
	}
}
