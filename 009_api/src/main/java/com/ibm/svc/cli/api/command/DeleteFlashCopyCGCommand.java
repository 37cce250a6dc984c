/*
 * Builds the rmfcconsistgrp command that removes one FlashCopy consistency group by name, with an
 * optional -force, and wraps the outcome in a ConsistencyGroupResult.
 */
package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.ConsistencyGroupResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>DeleteFlashCopyCGCommand</code> class deletes a
 * FlashCopy consistency group.
 * <p>
 * <b>Syntax </b><br>
 * <b>svctask rmfcconsistgrp [-force] cgName</b>
 * 
 */

public class DeleteFlashCopyCGCommand extends BatchCommand {

  private String name = null;

  private boolean force = false;


  public DeleteFlashCopyCGCommand(String name) {
    // Defaults to a non-forced delete.
    this(name, false);
  }

  public DeleteFlashCopyCGCommand(String name, boolean force) {
    super();
    this.name = name;
    this.force = force;
  }

  public CommandResult specificCreateCommandResult(int cmdIndex,
      String objectIdentifier, String errorCode, String cliMessage) {
    // Uses the objectIdentifier passed in rather than the stored name; cmdIndex is not used.
    return new ConsistencyGroupResult(errorCode, cliMessage, objectIdentifier);
  }
  

  public String[] getCommandStrings(CLIEnvironment env) {
    ScriptletGenerator generator = new ScriptletGenerator(env, "svctask rmfcconsistgrp");
    if (force) {
      generator.addParameter("-force");
    }
    // The group name goes last as the positional operand, after any -force option.
    generator.addParameter(name);

    return generator.compile();
  }

  public String getCommandName() {
    return "rmfcconsistgrp";
  }

}
