package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This class is a batch command class that is responsible for providing all of the commands necessary in order to 
 * interact with the SVC Remote Copy modify command.
 *
 */
public class ModifyRemoteCopyCommand extends BatchCommand
{

  /**
   * Command String for chrcrelationship command.
   */
  public static String COMMAND_NAME = "chrcrelationship";

  /**
   * Only this value is passed through as given. Any other non-null cycling mode is sent as "none".
   */
  public static String CYCLING_MODE_MULTI = "multi";

  public static String CYCLING_MODE_NONE = "none";
  
  /**
   * Sentinel meaning "send no -cycleperiodseconds". A caller passing -1 as the period gets the
   * same result as not setting it.
   */
  private static int CYCLING_PERIOD_NOT_SPECIFIED = -1;

  /**
   * The null constants below name the unused arguments in the delegating constructors, so each
   * null means "leave this setting out".
   */
  private static String[] NO_CHANGE_VOLUMES_SPECIFIED = null;

  private static String NO_CYCLING_MODE_SPECFIED = null;

  private static String NO_CG_SPECFIED = null;

  private static String[] NO_NEW_NAMES = null;

  private static String CYCLING_MODE_CLI_PARM = "-cyclingmode";

  private static String CYCLING_PERIOD_CLI_PARM = "-cycleperiodseconds";

  private static String MASTER_CHANGE_CLI_PARM = "-masterchange";

  private static String AUX_CHANGE_CLI_PARM = "-auxchange";

  private static String REMOVE_MASTER_CHANGE_CLI_PARM = "-nomasterchange";

  private static String REMOVE_AUX_CHANGE_CLI_PARM = "-noauxchange";
  /** flag indicating that a command will not change change volumes */
  public static int DO_NOT_CHANGE_CHANGE_VOLS = -1;
  /** flag indicating that a command will change master change volumes */
  public static int CHANGE_MASTER_CHANGE_VOLS = 1;
  /** flag indicating that a command will change auxiliary change volumes */
  public static int CHANGE_AUX_CHANGE_VOLS = 2;

  private String[] rcNames = null;

  private String[] newNames = null;

  private String[] changeNames = null;

  private String consistgrp = null;

  private boolean force = false;

  private boolean removeMasterChangeVols = false;

  private boolean removeAuxChangeVols = false;

  private String cycling_mode = null;

  private int cycling_period = CYCLING_PERIOD_NOT_SPECIFIED;

  /**
   * Chooses whether changeNames goes after -masterchange or -auxchange. Any value other than 1 or
   * 2 sends neither.
   */
  private int changevolcommand = DO_NOT_CHANGE_CHANGE_VOLS; 

  /**
   * Constructor for renaming relationships
   * @param rcNames to modify
   * @param newNames to give to these relationships
   */
  public ModifyRemoteCopyCommand(String[] rcNames, String[] newNames)
  {
    // Each public constructor sets one kind of change and passes "not specified" for the rest, so
    // the command carries only that option.
    this(rcNames,newNames,NO_CG_SPECFIED, NO_CHANGE_VOLUMES_SPECIFIED, false, NO_CYCLING_MODE_SPECFIED,CYCLING_PERIOD_NOT_SPECIFIED,false,false,DO_NOT_CHANGE_CHANGE_VOLS);
  }

  /**
   * Constructor for setting the consistgrp of relationships
   * @param rcNames to modify
   * @param consistgrp to add these to
   * @param force used when no consistgrp is given
   */
  public ModifyRemoteCopyCommand(String[] rcNames, String consistgrp, boolean force)
  {
    this(rcNames, NO_NEW_NAMES, consistgrp, NO_CHANGE_VOLUMES_SPECIFIED, force, NO_CYCLING_MODE_SPECFIED,CYCLING_PERIOD_NOT_SPECIFIED,false,false,DO_NOT_CHANGE_CHANGE_VOLS);
  }
  
  /**
   * Constructor for specifying master or auxiliary change volumes
   * @param rcNames to modify
   * @param changevolcommand - alter master (<code>CHANGE_MASTER_CHANGE_VOLS</code>) or auxiliary change volumes (<code>CHANGE_AUX_CHANGE_VOLS</code>)
   * @param changeNames 
   */
  public ModifyRemoteCopyCommand(String[] rcNames, int changevolcommand, String[] changeNames) {
	  // changevolcommand is stored as given. Only CHANGE_MASTER_CHANGE_VOLS and
	  // CHANGE_AUX_CHANGE_VOLS produce a parameter.
	  this(rcNames, NO_NEW_NAMES, NO_CG_SPECFIED, changeNames, false, NO_CYCLING_MODE_SPECFIED,CYCLING_PERIOD_NOT_SPECIFIED,false,false,changevolcommand);
  }

