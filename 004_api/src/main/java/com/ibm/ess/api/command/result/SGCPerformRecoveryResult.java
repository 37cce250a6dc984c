/*
 * Holds the return code and response data of a Safeguarded Copy recovery, passing both unchanged
 * to CCWReturn; the class is final, so it cannot be subclassed.
 */
package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;

public final class SGCPerformRecoveryResult extends CCWReturn {

	private static final long serialVersionUID = 5007098751278981978L;

	public SGCPerformRecoveryResult(int returnCode, byte[] responseData) {
		super(returnCode, responseData);

	}

}
