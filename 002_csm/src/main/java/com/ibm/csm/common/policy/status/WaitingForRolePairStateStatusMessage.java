package com.ibm.csm.common.policy.status;

/**
 * The session waits for a role pair to reach a state; the event that will end the wait is kept.
 */
public class WaitingForRolePairStateStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1349I";

    public WaitingForRolePairStateStatusMessage(String rolePairName, String state, String eventName) {
        super(rolePairName, MSG_KEY, new String[] {rolePairName, state});
        this.eventName = eventName;
    }

    private final String eventName;

    public String getEventName() {
        return eventName;
    }

    /** @return whether the event is the one the message waits for */
    public boolean doesEventClearMessage(String name) {
        return eventName != null && eventName.equals(name);
    }
}
