package com.ibm.csm.server.session;

/**
 * Thrown when a session is already locked by another command.
 */
public class SessionLockExistsException extends RMException {

    private static final long serialVersionUID = 1L;
}
