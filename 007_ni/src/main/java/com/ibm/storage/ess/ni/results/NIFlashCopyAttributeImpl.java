package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIFlashCopyAttribute;
import com.ibm.storage.ess.ni.application.results.NISafeguardedCopyAttribute;

import java.nio.ByteBuffer;

/**
 * The state of a FlashCopy relationship, as the device's relationship entry of a FlashCopy query
 * gives it: byte 2 (bits from the left: the queried volume is the target, full volume, background
 * copy done, background copy active, persistent, target write inhibited, validation required,
 * change recording), byte 3 (revertible, source write inhibited), the sequence number at 4 and the
 * tracks still to copy at 24. A Safeguarded Copy recovery relationship's entry reads the same.
 */
public class NIFlashCopyAttributeImpl implements NIFlashCopyAttribute, NISafeguardedCopyAttribute {
    private static final long serialVersionUID = 1L;

    private final int flags;
    private final long sequenceNumber;
    private final long outOfSyncTracks;

    public NIFlashCopyAttributeImpl(ByteBuffer entry, int at) {
        flags = ((entry.get(at + 2) & 0xFF) << 8) | (entry.get(at + 3) & 0xFF);
        sequenceNumber = entry.getInt(at + 4) & 0xFFFFFFFFL;
        outOfSyncTracks = entry.getInt(at + 24) & 0xFFFFFFFFL;
    }

    private boolean bit(int bit) {
        return (flags & (0x8000 >>> bit)) != 0;
    }

    public boolean isValid() {
        return true;
    }

    public long getFLCSequenceNumber() {
        return sequenceNumber;
    }

    public long getNumOutOfSyncTracks() {
        return outOfSyncTracks;
    }

    public boolean isNumTracksRemainNotAvailable() {
        return false;
    }

    public boolean isTargetInFailedState() {
        return false;
    }

    public boolean isRevertible() {
        return bit(8);
    }

    public boolean isChangeRecordingEnabled() {
        return bit(7);
    }

    public boolean isBackGroundCopyActive() {
        return bit(3);
    }

    public boolean wasEstablishedWithBackGroundCopy() {
        return bit(2) || bit(3);
    }

    public boolean isSrcWriteInhibited() {
        return bit(9);
    }

    public boolean isTargetWriteInhibited() {
        return bit(5);
    }

    public boolean isPersistent() {
        return bit(4);
    }

    public boolean isTheTargetSpaceEffecient() {
        return false;
    }

    public boolean isFailTargetIfOutOfSpaceEnabled() {
        return false;
    }

    public boolean isFullVolumeRelation() {
        return bit(1);
    }

    public int getErrorCode() {
        return 0;
    }

    public String toString() {
        return "FlashCopy flags = " + Integer.toHexString(flags) + ", sequence = " + sequenceNumber
                + ", out of sync tracks = " + outOfSyncTracks;
    }
}
