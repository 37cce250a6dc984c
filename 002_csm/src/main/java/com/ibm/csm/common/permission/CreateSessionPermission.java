/*
 * Defines the "createSession" permission with no actions, so the base class stores the all-actions
 * wildcard.
 */
package com.ibm.csm.common.permission;

/**
 * Permission to create sessions.
 */
public class CreateSessionPermission extends RMPermission {

    private static final long serialVersionUID = 1L;

    public static final CreateSessionPermission permission = new CreateSessionPermission();

    public CreateSessionPermission() {
        super("createSession");
    }
}
