package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>ModifyPartnershipCommand</code> class creates the SVC command
 * <b>chpartnership</b>
 * 
 * This command is used to modify the bandwidth of the partnership.
 * <p>
 * <b>Syntax </b><br>
 * <b>svctask chpartnership -bandwidth bandwidthLimit cluster</b>
 * 
 */

public class ModifyPartnershipCommand extends BatchCommand {

  private String remoteCluster = null;
  
  /**
   * No range check is made. Whatever value was given, including a negative one, is sent.
   */
  private int bandwidth = -1;

  public ModifyPartnershipCommand(String remoteCluster, int bandwidth) {
    super();
    this.remoteCluster = remoteCluster;
    this.bandwidth  = bandwidth;
  }

  /**
   * A plain CommandResult built from the parsed identifier.
   */
  public CommandResult specificCreateCommandResult(int cmdIndex,
      String objectId, String errorCode, String outputMessage) {
    return new CommandResult(errorCode, objectId, outputMessage);
  }

  public String[] getCommandStrings(CLIEnvironment env) {

    ScriptletGenerator scriptGenerator = new ScriptletGenerator(env,
        "svctask chpartnership");
    // -bandwidth is always emitted, and it comes before the cluster because the cluster is
    // positional.
    scriptGenerator.addParameter("-bandwidth", Integer.toString(bandwidth));
    scriptGenerator.addParameter(remoteCluster);
    return scriptGenerator.compile();
  }

  public String getCommandName() {
    return "chpartnership";
  }

}
