/*
 * Custom-role creation event that adds the role's permissions list to the name and description
 * held by NICustomRoleEventImpl.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;

import java.util.List;

/**
 * A custom role was created with the given permissions.
 */
public class NICustomRoleCreatedEventImpl extends NICustomRoleEventImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Stored by reference exactly as passed, so a null, empty or later-modified list shows through
     * getPermissions unchanged.
     */
    private List<NICustomRolesPermissions> permissions;

    public NICustomRoleCreatedEventImpl(String roleName, String roleDescription, List<NICustomRolesPermissions> permissions) {
        super(roleName, roleDescription);
        this.permissions = permissions;
    }

    public List<NICustomRolesPermissions> getPermissions() {
        return permissions;
    }
}
