package com.ibm.csm.common.communication;

/**
 * Is told of {@link AccessControlListEvent}s.
 */
public interface AccessControlListListener extends CSMListener {
	void accessControlListChanged(AccessControlListEvent event);
}
