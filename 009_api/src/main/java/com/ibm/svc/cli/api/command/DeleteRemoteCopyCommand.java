/*
 * Builds the rmrcrelationship command for one or more Remote Copy relationships, optionally with
 * -force. Each outcome is reported as a RemoteCopyPairResult keyed by the relationship name at the
 * same index.
 */
package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.RemoteCopyPairResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This <code>DeleteRemoteCopyCommand</code> class creates an SAN Volume
 * Controller command <b>svctask rmrcrelationship</b> that deletes a list of SVC
 * Remote Copy pair relationships.
 * <p>
 * <b>Syntax </b><br>
 * <b>svctask rmrcrelationship [ -force ] id|relationship [ id|relationship ] ...
 * </b>
 * 
 */
public class DeleteRemoteCopyCommand extends BatchCommand {

  private String[] rcNames = null;

  private boolean force = false;

  public DeleteRemoteCopyCommand(String relName) {
    // Wraps a single name in a one-element array so the rest of the class handles only arrays;
    // force stays false.
    this(new String[] { relName });

  }

  public DeleteRemoteCopyCommand(String[] relNames) {
    super();
    this.rcNames = relNames;

  }

  public DeleteRemoteCopyCommand(String[] relNames, boolean force) {
    super();
    this.rcNames = relNames;
    this.force = force;
  }

  public String[] getCommandStrings(CLIEnvironment env) {
    ScriptletGenerator scriptGenerator = new ScriptletGenerator(env,
        "svctask rmrcrelationship");
    if (force) {
      scriptGenerator.addParameter("-force");
    }
    // The names follow any -force option as positional operands.
    scriptGenerator.addParameter(rcNames);
    String[] result = scriptGenerator.compile();

    return result;
  }

  public CommandResult specificCreateCommandResult(int cmdIndex,
      String objectIdentifier, String errorCode, String outputMessage) {

    // cmdIndex picks the name from rcNames, so index 0 reports the first name passed in;
    // objectIdentifier is not used.
    return new RemoteCopyPairResult(errorCode, outputMessage, rcNames[cmdIndex]);
  }

  public String getCommandName() {
    return "rmrcrelationship";
  }

}
