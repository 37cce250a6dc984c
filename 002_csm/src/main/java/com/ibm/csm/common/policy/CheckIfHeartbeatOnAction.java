package com.ibm.csm.common.policy;

/**
 * Fails the operation if the heartbeat of the server is on (or off, as given).
 */
public class CheckIfHeartbeatOnAction extends Action {

    private static final long serialVersionUID = 1L;

    private final boolean failIfHeartbeatOn;

    public CheckIfHeartbeatOnAction(boolean failIfHeartbeatOn) {
        this.failIfHeartbeatOn = failIfHeartbeatOn;
    }

    public boolean isFailIfHeartbeatOn() {
        return failIfHeartbeatOn;
    }
}
