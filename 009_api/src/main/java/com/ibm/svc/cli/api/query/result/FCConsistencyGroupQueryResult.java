/*
 * Holds FlashCopy consistency groups from a query, either as data or alongside an error.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.FlashCopyConsistencyGroup;

public class FCConsistencyGroupQueryResult extends CliResult 
{
	private FlashCopyConsistencyGroup [] consistencyGroups = new FlashCopyConsistencyGroup[0];

	public FCConsistencyGroupQueryResult() {
		//  Intentionally left blank
	}
	
	public FCConsistencyGroupQueryResult(String errorCode, String message, 
										 FlashCopyConsistencyGroup [] fccgs) {
		super(errorCode, null, message);
		// The array is stored as given, including null. The getter covers that case.
		this.consistencyGroups = fccgs;
	}
	
	public FlashCopyConsistencyGroup [] getConsistencyGroups() {
		// Each call with a null array returns a new empty array, so callers never get null.
		if(consistencyGroups == null) {
			return new FlashCopyConsistencyGroup[0];
		}
		return consistencyGroups;
	}
}
