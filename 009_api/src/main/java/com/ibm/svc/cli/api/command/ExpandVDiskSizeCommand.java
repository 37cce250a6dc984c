package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.VDiskCommandResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>ExpandVDiskSizeCommand</code> class expands virtual disk size on
 * the SAN Volume Controller. Using the SVC command <b>expandvdisksize</b>, you
 * can increase the virtual disk size by the specified amount.
 * <p>
 * <b>Synatax </b><br>
 * <b> expandvdisksize [ -unitmb | -unitgb | -unittb | -unitpb ]
 * [ { -size size } |{ -rsize rsize } ] [ -force ] vdiskID | vdiskName
 * 
 */
public class ExpandVDiskSizeCommand extends BatchCommand {

  private int[] volumeIDs;

  private int vDiskSize;

  /**
   * Creates a new <code>ExpandVDiskSizeCommand</code> object.
   * 
   * @param volumeIDs
   *          a array of volumeIDs (ints) to use as target vdisk for expansion.
   *          Must not be empty or contain negative values.
   * @param vDiskSize
   *          the size passed as <code>-size</code>. Must be greater than 0.
   */
  public ExpandVDiskSizeCommand(int[] volumeIDs, int vDiskSize) {
    super();
    // These checks guarantee at least one id and no negatives. Zero is allowed as an id.
    if (volumeIDs == null) {
      throw new IllegalArgumentException(
          "Volume ID array cannot be null.");
    }
    if (volumeIDs.length == 0) {
      throw new IllegalArgumentException(
          "Volume ID array cannot be empty.");
    }
    for (int vol : volumeIDs) {
      if (vol < 0) {
        throw new IllegalArgumentException("Volume ID cannot be negative.");
      }
    }
    this.volumeIDs = volumeIDs;

    // Unlike the ids, the size must be strictly positive, so 0 is rejected.
    if (vDiskSize <= 0) {
      throw new IllegalArgumentException(
          "Volume size cannot be negative or zero");
    }
    this.vDiskSize = vDiskSize;
  }

  /**
   * The ids are ints, so the reported name is their decimal string. For example, 17 becomes "17".
   */
  public CommandResult specificCreateCommandResult(int cmdIndex,
      String vDiskIdentifier, String errorCode, String cliMessage) {
    return new VDiskCommandResult(errorCode, vDiskIdentifier, cliMessage,
        Integer.toString(volumeIDs[cmdIndex]));
  }

  public String getCommandName() {
    return "expandvdisksize";
  }

  public String[] getCommandStrings(CLIEnvironment env) {
    // Built from getCommandName so the scriptlet and the reported name cannot drift apart.
    ScriptletGenerator generator = new ScriptletGenerator(env, "svctask "
        + getCommandName());
    // -size is added before the positional vdisk ids, as the syntax requires.
    generator.addParameter("-size", Integer.valueOf(vDiskSize));
    // The ids are converted to strings for the generator. For example, {3, 17} becomes {"3",
    // "17"}.
    String[] volIDs = new String[volumeIDs.length];
    for (int i = 0; i < volumeIDs.length; i++) {
      volIDs[i] = Integer.toString(volumeIDs[i]);
    }
    generator.addParameter(volIDs);
    return generator.compile();
  }
}
