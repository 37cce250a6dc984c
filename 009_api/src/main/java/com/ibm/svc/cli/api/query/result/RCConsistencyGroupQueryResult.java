/*
 * Holds remote copy consistency groups, built from a single group or from an array.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.RemoteCopyConsistencyGroup;

public class RCConsistencyGroupQueryResult extends CliResult
{
	private RemoteCopyConsistencyGroup [] consistencyGroups = new RemoteCopyConsistencyGroup[0];

	public RCConsistencyGroupQueryResult() {
		// intentionally left blank
	}
	
	public RCConsistencyGroupQueryResult(String errorCode, String message,
						   			     RemoteCopyConsistencyGroup consistencyGroup) {
		// The single group is wrapped in a one-element array, so a null group still gives length 1
		// with a null element.
		this(errorCode, message, new RemoteCopyConsistencyGroup[] {consistencyGroup});
	}
	
	public RCConsistencyGroupQueryResult(String errorCode, String message,
			                             RemoteCopyConsistencyGroup [] consistencyGroups) {
		super(errorCode, null, message);
		// The array is stored as given, so getConsistencyGroups can return null if null was
		// passed.
		this.consistencyGroups = consistencyGroups;
	}
	
	public RemoteCopyConsistencyGroup [] getConsistencyGroups() {
		return consistencyGroups;
	}
}
