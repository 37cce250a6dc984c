/*
 * Carries a SET_OPTIONS dual control request: the session's new description, an array of option
 * sets, and whether the caller already holds a lock, all set once in the constructor.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.options.Options;

/**
 * A request to change a session's options and description.
 */
public class SetOptionsDCEvent extends DualControlEvent {
	private static final long serialVersionUID = 1L;

	private final String description;
	private final Options[] newOptions;
	private final boolean callerHasLock;

	/**
	 * With no toString override, the request reads only as type, session and user.
	 */
	public SetOptionsDCEvent(String session, String requestingUser, String description, Options[] newOptions,
		boolean callerHasLock) {
		super(DualControlEventType.SET_OPTIONS, session, requestingUser);
		this.description = description;
		this.newOptions = newOptions;
		this.callerHasLock = callerHasLock;
	}

	public String getDescription() {
		return description;
	}

	public Options[] getNewOptions() {
		return newOptions;
	}

	public boolean getCallerHasLock() {
		return callerHasLock;
	}
}
