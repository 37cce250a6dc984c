package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Hands out user tokens that differ within a connection: the time the generator was made and a
 * running number.
 */
public class UserTokenGenerator {

  private final long base = System.currentTimeMillis();
  private long next = 0;

  public synchronized UserToken getNextToken() {
    byte[] token = new byte[UserToken.LENGTH];
    System.arraycopy(ByteArrayConverter.buildByteArrayFromLong(base), 0, token, 0, 8);
    System.arraycopy(ByteArrayConverter.buildByteArrayFromLong(++next), 0, token, 8, 8);
    return new UserToken(token);
  }
}
