package com.ibm.csm.server.session.events;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.server.db.objects.PairLocal;

/**
 * A hardware pair-state change matched to one pair of a session: the pair as stored, the
 * relationship the hardware reported, and the event it came with.
 */
public class PairEvent {

    private static final String SUSPENDED = "Suspended";

    private PairLocal pair;

    private Relationship<?, ?> relationship;

    private final PairStateChangeEvent event;

    public PairEvent(PairLocal pair, Relationship<?, ?> relationship, PairStateChangeEvent event) {
        this.pair = pair;
        this.relationship = relationship;
        this.event = event;
    }

    /**
     * Replaces the relationship of the event with one queried again for the pair.
     */
    public synchronized void updateRelationship(PairLocal pair, Relationship<?, ?> relationship) {
        this.pair = pair;
        this.relationship = relationship;
    }

    public PairLocal getPair() {
        return pair;
    }

    public Relationship<?, ?> getRelationship() {
        return relationship;
    }

    public PairStateChangeEvent getEvent() {
        return event;
    }

    public String getSessionName() {
        return pair.getSessionName();
    }

    /**
     * @return true when the hardware reported the pair suspended
     */
    public boolean isSuspendEvent() {
        return relationship != null && relationship.isPairState(SUSPENDED);
    }

    /**
     * @return true when the other event reports the same states for the same pair
     */
    public boolean isSameEvent(PairEvent other) {
        if (other == null || other.relationship == null || relationship == null) {
            return false;
        }
        return pair.getSourceID().equals(other.pair.getSourceID())
                && pair.getTargetID().equals(other.pair.getTargetID())
                && equal(relationship.getPairState(), other.relationship.getPairState())
                && relationship.getSourceState() == other.relationship.getSourceState()
                && relationship.getTargetState() == other.relationship.getTargetState()
                && relationship.getStateChangeReasonCode() == other.relationship.getStateChangeReasonCode();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "PairEvent[" + (pair == null ? null : pair.getSourceID() + ":" + pair.getTargetID()) + ", "
                + relationship + "]";
    }
}
