/*
 * Checks how CCWReturn exposes sense data. A response of 256 blocks of 32 bytes holds one block
 * per device address, and an all-zero block counts as success. A single 32-byte response holds the
 * sense of its one device, whatever address is asked. ControlUnitSense refuses data of another
 * format or of the wrong length.
 */
package com.ibm.ess.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;

import org.junit.jupiter.api.Test;

class CCWReturnTest {

  @Test
  void commandResponseHoldsSensePerDeviceAddress() throws Exception {
    // 256 addresses times 32 bytes; the block for address n starts at n * 32, so address 5 starts
    // at byte 160.
    byte[] response = new byte[256 * 32];
    // Bytes 7 and 8 of address 5's block form the reason code 0x0FB6 read below. Address 4's block
    // stays zero and counts as successful.
    response[5 * 32 + 7] = 0x0F;
    response[5 * 32 + 8] = (byte) 0xB6;
    CCWReturn result = new CCWReturn(1, response);

    assertTrue(result.volumeSuccessful(4));
    assertFalse(result.volumeSuccessful(5));
    assertEquals(0x0FB6, new ControlUnitSense(result.getSenseData(5)).getReasonCode());
    // The string groups four bytes per part, so the second part ends with byte 7 (0f) and the
    // third begins with byte 8 (b6).
    assertTrue(result.getSenseDataString(5).startsWith("00000000-0000000f-b6000000"));
    // With 0 as the first argument, no sense data is returned, even though address 5's block is
    // set.
    assertNull(new CCWReturn(0, response).getSenseData(5));
  }

  @Test
  void queryResponseHoldsTheSenseOfItsDevice() {
    byte[] sense = new byte[32];
    sense[0] = (byte) 0x80;
    CCWReturn result = new CCWReturn(1, sense);
    // With only one 32-byte block, any address (200 here) reads that block.
    assertFalse(result.volumeSuccessful(200));
    assertEquals((byte) 0x80, result.getSenseData(200)[0]);
  }

  @Test
  void senseOutsideTheControlUnitFormatIsRefused() {
    byte[] essni = new byte[32];
    essni[0] = (byte) 0xEC;
    essni[1] = (byte) 0xFE;
    essni[2] = (byte) 0xDC;
    essni[3] = (byte) 0xAD;
    // Data with these leading bytes is not in the control-unit format, so reading its reason code
    // throws.
    assertThrows(UnknownSenseFormatException.class, () -> new ControlUnitSense(essni).getReasonCode());
    // Eight bytes is shorter than one 32-byte block, and here the constructor itself throws.
    assertThrows(IllegalArgumentException.class, () -> new ControlUnitSense(new byte[8]));
  }
}
