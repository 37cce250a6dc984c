package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.ReturnCodePrefixes;
import com.ibm.svc.cli.api.command.result.BatchCommandResult;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.util.Logger;

import java.util.ArrayList;

/**
 * An abstract CLI command that represents a batch of cli commands.
 *
 */
public abstract class BatchCommand implements CliCommand
{
    /**
     * Each stdout line is the outcome of one sub-command. Stderr lines are consumed in order, one
     * per failed sub-command.
     */
    public CliResult parseResults(int returnCode, StringBuffer stdOut, StringBuffer stdErr)
    {
        String[] stdOutResults = stdOut.toString().split("\n");
        String[] stdErrResults = stdErr.toString().split("\n");

        ArrayList pairResults = new ArrayList(stdOutResults.length);

        boolean hasError = false;
        
        Logger.info(this, "parseResults", "stdOutResults.length = " + stdOutResults.length + ", stdErrResults.length = " + stdErrResults.length);
        
        int errIndex = 0;
        for ( int i = 0; i < stdOutResults.length; i++ )
        {
        	// each stdout line is expected as: correlator|message|EXIT_STATUS=n
        	// the second field is the message returned from the command,
        	// the third field is the exit status of the command
        	String[] commandStdOut = stdOutResults[i].split("\\|", -1);
        	String errorCode = null;
        	String visibleMessage = null;
        	String commandReturnValue = null;
        	
        	// The -1 split limit keeps trailing empty fields, so "id|msg|" still gives three
        	// fields. A line with no '|' is taken as a bare message, and blank lines are skipped.
        	if ( commandStdOut.length == 1 )
        	{
        		if ( stdOutResults[i].trim().length() == 0 )
        		{
        			continue;
        		}
        		
        		//no delimiting characters returned, something else happened
        		Logger.warn(this, "parseResults", "not in expected format." + stdOutResults[i] + " possible rc?");
        		visibleMessage = stdOutResults[i];
	        	int firstSpace = visibleMessage.indexOf( " " );
	        	
	        	if ( firstSpace > 0 )
	        	{
	        		errorCode = visibleMessage.substring(0, firstSpace);
	        	}
	        	else
	        	{
	        		errorCode = visibleMessage;
	        	}
	        	
	        	// The first word is kept as the code only when it is a recognised SVC or IFS
	        	// message. Otherwise the whole line becomes the code.
	        	if ( ! ReturnCodePrefixes.hasKnownMessageKey(errorCode) )
	        	{
	        		errorCode = visibleMessage;
	        	}
        			
        		hasError = true;
        	}
        	else
        	{
	        	String commandExitStatus = ( commandStdOut.length > 2 ) ? commandStdOut[2].trim() : "";
	        	
	        	// Check for a Return Code from the Compound Command which would
	        	// indicate failure
	        	
	        	int commandExitCode = parseCommandExitCode(commandExitStatus);
	        	// An unparsable status yields -1, so it counts as a failure.
	        	boolean commandSuccessful = ( commandExitCode == 0 );
	        	String stdOutMessage = commandStdOut[1].trim();
	        	visibleMessage = stdOutMessage;
	        	
	        	if ( commandSuccessful )
	        	{
	        		// Example: "Virtual Disk, id [12], successfully created" gives "12". Without a
	        		// bracketed value, the whole message is used.
	        		int startDelim = (stdOutMessage.indexOf('[') + 1);
	        		int endDelim = stdOutMessage.indexOf(']', startDelim );
	        		
	        		// the return value is the text between the square brackets, if any
	        		if ( startDelim > 0 && endDelim > startDelim )
	        		{
	        			commandReturnValue = stdOutMessage.substring(startDelim, endDelim);
	        		}
	        		else
	        		{
	        			commandReturnValue = stdOutMessage;
	        		}
	        	}
	        	else
	        	{
	        		// errIndex is shared across the loop, so the nth failed sub-command takes the
	        		// nth stderr line. Once stderr runs out, errorCode stays null and the stdout
	        		// message is shown.
	        		if ( errIndex < stdErrResults.length )
	        		{
	        			visibleMessage = stdErrResults[errIndex++];
	        			int firstSpace = visibleMessage.indexOf( " " );
		        		
		        		if ( firstSpace > 0 )
		        		{
		        			errorCode = visibleMessage.substring(0, firstSpace);
		        		}
		        		else if ( visibleMessage.trim().length() > 0 )
		        		{
		        			errorCode = visibleMessage;
		        		}
		        		else
		        		{
		        			// An empty stderr still splits into one empty line. So the first
		        			// failure with no stderr text uses its exit code as the code, e.g.
		        			// "1".
		        			errorCode = String.valueOf(commandExitCode);
		        			visibleMessage = errorCode;
		        		}
		        		
		        		if ( (! ReturnCodePrefixes.hasKnownMessageKey(errorCode)) && (visibleMessage.length() > 0))
		        		{
		        			errorCode = visibleMessage;
		        		}
	        		}
	        		
	        		hasError = true;
	        	}
        	}
        	
            // cmdIndex is the stdout line index, counting skipped blank lines. Subclasses that
            // index their arrays with it rely on one output line per sub-command.
            CommandResult specificResult = specificCreateCommandResult(i, commandReturnValue, errorCode, visibleMessage);
            pairResults.add(specificResult);

            if ( specificResult.getResultType() != CliResult.SUCCESS)
            {
            	hasError = true;
            }
        }

        int overallResultType = CliResult.SUCCESS;

        if (hasError)
        {
        	overallResultType = CliResult.ERROR;
        }

        Logger.info(this, "parseResults", "There are " + pairResults.size() + " results");
        
        // Several results are wrapped in one batch result; a single result is returned unwrapped.
        if(pairResults.size() > 1){
            CommandResult[] resultArray = (CommandResult[]) pairResults.toArray(new CommandResult[pairResults.size()]);
            CommandResult result = new BatchCommandResult("TESTI", "Testing", resultArray);
            return result;
        } else if (pairResults.isEmpty()) {
            // no sub-command reported an outcome: the batch failed as a whole
            return new CommandResult("IWNH1215E", null, stdErr.toString().trim());
        } else {
            return (CommandResult) pairResults.get(0);
        }
    }
    
    
    /**
     * Parses the exit code from the entire string should look like this: EXIT_STATUS=0
     * @param commandExitStatusString
     * @return the exit code, or -1 if it cannot be parsed.
     */
	protected int parseCommandExitCode( String commandExitStatusString )
	{
		try
		{
			// Example: "EXIT_STATUS=0" gives 0 and "EXIT_STATUS" gives -1. A non-numeric value is
			// logged and also gives -1.
			String[] parts = commandExitStatusString.split("=");
			
			if ( parts.length <= 1 )
			{
				//bad exit code
				return -1;
			}
			
			return Integer.parseInt(parts[1]); 
		}
		catch (Exception x )
		{
			Logger.error(this, "parseCommandExitCode", "Unable to parse the exit code from the string '" + commandExitStatusString + "'");
			Logger.exception(this, "parseCommandExitCode", x);
		}
		
		return -1;
	}

    /* (non-Javadoc)
     * @see com.ibm.svc.cli.api.CliCommand#isRetryable()
     */
    public boolean isRetryable()
    {
       // Batch commands are never retried.
       return false;
    }

    /**
     * Creates the specific type of CommandResult for this particular BatchCLI command.
     *
     * @param cmdIndex             the index of the sub-command.
     * @param objectIdentifier     the identifier for the object generated by the sub-command.
     * @param errorCode            the error code returned by the sub-command.
     * @param cliMessage           the message printed by the CLI.
     *
     * @return A specific CommmandResult object associated with the BatchCommand.
     */
    public abstract CommandResult specificCreateCommandResult(int cmdIndex, String objectIdentifier,
        String errorCode, String cliMessage);

}
