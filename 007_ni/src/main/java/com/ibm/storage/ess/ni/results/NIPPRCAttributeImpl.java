package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIPPRCAttribute;
import com.ibm.storage.ess.ni.application.results.NIPPRCState;

import java.nio.ByteBuffer;

/**
 * The state of a PPRC relationship, as the device's 64-byte relationship entry of an extended PPRC
 * query gives it: the copy state at byte 32 (1 or 13 copy pending, 2 full duplex, 11 volume not
 * present, another a suspended state, which is also the suspend reason), the PPRC volume state at
 * 33 (0 synchronous, 1 extended distance in its first pass, 5 extended distance) and the out of
 * sync tracks at 36.
 */
public class NIPPRCAttributeImpl implements NIPPRCAttribute {
    private static final long serialVersionUID = 1L;

    private final int copyState;
    private final int volumeState;
    private final long outOfSyncTracks;

    public NIPPRCAttributeImpl(ByteBuffer entry, int at) {
        copyState = entry.get(at + 32) & 0xFF;
        volumeState = entry.get(at + 33) & 0xFF;
        outOfSyncTracks = entry.getLong(at + 36);
    }

    public boolean isValid() {
        return true;
    }

    public long getOutofSyncTracks() {
        return outOfSyncTracks;
    }

    public boolean isSynchronous() {
        return volumeState == 0;
    }

    public boolean isExtendedDistance() {
        return volumeState == 1 || volumeState == 5;
    }

    public int getFirstPassState() {
        return volumeState == 1 ? 1 : 0;
    }

    public NIPPRCState getState() {
        return new NIPPRCStateImpl(copyState == 2 ? 1 : copyState == 1 || copyState == 13 ? 2 : copyState);
    }

    public int getSuspendReason() {
        return copyState == 0 || copyState == 1 || copyState == 2 || copyState == 13 ? 0 : copyState;
    }

    public boolean isPPRCConsistencyGroup() {
        return false;
    }

    public int getErrorCode() {
        return 0;
    }

    public String toString() {
        return "PPRC copy state = " + copyState + ", volume state = " + volumeState + ", out of sync tracks = "
                + outOfSyncTracks;
    }
}
