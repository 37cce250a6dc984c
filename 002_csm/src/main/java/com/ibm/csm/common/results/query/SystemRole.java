package com.ibm.csm.common.results.query;

import java.io.Serializable;

/**
 * A storage system of a session with the role its volumes play there: the role number is the
 * position of the role in the copy sets (0 for the first role), the role its name (such as H1).
 */
public class SystemRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private String systemName;

    private int roleNumber;

    private String role;

    public SystemRole() {
    }

    public SystemRole(String systemName, Integer roleNumber) {
        this.systemName = systemName;
        this.roleNumber = roleNumber == null ? 0 : roleNumber.intValue();
    }

    public String getSystemName() {
        return systemName;
    }

    public int getRoleNumber() {
        return roleNumber;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
