package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.FlashCopyPairResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This class prepares FlashCopy maps or consistency groups.
 *
 */
public class PrepareFlashCopyCommand extends BatchCommand
{

  
  private String[] mapNames = null;

  private boolean isCG = false;

  /**
   * Standard constructor
   * @param consistgrp to be prepared
   */
  public PrepareFlashCopyCommand(String consistgrp)
  {
    // A single name is wrapped in a one-element array, so command generation and result lookup
    // share one path. cmdIndex 0 maps to this name.
    this(new String[] {consistgrp}, true);
  }

  /**
   * Constructor to prepare individual maps
   * @param fcmaps to be prepared
   */
  public PrepareFlashCopyCommand(String[] fcmaps)
  {
    this(fcmaps, false);
  }

  /**
   * Constructor to either prepare 1 cg or do 1 fcmap prepare
   * @param consistgrp
   * @param isCG
   */
  public PrepareFlashCopyCommand(String consistgrp, boolean isCG)
  {
    this(new String[] {consistgrp}, isCG);
  }


  /**
   * isCG decides whether the names are read as consistency groups or maps, which selects
   * prestartfcconsistgrp or prestartfcmap.
   */
  public PrepareFlashCopyCommand(String[] fcmaps, boolean isCG)
  {

    this.mapNames = fcmaps;

    this.isCG = isCG;

  }


  /**
   * Build the command result for this stage in the batch process
   * @param cmdIndex of command
   * @param objectId from batch id/operation id
   * @param errorCode from CLI
   * @param outputMessage from CLI
   * @return command result
   */
  public CommandResult specificCreateCommandResult(int cmdIndex, String objectId, String errorCode, String outputMessage)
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
	  ScriptletGenerator generator;
	  if (isCG) {
		  generator = new ScriptletGenerator(env, "svctask prestartfcconsistgrp");
	  } else {
		  generator = new ScriptletGenerator(env, "svctask prestartfcmap");  
	  }
	  
	  generator.addParameter(mapNames);

    return generator.compile();
  }


  /**
   * Get the command name for this command
   * @return command name for this command
   */
  public String getCommandName()
  {
    // This must name the same command that getCommandStrings builds for the same isCG value.
    if (isCG) {
      return "prestartfcconsistgrp";
    } else {
      return "prestartfcmap";
    }
  }

}
