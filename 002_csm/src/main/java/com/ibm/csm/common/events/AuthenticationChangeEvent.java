package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.results.CmdResult;

/**
 * The way users are authenticated (e.g. the LDAP configuration) changed.
 */
public class AuthenticationChangeEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private final String authenticationType;
	private final CmdResult cmdResult;

	public AuthenticationChangeEvent(String authenticationType, CmdResult cmdResult) {
		this.authenticationType = authenticationType;
		this.cmdResult = cmdResult;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	/** The message describing the change. */
	public CmdResult getCmdResult() {
		return cmdResult;
	}
}
