package com.ibm.ess.api.sense;

import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * The 32 bytes of sense data a control unit returns for a failed CCW. The reason code is the
 * two-byte value in bytes 7 and 8 (for example 0x0F, 0xB6 gives 0x0FB6). Sense data that an ESSNI
 * server built instead starts with the eye catcher 0xECFEDCAD and has no reason code there.
 */
public class ControlUnitSense {

  /** Number of bytes in control unit sense data. */
  public static final int SENSE_LENGTH = 32;

  private static final int REASON_CODE_BYTE = 7;

  private static final byte[] ESSNI_EYE_CATCHER = { (byte) 0xEC, (byte) 0xFE, (byte) 0xDC, (byte) 0xAD };

  private final byte[] sense;

  /**
   * @throws IllegalArgumentException if the data is null or shorter than 32 bytes
   */
  public ControlUnitSense(byte[] senseData) {
    if (senseData == null || senseData.length < SENSE_LENGTH) {
      throw new IllegalArgumentException("Sense data must hold " + SENSE_LENGTH + " bytes: "
          + ByteArrayConverter.buildSenseDataString(senseData));
    }
    this.sense = senseData;
  }

  /**
   * @return the reason code of bytes 7 and 8
   * @throws UnknownSenseFormatException if the sense data is in ESSNI format
   */
  public int getReasonCode() throws UnknownSenseFormatException {
    boolean essni = true;
    for (int i = 0; i < ESSNI_EYE_CATCHER.length; i++) {
      essni &= sense[i] == ESSNI_EYE_CATCHER[i];
    }
    if (essni) {
      throw new UnknownSenseFormatException("ESSNI sense data carries no control unit reason code: "
          + ByteArrayConverter.buildSenseDataString(sense));
    }
    return ((sense[REASON_CODE_BYTE] & 0xFF) << 8) | (sense[REASON_CODE_BYTE + 1] & 0xFF);
  }

  /**
   * @return the unsigned value of the given sense byte
   */
  public int getByte(int index) {
    return sense[index] & 0xFF;
  }
}
