package com.ibm.csm.common.policy;

import java.io.Serializable;

/**
 * A site of a session and the roles whose volumes are at it, e.g. "Site 1" with H1 and I1.
 */
public class SessionSiteRoleMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String siteName;
    private final String[] roleNames;

    public SessionSiteRoleMap(String siteName, String... roleNames) {
        this.siteName = siteName;
        this.roleNames = roleNames;
    }

    public String getSiteName() {
        return siteName;
    }

    public String[] getRoleNames() {
        return roleNames;
    }
}
