package com.ibm.ess.api.query;

import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.LSSCCWBuffer;

/**
 * A query of one or more devices of one LSS, one ReadSubSystemDataCCW per device, sent as one
 * buffer. The subclass builds the CCWs and sets them.
 */
public abstract class ReadSubSystemData extends LSSCCWBuffer {

  private final int deviceType;
  private final int logicalSubsystem;

  /**
   * @throws CommandCreationException if the device addresses are null
   */
  public ReadSubSystemData(int[] options, int deviceType, int logicalSubsystem, int[] volumeIDs)
      throws CommandCreationException {
    super(options, volumeIDs);
    this.deviceType = deviceType;
    this.logicalSubsystem = logicalSubsystem;
  }

  public int getDeviceType() {
    return deviceType;
  }

  @Override
  public int getLSSNumber() {
    return logicalSubsystem;
  }
}
