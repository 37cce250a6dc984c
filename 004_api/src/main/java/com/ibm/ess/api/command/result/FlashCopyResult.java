package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;

/**
 * Holds the return code and response data of a FlashCopy establish or withdraw, passed straight to CCWReturn.
 */
public final class FlashCopyResult extends CCWReturn {

	private static final long serialVersionUID = 1L;

	public FlashCopyResult(int returnCode, byte[] responseData) {
		super(returnCode, responseData);
	}
}
