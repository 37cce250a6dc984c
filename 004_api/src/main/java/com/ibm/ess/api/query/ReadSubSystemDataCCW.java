package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * A read subsystem data (query) CCW for one device. The LSS is at byte 2 and the device address at
 * byte 3; bit 0 of byte 1 tells that the device is fixed block. Byte 6 holds the suborder of the
 * query and bytes 7 on its own parameters, which the subclass writes.
 */
public abstract class ReadSubSystemDataCCW extends CCWBuffer {

  /** Length of the CCW when the query gives none. */
  public static final int DEFAULT_TRIM_LENGTH = 32;

  private static final int FIXED_BLOCK_BYTE = 1;
  private static final int FIXED_BLOCK_BIT = 0;
  private static final int LSS_BYTE = 2;
  private static final int DEVICE_ADDRESS_BYTE = 3;

  private final int logicalSubsystem;
  private final int volumeID;

  /**
   * @param trimLength the length of the CCW
   * @param options the options of the query
   * @param deviceType ReadSubSystemOptions.READ_SUBSYSTEM_CKD_VOLUME_ADDRESSED (0) or
   *        READ_SUBSYSTEM_FIXED_BLOCK_VOLUME_ADDRESSED (1)
   * @param logicalSubsystem the LSS of the device
   * @param volumeID the device address in the LSS
   */
  public ReadSubSystemDataCCW(int trimLength, int[] options, int deviceType, int logicalSubsystem, int volumeID) {
    super(1, (byte) 0, options, ByteArrayConverter.buildByteArrayFromInteger(volumeID));
    this.logicalSubsystem = logicalSubsystem;
    this.volumeID = volumeID;
    if (deviceType == ReadSubSystemOptions.READ_SUBSYSTEM_FIXED_BLOCK_VOLUME_ADDRESSED) {
      setBitValue(FIXED_BLOCK_BYTE, FIXED_BLOCK_BIT, true);
    }
    setByteValue(LSS_BYTE, (byte) logicalSubsystem);
    setByteValue(DEVICE_ADDRESS_BYTE, (byte) volumeID);
    trimCCWBuffer(trimLength);
  }

  public ReadSubSystemDataCCW(int[] options, int deviceType, int logicalSubsystem, int volumeID) {
    this(DEFAULT_TRIM_LENGTH, options, deviceType, logicalSubsystem, volumeID);
  }

  @Override
  public int getLSSNumber() {
    return logicalSubsystem;
  }

  /**
   * @return the device address the query is for
   */
  public int getVolumeID() {
    return volumeID;
  }
}
