/*
 * Abstract base that holds a custom role's name and description, set once by the protected
 * constructor its created and deleted subclasses call; it keeps NIEventImpl's listener list, since
 * getListenerTypes is not overridden here.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NICustomRoleEvent;
import com.ibm.storage.ess.ni.event.NIEventImpl;

/**
 * A custom role was created or deleted.
 */
public abstract class NICustomRoleEventImpl extends NIEventImpl implements NICustomRoleEvent {
    private static final long serialVersionUID = 1L;

    private String roleName;
    private String roleDescription;

    protected NICustomRoleEventImpl(String roleName, String roleDescription) {
        this.roleName = roleName;
        this.roleDescription = roleDescription;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleDescription() {
        return roleDescription;
    }
}
