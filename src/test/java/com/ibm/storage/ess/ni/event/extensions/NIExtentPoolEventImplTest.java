/*
 * Writes an extent pool record into a byte buffer, field by field at fixed offsets past a 10-byte
 * lead, and checks what extractNIExtentPool decodes from it. Both tests pass 10 as the start,
 * matching the offset that record adds to every field. One test covers the limits, type, extent
 * size and encryption group; the other covers an unknown type with the limit switched off.
 */
package com.ibm.storage.ess.ni.event.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.option.config.NIExtentTypeFB;
import com.ibm.storage.ess.ni.util.NIByteArray;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class NIExtentPoolEventImplTest {

    /** An extent pool record as the storage image sends it, at offset 10 of the event data. */
    private static NIByteArray record(int allocationType, int limitEnabled) {
        // Ten lead bytes, then 192 for the record; the last field written ends at 10 + 164 + 4 =
        // 178, inside the buffer.
        NIByteArray data = new NIByteArray(new byte[10 + 192]);
        byte[] ess = "2107-75NR571".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ess, 0, data.getByteArray(), 10, ess.length);
        data.storeNumber(10 + 18, 4, 3);                // pool number
        data.storeNumber(10 + 71, 4, allocationType);   // extent type
        data.storeNumber(10 + 87, 4, limitEnabled);     // extent limit enabled
        data.storeNumber(10 + 91, 4, 8000);             // used capacity allowed, in hundredths of a percent
        data.storeNumber(10 + 95, 4, 9050);             // used storage allowed
        data.storeNumber(10 + 156, 4, 1);               // extent size
        data.storeNumber(10 + 160, 4, 2);               // encryption group
        data.storeNumber(10 + 164, 4, 7);               // space-efficient volumes
        return data;
    }

    @Test
    void aPoolRecordGivesItsLimitsTypeAndEncryptionGroup() {
        // The third argument is false in both tests.
        NIExtentPool pool = new NIExtentPoolEventImpl().extractNIExtentPool(record(0, 1), 10, false);

        assertEquals(3, ((NIExtentPoolID) pool.getID()).getExtentPoolNumber());
        // Extent type 0 decodes to fixed block.
        assertTrue(pool.getExtentType() instanceof NIExtentTypeFB);
        assertTrue(pool.isExtentLimitEnabled());
        // 8000 hundredths of a percent gives 80.0, and 9050 on the next line gives 90.5.
        assertEquals(80f, pool.getExtentLimit(), 1e-4);
        assertEquals(90.5f, pool.getEseMaxLimit(), 1e-4);
        assertEquals(1, pool.getSegmentSizeFlags());
        assertEquals(2, pool.getEncryptionGroupID().getID());
        // The space-efficient volume count is checked only through its setter being recorded, not
        // through its value.
        assertTrue(pool.getSetMethods().contains("setNumSpaceEfficientVolumes"));
    }

    @Test
    void aPoolWithoutLimitAndOfAnUnknownTypeKeepsBothUnset() {
        NIExtentPool pool = new NIExtentPoolEventImpl().extractNIExtentPool(record(5, 0), 10, false);

        assertFalse(pool.isExtentLimitEnabled());
        // Extent type 5 matches no known type, so the type stays null.
        assertNull(pool.getExtentType());
    }
}
