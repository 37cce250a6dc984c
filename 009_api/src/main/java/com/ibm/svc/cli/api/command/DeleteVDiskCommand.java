package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.VDiskCommandResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>DeleteVDiskCommand</code> class creates the SAN Volume Controller
 * command <b>svctask rmvdisk</b> that deletes virtual disks from the SAN Volume
 * Controller.
 * <p>
 * <b>Syntax </b><br>
 * <b>svctask rmvdisk [ -force ] vdiskID | vdiskName
 * 
 */

public class DeleteVDiskCommand extends BatchCommand {

  /**
   * Ids or names of the vdisks to delete. Results look them up by cmdIndex.
   */
  private String[] volumeIDs;

  /**
   * Creates a new <code>DeleteVDiskCommand</code> object.
   * 
   * @param volumeID
   *          the id or name of the vdisk to delete. Must supply at least 1
   *          value.
   */
  public DeleteVDiskCommand(String[] volumeID) {
    super();
    // Both checks guarantee at least one entry, so volumeIDs[cmdIndex] always has an element at
    // index 0.
    if (volumeID == null) {
      throw new IllegalArgumentException(
          "Must supply non-null value for parameter: " + "volumeName");
    }
    if (volumeID.length == 0) {
      throw new IllegalArgumentException(
          "Must supply at least 1 value for paramenter: " + "volumeName");
    }
    volumeIDs = volumeID;
  }

  public CommandResult specificCreateCommandResult(int cmdIndex,
      String vdiskIdentifier, String errorCode, String cliMessage) {
    return new VDiskCommandResult(errorCode, vdiskIdentifier, cliMessage,
        volumeIDs[cmdIndex]);
  }

  public String getCommandName() {
    return "rmvdisk";
  }

  /**
   * No -force is ever added, even though the syntax allows it.
   */
  public String[] getCommandStrings(CLIEnvironment env) {
    ScriptletGenerator generator = new ScriptletGenerator(env, "svctask rmvdisk");
    generator.addParameter(volumeIDs);
    return generator.compile();
  }
}
