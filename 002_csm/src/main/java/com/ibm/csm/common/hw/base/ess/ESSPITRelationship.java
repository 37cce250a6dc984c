package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A FlashCopy (point in time) relationship between two ESS volumes. A relationship may span
 * several extents of the volumes; the tracks out of sync and to copy are then summed over them.
 */
public class ESSPITRelationship extends Relationship<ESSVolumeIdentification, ESSVolumeIdentification> {

    private static final long serialVersionUID = 1L;

    private boolean usingMultipleExtents;

    private boolean oosTracksInvalid;

    private long asyncSequenceNumber;

    private boolean sgcDataValid;

    private Integer sgcSequenceNumber;

    /** A relationship built from the two volumes alone: the pair is Defined (not found on the box). */
    public ESSPITRelationship(ESSVolumeIdentification source, ESSVolumeIdentification target) {
        super(source, target, "Defined");
    }

    public ESSPITRelationship(ESSVolumeIdentification source, ESSVolumeIdentification target, String pairState) {
        super(source, target, pairState);
    }

    public void addOutOfSync(long tracks) {
        setNumberOutOfSync(getNumberOutOfSync() + tracks);
    }

    /** Adds to the total to copy; a total that was not known (-1) starts from 0. */
    public void addTotalSyncCount(long tracks) {
        setTotalSyncCount(Math.max(getTotalSyncCount(), 0L) + tracks);
    }

    public void useMultipleExtents() {
        usingMultipleExtents = true;
    }

    public boolean isUsingMultipleExtents() {
        return usingMultipleExtents;
    }

    /** Whether the box could not tell the tracks remaining, so the out of sync count is not valid. */
    public boolean isOOSTracksInvalid() {
        return oosTracksInvalid;
    }

    public void setOOSTracksInvalid(boolean oosTracksInvalid) {
        this.oosTracksInvalid = oosTracksInvalid;
    }

    public void setAsyncSequenceNumber(long asyncSequenceNumber) {
        this.asyncSequenceNumber = asyncSequenceNumber;
    }

    public boolean isSgcDataValid() {
        return sgcDataValid;
    }

    public void setSgcDataValid(boolean sgcDataValid) {
        this.sgcDataValid = sgcDataValid;
    }

    /** The safeguarded copy sequence number, or null where the box gave none. */
    public Integer getSgcSequenceNumber() {
        return sgcSequenceNumber;
    }

    public void setSgcSequenceNumber(int sgcSequenceNumber) {
        this.sgcSequenceNumber = Integer.valueOf(sgcSequenceNumber);
    }
}
