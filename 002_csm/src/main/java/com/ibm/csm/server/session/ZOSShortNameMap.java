package com.ibm.csm.server.session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The short names that z/OS knows the session sequences by, both ways. Callers synchronize on it.
 */
class ZOSShortNameMap {

    /** short name by session name and sequence name */
    private final Map<String, Map<String, String>> shortNames = new HashMap<String, Map<String, String>>();

    /** session name by short name */
    private final Map<String, String> sessionNames = new HashMap<String, String>();

    boolean containsSessionName(String sessionName, String sequenceName) {
        return getShortName(sessionName, sequenceName) != null;
    }

    String getShortName(String sessionName, String sequenceName) {
        Map<String, String> bySequence = shortNames.get(sessionName);
        return bySequence == null ? null : bySequence.get(sequenceName);
    }

    /** @return a short name of the session, whatever the sequence, or null */
    String getShortName(String sessionName) {
        Map<String, String> bySequence = shortNames.get(sessionName);
        return bySequence == null || bySequence.isEmpty() ? null : bySequence.values().iterator().next();
    }

    boolean containsSessionShortName(String shortName) {
        return sessionNames.containsKey(shortName);
    }

    String getSessionName(String shortName) {
        return sessionNames.get(shortName);
    }

    void put(String sessionName, String sequenceName, String shortName) {
        Map<String, String> bySequence = shortNames.get(sessionName);
        if (bySequence == null) {
            bySequence = new HashMap<String, String>();
            shortNames.put(sessionName, bySequence);
        }
        String old = bySequence.put(sequenceName, shortName);
        if (old != null) {
            sessionNames.remove(old);
        }
        sessionNames.put(shortName, sessionName);
    }

    void removeSessionName(String sessionName) {
        shortNames.remove(sessionName);
        for (Iterator<String> it = sessionNames.values().iterator(); it.hasNext();) {
            if (it.next().equals(sessionName)) {
                it.remove();
            }
        }
    }

    void clear() {
        shortNames.clear();
        sessionNames.clear();
    }
}
