package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * A reply of a z/OS agent: a 36-byte header, then the reply data. The header holds the eye
 * catcher "TOH" (Cp1047), the version, the length of the packet, the function code, the user
 * token of the request, the return code and a reserved int (ints are 4 bytes, high byte first).
 */
public class BHIMYTOH {

  public static final String EYECATCHER = "TOH";
  public static final int HEADER_SIZE = 36;

  private final int functionCode;
  private final UserToken userToken;
  private final int returnCode;
  private final byte[] data;

  /**
   * @param packet the whole packet, header included
   */
  public BHIMYTOH(byte[] packet) {
    this.functionCode = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(8, packet);
    this.userToken = new UserToken(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(12, UserToken.LENGTH, packet));
    this.returnCode = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(28, packet);
    this.data = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(HEADER_SIZE, packet.length - HEADER_SIZE,
        packet);
  }

  /**
   * @return the length of the packet as its first 8 bytes give it
   */
  public static int getPacketLength(byte[] start) {
    return ByteArrayConverter.buildByteArrayFromPortionOfByteArray(4, start);
  }

  public int getFunctionCode() {
    return functionCode;
  }

  public UserToken getUserToken() {
    return userToken;
  }

  public int getReturnCode() {
    return returnCode;
  }

  public boolean hasData() {
    return data.length > 0;
  }

  public byte[] getData() {
    return data;
  }

  public String toString() {
    return "BHIMYTOH[fc=" + functionCode + ", rc=" + returnCode + ", data=" + data.length + ", token=" + userToken
        + "]";
  }
}
