package com.ibm.ess.api.client.zos.ip;

/**
 * A packet sent to a z/OS agent, as the bytes that go on the wire.
 */
public interface InputPacket {

  byte[] getArray();
}
