package com.ibm.ess.api.tools;

/**
 * Bit helpers for CCW and response bytes. Bits are numbered the way the storage documentation
 * numbers them: bit 0 is the high-order bit (0x80) and bit 7 the low-order bit (0x01).
 */
public class ByteFunctions {

  /** OR masks, indexed by bit number 0-7. */
  public static final byte[] MASK_BIT_TURN_ON = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

  /** AND masks, indexed by bit number 0-7. */
  public static final byte[] MASK_BIT_TURN_OFF = { 0x7F, (byte) 0xBF, (byte) 0xDF, (byte) 0xEF, (byte) 0xF7,
      (byte) 0xFB, (byte) 0xFD, (byte) 0xFE };

  /**
   * @return true if the given bit (0 = high-order) of the byte is set.
   */
  public static boolean checkBitValue(byte theByte, int bitLocation) {
    return (theByte & MASK_BIT_TURN_ON[bitLocation]) != 0;
  }

  /**
   * @return the byte with the given bit (0 = high-order) set or cleared; the other bits are kept.
   */
  public static byte setByteBitValue(byte theByte, int bitLocation, boolean theValue) {
    if (theValue) {
      return (byte) (theByte | MASK_BIT_TURN_ON[bitLocation]);
    }
    return (byte) (theByte & MASK_BIT_TURN_OFF[bitLocation]);
  }
}
