/*
 * Wraps the first 6 bytes of a 64-byte buffer in a request that carries a freshly generated user
 * token. It then builds a reply from the request's first 28 bytes and checks that the reply yields
 * the same token, the function code, its own return code and its data.
 */
package com.ibm.ess.api.client.zos.ip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BHIMYTIHTest {

  @Test
  void aReplyIsMatchedToItsRequestByUserToken() throws Exception {
    UserTokenGenerator generator = new UserTokenGenerator();
    UserToken token = generator.getNextToken();
    assertNotEquals(token, generator.getNextToken());

    byte[] buffer = new byte[64];
    buffer[0] = 9;
    buffer[5] = 7;
    // The arguments are the buffer, function code 25, the buffer length, the 6 bytes to send and
    // the token. The wire form is the header followed by those 6 bytes, with the total length as
    // an int in bytes 4-7.
    BHIMYTIH request = new BHIMYTIH(buffer, 25, buffer.length, 6, token.getByteArray());
    byte[] wire = request.getArray();
    assertEquals(BHIMYTIH.HEADER_SIZE + 6, wire.length);
    assertEquals(wire.length, ByteArrayConverter.buildByteArrayFromPortionOfByteArray(4, wire));
    assertArrayEquals(Arrays.copyOf(buffer, 6), Arrays.copyOfRange(wire, BHIMYTIH.HEADER_SIZE, wire.length));
    assertEquals(token, request.getUserToken());

    byte[] reply = new byte[BHIMYTOH.HEADER_SIZE + 3];
    // Copying the request's first 28 bytes carries the function code and the user token into the
    // reply. Byte 31 gives return code 4, and the first byte after the header starts the 3 data
    // bytes.
    System.arraycopy(wire, 0, reply, 0, 28);
    reply[31] = 4;
    reply[BHIMYTOH.HEADER_SIZE] = 1;
    // The reply's own length replaces the request length copied into bytes 4-7, and
    // getPacketLength reads it back from there.
    System.arraycopy(ByteArrayConverter.buildByteArrayFromInteger(reply.length), 0, reply, 4, 4);
    BHIMYTOH response = new BHIMYTOH(reply);
    assertEquals(reply.length, BHIMYTOH.getPacketLength(reply));
    assertEquals(token, response.getUserToken());
    assertEquals(25, response.getFunctionCode());
    assertEquals(4, response.getReturnCode());
    assertArrayEquals(new byte[] { 1, 0, 0 }, response.getData());
  }
}
