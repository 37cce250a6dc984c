/*
 * Custom-role deletion event; it adds no state and hands name and description straight to
 * NICustomRoleEventImpl.
 */
package com.ibm.storage.ess.ni.event.extensions;

/**
 * A custom role was deleted.
 */
public class NICustomRoleDeletedEventImpl extends NICustomRoleEventImpl {
    private static final long serialVersionUID = 1L;

    public NICustomRoleDeletedEventImpl(String roleName, String roleDescription) {
        super(roleName, roleDescription);
    }
}
