package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.util.Arrays;

/**
 * The 16-byte token a z/OS agent echoes in the reply to a request, to match the two.
 */
public class UserToken {

  public static final int LENGTH = 16;

  private final byte[] token;

  public UserToken(byte[] token) {
    this.token = Arrays.copyOf(token, LENGTH);
  }

  public byte[] getByteArray() {
    return token.clone();
  }

  public boolean equals(Object obj) {
    return obj instanceof UserToken && Arrays.equals(token, ((UserToken) obj).token);
  }

  public int hashCode() {
    return Arrays.hashCode(token);
  }

  public String toString() {
    return ByteArrayConverter.buildByteArrayString(token);
  }
}
