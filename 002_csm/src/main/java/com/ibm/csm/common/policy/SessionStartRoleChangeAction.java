package com.ibm.csm.common.policy;

/**
 * Changes the role the session was last started from. LAST_KNOWN_START_ROLE as the new role goes
 * back to the role the session was started from before.
 */
public class SessionStartRoleChangeAction extends Action {

    private static final long serialVersionUID = 1L;

    public static final String LAST_KNOWN_START_ROLE = "LAST_KNOWN_START_ROLE";

    private final String newStartRole;

    public SessionStartRoleChangeAction(String newStartRole) {
        this.newStartRole = newStartRole;
    }

    public String getNewStartRole() {
        return newStartRole;
    }
}
