package com.ibm.ess.api.command;

/**
 * Purpose:
 * Not intended to be used by the client application.
 * Defines the force concurrent state save CCW.
 */
public class ForceStateSaveCCW extends DiagnosticControlCCW 
{
	/**
	 * Only this suborder distinguishes this ccw from ForceNonDisruptiveStateSaveCCW.
	 */
	private static final byte DSO_SUBORDER = 0x14;

	private static final int PARAMETER_BYTES_INDEX = 3;

	private static final byte EXTRA_BYTES_LENGTH = 16;
	
	private static final int TRIM_SIZE = 20;

	/**
	 * Constructor
	 * 
	 * @param lss logical subsystem (LSS)
	 * @param ccwIdentifierBuffer byte array containing the value taken from the CCA param (identifies the LSS)
	 */	
	public ForceStateSaveCCW(int lss, byte[] ccwIdentifierBuffer) 
	{	
		super(lss, FUNCTION_CCW_COMMAND, DSO_SUBORDER, new int[] {}, ccwIdentifierBuffer);
		
		// This is written before trimming, and index 3 lies within the 20 bytes kept. No options
		// are passed.
		this.setByteValue(PARAMETER_BYTES_INDEX, EXTRA_BYTES_LENGTH);
		
		this.trimCCWBuffer(TRIM_SIZE);
	}
}
