package com.ibm.csm.server.session;

/**
 * Thrown when a session was removed while work for it was still queued.
 */
public class SessionNoLongerExistsException extends RMException {

    private static final long serialVersionUID = 1L;
}
