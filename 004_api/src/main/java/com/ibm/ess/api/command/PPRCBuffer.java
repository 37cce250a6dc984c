package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.PPRCResult;

/**
 * An LSS buffer of PPRC CCWs between a source and a target box. The identifier buffer holds the
 * source device address of each CCW.
 */
public class PPRCBuffer extends LSSCCWBuffer {

  private final String sourceBoxName;
  private final String targetBoxName;

  /**
   * For subclasses, which set the CCWs after building them.
   */
  public PPRCBuffer(int[] options, int[] sourceVolumeID, String sourceBoxName, String targetBoxName,
      boolean shouldThrottle) throws CommandCreationException {
    super(options, sourceVolumeID, shouldThrottle);
    this.sourceBoxName = sourceBoxName;
    this.targetBoxName = targetBoxName;
  }

  /**
   * A buffer of CCWs that are already built, as when a large buffer is split into groups.
   */
  public PPRCBuffer(CCWBuffer[] ccws, int[] options, byte[] identifierBuffer, String sourceBoxName,
      String targetBoxName) {
    super(ccws, options, identifierBuffer);
    this.sourceBoxName = sourceBoxName;
    this.targetBoxName = targetBoxName;
  }

  public String getSourceBoxName() {
    return sourceBoxName;
  }

  public String getTargetBoxName() {
    return targetBoxName;
  }

  /**
   * Checks the source and target device addresses of a pair command: both given, of one length,
   * and not empty.
   */
  protected static void checkPairVolumes(int[] sourceVolumeID, int[] targetVolumeID)
      throws CommandCreationException {
    if (sourceVolumeID == null) {
      throw new CommandCreationException("SourceVolumeID input is null");
    }
    if (targetVolumeID == null) {
      throw new CommandCreationException("TargetVolumeID input is null");
    }
    if (sourceVolumeID.length != targetVolumeID.length) {
      throw new CommandCreationException("SourceVolumeID length (" + sourceVolumeID.length
          + ") is not equal to TargetVolumeID length (" + targetVolumeID.length + ")");
    }
    if (sourceVolumeID.length == 0) {
      throw new CommandCreationException("SourceVolumeID/TargetVolumeID length is zero");
    }
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new PPRCResult(returnCode, responseData);
  }
}
