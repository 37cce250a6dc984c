package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This class builds the command syntax for switching the primary of remote copy relationships or consistency groups.
 *
 */
public class SwitchRemoteCopyCommand extends BatchCommand
{

  
  private String[] rcNames = null;

  private boolean direction = true;

  private boolean isCG = false;

  /**
   * Constructor with a single pair to switch
   * @param rcName to switch
   * @param isCG
   * @param direction
   */
  public SwitchRemoteCopyCommand(String rcName, boolean isCG, boolean direction)
  {
    // A single name is wrapped in a one-element array. isCG alone decides whether it is read as a
    // group or a relationship.
    this(new String[] {rcName}, isCG, direction);
  }

  /**
   * The argument order is isCG, then direction. Both are booleans, so swapping them still compiles
   * but changes the command or the primary.
   */
  public SwitchRemoteCopyCommand(String[] rcNames, boolean isCG, boolean direction)
  {
    this.rcNames = rcNames;
    this.isCG = isCG;
    this.direction = direction;
  }

  /**
   * Build a mapping utility between command strings and specific command results
   * @param cmdIndex of the specific command in a batch call
   * @param objectIdentifier from the batch operation
   * @param errorCode from the CLI
   * @param outputMessage from the CLI
   * @return command result
   */
  public CommandResult specificCreateCommandResult(int cmdIndex, String objectIdentifier, String errorCode, String outputMessage)
  {
    // Unlike the other commands, the result is labelled with the batch objectIdentifier, and
    // cmdIndex is not used.
    return new CommandResult(errorCode,objectIdentifier,outputMessage);
  }

  /**
   * Generates the command strings to be sent to the SVC
   * @param env
   * @return command strings to send to CLI
   */
  public String[] getCommandStrings(CLIEnvironment env)
  {
    //svctask switchrcrelationship [-force] -primary master|aux rc0[:rc1[:...]]
    //svctask switchrcconsistgrp [-force] -primary master|aux myConistGrpName
	  ScriptletGenerator generator;
	  if (isCG) {
		  generator = new ScriptletGenerator(env, "svctask switchrcconsistgrp");
	  } else {
		  generator =  new ScriptletGenerator(env, "svctask switchrcrelationship");   
	  }

	  // -primary is always sent. -force appears in the usage lines but is never added by this
	  // class.
	  if (direction) {
		  generator.addParameter("-primary", "master");
	  }
	  else {
		  generator.addParameter("-primary", "aux");
	  }

      // The names go last, after -primary.
      generator.addParameter(rcNames);
    return generator.compile();
  }

  /**
   * Gets a specific command name for this SwitchRemoteCopyCommand
   * @return command name for this command
   */
  public String getCommandName()
  {
	if (isCG) {
		return "switchrcconsistgrp";
	} else {
		return "switchrcrelationship";
	}
  }

}
