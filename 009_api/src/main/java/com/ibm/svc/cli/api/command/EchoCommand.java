/*
 * Produces one shell echo scriptlet for the given text and returns an empty result, whatever the
 * exit code or output.
 */
package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;

public class EchoCommand implements CliCommand {

  private final static String COMMAND = "echo ";

  private String text = null;

  public EchoCommand(String text) {
    this.text = text;
  }

  public String getCommandName() {
    return "echo";
  }

  public String[] getCommandStrings(CLIEnvironment env) {
    String[] scriptlets = new String[1];
    // A null text becomes the word null through String.valueOf.
    scriptlets[0] = COMMAND + quote(String.valueOf(text));
    return scriptlets;
  }

  private static String quote(String value) {
    // Each single quote becomes '\'' so it's turns into 'it'\''s' and stays one literal argument.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  public CliResult parseResults(int returnCode, StringBuffer stdOut,
      StringBuffer stdErr) {
    return new CliResult();
  }

  public boolean isRetryable() {
    return false;
  }
  
}
