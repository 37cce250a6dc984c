package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.VDiskCommandResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>CreateVDiskCommand</code> class creates an SAN Volume
 * Controller command <b>svctask mkvdisk</b> that creates a vdisk on the SAN
 * Volume Controller.
 * <p>
 * <b>Syntax </b><br>
 * <b>svctask mkvdisk -mdiskgrp id|name -iogrp id|name -size disk_size
 * [-protocol FC|iSCSI] [-managestate managed|image|unmanaged]
 * [-unitmb|-unitgb|-unittb|-unitpb] [-id id] [-name name] </b>
 * 
 */
public class CreateVDiskCommand extends BatchCommand {

  private int mdiskGrpID;

  private int ioGrpID;

  /**
   * A size in MB. Zero is accepted because only negative values are rejected.
   */
  private int sizeInMB;

  /**
   * One name per vdisk. Results look names up by cmdIndex.
   */
  private String[] volumeName;

  /**
   * Creates a new <code>CreateVDiskCommand</code> object.
   * 
   * @param mdiskGrpID
   *          the mdisk group id
   * @param ioGrpID
   *          the io group id
   * @param sizeInMB
   *          the total size in MB for the vdisk. Must be non-negative.
   * @param volumeName
   *          the name to assign to the new vdisk. Must supply at least 1 value.
   */
  public CreateVDiskCommand(int mdiskGrpID, int ioGrpID, int sizeInMB,
      String[] volumeName) {
    // The integer checks run before the name checks, so a negative id is reported even when
    // volumeName is also null.
    super();

    if (mdiskGrpID < 0 || ioGrpID < 0 || sizeInMB < 0) {
      throw new IllegalArgumentException(
          "Invalid integer value present. Values must be non-negative");
    }

    this.mdiskGrpID = mdiskGrpID;
    this.ioGrpID = ioGrpID;
    this.sizeInMB = sizeInMB;

    // Null and empty arrays are rejected here, so specificCreateCommandResult can always index
    // volumeName.
    if (volumeName == null) {
      throw new IllegalArgumentException(
          "Must supply non-null value for parameter: " + "volumeName");
    }
    if (volumeName.length == 0) {
      throw new IllegalArgumentException(
          "Must supply at least 1 value for paramenter: " + "volumeName");
    }

    this.volumeName = volumeName;
  }

  /**
   * cmdIndex must be below volumeName.length. The name at that index is reported with the parsed
   * vdisk identifier.
   */
  public CommandResult specificCreateCommandResult(int cmdIndex,
      String vdiskIdentifier, String errorCode, String cliMessage) {
    return new VDiskCommandResult(errorCode, vdiskIdentifier, cliMessage,
        volumeName[cmdIndex]);
  }

  public String getCommandName() {
    return "mkvdisk";
  }

  public String[] getCommandStrings(CLIEnvironment environment) {

    ScriptletGenerator generator = new ScriptletGenerator(environment,
        "svctask mkvdisk");

    // Ids and size are boxed, so the generator receives Integer values and not strings.
    generator.addParameter("-mdiskgrp", Integer.valueOf(mdiskGrpID));
    generator.addParameter("-iogrp", Integer.valueOf(ioGrpID));
    generator.addParameter("-size", Integer.valueOf(sizeInMB));

    generator.addParameter("-name", volumeName);

    return generator.compile();
  }

}
