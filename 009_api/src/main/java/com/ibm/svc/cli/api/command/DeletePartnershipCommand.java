package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>DeletePartnershipCommand</code> class creates the SVC command
 * <b>rmpartnership</b>
 * 
 * This command is used to delete the partnership with a remote cluster.
 * <p>
 * <b>Syntax </b><br>
 * <b>svctask rmpartnership remoteCluster</b>
 * 
 */
public class DeletePartnershipCommand extends BatchCommand {

  /**
   * Passed as the only positional argument, with no null or empty check.
   */
  private String remoteCluster = null;

  public DeletePartnershipCommand(String remoteCluster) {
    super();
    this.remoteCluster = remoteCluster;
  }

  /**
   * A plain CommandResult, because a partnership has no more specific result type here.
   */
  public CommandResult specificCreateCommandResult(int cmdIndex,
      String objectIdentifier, String errorCode, String message) {
    return new CommandResult(errorCode, objectIdentifier, message);

  }

  /**
   * No -force or other flag is ever added, so the command always has the form "svctask
   * rmpartnership <remoteCluster>".
   */
  public String[] getCommandStrings(CLIEnvironment env) {
    ScriptletGenerator scriptGenerator = new ScriptletGenerator(env,
        "svctask rmpartnership");
    scriptGenerator.addParameter(remoteCluster);
    return scriptGenerator.compile();
  }

  public String getCommandName() {
    return "rmpartnership";
  }

}
