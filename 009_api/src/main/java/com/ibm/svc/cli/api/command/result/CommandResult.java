package com.ibm.svc.cli.api.command.result;

import com.ibm.svc.cli.api.CliResult;

/**
 * This class is the base class for all classes returned when dealing with command results.
 * The methods 'supported' by this class are listed below:
 *  - getErrorCode
 */
public class CommandResult extends CliResult {
    /**
     * Public constructor
     */
    public CommandResult() { }
    
    /**
     * Constructor that sets values. Note! No validation is performed when setting value.
     * 
     * @param errorCode the errorcode
     * @param objectId the object id
     * @param message the message
     */
    public CommandResult(String errorCode, String objectId, String message) { 
        // Values go to CliResult unchanged. Subclasses pass their own identifier, such as a map,
        // group or relationship name, as objectId here.
        super(errorCode, objectId, message);
    }
}
