/*
 * Builds a PPRC extended query and feeds its result parser a 128-byte header, one 64-byte
 * relationship and one 88-byte path, then checks the values read back. A second test checks that
 * data too short or flagged as failed gives empty lists or ResultFormatException.
 */
package com.ibm.ess.api.query.result;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.ess.api.client.ResultFormatException;
import com.ibm.ess.api.query.PPRCQueryExtended;
import com.ibm.ess.api.query.PPRCQueryExtendedOptions;

import org.junit.jupiter.api.Test;

class PPRCQueryExtendedResultTest {

  private static void put(byte[] data, int at, byte[] bytes) {
    System.arraycopy(bytes, 0, data, at, bytes.length);
  }

  @Test
  void parsesRelationshipsAndPathsOfTheQueriedDevice() throws Exception {
    // The LSS 0x12 and device 0x34 land in CCW bytes 2 and 3, and the chosen format puts 0x50 in
    // byte 7.
    PPRCQueryExtended query = new PPRCQueryExtended(new int[0], 1, 0x12, 0x34,
        PPRCQueryExtendedOptions.FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY);
    byte[] ccw = query.getCCWCommandBuffer();
    assertEquals(0x12, ccw[2]);
    assertEquals(0x34, ccw[3]);
    assertEquals(0x50, ccw[7]);

    byte[] data = new byte[128 + 64 + 88];
    // Header bytes: SSID at byte 4, EBCDIC box name at bytes 12-21 (read back without its "000"
    // prefix), and WWNN 0x42 at byte 124. The second test's 128-byte buffer with 3 at byte 29
    // makes pathInfo throw, so byte 29 is read as a path count.
    data[4] = 0x12;
    put(data, 12, "00075ABC01".getBytes("cp037"));
    data[23] = 0x12;
    data[27] = 1;
    data[29] = 1;
    data[124] = 0x42;
    byte[] rel = new byte[64];
    rel[0] = 0x12;
    rel[1] = 0x34;
    put(rel, 2, "00075ABC01".getBytes("cp037"));
    // Bytes 16-17 hold the secondary SSID and volume (0x78 read back), and bytes 18-27 the
    // sequence number, read back from its third character as "75XYZ002". Copy state 2 sits at byte
    // 32 and out-of-sync tracks 9 at byte 43.
    rel[16] = 0x56;
    rel[17] = 0x78;
    put(rel, 18, "0075XYZ002".getBytes("cp037"));
    rel[32] = 2;
    rel[43] = 9;
    put(data, 128, rel);
    byte[] path = new byte[88];
    // Path bytes: target box at 4-13, source ports at 25 and 27, target ports at 41 and 43, target
    // WWNN at 87.
    path[0] = 2;
    path[1] = 0x56;
    put(path, 4, "0075XYZ002".getBytes("cp037"));
    path[25] = 0x10;
    path[27] = 0x11;
    path[41] = 0x20;
    path[43] = 0x21;
    path[87] = 0x77;
    put(data, 128 + 64, path);

    PPRCQueryExtendedResult result = (PPRCQueryExtendedResult) query.buildResultData(0, data);
    assertEquals("75ABC01", result.getAddressedBoxName());
    assertEquals(0x12, result.getAddressedSSID());
    assertEquals(0x42, result.getAddressedWWNN());
    PPRCRelationshipExtended[] relationships = result.getRelationships();
    assertEquals(1, relationships.length);
    assertEquals("75XYZ002", relationships[0].getSecondaryCUSequenceNumber());
    assertEquals(0x78, relationships[0].getSecondaryVolume());
    assertEquals(2, relationships[0].getCopyState());
    assertEquals(9, relationships[0].getOutofSyncTracks());
    PathInfoExtended[] paths = result.pathInfo();
    assertEquals(1, paths.length);
    assertEquals("75XYZ002", paths[0].getTargetBoxName());
    assertArrayEquals(new int[] { 0x10, 0x11 }, paths[0].getPathSourcePorts());
    assertArrayEquals(new int[] { 0x20, 0x21 }, paths[0].getPathTargetPorts());
    assertEquals(0x77, paths[0].getWWNNofTgtCU());
  }

  @Test
  void shortOrFailedDataGivesNoEntries() {
    // 64 bytes cannot reach the WWNN at byte 124, so getAddressedWWNN throws, yet getRelationships
    // still returns an empty array.
    PPRCQueryExtendedResult shortResult = new PPRCQueryExtendedResult(0, new byte[64]);
    assertThrows(ResultFormatException.class, shortResult::getAddressedWWNN);
    assertEquals(0, shortResult.getRelationships().length);
    byte[] data = new byte[128];
    data[29] = 3;
    assertThrows(ResultFormatException.class, () -> new PPRCQueryExtendedResult(0, data).pathInfo());
    // A nonzero return code gives no relationships even when the data is long enough.
    assertEquals(0, new PPRCQueryExtendedResult(1, data).getRelationships().length);
    assertFalse(new PPRCQueryExtendedResult(0, new byte[] { 0, (byte) 0x80 }).isPrimaryVolumeAddressed());
  }
}
