package com.ibm.csm.server;

/**
 * Helper enumeration of the designators a Java option starts with, for use with ValidProperties
 * when an option is written to the options file
 * 
 */
enum ValidDesignators
{

	STANDARD ("-"), NON_STANDARD ("-X"), ADVANCED ("-XX");

	
	private final String value;
	
	private ValidDesignators( String value )
	{
		this.value = value;
	}
	
	/**
	 * Exact, case-sensitive match; null or unknown input returns null.
	 */
	public static ValidDesignators findByValue( String value )
	{
		for ( ValidDesignators constants : values() )
		{
			if ( constants.value.equals( value ) )
			{
				return constants;
			}
		}
		return null;
	}

	public String getValue()
	{
		return value;
	}
}
