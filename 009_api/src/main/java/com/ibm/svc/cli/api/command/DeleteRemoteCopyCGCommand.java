package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.ConsistencyGroupResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>DeleteRemoteCopyCGCommand</code> class creates an SAN Volume
 * Controller command <b>svctask rmrcconsistgrp</b> that deletes an SVC Remote
 * Copy consistency group.
 * <p>
 * <b>Syntax </b><br>
 * <b>svctask rmrcconsistgrp [-force] cgID | cgName </b>
 * 
 */
public class DeleteRemoteCopyCGCommand extends BatchCommand {

  /**
   * Reported back in the result in place of the parsed identifier.
   */
  private String cgName = null;

  private boolean force = false;

  public DeleteRemoteCopyCGCommand(String cgName, boolean force) {
    super();
    this.cgName = cgName;
    this.force = force;
  }

  /**
   * cmdIndex and objectIdentifier are ignored. Every result names the group that was passed in.
   */
  public CommandResult specificCreateCommandResult(int cmdIndex,
      String objectIdentifier, String errorCode, String outputMessage) {

    return new ConsistencyGroupResult(errorCode, outputMessage, cgName);
  }

  public String[] getCommandStrings(CLIEnvironment env) {
    ScriptletGenerator scriptGenerator = new ScriptletGenerator(env,
        "svctask rmrcconsistgrp");
    if (force) {
      scriptGenerator.addParameter("-force");
    }
    // Added after -force so the group id or name stays the trailing positional argument.
    scriptGenerator.addParameter(cgName);
    return scriptGenerator.compile();
  }

  public String getCommandName() {
    return "rmrcconsistgrp";
  }

}
