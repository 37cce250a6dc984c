package com.ibm.storage.ess.ni.application.results;

/**
 * The state of a FlashCopy relationship.
 */
public interface NIFlashCopyAttribute extends NIAttribute {
    long getFLCSequenceNumber();

    long getNumOutOfSyncTracks();

    /** True when the number of tracks still to copy could not be read. */
    boolean isNumTracksRemainNotAvailable();

    boolean isTargetInFailedState();

    boolean isRevertible();

    boolean isChangeRecordingEnabled();

    boolean isBackGroundCopyActive();

    boolean wasEstablishedWithBackGroundCopy();

    boolean isSrcWriteInhibited();

    boolean isTargetWriteInhibited();

    boolean isPersistent();

    boolean isTheTargetSpaceEffecient();

    boolean isFailTargetIfOutOfSpaceEnabled();

    boolean isFullVolumeRelation();

    int getErrorCode();
}
