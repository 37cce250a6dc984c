/*
 * Builds the chfcmap command that changes the name, consistency group, copy rate, autodelete
 * setting or force option of one or more FlashCopy mappings. Each public constructor fills only
 * some settings and passes sentinel values for the rest to one private constructor.
 * getCommandStrings adds an option only when its value is not a sentinel, then appends the mapping
 * names last. Results are matched to mappings by command index.
 */
package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.FlashCopyPairResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>ModifyFlashCopyCommand</code> class creates the svc command
 * <b>chfcmap</b>
 * 
 * This command is used to modify the name, consistency group, copy rate or
 * autodelete setting of a FlashCopy mapping.
 * <p>
 * <b>Syntax </b><br>
 * <b>svctask chfcmap  [ -name name ] [ -consistgrp id | name ] [ -copyrate rate ] [ -autodelete ] [ -force ] mapID | mapName</b>
 * 
 */

public class ModifyFlashCopyCommand extends BatchCommand {

  private String[] mapNames = null;

  private String[] newNames = null;

  private String consistgrp = null;

  /**
   * Starts as DONT_MODIFY_COPY_RATE; any value outside MINIMUM_COPY_RATE to MAXIMUM_COPY_RATE is
   * left out of the command.
   */
  private int copyRate = -1;

  private boolean force = false;

  /**
   * Holds one of the AUTODELETE_ constants; only AUTODELETE_YES and AUTODELETE_NO produce an
   * option.
   */
  private int autodelete = -1;

  public final static int AUTODELETE_YES = 1;

  public final static int AUTODELETE_NO = 0;

  public final static int AUTODELETE_DONT_MODIFY = -1;

  public final static int MINIMUM_COPY_RATE = 0;

  public final static int MAXIMUM_COPY_RATE = 150;
  public final static int DONT_MODIFY_COPY_RATE = -1;

  public ModifyFlashCopyCommand(String[] mapNames, int copyRate) {
    this(mapNames, null, null, copyRate, false, AUTODELETE_DONT_MODIFY);
  }

  public ModifyFlashCopyCommand(String[] mapNames, String consistgrp) {
    this(mapNames, null, consistgrp, DONT_MODIFY_COPY_RATE, false, AUTODELETE_DONT_MODIFY);
  }

  public ModifyFlashCopyCommand(String[] mapNames, String consistgrp,
      boolean force) {
    this(mapNames, null, consistgrp, DONT_MODIFY_COPY_RATE, force, AUTODELETE_DONT_MODIFY);
  }

  public ModifyFlashCopyCommand(String[] mapNames, int copyRate, boolean force,
      int autodelete) {
    this(mapNames, null, null, copyRate, force, autodelete);
  }

  public ModifyFlashCopyCommand(String[] mapNames, String consistgrp,
      int copyRate, boolean force, int autodelete) {
    this(mapNames, null, consistgrp, copyRate, force, autodelete);
  }

  public ModifyFlashCopyCommand(String[] mapNames, String[] newNames) {
    this(mapNames, newNames, (String) null, DONT_MODIFY_COPY_RATE, false, AUTODELETE_DONT_MODIFY);
  }

  public ModifyFlashCopyCommand(String[] mapNames, boolean force) {
    this(mapNames, null, (String) null, DONT_MODIFY_COPY_RATE, force, AUTODELETE_DONT_MODIFY);
  }

  /**
   * Every public constructor ends here. It checks no arrays or ranges, so out-of-range copy rates
   * and unknown autodelete values are simply omitted later by getCommandStrings.
   */
  private ModifyFlashCopyCommand(String[] mapNames, String[] newNames,
      String consistgrp, int copyRate, boolean force, int autodelete) {
    this.mapNames = mapNames;
    this.newNames = newNames;
    this.consistgrp = consistgrp;
    this.copyRate = copyRate;
    this.force = force;
    this.autodelete = autodelete;
  }

  public CommandResult specificCreateCommandResult(int cmdIndex,
      String objectIdentifier, String errorCode, String outputMessage) {

    // The result carries the mapping name at the same index; objectIdentifier is not used.
    CommandResult pairResult = new FlashCopyPairResult(errorCode,
        mapNames[cmdIndex], outputMessage);

    return pairResult;
  }

  
  public String[] getCommandStrings(CLIEnvironment env) {
    ScriptletGenerator generator = new ScriptletGenerator(env, "svctask chfcmap");

    if (newNames != null) {
      generator.addParameter("-name", newNames);
    }
    
    // A null or empty group name omits -consistgrp.
    if (consistgrp != null && !"".equals(consistgrp)) {
      generator.addParameter("-consistgrp", consistgrp);
    }

    // For example, 50 adds -copyrate 50, while -1 (DONT_MODIFY_COPY_RATE) or 200 add nothing.
    if (copyRate >= MINIMUM_COPY_RATE && copyRate <= MAXIMUM_COPY_RATE) {
      generator.addParameter("-copyrate", Integer.toString(copyRate));
    }

    if (force) {
      generator.addParameter("-force");
    }
    // Any value other than 1 or 0, including -1, adds no -autodelete option.
    if (autodelete == AUTODELETE_YES) {
      generator.addParameter("-autodelete", "on");
    }
    else if (autodelete == AUTODELETE_NO) {
      generator.addParameter("-autodelete", "off");
    }

    // The mapping names or IDs come last as the positional operands.
    generator.addParameter(mapNames);

    return generator.compile();
  }

  public String getCommandName() {
    return "chfcmap";
  }

}
