package com.ibm.csm.util;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;

/**
 * Converts volume capacities between bytes, tracks and cylinders. A count-key-data (3390) cylinder
 * has 15 tracks of 56664 bytes; a fixed-block track holds 64 KiB.
 */
public class CapacityTools {

    public static final long TRACKS_PER_CYLINDER = 15L;

    public static final long BYTES_PER_CKD_TRACK = 56664L;

    public static final long BYTES_PER_FB_TRACK = 65536L;

    /**
     * @return the capacity in bytes; 0 when it is not known
     */
    public static long getBytes(Capacity capacity) {
        if (capacity == null) {
            return 0L;
        }
        if (capacity.getType() == CapacityType.CYLINDERS) {
            return capacity.getValue() * TRACKS_PER_CYLINDER * BYTES_PER_CKD_TRACK;
        }
        if (capacity.getType() == CapacityType.BYTES) {
            return capacity.getValue();
        }
        return 0L;
    }

    /**
     * @return the capacity in tracks; 0 when it is not known
     */
    public static long getTracks(Capacity capacity) {
        if (capacity == null) {
            return 0L;
        }
        if (capacity.getType() == CapacityType.CYLINDERS) {
            return capacity.getValue() * TRACKS_PER_CYLINDER;
        }
        if (capacity.getType() == CapacityType.BYTES) {
            return (capacity.getValue() + BYTES_PER_FB_TRACK - 1) / BYTES_PER_FB_TRACK;
        }
        return 0L;
    }

    /**
     * @param volumeID
     *          the volume the capacity is of
     * @return the size of the volume in bytes
     */
    public static long getVolSize(String volumeID, Capacity capacity) {
        return getBytes(capacity);
    }
}
