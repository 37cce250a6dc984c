/*
 * Builds raw repository-full event data and checks what NIRepositoryFullEventImpl reads from it:
 * the watermark, whether space is exhausted, which kind of space ran out, the extent pool and the
 * volume. The type byte decides both the out-of-space kind and whether the pool counts as
 * exhausted.
 */
package com.ibm.storage.ess.ni.event.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class NIRepositoryFullEventImplTest {

    private static byte[] data(int type, int percentFree) {
        // 40 bytes: the 16-character image name at 8 to 23, the type at 28, the percent free at
        // 29, the pool number in 30 to 31 and the volume in 38 to 39.
        byte[] data = new byte[40];
        byte[] ess = "2107-75NR571    ".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ess, 0, data, 8, ess.length);
        data[28] = (byte) type;
        data[29] = (byte) percentFree;
        data[30] = 0;
        data[31] = 3;          // extent pool 3
        data[38] = 0x1a;
        data[39] = 0x05;       // volume 1a05
        return data;
    }

    @Test
    void aWatermarkCrossingGivesThePercentFullAndAnExhaustedPoolIsFull() {
        NIRepositoryFullEventImpl crossing = new NIRepositoryFullEventImpl();
        crossing.setData(data(0x01, 15));
        // For type 0x01, 15 percent free gives 100 - 15 = 85 percent full.
        assertEquals(85, crossing.getWatermark());
        assertEquals(0, crossing.getExhausted());
        assertEquals(NIRepositoryFullEventImpl.OUT_OF_SPACE_EFFICIENT_REPOSITORY, crossing.getOutOfSpaceType());
        assertEquals(3, crossing.getExtentPoolID().getExtentPoolNumber());
        // The crossing yields exactly one SNMP trap.
        assertEquals(1, crossing.getSnmpTraps().size());

        NIRepositoryFullEventImpl exhausted = new NIRepositoryFullEventImpl();
        exhausted.setData(data(0x08, 15));
        // For type 0x08 the watermark is 100 and exhausted is 1, even though the same 15 percent
        // free is given.
        assertEquals(100, exhausted.getWatermark());
        assertEquals(1, exhausted.getExhausted());
        assertEquals(NIRepositoryFullEventImpl.OUT_OF_SPACE_SAFEGUARDED_COPY, exhausted.getOutOfSpaceType());
        assertEquals(0x1a, exhausted.getVolumeID().getLSS().getLSSNumber());
        assertEquals(0x05, exhausted.getVolumeID().getVolNumber());
    }
}
