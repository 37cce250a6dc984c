package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.zos.ZOSSDMConstants;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

/**
 * A request to a z/OS agent: a 36-byte header, then the input bytes of the request's buffer. The
 * header holds the eye catcher "TIH" (Cp1047), the version, the length of the packet, the
 * function code, the user token, the length of the buffer the reply may fill, and the number of
 * input bytes (ints are 4 bytes, high byte first).
 */
public class BHIMYTIH implements InputPacket {

  public static final String EYECATCHER = "TIH";
  public static final int VERSION = 1;
  public static final int HEADER_SIZE = 36;

  private final byte[] array;
  private final int functionCode;
  private final UserToken userToken;

  /**
   * @param data the buffer of the request; its first inputLen bytes are sent
   * @param functionCode the function (ZOSSDMConstants.FC_*)
   * @param bufLen the length of the buffer the reply may fill
   * @param inputLen the number of input bytes in the buffer
   * @param userToken the 16 bytes of the user token
   */
  public BHIMYTIH(byte[] data, int functionCode, int bufLen, int inputLen, byte[] userToken)
      throws UnsupportedEncodingException {
    this.functionCode = functionCode;
    this.userToken = new UserToken(userToken);
    int length = Math.max(0, Math.min(inputLen, data.length));
    array = new byte[HEADER_SIZE + length];
    byte[] eyecatcher = EYECATCHER.getBytes("Cp1047");
    System.arraycopy(eyecatcher, 0, array, 0, eyecatcher.length);
    array[3] = VERSION;
    put(array.length, 4);
    put(functionCode, 8);
    System.arraycopy(this.userToken.getByteArray(), 0, array, 12, UserToken.LENGTH);
    put(bufLen, 28);
    put(length, 32);
    System.arraycopy(data, 0, array, HEADER_SIZE, length);
  }

  private void put(int value, int index) {
    System.arraycopy(ByteArrayConverter.buildByteArrayFromInteger(value), 0, array, index, 4);
  }

  public int getFunctionCode() {
    return functionCode;
  }

  public UserToken getUserToken() {
    return userToken;
  }

  /**
   * @return true for a request whose reply comes only when there is something to report (getting
   *         the HyperSwap results), so that its sender waits without a time limit
   */
  public boolean isBlocking() {
    return functionCode == ZOSSDMConstants.FC_HS_GET_RESULTS;
  }

  public byte[] getArray() {
    return array;
  }

  public String toString() {
    return "BHIMYTIH[fc=" + functionCode + ", length=" + array.length + ", token=" + userToken + "]";
  }
}
