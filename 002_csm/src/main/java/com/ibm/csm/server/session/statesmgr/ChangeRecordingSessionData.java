package com.ibm.csm.server.session.statesmgr;

/**
 * Session data that also keeps the values it had when its changes were last reset, so that an
 * overview can show both the current and the previous values.
 */
public class ChangeRecordingSessionData extends SessionData {

    private SessionData previous;

    public ChangeRecordingSessionData(SessionData data) {
        super(data);
        previous = new SessionData(data);
    }

    /**
     * @return the values as they were at the last reset (at creation for a new object)
     */
    public synchronized SessionData getPrevious() {
        return previous;
    }

    /**
     * Makes the current values the previous ones.
     */
    public synchronized void resetChangeRecording() {
        previous = new SessionData(this);
    }
}
