package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.ConsistencyGroupResult;
import com.ibm.svc.cli.api.command.result.RemoteCopyPairResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This class is a batch command class that is responsible for providing all of the commands necessary in order to 
 * interact with the SVC Remote Copy start command.
 *
 */
public class StartRemoteCopyCommand extends BatchCommand
{

  
  private String[] rcNames = null;

  /** either a consistency Group or null if this command works on a Remote Copy pairing */ 
  private String cgName = null;

  /**
   * true sends "-primary master" and false sends "-primary aux". -primary is always emitted.
   */
  private boolean direction = true;

  private boolean force = false;

  private boolean clean = false;

  /**
   * Constructor for a consistencyGroup named cgName.
   * @param cgName to start
   * @param direction (true for master as primary, false for aux)
   * @param force
   * @param clean - if true adds the -clean parameter
   */
  public StartRemoteCopyCommand(String cgName, boolean direction, boolean force, boolean clean)
  {
    // rcNames stays null here, so every method must take the group path for this instance.
    this.cgName = cgName;
    this.direction = direction;
    this.force = force;
    this.clean = clean;
  }

  /**
   * Constructor for arrays of rcNames
   * @param rcNames to run
   * @param direction
   * @param force
   * @param clean
   */
  public StartRemoteCopyCommand(String[] rcNames, boolean direction, boolean force, boolean clean)
  {
    this.rcNames = rcNames;
    this.direction = direction;
    this.force = force;
    this.clean = clean;
  }

  /**
   * Return a command result specific to remote copy.
   * @param cmdIndex - index of the command in a batch.
   * @param objectIdentifier 
   * @param errorCode
   * @param outputMessage
   * @return CommandResult
   */
  public CommandResult specificCreateCommandResult(int cmdIndex, String objectIdentifier, String errorCode, String outputMessage)
  {
	  // A group result carries cgName for every index. A pair result takes rcNames[cmdIndex].
	  if (cgName != null) {
		  return new ConsistencyGroupResult(errorCode,outputMessage,cgName);
	  } else {
		  return new RemoteCopyPairResult(errorCode, outputMessage, rcNames[cmdIndex]);
	  }
  }

  /**
   * Creates CLI strings for a start remote copy command
   * @param env - CLI environment instance.
   * @return strings that can be passed to CLI.
   */
  public String[] getCommandStrings(CLIEnvironment env)
  {
    // svctask startrcconsistgrp [-primary type] [-force] [-clean] myConsistGrp
    // svctask startrcrelationship [-primary type] [-force] [-clean] rc0[:rc1[:...]]

	ScriptletGenerator scriptGenerator = null;
	
	boolean isCG = false;
	
	// An empty cgName counts as no group, which selects startrcrelationship with rcNames as the
	// target.
	if (cgName != null && !"".equals(cgName)) {
		scriptGenerator = new ScriptletGenerator(env, "svctask startrcconsistgrp"); 
		isCG = true;
	} else {
		scriptGenerator = new ScriptletGenerator(env, "svctask startrcrelationship"); 
		isCG = false;
	}

	if (direction) {
		scriptGenerator.addParameter("-primary", "master");
	}
	else {
		scriptGenerator.addParameter("-primary", "aux");
	}
	
    if (force) {
      scriptGenerator.addParameter("-force");
    }

    if (clean) {
      scriptGenerator.addParameter("-clean");
    }

    // The target goes last, after -primary, -force and -clean.
    if (isCG) {
    	scriptGenerator.addParameter(cgName);
    } else {
    	scriptGenerator.addParameter(rcNames);
    } 

    return scriptGenerator.compile();
  }

  /**
   * @return startrcconsistgrp or startrcrelationship command.
   */
  public String getCommandName()
  {
	// This uses the same test as getCommandStrings, so the name always matches the command that
	// was built.
	if (cgName != null && !"".equals(cgName)) {
		return "startrcconsistgrp";
	} else {
		return "startrcrelationship";
	}
  }

}
