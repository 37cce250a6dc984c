/*
 * Builds the mkrcrelationship command that pairs master volumes with auxiliary volumes on a given
 * cluster, and reports each outcome against its pair. The constructor only stores its arguments.
 * getCommandStrings turns them into scriptlets through ScriptletGenerator.
 * specificCreateCommandResult later uses the command index to look up the matching source and
 * target.
 */
package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.RemoteCopyPairResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>CreateRemoteCopyCommand</code> class creates an SAN Volume
 * Controller command <b>mkrcrelationship</b> that creates a new Remote Copy
 * pair.
 * <p>
 * <b>Syntax </b><br>
 * <b>svctask mkrcrelationship -master vdiskName | vdiskID -aux vdiskName |
 * vdiskID -cluster clusterID | clusterName [ -consistgrp name | id ] [ -sync ]
 * [ -global ]
 * 
 */

public class CreateRemoteCopyCommand extends BatchCommand {
  /**
   * Master volume names or IDs, read by position together with targets, so both arrays must share
   * the same order and length.
   */
  private String[] sources = null;

  private String[] targets = null;

  private String cluster = null;

  private boolean synced = false;

  private boolean global = false;

  private String cgName = null;

  public CreateRemoteCopyCommand(String[] sources, String[] targets,
      String cluster, String cgName, boolean synced, boolean global) {
    super();
    this.sources = sources;
    this.targets = targets;
    this.cluster = cluster;
    this.global = global;
    this.synced = synced;
    this.cgName = cgName;
  }

  public String[] getCommandStrings(CLIEnvironment environment) {
    ScriptletGenerator scriptGenerator = new ScriptletGenerator(environment,
        "svctask mkrcrelationship");
    scriptGenerator.addParameter("-master", sources);
    scriptGenerator.addParameter("-aux", targets);
    // The cluster is added without a null check, unlike the consistency group and the flags below.
    scriptGenerator.addParameter("-cluster", cluster);
    if (cgName != null) {
      scriptGenerator.addParameter("-consistgrp", cgName);
    }
    // Valueless flags are added only when set, so false omits -sync and -global from the command.
    if (synced) {
      scriptGenerator.addParameter("-sync");
    }
    if (global) {
      scriptGenerator.addParameter("-global");
    }

    String[] scriptLets = scriptGenerator.compile();
    return scriptLets;
  }

  public CommandResult specificCreateCommandResult(int cmdIndex,
      String objectIdentifier, String errorCode, String cliOutput) {
    // The index selects the master and auxiliary at the same position: index 1 reports sources[1]
    // with targets[1]. The cluster is the same for every result.
    return new RemoteCopyPairResult(errorCode, cliOutput, sources[cmdIndex],
        cluster, targets[cmdIndex], objectIdentifier);
  }

  public String getCommandName() {
    return "mkrcrelationship";
  }

}
