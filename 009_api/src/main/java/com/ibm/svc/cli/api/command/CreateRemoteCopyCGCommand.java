package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.ConsistencyGroupResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>CreateRemoteCopyCGCommand</code> class creates an SAN Volume
 * Controller command <b>mkrcconsistgrp</b> that creates a new Remote Copy
 * consistecy group.
 * <p>
 * <b>Syntax </b><br>
 * <b>svctask mkrcconsistgrp -cluster ID|name -name newcgname</b>
 * 
 */

public class CreateRemoteCopyCGCommand extends BatchCommand {
  /**
   * Null, empty or "UNKNOWN" (any case) means no remote cluster, and -cluster is then left out.
   */
  private String remoteCluster = null;

  /**
   * Optional. When null, no -name is passed.
   */
  private String cgName = null;

  public CreateRemoteCopyCGCommand() {
    super();
  }

  public CreateRemoteCopyCGCommand(String remoteCluster) {
    super();
    this.remoteCluster = remoteCluster;
  }

  /**
   * This method takes a remoteCluster parameter and cgName. The two values will
   * define the Create RemoteCopy CG Command.
   * 
   * @param remoteCluster
   *          The remoteCluster to use.
   * @param name
   *          The cg name to use.
   */
  public CreateRemoteCopyCGCommand(String remoteCluster, String name) {
    super();
    this.remoteCluster = remoteCluster;
    this.cgName = name;
  }

  /**
   * The result reports the identifier parsed from the CLI output, not cgName, so it also covers
   * groups created without a name.
   */
  public CommandResult specificCreateCommandResult(int cmdIndex,
      String objectIdentifier, String errorCode, String cliMessage) {

    return new ConsistencyGroupResult(errorCode, cliMessage, objectIdentifier);

  }

  public String[] getCommandStrings(CLIEnvironment environment) {
    ScriptletGenerator scriptGenerator = new ScriptletGenerator(environment,
        "svctask mkrcconsistgrp");
    if (cgName != null) {
      scriptGenerator.addParameter("-name", cgName);
    }

    // The empty and "UNKNOWN" checks keep placeholder cluster values from reaching the CLI. The
    // "UNKNOWN" match ignores case.
    if (remoteCluster != null && !"".equals(remoteCluster)
        && !"UNKNOWN".equalsIgnoreCase(remoteCluster)) {
      scriptGenerator.addParameter("-cluster", remoteCluster);
    }
    String[] scriptLets = scriptGenerator.compile();

    return scriptLets;
  }

  public String getCommandName() {
    return "mkrcconsistgrp";
  }
}
