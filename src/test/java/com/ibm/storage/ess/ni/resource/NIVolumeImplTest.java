/*
 * Tests NIVolumeImpl in three ways. The serial number is built from the image and the volume ID.
 * Only setters that change a value are recorded. The data and device types still equal their
 * option constants after a round trip through Java serialization. volume() builds a fixed-block
 * volume with 512-byte block data type on pool 1, varying only the number and the name derived
 * from it.
 */
package com.ibm.storage.ess.ni.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIDataType3390;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock512;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeFB;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeFixedBlockBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class NIVolumeImplTest {

    private static NIVolumeImpl volume(String number) {
        NIESSID ess = new NIESSID("2107-75NR571");
        return new NIVolumeImpl(new NIVolumeID(ess, number), "vol" + number, null, null, null,
                new NIExtentPoolID(ess, 1), false, NIVolumeTypeFixedBlockBase.Option, NIDataTypeBlock512.Option, 0,
                1024L, 0, 0, 0, 0, 0, null, null, null, NIVolumeBackupType.REGULAR);
    }

    @Test
    void serialNumberNamesTheImageLssAndVolume() {
        // The image name, a slash, then the volume number in upper case.
        assertEquals("2107-75NR571/1A05", volume("1a05").getSerialNumber());
    }

    @Test
    void onlyChangedSettersAreRecordedForAModify() {
        NIVolumeImpl volume = volume("0001");
        // Starts from an empty record, so only the calls below count.
        volume.clearSetMethods();
        // Same data type as the volume was built with, so nothing is recorded.
        volume.setDataType(NIDataTypeBlock512.Option);
        assertFalse(volume.getSetMethods().contains("setDataType"));
        // A different value, so the setter is recorded.
        volume.setDataType(NIDataType3390.Option);
        assertTrue(volume.getSetMethods().contains("setDataType"));
    }

    @Test
    void dataTypeStillMatchesItsOptionAfterTheTripOverTheWire() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(volume("0102"));
        }
        NIVolumeImpl copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (NIVolumeImpl) in.readObject();
        }
        // Checked with equals against the constants on the deserialized copy, not by identity.
        assertTrue(copy.getDataType().equals(NIDataTypeBlock512.Option));
        // The device type is expected to be fixed block although the volume was built only with
        // volume and data types.
        assertTrue(copy.getDeviceType().equals(NIDeviceTypeFB.Option));
        // The copy compares equal to a freshly built volume of the same number.
        assertEquals(0, copy.compareTo(volume("0102")));
    }
}
