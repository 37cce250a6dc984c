/*
 * Event carrying a command result for a copier status change; without a buildJSONMap override its
 * JSON holds only type and creation time.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.results.CmdResult;

/**
 * The status of the PST copier changed.
 */
public class PSTCopierStatusChangeEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private final CmdResult cmdResult;

	public PSTCopierStatusChangeEvent(CmdResult cmdResult) {
		this.cmdResult = cmdResult;
	}

	public CmdResult getCmdResult() {
		return cmdResult;
	}
}
