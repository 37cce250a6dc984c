/*
 * Pairs a principal with the permissions granted to it directly; AccessControlListResult.getRole
 * also adds the entries of the principal's groups.
 */
package com.ibm.csm.common.security;

import com.ibm.csm.common.permission.RMPermission;

import java.io.Serializable;
import java.util.List;

/**
 * A principal with the permissions it holds itself.
 */
public class AccessControlListEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CSMPrincipal principal;

    private final List<RMPermission> permissions;

    public AccessControlListEntry(CSMPrincipal principal, List<RMPermission> permissions) {
        this.principal = principal;
        // The list is kept as given; getRole skips an entry whose list is null.
        this.permissions = permissions;
    }

    public CSMPrincipal getPrincipal() {
        return principal;
    }

    public List<RMPermission> getPermissions() {
        return permissions;
    }
}
