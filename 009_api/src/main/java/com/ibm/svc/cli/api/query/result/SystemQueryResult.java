/*
 * Holds the system details from a query, which stay null for error results.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.SystemDetails;

public class SystemQueryResult extends CliResult 
{
	private SystemDetails systemDetails = null;
	
	public SystemQueryResult() {
		// left intentionally blank
	}
	public SystemQueryResult(SystemDetails details) {
		setSystemDetails(details);
	}
	public SystemQueryResult(final String errorCode, final String message) {
		super(errorCode, null, message);
	}
	
	public SystemDetails getSystemDetails() {
		return systemDetails;
	}
	
	public void setSystemDetails(SystemDetails details) {
		this.systemDetails = details;
	}
}
