package com.ibm.csm.server.session;

import java.util.HashSet;
import java.util.Set;

/**
 * Locks on sessions by name: one holder at a time.
 */
public class SessionLocker {

    private final Set<String> lockedSessions = new HashSet<String>();

    /**
     * @return true if the session is locked
     */
    public synchronized boolean checkLock(String sessionName) {
        return lockedSessions.contains(sessionName);
    }

    /**
     * Takes the lock of the session if nobody holds it.
     *
     * @return true if the lock was taken, false if it is held already
     */
    public synchronized boolean getLock(String sessionName) throws SessionNoLongerExistsException {
        return lockedSessions.add(sessionName);
    }

    public synchronized void releaseLock(String sessionName) {
        lockedSessions.remove(sessionName);
    }
}
