package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;

/**
 * A safeguarded copy consistency group (a backup) on a volume as the box reports it: its
 * sequence number (the backup id), its state, its time, the tracks it holds and whether it
 * blocks the expansion of the volume's capacity. State 0 is a complete, valid group; 1 is a
 * check-in in progress; any other state is an invalid group.
 */
public class ESSSGCConsistencyGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int STATE_VALID = 0;

    private static final int STATE_CHECKIN_IN_PROGRESS = 1;

    private final String hardwareLocation;

    private final int sequenceNumber;

    private final int state;

    private final String timestamp;

    private final long numTracksStored;

    private final boolean cgBlockingExpansion;

    public ESSSGCConsistencyGroup(String hardwareLocation, int sequenceNumber, int state, String timestamp,
            long numTracksStored, boolean cgBlockingExpansion) {
        this.hardwareLocation = hardwareLocation;
        this.sequenceNumber = sequenceNumber;
        this.state = state;
        this.timestamp = timestamp;
        this.numTracksStored = numTracksStored;
        this.cgBlockingExpansion = cgBlockingExpansion;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public boolean isCGInvalid() {
        return state != STATE_VALID && state != STATE_CHECKIN_IN_PROGRESS;
    }

    public boolean isCGCheckInComplete() {
        return state == STATE_VALID;
    }

    public boolean isCgBlockingExpansion() {
        return cgBlockingExpansion;
    }

    @Override
    public String toString() {
        return "ESSSGCConsistencyGroup[" + hardwareLocation + ", sequence " + sequenceNumber + ", state " + state
                + ", " + timestamp + ", tracks " + numTracksStored + (cgBlockingExpansion ? ", blocks expansion" : "")
                + "]";
    }
}
