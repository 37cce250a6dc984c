package com.ibm.csm.common.hw.events;

/**
 * The fill level of the repository (extent pool) of space efficient volumes on an ESS family box
 * crossed a threshold.
 */
public class VolumeRepositoryEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    private final String essName;

    private final long wwnn;

    private final int extentPoolNumber;

    private final int percentFull;

    private final String boxElementID;

    public VolumeRepositoryEvent(int eventSubtype, String essName, long wwnn, int extentPoolNumber, int percentFull,
            String boxElementID) {
        super(eventSubtype);
        this.essName = essName;
        this.wwnn = wwnn;
        this.extentPoolNumber = extentPoolNumber;
        this.percentFull = percentFull;
        this.boxElementID = boxElementID;
    }

    @Override
    public String toString() {
        return "VolumeRepositoryEvent[" + essName + " (" + boxElementID + ", " + Long.toHexString(wwnn) + "), pool "
                + extentPoolNumber + ", " + percentFull + "% full, subtype " + getEventType() + "]";
    }
}
