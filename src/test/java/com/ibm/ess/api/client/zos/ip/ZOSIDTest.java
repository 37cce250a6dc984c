/*
 * Round-trips a ZOSID through its string form. An IP ID named "7" reads back equal and with the
 * same unique name, while the no-argument ID reads back as native and differs from the IP one.
 */
package com.ibm.ess.api.client.zos.ip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ZOSIDTest {

  @Test
  void stringFormNamesTheServerLocationAndReadsBack() {
    ZOSID ip = new ZOSID("7");
    assertEquals("ZOS:IP:7", "ZOS:" + ip.getRepresentation());
    assertTrue(("ZOS:" + ip.getRepresentation()).startsWith(ZOSID.ZOS_IP_HEADER));
    assertEquals(ip, ZOSID.getZOSIDFromString(ip.getRepresentation()));
    assertEquals("7", ZOSID.getZOSIDFromString(ip.getRepresentation()).getUniqueName());
    assertTrue(ZOSID.getZOSIDFromString(new ZOSID().getRepresentation()).isNative());
    assertNotEquals(new ZOSID(), ip);
  }
}
