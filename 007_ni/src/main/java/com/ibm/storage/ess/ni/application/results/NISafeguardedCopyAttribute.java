/*
 * Read-only state of a safeguarded copy relationship, reached through NIAttribute. Its getters
 * match the FlashCopy attribute's, except that it has no established-with-background-copy flag,
 * full-volume flag or error code.
 */
package com.ibm.storage.ess.ni.application.results;

/**
 * The state of a safeguarded copy relationship.
 */
public interface NISafeguardedCopyAttribute extends NIAttribute {
    long getFLCSequenceNumber();

    long getNumOutOfSyncTracks();

    boolean isNumTracksRemainNotAvailable();

    boolean isTargetInFailedState();

    boolean isRevertible();

    boolean isChangeRecordingEnabled();

    boolean isBackGroundCopyActive();

    boolean isSrcWriteInhibited();

    boolean isTargetWriteInhibited();

    boolean isPersistent();

    boolean isTheTargetSpaceEffecient();

    boolean isFailTargetIfOutOfSpaceEnabled();
}
