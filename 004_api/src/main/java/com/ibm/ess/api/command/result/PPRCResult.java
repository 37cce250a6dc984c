package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;

/**
 * Holds the return code and response data of a PPRC command (establish, suspend, terminate, freeze, thaw ...), passed straight to CCWReturn.
 */
public final class PPRCResult extends CCWReturn {

	private static final long serialVersionUID = 1L;

	public PPRCResult(int returnCode, byte[] responseData) {
		super(returnCode, responseData);
	}
}