  /**
   * Constructor for specifying the cycling mode
   * @param rcNames to modify
   * @param cycling_mode 
   */
  public ModifyRemoteCopyCommand(String[] rcNames, String cycling_mode) {
	  this(rcNames, NO_NEW_NAMES, NO_CG_SPECFIED, NO_CHANGE_VOLUMES_SPECIFIED, false, cycling_mode,CYCLING_PERIOD_NOT_SPECIFIED,false,false,DO_NOT_CHANGE_CHANGE_VOLS);
  }

  /**
   * Constructor for specifying the cycling period
   * @param rcNames to modify
   * @param cycling_period
   */
  public ModifyRemoteCopyCommand(String[] rcNames, int cycling_period) {
	  this(rcNames, NO_NEW_NAMES, NO_CG_SPECFIED, NO_CHANGE_VOLUMES_SPECIFIED, false, NO_CYCLING_MODE_SPECFIED, cycling_period,false,false,DO_NOT_CHANGE_CHANGE_VOLS);
  }  

  /**
   * Constructor for removing master or auxiliary change volumes
   * @param rcNames to modify
   * @param removeMasterChangeVols
   * @param removeAuxChangeVolumes
   */
  public ModifyRemoteCopyCommand(String[] rcNames, boolean removeMasterChangeVols, boolean removeAuxChangeVolumes) {
	  this(rcNames, NO_NEW_NAMES, NO_CG_SPECFIED, NO_CHANGE_VOLUMES_SPECIFIED, false, NO_CYCLING_MODE_SPECFIED,CYCLING_PERIOD_NOT_SPECIFIED,removeMasterChangeVols,removeAuxChangeVolumes,DO_NOT_CHANGE_CHANGE_VOLS);
  }  

  private ModifyRemoteCopyCommand(String[] rcNames, String[] newNames, String consistgrp, String[] changeNames, boolean force, String cycling_mode, int cycling_period, boolean removeMasterChangeVols, boolean removeAuxChangeVols, int changevolcommand)
  {
    this.rcNames = rcNames;
    this.newNames = newNames;
    this.consistgrp = consistgrp;
    this.changeNames = changeNames;
    this.force = force;
    this.cycling_mode = cycling_mode;
    this.cycling_period = cycling_period;
    this.removeMasterChangeVols = removeMasterChangeVols;
    this.removeAuxChangeVols = removeAuxChangeVols;
    this.changevolcommand = changevolcommand;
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

    // The order of the following parameters should match the documentation for chrcrelationship.

    //    [-name name]
    if (newNames != null && newNames.length > 0) {
    	scriptGenerator.addParameter("-name",newNames);
    }
    //    [-(no)masterchange volume_name_1]
    if (changevolcommand == CHANGE_MASTER_CHANGE_VOLS && changeNames.length > 0) {    	
    	// The else-if means one command sets either master or aux change volumes, never both. An
    	// empty changeNames array emits neither.
    	scriptGenerator.addParameter(MASTER_CHANGE_CLI_PARM,changeNames);    	
    } else if (changevolcommand == CHANGE_AUX_CHANGE_VOLS && changeNames.length > 0) {    	
    	scriptGenerator.addParameter(AUX_CHANGE_CLI_PARM,changeNames);
    }
    //    [-consistgrp consist_group_id_name]
    if (consistgrp != null) {
      scriptGenerator.addParameter("-consistgrp",consistgrp);
    } else if (force) {
      // -force is only sent when consistgrp is null. If both are supplied, consistgrp wins and
      // force is dropped.
      scriptGenerator.addParameter("-force");
    }
    //    [-(no)cyclingmode cycling_mode]
    if (cycling_mode != null) {
    	// The comparison is case-sensitive, so "MULTI" or "Multi" is sent as "none".
    	if (CYCLING_MODE_MULTI.equals(cycling_mode)) {
        	scriptGenerator.addParameter(CYCLING_MODE_CLI_PARM,CYCLING_MODE_MULTI);
    	} else {
        	scriptGenerator.addParameter(CYCLING_MODE_CLI_PARM,CYCLING_MODE_NONE);    		
    	}
    }
    //    [-cycleperiodseconds cycling_period_seconds]
    if (cycling_period != CYCLING_PERIOD_NOT_SPECIFIED) {
    	// Any value other than -1 is sent as given, including 0.
    	scriptGenerator.addParameter(CYCLING_PERIOD_CLI_PARM,cycling_period);
    }
    
    // The removal flags come after the documented options. Both are emitted when both are true.
    if (removeMasterChangeVols) {
    	scriptGenerator.addParameter(REMOVE_MASTER_CHANGE_CLI_PARM);
    }
    if (removeAuxChangeVols) {
    	scriptGenerator.addParameter(REMOVE_AUX_CHANGE_CLI_PARM);
    }
    // The relationship names go last, as the positional target of the command.
    scriptGenerator.addParameter(rcNames);

    return scriptGenerator.compile();
  }

  /**
   * @return chrcrelationship command.
   */
  public String getCommandName()
  {
    return COMMAND_NAME;
  }

}
