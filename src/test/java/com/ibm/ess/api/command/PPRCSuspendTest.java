/*
 * Builds PPRC suspend, terminate and freeze commands and checks their CCW bytes. For suspend that
 * means one 40-byte CCW per volume pair, CCWBufferTools splitting the CCWs into groups and the
 * result type. Terminate must reject volume lists of unequal length and empty lists. Freeze must
 * produce a 32-byte buffer naming both LSSs.
 */
package com.ibm.ess.api.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.CCWBufferTools;

import java.util.List;

import org.junit.jupiter.api.Test;

class PPRCSuspendTest {

  @Test
  void buildsOneSuspendCCWPerPairAndSplitsIntoGroups() throws Exception {
    // Primary box 75ABC01, LSS 0x10, volumes 1-3, SSID 0xFF10; secondary box 75XYZ02, LSS 0x20,
    // volumes 7-9, SSID 0xFF20.
    PPRCSuspend suspend = new PPRCSuspend(new int[] { 1 }, "75ABC01", 0x10, new int[] { 1, 2, 3 }, 0xFF10,
        "75XYZ02", 0x20, new int[] { 7, 8, 9 }, 0xFF20, CCWBuffer.DEVICE_TYPE_FB, false);

    assertEquals(3, suspend.getNumberCCWs());
    // option 1 issues the suspend to the secondary LSS
    assertEquals(0x20, suspend.getLSSNumber());
    assertEquals(40, suspend.getCCWBufferActualSize());
    byte[] bytes = suspend.getCCWCommandBuffer();
    assertEquals(3 * 40, bytes.length);
    byte[] second = new byte[40];
    // The second CCW occupies bytes 40-79 and carries pair 2-8: primary volume at byte 3 and
    // secondary at byte 19. Bytes 6-15 hold the EBCDIC box name behind "000", and bytes 30-31 the
    // secondary SSID.
    System.arraycopy(bytes, 40, second, 0, 40);
    assertEquals(PPRCSuspendCCW.DSO_SUBORDER, second[0]);
    assertEquals(2, second[3]);
    assertEquals(8, second[19]);
    assertArrayEquals("00075ABC01".getBytes("cp037"), java.util.Arrays.copyOfRange(second, 6, 16));
    assertEquals(0xFF20, ByteArrayConverter.buildIntFromTwoBytes(java.util.Arrays.copyOfRange(second, 30, 32)));
    // bit 1 (option 1), bit 5 (FB) and bit 6 (always) of byte 1
    assertEquals(0x40 | 0x04 | 0x02, second[1] & 0xFF);
    assertTrue(suspend.buildResultData(0, new byte[0]) instanceof PPRCResult);

    // Three CCWs in groups of at most 2 give two groups. The last group holds only the third pair,
    // sent to the secondary box, with identifier int 3.
    List<CCWBuffer[]> groups = CCWBufferTools.splitPPRCLSSCCW(suspend, 2);
    assertEquals(2, groups.size());
    PPRCBuffer last = (PPRCBuffer) groups.get(1)[0];
    assertEquals(1, last.getNumberCCWs());
    assertEquals("75XYZ02", last.getTargetBoxName());
    assertArrayEquals(ByteArrayConverter.buildByteArrayFromInteger(3), last.getCCWIdentifierBuffer());
  }

  @Test
  void rejectsPairsOfDifferentLengths() {
    // The first call has 2 primary volumes against 1 secondary; the second has empty lists on both
    // sides.
    assertThrows(CommandCreationException.class, () -> new PPRCTerminate(new int[0], "A", 1, new int[] { 1, 2 }, 1,
        "B", 2, new int[] { 1 }, 2, CCWBuffer.DEVICE_TYPE_CKD, false));
    assertThrows(CommandCreationException.class, () -> new PPRCTerminate(new int[0], "A", 1, new int[0], 1, "B", 2,
        new int[0], 2, CCWBuffer.DEVICE_TYPE_CKD, false));
  }

  @Test
  void freezeWritesBothLssAndTrimsTo32Bytes() throws Exception {
    // The freeze buffer holds the primary LSS at byte 2 and the secondary LSS at byte 16, and the
    // command reports the primary LSS as its own.
    PPRCFreeze freeze = new PPRCFreeze(new int[0], "75ABC01", 0x11, 0x1111, "75XYZ02", 0x22, 0x2222, 5, false);
    byte[] bytes = freeze.getCCWCommandBuffer();
    assertEquals(32, bytes.length);
    assertEquals(PPRCFreezeCCW.DSO_SUBORDER, bytes[0]);
    assertEquals(0x11, bytes[2]);
    assertEquals(0x22, bytes[16]);
    assertEquals(0x11, freeze.getLSSNumber());
  }
}
