/*
 * Carries the new access control list result to each AccessControlListListener; the result is
 * fixed at construction.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.security.AccessControlListResult;

/**
 * The access control list changed.
 */
public class AccessControlListEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private final AccessControlListResult accessControlListResult;

	public AccessControlListEvent(AccessControlListResult accessControlListResult) {
		this.accessControlListResult = accessControlListResult;
	}

	public AccessControlListResult getAccessControlListResult() {
		return accessControlListResult;
	}
}
