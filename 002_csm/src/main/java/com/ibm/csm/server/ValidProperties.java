package com.ibm.csm.server;

/**
 * Helper enumeration for use w/ ValidDesignators class for insuring correctness of options
 * 
 */
enum ValidProperties
{

	/**
	 * Each value is what follows the designator. "gcpolicy:" keeps its colon, so "-X" +
	 * "gcpolicy:" + "gencon" gives the option.
	 */
	MAX_MEMORY ("mx"), INITIAL_MEMORY ("ss"), JSSE2_SETTING("com.ibm.jsse2.sp800-131"), GC_POLICY ("gcpolicy:"), JIT_EXCLUDE ("jit:exclude");

	
	private final String value;
	
	/**
	* Constructor
	* @param value
	*/
	private ValidProperties( String value )
	{
		this.value = value;
	}
	
	/**
	 * Exact, case-sensitive match; null or unknown input returns null.
	 */
	public static ValidProperties findByValue( String value )
	{
		ValidProperties result = null;
		for ( ValidProperties constants : values() )
		{
			if ( constants.value.equals( value ) )
			{
				result = constants;
				break;
			}
		}

		return result;
	}

	/**
	* Getter for value
	* @return String the value
	*/
	public String getValue()
	{
		return value;
	}
}
