package com.ibm.csm.server.session.events;

/**
 * What a driver reports to the state manager of its session: either a named event (such as
 * "Switch to H1H2", "IOS_DISCONNECTED" or "ALL &lt;sequence&gt;&lt;state&gt;" when every pair of
 * a sequence reached a state), or the change of one pair from an old to a new state.
 */
public class StateChangeEvent {

    private static final String ALL_PREFIX = "ALL ";

    private String eventName;

    private String sequenceName;

    /** handled at once on the caller's thread rather than on the event pool */
    private boolean processNow;

    /** seconds to wait before the event is handled */
    private int delayTime;

    private boolean pairChange;

    private String oldState;

    private boolean oldIsConsistent;

    private boolean oldIsShadowing;

    private boolean oldIsError;

    private String oldTimestamp;

    private String newState;

    private boolean newIsConsistent;

    private boolean newIsShadowing;

    private boolean newIsError;

    private String newTimestamp;

    public StateChangeEvent(String eventName) {
        this.eventName = eventName;
    }

    public StateChangeEvent(String eventName, boolean processNow) {
        this(eventName);
        this.processNow = processNow;
    }

    public StateChangeEvent(String eventName, int delayTime) {
        this(eventName);
        this.delayTime = delayTime;
    }

    public StateChangeEvent(String eventName, String sequenceName) {
        this(eventName);
        this.sequenceName = sequenceName;
    }

    public StateChangeEvent(String eventName, String oldState, boolean oldIsConsistent, boolean oldIsShadowing,
            boolean oldIsError, String oldTimestamp, String newState, boolean newIsConsistent,
            boolean newIsShadowing, boolean newIsError, String newTimestamp) {
        this(eventName);
        this.pairChange = true;
        this.oldState = oldState;
        this.oldIsConsistent = oldIsConsistent;
        this.oldIsShadowing = oldIsShadowing;
        this.oldIsError = oldIsError;
        this.oldTimestamp = oldTimestamp;
        this.newState = newState;
        this.newIsConsistent = newIsConsistent;
        this.newIsShadowing = newIsShadowing;
        this.newIsError = newIsError;
        this.newTimestamp = newTimestamp;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public boolean isProcessNow() {
        return processNow;
    }

    public int getDelayTime() {
        return delayTime;
    }

    /**
     * @return true when a pair changed its state, consistency, shadowing, error or timestamp
     */
    public boolean isAnyChange() {
        return pairChange && (!equal(oldState, newState) || oldIsConsistent != newIsConsistent
                || oldIsShadowing != newIsShadowing || oldIsError != newIsError
                || !equal(oldTimestamp, newTimestamp));
    }

    public boolean isAllPreparedEvent() {
        return isAllEvent("Prepared");
    }

    public boolean isAllSuspendedEvent() {
        return isAllEvent("Suspended");
    }

    public boolean isAllTargetAvalaibleEvent() {
        return isAllEvent("Target Available");
    }

    private boolean isAllEvent(String state) {
        return eventName != null && eventName.startsWith(ALL_PREFIX) && eventName.endsWith(state);
    }

    public String getOldState() {
        return oldState;
    }

    public String get_new_state() {
        return newState;
    }

    public boolean getNewIsConsistent() {
        return newIsConsistent;
    }

    public boolean getNewIsShadowing() {
        return newIsShadowing;
    }

    public boolean getNewIsError() {
        return newIsError;
    }

    public String getNewTimestamp() {
        return newTimestamp;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "StateChangeEvent[" + eventName + ", " + sequenceName
                + (pairChange ? ", " + oldState + " -> " + newState : "") + "]";
    }
}
