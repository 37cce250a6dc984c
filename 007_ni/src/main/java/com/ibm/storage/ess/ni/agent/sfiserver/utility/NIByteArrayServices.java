package com.ibm.storage.ess.ni.agent.sfiserver.utility;

import com.ibm.storage.ess.ni.util.NIByteArray;

/**
 * Byte helpers for building CCWs.
 */
public class NIByteArrayServices {
    private NIByteArrayServices() {
    }

    /** Stores the number big-endian in length bytes of the CCW from offset on. */
    public static void storeNumberIntoCCW(byte[] ccw, int offset, int length, int value) {
        new NIByteArray(ccw).storeNumber(offset, length, value);
    }
}
