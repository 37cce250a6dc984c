package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.FlashCopyPairResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This class builds the command syntax for copying a vdisk source to a target.
 *
 */
public class StartFlashCopyCommand extends BatchCommand
{
  
  private String[] names = null;

  private boolean prestart = false;

  private boolean isCG = false;

  private boolean restore = false;

  /**
   * Constructor with a single consistency group to start
   * @param name of consistency group
   */
  public StartFlashCopyCommand(String name)
  {
    // The single-name form treats the name as a consistency group (isCG true), with no -prep and
    // no -restore.
    this(name, false, false);
  }

  public StartFlashCopyCommand(String[] names)
  {
    // The array form always treats the names as maps, never as groups.
    this(names, false);
  }

  public StartFlashCopyCommand(String name, boolean prestart, boolean restore)
  {
    // Every single-name constructor sets isCG to true.
    this(new String[] {name}, prestart, true, restore);
  }

  public StartFlashCopyCommand(String[] names, boolean prestart)
  {
    this(names, prestart, false, false);
  }

  /**
   * Full constructor
   * @param names of maps, or consistgrp
   * @param prestart true for prestart
   * @param isCG
   * @param restore the target
   */

  public StartFlashCopyCommand(String[] names, boolean prestart, boolean isCG, boolean restore)
  {
    this.names = names;
    this.prestart = prestart;
    this.isCG = isCG;
    this.restore = restore;
  }

  /**
   * Gives a bit of meaning to the results from the CLI command invocation
   * @param cmdIndex of which command this is in the batch request
   * @param objectId from the BATCH operationId
   * @param errorCode from the CLI command return
   * @param outputMessage from the CLI command return
   * @return FlashCopy command result
   */
  public CommandResult specificCreateCommandResult(int cmdIndex, String objectId, String errorCode, String outputMessage)
  {
    // Result i is labelled with names[i], so cmdIndex must stay within the bounds of names.
    return new FlashCopyPairResult(errorCode, names[cmdIndex], outputMessage);
  }

  /**
   * Generates the command strings to be sent to the SVC
   * @param env
   * @return command strings to send to CLI
   */
  public String[] getCommandStrings(CLIEnvironment env)
  {
	  ScriptletGenerator generator; 
	if (isCG) {
		generator = new ScriptletGenerator(env, "svctask startfcconsistgrp");
	} else {
		generator = new ScriptletGenerator(env, "svctask startfcmap");
	}

    if (prestart) {
      // The option order is -prep, then -restore, then the names.
      generator.addParameter("-prep");
    }

    if (restore) {
      generator.addParameter("-restore");
    }
    
    generator.addParameter(names);
    

    return generator.compile();
  }

  /**
   * Get the command name for this command
   * @return command name for this command
   */
  public String getCommandName()
  {
    // This must agree with the command chosen in getCommandStrings for the same isCG value.
    if (isCG) {
		return "startfcconsistgrp";
	} else {
		return "startfcmap";
	}
  }

}
