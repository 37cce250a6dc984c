package com.ibm.csm.common.policy;

/**
 * Changes the production role of the session, e.g. to H2 after a recover at site 2.
 */
public class SessionProdRoleChangeAction extends Action {

    private static final long serialVersionUID = 1L;

    private final String newRole;

    public SessionProdRoleChangeAction(String newRole) {
        this.newRole = newRole;
    }

    public String getNewRole() {
        return newRole;
    }
}
