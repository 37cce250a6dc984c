package com.ibm.svc.cli.api;

public class ReturnCodePrefixes {

	/**
	 * Prefix that indicates that the error message is related to the SVC backend.
	 */
	public static final String SVC_MESSAGE_PREFIX = "CMMVC";

	/**
	 * Prefix that indicates that the error message is related to the NAS client.
	 */
	public static final String IFS_MESSAGE_PREFIX = "EFSS";

	/**
	 * Response for successful sonas commands
	 */
	public static final String SONAS_CMD_SUCCESS = "EFSSG1000I";
	
	/**
	 * For when the long running bash process is killed
	 */
	public static final String BASH_KILLED = "killed";
	
	
	public static boolean hasKnownMessageKey(String errorCode)
	{
		return (getFailureMessage(errorCode) != null);
	}
	
	public static boolean hasKilledMessageKey(String message)
	{
		return ( getKilledMessage(message) != null );
	}
	
	public static String getFailureMessage( String errorCode )
	{
		if ( errorCode == null )
		{
			return null;
		}
		
		// The first line with an SVC or IFS prefix wins, and the SONAS success line is skipped.
		// Lines are not trimmed, so leading spaces hide a prefix. Example: "EFSSG1000I
		// ok\nCMMVC5753E x" yields the second line.
		String[] lines = errorCode.split("\n");
		
		for ( String line : lines )
		{
			// an SVC or IFS message other than the SONAS success code
			if ( ! line.startsWith(ReturnCodePrefixes.SONAS_CMD_SUCCESS) && (line.startsWith(ReturnCodePrefixes.SVC_MESSAGE_PREFIX) || line.startsWith(ReturnCodePrefixes.IFS_MESSAGE_PREFIX)))
			{
				//expected message
				return line;
			}
		}
		
		//unknown message
		return null;
	}
	
	public static String getKilledMessage( String message )
	{
		if ( message == null )
		{
			return null;
		}
		
		String[] lines = message.split("\n");
		
		for ( String line : lines )
		{
			if (line != null)
			{
				line = line.toLowerCase();
				
				// The match is case-insensitive and may fall anywhere in the line. The line
				// returned is the lower-cased copy.
				if ( line.contains(BASH_KILLED) )
				{
					return line;
				}
			}
		}
		
		return null;
	}
	
}
