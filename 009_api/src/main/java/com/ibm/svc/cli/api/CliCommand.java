package com.ibm.svc.cli.api;

/**
 * CliCommand defines the means for all implementors to respond
 * to {@link CLI#execute(CliCommand)} calls.
 */
public interface CliCommand {
    //The line terminator that will be added to each command... some firmware versions will not accept
    // commands not terminated by a return or line feed character
    public static final String EOL = "\n";

    //the command delimiter to be used depending on platform
    public static final String DELIMITER = "|";
    //delimiter as properly escaped for regex
    public static final String ESCAPED_DELIMITER = "\\" + DELIMITER;

    /**
     * CLI calls getCommandStrings again on every attempt, and an empty array makes the call fail.
     * parseResults always gets exit status 0 from CLI. A retryable command whose result reports a
     * retryable failure runs up to three times in total.
     */
    public String getCommandName();

    /**
     * Gets the {@link CliCommand}'s formatted command string.
     *
     * @param env The {@link CLIEnvironment} of the {@link CLI}.
     * @return command The command strings to run.
     */
    public String[] getCommandStrings(CLIEnvironment env);

    /**
     * A {@link CliCommand} implementor receives a callback to parse
     * the results captured for the commands from its {@link #getCommandStrings(CLIEnvironment)} method
     * and return an applicable {@link CliResult} implementor.
     *
     * @param exitStatus The exit status of the command.
     * @param stdOutText The <i>standard out</i> output of the command.
     * @param stdErrText The <i>standard err</i> output of the command.
     * @return result The {@link CliResult} implementor populated with
     *                data fields describing the results and status of the command.
     */
    public CliResult parseResults(int exitStatus, StringBuffer stdOutText, StringBuffer stdErrText);

    /**
     * Determines if this {@link CliCommand} is eligible to be retried.
     *
     * @return True it is retryable, False it is not.
     */
    public boolean isRetryable();
}
