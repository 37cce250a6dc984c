/*
 * Checks the identification objects for DS8000 volumes and paths. A volume built from hardware
 * fields, from its element key and from its element ID must be the same volume, and equality must
 * ignore the SSID. IDs of another storage kind and null must be refused. A path written with
 * toString must read back with its ends and ports, and compare equal to a path queried later with
 * known SSIDs.
 */
package com.ibm.csm.common.hw.base.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.ibm.csm.common.hw.base.PathBuildException;
import com.ibm.csm.common.hw.base.VolumeBuildException;

class ESSVolumeIdentificationTest {

    @Test
    void idAndKeyNameTheSameVolume() throws VolumeBuildException {
        // Built from the box serial, SSID 0x1234, LSS 0x0A and volume 0x1F; the element ID joins
        // the LSS and the volume as the four hex digits 0A1F.
        ESSVolumeIdentification fromHardware = new ESSVolumeIdentification("2107.75ABCD1", 0x1234, 0x0A, 0x1F);
        assertEquals("DS8000:2107.75ABCD1:VOL:0A1F", fromHardware.getElementID());
        assertEquals("DS8000:2107.75ABCD1:LSS:0A", fromHardware.getLSSId());

        // The key keeps the SSID, so the volume built from it reports 0x1234; the element ID does
        // not, so the one built from it reports -1.
        ESSVolumeIdentification fromKey = new ESSVolumeIdentification(fromHardware.getElementKey());
        ESSVolumeIdentification fromId = new ESSVolumeIdentification(fromHardware.getElementID());
        assertEquals(0x1234, fromKey.getSsid());
        assertEquals(-1, fromId.getSsid());
        // a volume is the same volume whether its SSID is known or not
        assertEquals(fromHardware, fromId);
        assertEquals(fromHardware.hashCode(), fromId.hashCode());
        // Converting the key statically gives the same element ID as the object itself.
        assertEquals(fromHardware.getElementID(), ESSVolumeIdentification.buildElementIDFromKey(fromHardware.getElementKey()));
        // The three-argument form takes no SSID; volume 0x20 against 0x1F makes the volumes
        // differ.
        assertNotEquals(fromHardware, new ESSVolumeIdentification("2107.75ABCD1", 0x0A, 0x20));
        // The static builder gives the ESS prefix for this serial and writes LSS 0 and volume 1 as
        // 0001.
        assertEquals("ESS:2105.12345:VOL:0001", ESSVolumeIdentification.buildElementID("2105.12345", 0, 1));
    }

    @Test
    void anIdOfAnotherKindIsRefused() {
        VolumeBuildException e = assertThrows(VolumeBuildException.class,
                () -> new ESSVolumeIdentification("SVC:VOL:cluster1:12"));
        // The exception carries the refused ID, so the caller can report it.
        assertEquals("SVC:VOL:cluster1:12", e.getVolumeId());
        assertThrows(VolumeBuildException.class, () -> new ESSVolumeIdentification((String) null));
    }

    @Test
    void aPathIdIsReadBackWithItsEnds() throws PathBuildException {
        // Both SSIDs are -1, as for a volume read from its ID; then come source LSS 10, target LSS
        // 11 and the source and target port arrays.
        ESSPathIdentification path = new ESSPathIdentification("2107.75ABCD1", -1, 10, "2107.75WXYZ1", -1, 11,
                new int[] { 0x0010, 0x0130 }, new int[] { 0x0200, 0x0231 });
        // The string constructor accepts the toString form; the copy gets machine type 2107 and
        // plant 75 from the serial 2107.75ABCD1.
        ESSPathIdentification read = new ESSPathIdentification(path.toString());
        assertEquals(path.toString(), read.toString());
        assertEquals(11, read.getTargetLSS());
        assertEquals(2107, read.getSourceMachineType());
        assertEquals("75", read.getSourcePlantOfManufacture());

        // Ports go in as strings and come back as ints, so the second target port reads 0x0231.
        read.setPathPorts(path.getPathSourcePortsAsStrings(), path.getPathTargetPortsAsStrings(), null, null);
        assertEquals(0x0231, read.getPathTargetPorts()[1]);
        // An ID cut short after LSS throws PathBuildException instead of building a partial path.
        assertThrows(PathBuildException.class, () -> new ESSPathIdentification("2107.75ABCD1:LSS"));

        // a chosen control path is found again among the paths a later query returns
        ESSPathIdentification queried = new ESSPathIdentification("2107.75ABCD1", 0x1234, 10, "2107.75WXYZ1", 0x5678, 11);
        // Equality ignores the SSIDs (-1 against 0x1234 and 0x5678), but a different target LSS,
        // 12, makes a different path.
        assertEquals(path, queried);
        assertEquals(path.hashCode(), queried.hashCode());
        assertNotEquals(path, new ESSPathIdentification("2107.75ABCD1", -1, 10, "2107.75WXYZ1", -1, 12));
    }
}
