package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;

/**
 * Holds the return code and response data of a perform storage controller command (write monitor, soft fence), passed straight to CCWReturn.
 */
public final class PerformStorageControllerCommandCCWResult extends CCWReturn {

	private static final long serialVersionUID = 1L;

	public PerformStorageControllerCommandCCWResult(int returnCode, byte[] responseData) {
		super(returnCode, responseData);
	}
}
