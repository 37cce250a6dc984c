package com.ibm.csm.server.log;

/**
 * Records the changes of a session's state in the session change log.
 */
public final class SessionChangeEventLog {

    private SessionChangeEventLog() {
    }

    /**
     * Writes one comma-separated row: session, state, production role, the operation or event
     * that caused the change, and the state's description.
     */
    public static void logSessionChange(String className, String method, String sessionName, String state,
            String productionRole, String operationOrEventName, String description) {
        SessionChangeLogger.log.text(className, method, sessionName + ", " + state + ", " + productionRole + ", "
                + operationOrEventName + ", " + description);
    }
}
