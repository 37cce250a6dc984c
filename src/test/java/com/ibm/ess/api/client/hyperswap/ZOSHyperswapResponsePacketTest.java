/*
 * Builds a response packet byte by byte in the layout that ZOSHyperswapResponsePacket parses: a
 * header, one element per SSID, a swap-array header and the swap-array entries. The first test
 * checks that parsing hangs each swap-array entry under the SSID element whose number the entry
 * carries. The second test moves an HSIBCommandResult from a timed-out wait to a finished load,
 * and checks that isSuccessfulLoad then turns on the packet's return code.
 */
package com.ibm.ess.api.client.hyperswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class ZOSHyperswapResponsePacketTest {

  /**
   * The length is summed from the class's own size constants for 2 SSIDs and 3 entries, so the
   * buffer is exactly one packet long. The caller's return code goes into the last header field,
   * so a test can build a failing packet.
   */
  private static byte[] packet(short returnCode) throws Exception {
    int ssids = 2;
    int entries = 3;
    int length = ZOSHyperswapResponsePacket.HSRP_HEADER_LENGTH + ssids * ZOSHyperswapResponsePacket.HSRP_ELEMENT_LENGTH
        + ZOSHyperswapResponsePacket.HSRA_HEADER_LENGTH + entries * ZOSHyperswapResponsePacket.HSRA_ELEMENT_LENGTH;
    ByteBuffer buf = ByteBuffer.allocate(length);
    buf.put(ZOSHyperswapResponsePacket.HSRP.getBytes("Cp1047"));
    // After the EBCDIC eye-catcher come two single bytes and a zero short, then the whole packet
    // length as an int.
    buf.put((byte) 1).put((byte) 0).putShort((short) 0).putInt(length);
    buf.putInt(ssids * ZOSHyperswapResponsePacket.HSRP_ELEMENT_LENGTH).putInt(ssids);
    // The long 42 is what the first test expects back from getRequestToken. The session name is
    // padded to 16 characters.
    buf.putLong(7).put("SESSION1        ".getBytes("Cp1047")).putLong(42).putShort(returnCode);
    // The written header fields can end before HSRP_HEADER_LENGTH, so the position jumps to the
    // header's end and the first element starts at its fixed offset.
    buf.position(ZOSHyperswapResponsePacket.HSRP_HEADER_LENGTH);
    for (int ssid = 1; ssid <= ssids; ssid++) {
      int start = buf.position();
      // Element n gets first byte 0x10*n, SSID number n at offset 64 and 0x100*n at offset 72.
      // Element 2 therefore reads back as from-NED byte 0x20 and flags 0x200.
      buf.put(start, (byte) (0x10 * ssid));
      buf.putInt(start + 64, ssid).putInt(start + 72, 0x100 * ssid);
      buf.position(start + ZOSHyperswapResponsePacket.HSRP_ELEMENT_LENGTH);
    }
    int header = buf.position();
    // Only the entry count at offset 36 of the swap-array header is set; every other byte of the
    // header stays zero.
    buf.putInt(header + 36, entries);
    buf.position(header + ZOSHyperswapResponsePacket.HSRA_HEADER_LENGTH);
    // Entries 0 and 1 carry SSID 1 and entry 2 carries SSID 2, so the first pair should get two
    // entries and the second pair one.
    int[] entrySsids = { 1, 1, 2 };
    for (int i = 0; i < entries; i++) {
      int start = buf.position();
      // Offset 12 holds the index, read back by getFlags (2 for the last entry). Byte 56 holds
      // 0xA0 plus the index, which shows up as the first to-NED byte (0xA2 for the last entry).
      buf.putInt(start + 16, entrySsids[i]).putInt(start + 12, i);
      buf.put(start + 56, (byte) (0xA0 + i));
      buf.position(start + ZOSHyperswapResponsePacket.HSRA_ELEMENT_LENGTH);
    }
    return buf.array();
  }

  @Test
  void assignsSwapArrayEntriesToTheirSsid() throws Exception {
    ZOSHyperswapResponsePacket hsrp = new ZOSHyperswapResponsePacket(packet((short) 0));

    assertEquals(42, hsrp.getRequestToken());
    List<HSRPGenericElement> pairs = hsrp.getSsidPairs();
    assertEquals(2, pairs.size());
    assertEquals(0x200, pairs.get(1).getFlags());
    assertEquals(0x20, pairs.get(1).getFromNED()[0]);
    assertEquals(2, pairs.get(0).getSwapArray().size());
    assertEquals(1, pairs.get(1).getSwapArray().size());
    HSRAElement last = pairs.get(1).getSwapArray().get(0);
    assertEquals(2, last.getFlags());
    assertEquals((byte) 0xA2, last.getToNED()[0]);
    assertEquals(3, hsrp.getHsraHeader().getVolumePairs().size());
  }

  @Test
  void aLoadSucceedsOnlyWhenZOSAnsweredWithoutError() throws Exception {
    // No notify comes, so callWait(1) returns after one millisecond and leaves the return code at
    // TIMED_OUT.
    HSIBCommandResult result = new HSIBCommandResult(160, 0, new byte[0]);
    result.callWait(1);
    assertEquals(HSIBCommandResult.TIMED_OUT, result.getReturnCode());
    assertFalse(result.isSuccessfulLoad());

    // The result counts as a successful load only once the return code is 0, a packet is set and
    // the result is finished. Swapping in a packet whose header return code is 8 makes it fail
    // again.
    result.setReturnCode(0);
    result.setHSRP(new ZOSHyperswapResponsePacket(packet((short) 0)));
    result.setFinished(true);
    assertTrue(result.isSuccessfulLoad());
    result.setHSRP(new ZOSHyperswapResponsePacket(packet((short) 8)));
    assertFalse(result.isSuccessfulLoad());
  }
}
