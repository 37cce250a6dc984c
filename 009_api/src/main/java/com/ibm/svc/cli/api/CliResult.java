package com.ibm.svc.cli.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CliResult is the object that is returned by a CLI when a CLI command is executed. The object indicates
 * what object was affected and whether warnings or errors were returned in the process of executing the command.
 */
public class CliResult
{
    public static final int SUCCESS = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;

    protected int resultType = SUCCESS;

    private String errorCode = null;
    private String objectId = null;
    private String message = null;
    private boolean retryableFailure = false;
    /**
     * The message is lower-cased before matching, and the leading and trailing .* let the phrase
     * appear anywhere in it.
     */
    protected static final String FORK_FAILURE_REGEX = ".*resource temporarily unavailable.*";
    
    /**
     * getErrorCode returns this in place of the stored code whenever the message is a fork
     * failure.
     */
    public static final String MAX_THREAD_ERROR = "IWNH1452E";

    /**
     * Constructs a new CliResult instance.
     */
    public CliResult()
    {
    }

    /**
     * Constructs a new CliResult with the specified params.
     *
     * @param errorCode       the error code to set.
     * @param objectIdentifier  the object identifier to set.
     * @param message        the message to set.
     */
    public CliResult(String errorCode, String objectIdentifier, String message)
    {
        setObjectIdentifier(objectIdentifier);
        setMessage(message);
        setErrorCode(errorCode);
    }

    /**
     * Set the error code value which may be an SVC or SONAS response code.
     * 
     * @param errorCode 
     */
    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * Get the error code value which may be an SVC or SONAS response code.
     */
    public String getErrorCode()
    {
    	// The message takes priority over the stored code. A result built with a null or success
    	// code still reads as IWNH1452E once its message reports a fork failure.
    	if ( isForkFailureMessage(message) )
    	{
    		// a fork failure always reports the max thread error
    		return MAX_THREAD_ERROR;
    	}
    	
        return errorCode;
    }

    /**
     * Set the object identifier value.
     *
     * @param objectIdentifier the object identifier to set.
     */
    public void setObjectIdentifier(String objectIdentifier)
    {
        objectId = objectIdentifier;
    }

    /**
     * Get the object identifier value.
     *
     * @return The object identifier.
     */
    public String getObjectIdentifier()
    {
        return objectId;
    }

    /**
     * Set the message value.
     *
     * @param message the message to set.
     */
    public void setMessage(String message)
    {
    	this.message = message;
    	// This only ever sets the flag. A later message without the phrase leaves retryableFailure
    	// true.
    	if ( isForkFailureMessage(this.message) )
    	{
    		// the command failed because of a resource outage, so it may be retried
    		this.setRetryableFailure(true);
    	}
    }

    /**
     * Gets the message.
     *
     * @return Any message returned by the CLI command.
     */
    public String getMessage()
    {
        return message;
    }
    
    /**
     * Get the result type from the returned error code.
     *
     * If the error code is null or empty then
     *  the result is an error for a fork failure message, otherwise success.
     * else if the error code is the SONAS success code then
     *  success.
     * else if the error code does not start with the IFS prefix then
     *  An error is suffixed with 'E'.
     *  A warning is suffixed with 'W'.
     *  A success is suffixed with 'I'.
     * Otherwise the result is an error if the object identifier is null or empty, else success.
     *
     * @return CliResult.SUCCESS if the operation was successful.
     * @return CliResult.WARNING if the operation had warnings.
     * @return CliResult.ERROR if the operation had errors.
     */
    public int getResultType()
    {
        // Without an error code only a fork failure message counts as an error.
        if ((getErrorCode() == null) || ("".equalsIgnoreCase(getErrorCode())))
        {
        	String msg = getMessage();
        	
        	if ( isForkFailureMessage(msg) )
        	{
        		return CliResult.ERROR;
        	}
        	
            return CliResult.SUCCESS;
        }

        // Look at the response code
        if ( ReturnCodePrefixes.SONAS_CMD_SUCCESS.equals(getErrorCode())) 
        {
        	return CliResult.SUCCESS;
        }
        
        // Verify if the returned errorCode is an IFS_MESSAGE_PREFIX or SVC_MESSAGE_PREFIX
        if (!getErrorCode().startsWith(ReturnCodePrefixes.IFS_MESSAGE_PREFIX))
        {
            // Example: "CMMVC5753E" ends in E and gives ERROR. "IWNH1452E", reported for a fork
            // failure, also gives ERROR here.
            if (getErrorCode().endsWith("E"))
            {
                return CliResult.ERROR;
            }
            if (getErrorCode().endsWith("W"))
            {
                return CliResult.WARNING;
            }
            if (getErrorCode().endsWith("I"))
            {
                return CliResult.SUCCESS;
            }
        }

        // Look at the object identifier
        if ((getObjectIdentifier() == null) || ("".equals(getObjectIdentifier())))
        {
            // Two kinds of code fall through to here: EFSS codes other than the SONAS success
            // code, and codes ending in none of E, W or I. For these, a missing object identifier
            // is what marks the result as an error.
            return CliResult.ERROR;
        }

        return CliResult.SUCCESS;
    }
    
    public boolean isSuccess()
    {
    	// These three recompute the result type on each call, so they follow any later change to
    	// the code, message or identifier.
    	return (getResultType() == SUCCESS);
    }
    
    public boolean isWarning()
    {
    	return (getResultType() == WARNING);
    }
    
    public boolean isError()
    {
    	return (getResultType() == ERROR);
    }

	/**
	 * property retryableFailure - set when the result is a fork failure.
	 * @return boolean value
	 */
	public boolean isRetryableFailure() {
		return retryableFailure;
	}

	/**
	 * property retryableFailure
	 * @param retryableFailure - boolean value
	 */
	public void setRetryableFailure(boolean retryableFailure) {
		this.retryableFailure = retryableFailure;
	}
	
	/**
	 * Uses a static regex to match for 'resource temporarily unavailable' in the message.
	 * @param message
	 * @return true if the message reports a fork failure.
	 */
	public static boolean isForkFailureMessage( String message )
	{
		if ( message == null )
		{
			return false;
		}
		
		// DOTALL lets .* cross line breaks, so a multi-line message matches when any line holds
		// the phrase. Lower-casing makes the check case-insensitive.
		Matcher m = FORK_PATTERN.matcher(message.toLowerCase());
		
		return m.matches();
	}
	
	private static Pattern FORK_PATTERN = Pattern.compile(FORK_FAILURE_REGEX, Pattern.DOTALL);

}
