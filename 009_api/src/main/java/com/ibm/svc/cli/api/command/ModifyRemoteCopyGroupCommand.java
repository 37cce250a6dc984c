package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This class is a batch command class that is responsible for providing all of the commands necessary in order to 
 * interact with the SVC Remote Copy consistency group modify command.
 *
 */
public class ModifyRemoteCopyGroupCommand extends BatchCommand
{

  /**
   * Command String for chrcconsistgrp command.
   */
  public static String COMMAND_NAME = "chrcconsistgrp";

  public static String CYCLING_MODE_MULTI = "multi";

  public static String CYCLING_MODE_NONE = "none";
  
  /**
   * Sentinel meaning "send no -cycleperiodseconds". Passing -1 as a period has the same effect as
   * not setting one.
   */
  private static int CYCLING_PERIOD_NOT_SPECIFIED = -1;

  private static String CYCLING_MODE_CLI_PARM = "-cyclingmode";

  private static String CYCLING_PERIOD_CLI_PARM = "-cycleperiodseconds";

  private String consistgrp = null;

  private String cycling_mode = null;

  private int cycling_period = CYCLING_PERIOD_NOT_SPECIFIED;

  

  /**
   * Constructor for specifying cycling mode
   * @param consistgrp to modify
   * @param cycling_mode 
   */
  public ModifyRemoteCopyGroupCommand(String consistgrp, String cycling_mode) {
	  this(consistgrp, cycling_mode, CYCLING_PERIOD_NOT_SPECIFIED);
  }

  /**
   * Constructor for specifying cycling period
   * @param consistgrp to modify
   * @param cycling_period
   */
  public ModifyRemoteCopyGroupCommand(String consistgrp, int cycling_period) {
	  // A null cycling mode leaves -cyclingmode out, so only the period is sent.
	  this(consistgrp, null, cycling_period);
  }  

  private ModifyRemoteCopyGroupCommand(String consistgrp, String cycling_mode, int cycling_period)
  {
    this.consistgrp = consistgrp;
    this.cycling_mode = cycling_mode;
    this.cycling_period = cycling_period;
  }



  /**
   * Create the CommandResult for this command
   * @param cmdIndex
   * @param objectId
   * @param errorCode
   * @param outputMessage
   * @return command result
   */
  public CommandResult specificCreateCommandResult(int cmdIndex, String objectId, String errorCode, String outputMessage)
  {
    return new CommandResult(errorCode, objectId, outputMessage);
  }

  /**
   * Generates the command strings to be sent to the SVC
   * @param env
   * @return commands for the CLI
   */
  public String[] getCommandStrings(CLIEnvironment env)
  {
    ScriptletGenerator scriptGenerator = new ScriptletGenerator(env, "svctask "+COMMAND_NAME);

    // The order of the following parameters should match the documentation for chrcconsistgrp.
    //    [-(no)cyclingmode cycling_mode]
    if (cycling_mode != null) {
    	// The comparison is case-sensitive. Every non-null value other than "multi" is sent as
    	// "none".
    	if (CYCLING_MODE_MULTI.equals(cycling_mode)) {
        	scriptGenerator.addParameter(CYCLING_MODE_CLI_PARM,CYCLING_MODE_MULTI);
    	} else {
        	scriptGenerator.addParameter(CYCLING_MODE_CLI_PARM,CYCLING_MODE_NONE);    		
    	}
    }
    //    [-cycleperiodseconds cycling_period_seconds]
    if (cycling_period != CYCLING_PERIOD_NOT_SPECIFIED) {
    	scriptGenerator.addParameter(CYCLING_PERIOD_CLI_PARM,cycling_period);
    }    
    // The group name goes last, after all options, as the positional target.
    scriptGenerator.addParameter(consistgrp);

    return scriptGenerator.compile();
  }

  /**
   * @return chrcconsistgrp command.
   */
  public String getCommandName()
  {
    return COMMAND_NAME;
  }

}
