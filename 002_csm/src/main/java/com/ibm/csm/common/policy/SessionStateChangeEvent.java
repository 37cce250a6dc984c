package com.ibm.csm.common.policy;

/**
 * An event that only moves the session to another state, and may change its production role. With
 * ifHeartbeatOn the state changes only while the heartbeat is on for hardware that has one.
 */
public class SessionStateChangeEvent extends Event {

    private static final long serialVersionUID = 1L;

    public final boolean ifHeartbeatOn;
    private final String newSessionState;
    private final String newProductionRole;

    public SessionStateChangeEvent(String name, String newSessionState) {
        this(name, newSessionState, null, false);
    }

    public SessionStateChangeEvent(String name, String newSessionState, String newProductionRole, boolean ifHeartbeatOn) {
        super(name, null);
        this.newSessionState = newSessionState;
        this.newProductionRole = newProductionRole;
        this.ifHeartbeatOn = ifHeartbeatOn;
    }

    public String getNewSessionState() {
        return newSessionState;
    }

    public boolean changeProductionRole() {
        return newProductionRole != null;
    }

    public String getNewProductionRole() {
        return newProductionRole;
    }
}
