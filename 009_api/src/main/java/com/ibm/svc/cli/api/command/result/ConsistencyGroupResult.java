package com.ibm.svc.cli.api.command.result;

/**
 * This class is the wrapper class for returning the results of a ConsistencyGroup commands.
 * The methods 'supported' by this class are listed below:
 *  - getConsistencyGroupName
 *  - getErrorCode
 */
public class ConsistencyGroupResult extends CommandResult {
    /**
     * This member holds the consistency group name.
     */
    private String cgName = null;
    
    /**
     * Public constructor.
     */
    public ConsistencyGroupResult() { }
    
    /**
     * Returns the result for a ConsistencyGroup command.
     */
    public ConsistencyGroupResult(String errorCode, String message, String cgName) {
        // The group name is passed on as the object id too, and is also kept separately for
        // getConsistencyGroupName.
        super(errorCode, cgName, message);
        this.cgName = cgName;
    }
	
	/**
	 * Gets the consistencygroup name.
	 */
	public String getConsistencyGroupName() { 
		return cgName;
	}
}
