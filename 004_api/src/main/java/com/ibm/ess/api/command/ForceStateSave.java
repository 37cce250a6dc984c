package com.ibm.ess.api.command;

import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * This class can be used to force a concurrent state save on the ESS. It creates the
 * diagnostic control command holding a ForceStateSaveCCW.
 */
public class ForceStateSave extends DiagnosticControl 
{
	/**
	 * Constructor
	 * 
	 * @param lss logical subsystem (LSS)
	 * @param cca identifies the LSS
	 * @see com.ibm.ess.api.command.ForceStateSaveCCW#ForceStateSaveCCW(int lss, byte[] ccwIdentifierBuffer)
	 */
	public ForceStateSave(int lss, int cca) 
	{											
		super(lss, cca);
		
		// The cca reaches the ccw as a byte array from ByteArrayConverter. The ccw is assigned
		// after the DiagnosticControl constructor has run.
		diagControlCCW = new ForceStateSaveCCW(lss, ByteArrayConverter
				.buildByteArrayFromInteger(cca));
	}
}
