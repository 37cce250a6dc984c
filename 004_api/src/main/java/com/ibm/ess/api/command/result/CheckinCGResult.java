/*
 * Holds the return code and response data of a consistency group check-in, passing both unchanged
 * to CCWReturn without adding any state.
 */
package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;

public final class CheckinCGResult extends CCWReturn {

	private static final long serialVersionUID = -5001585857288284626L;

	public CheckinCGResult(int returnCode, byte[] responseData) {
		super(returnCode, responseData);

	}

}
