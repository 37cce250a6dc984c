package com.ibm.csm.common.permission;

/**
 * Permission to act on a session: the name is the session's (* for every session) and the actions
 * are the commands allowed on it (none given allows every command).
 */
public class SessionPermission extends RMPermission {

    private static final long serialVersionUID = 1L;

    /** the name of the permission for every session */
    public static final String ALL_SESSIONS = "*";

    /** the actions a new session operator is given: every command on the session */
    public static final String[] NEW_OPERATOR_DEFAULT_ACTIONS = { ALL_ACTIONS };

    public SessionPermission(String sessionName) {
        super(sessionName);
    }

    public SessionPermission(String sessionName, String... actions) {
        super(sessionName, actions);
    }
}
