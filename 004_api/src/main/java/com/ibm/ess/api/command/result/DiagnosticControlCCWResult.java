package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;

/**
 * Holds the return code and response data of a diagnostic control command (state save), passed straight to CCWReturn.
 */
public final class DiagnosticControlCCWResult extends CCWReturn {

	private static final long serialVersionUID = 1L;

	public DiagnosticControlCCWResult(int returnCode, byte[] responseData) {
		super(returnCode, responseData);
	}
}
