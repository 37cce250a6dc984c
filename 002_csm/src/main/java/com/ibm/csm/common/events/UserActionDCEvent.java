/*
 * Carries a USER_ACTION dual control request, with no session, that adds, deletes or changes the
 * access of a user. The four constructors name the user in two ways: by user name with an optional
 * password and role, or by a principal whose name becomes the user name. Any field a constructor
 * has no value for is left null.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.security.CSMPrincipal;

/**
 * A request to add or delete a user or to change a user's access.
 */
public class UserActionDCEvent extends DualControlEvent {
	private static final long serialVersionUID = 1L;

	public enum UserActionType {
		ADD_USER, DELETE_USER, GRANT_ROLE, SET_ROLE, REVOKE_ACCESS
	}

	private final UserActionType userActionType;
	private final String username;
	private final String password;
	private final CSMPrincipal principal;
	private final CSMUserRole userRole;

	public UserActionDCEvent(String requestingUser, UserActionType userActionType, String username, String password,
		CSMUserRole userRole) {
		super(DualControlEventType.USER_ACTION, requestingUser);
		this.userActionType = userActionType;
		this.username = username;
		this.password = password;
		this.principal = null;
		this.userRole = userRole;
	}

	public UserActionDCEvent(String requestingUser, UserActionType userActionType, String username) {
		// Only the name is kept; password, principal and role are null.
		this(requestingUser, userActionType, username, null, null);
	}

	public UserActionDCEvent(String requestingUser, UserActionType userActionType, CSMPrincipal principal,
		CSMUserRole userRole) {
		super(DualControlEventType.USER_ACTION, requestingUser);
		this.userActionType = userActionType;
		// The user name is taken from the principal so getUsername and toString work in both
		// forms; a null principal gives a null name rather than an exception.
		this.username = principal == null ? null : principal.getName();
		this.password = null;
		this.principal = principal;
		this.userRole = userRole;
	}

	public UserActionDCEvent(String requestingUser, UserActionType userActionType, CSMPrincipal principal) {
		this(requestingUser, userActionType, principal, null);
	}

	public UserActionType getUserActionType() {
		return userActionType;
	}

	/** The user acted on. */
	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public CSMPrincipal getPrincipal() {
		return principal;
	}

	public CSMUserRole getUserRole() {
		return userRole;
	}

	/** The password is left out. */
	@Override
	public String toString() {
		return super.toString() + " " + userActionType + " " + username;
	}
}
