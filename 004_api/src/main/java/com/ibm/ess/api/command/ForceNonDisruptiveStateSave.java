package com.ibm.ess.api.command;

import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * This class can be used to force a non-disruptive state save on the ESS. It creates the
 * diagnostic control command holding a ForceNonDisruptiveStateSaveCCW.
 */
public class ForceNonDisruptiveStateSave extends DiagnosticControl
{
	/**
	 * Constructor
	 * 
	 * @param lss logical subsystem (LSS)
	 * @param cca identifies the LSS
	 * @see com.ibm.ess.api.command.ForceNonDisruptiveStateSaveCCW#ForceNonDisruptiveStateSaveCCW(int lss, byte[] ccwIdentifierBuffer)
	 */
	public ForceNonDisruptiveStateSave(int lss, int cca) 
	{											
		super(lss, cca);
		
		// The cca reaches the ccw as a byte array from ByteArrayConverter, not as an int. The ccw
		// is assigned after the DiagnosticControl constructor has run.
		diagControlCCW = new ForceNonDisruptiveStateSaveCCW(lss, ByteArrayConverter
				.buildByteArrayFromInteger(cca));
	}
}
