package com.ibm.svc.cli.api.command.result;

/**
 * This class is the wrapper class for returning the results of a batch command subresults.
 * The methods 'supported' by this class are listed below:
 *  - setCommandResults
 *  - getCommandResults
 *  - getErrorCode
 */

public class BatchCommandResult extends CommandResult {
    /**
     * This members holds the results for the individual subcommands.
     */
    private CommandResult[] subResults = new CommandResult[0];
    
    /**
     * Public constructor.
     */
    public BatchCommandResult() { }
    
    /**
     * Returns the result for a batch command.
     */
    public BatchCommandResult(String errorCode, String message, CommandResult[] subResults) { 
        // The batch result has no object id of its own, so null is passed for it. The identifiers
        // belong to the sub-results.
        super(errorCode, null, message);
        
        setCommandResults(subResults);
    }
    
    /**
     * Sets the command results.
     */
	public void setCommandResults(CommandResult[] subResults) { 
		// The array is stored by reference, not copied, so later changes made by the caller show
		// through getCommandResults. A null argument replaces the empty default.
		this.subResults = subResults;
	}
	
	/**
	 * Gets the command results.
	 */
	public CommandResult[] getCommandResults() { 
		return subResults;
	}
}
