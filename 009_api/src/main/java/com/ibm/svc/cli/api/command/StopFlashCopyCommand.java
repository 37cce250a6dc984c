package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.FlashCopyPairResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This class builds the command syntax for stopping FlashCopy maps or consistency groups.
 *
 */
public class StopFlashCopyCommand extends BatchCommand
{
  
  private String[] mapNames = null;

  private boolean isCG = false;

  private boolean force = false;

  /**
   * Constructor for a consistencyGroup named consistgrp.
   * @param consistgrp to stop
   * @param force
   */
  public StopFlashCopyCommand(String consistgrp, boolean force)
  {
    // A group is passed as a one-element array with isCG true, so cmdIndex 0 labels its result.
    this(new String[] {consistgrp}, force, true);
  }

  /**
   * Constructor for multiple map names.
   * @param mapNames
   * @param force
   */
  public StopFlashCopyCommand(String[] mapNames, boolean force)
  {

    this(mapNames, force, false);

  }


  /**
   * The argument order is force, then isCG. Both are booleans, so swapping them still compiles but
   * sends the wrong command or flag.
   */
  public StopFlashCopyCommand(String[] mapNames, boolean force, boolean isCG)
  {

    this.mapNames = mapNames;

    this.force = force;

    this.isCG = isCG;

  }


  /**
   * Build a mapping utility between command strings and specific command results
   * @param cmdIndex
   * @param objectIdentifier
   * @param errorCode
   * @param outputMessage
   * @return command result
   */
  public CommandResult specificCreateCommandResult(int cmdIndex, String objectIdentifier, String errorCode, String outputMessage)
  {
    // Result i is labelled with mapNames[i], so cmdIndex must stay within the bounds of mapNames.
    return new FlashCopyPairResult(errorCode, mapNames[cmdIndex], outputMessage);
  }

  /**
   * Generates the command strings to be sent to the SVC
   * @param env
   * @return command strings to send to CLI
   */
  public String[] getCommandStrings(CLIEnvironment env)
  {
    //svctask stopfcmap [-force] myMapName
    //svctask stopfcconsistgrp [-force] myConistGrpName

	  ScriptletGenerator generator;
	  if (isCG) {
		  generator = new ScriptletGenerator(env, "svctask stopfcconsistgrp");
	  } else {
		  generator = new ScriptletGenerator(env, "svctask stopfcmap");
	  }

	  if (force) {
		  // -force is the only option this class sends, and it comes before the names.
		  generator.addParameter("-force");
	  }

      generator.addParameter(mapNames);
     
    return generator.compile();
  }

  /**
   * Gets a specific command name for this StopFlashCopyCommand
   * @return command name for command
   */
  public String getCommandName()
  {
	// This must agree with the command chosen in getCommandStrings for the same isCG value.
	if (isCG) {
		return "stopfcconsistgrp";
	} else {
		return "stopfcmap";
	}
  }

}
