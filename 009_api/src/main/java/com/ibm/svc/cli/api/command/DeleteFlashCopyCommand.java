package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.FlashCopyPairResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>DeleteFlashCopyCommand</code> class creates the SVC command
 * <b>rmfcmap</b>
 * 
 * This command is used to delete a specified FlashCopy mapping, thus removing
 * the relationship between the source and target vdisks in the mapping.
 * <p>
 * <b>Syntax </b><br>
 * <b>svctask rmfcmap [ -force ] fcmapID | [ -map ] mapName
 * 
 */
public class DeleteFlashCopyCommand extends BatchCommand {

  /**
   * Results are looked up by cmdIndex, so every index used must exist in this array.
   */
  private String[] mapName = null;

  private boolean force = false;

  public DeleteFlashCopyCommand(String[] mapName, boolean force) {
    super();
    this.mapName = mapName;
    this.force = force;
  }

  /**
   * objectIdentifier is ignored. The map is reported by the name it was given at that index.
   */
  public CommandResult specificCreateCommandResult(int cmdIndex,
      String objectIdentifier, String errorCode, String cliMessage) {

    return new FlashCopyPairResult(errorCode, mapName[cmdIndex], cliMessage);
  }


  public String[] getCommandStrings(CLIEnvironment env) {
    ScriptletGenerator generator = new ScriptletGenerator(env, "svctask rmfcmap");
    if (force) {
      generator.addParameter("-force");
    }
    // Map names go last, after -force, to match the positional syntax.
    generator.addParameter(mapName);

    return generator.compile();
  }

  public String getCommandName() {
    return "rmfcmap";
  }
}
