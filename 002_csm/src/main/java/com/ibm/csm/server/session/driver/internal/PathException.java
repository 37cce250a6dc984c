package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.results.CmdResult;

/**
 * A path between two LSSs that could not be established or removed; getCmdResult() is the message
 * to keep with the sequence's results.
 */
public class PathException extends HWException {

	private static final long serialVersionUID = 1L;

	/** The hardware return code (hex string) of the failed path command, null if there was none. */
	private final String hwReturnCode;

	public PathException(String msgID, String hwReturnCode, String[] inserts) {
		super(msgID, inserts);
		this.hwReturnCode = hwReturnCode;
	}

	public String getSenseCode() {
		return hwReturnCode;
	}

	public CmdResult getCmdResult() {
		return new CmdResult(msgID, inserts);
	}

	@Override
	public String getMessage() {
		return hwReturnCode == null ? super.getMessage() : super.getMessage() + " (" + hwReturnCode + ")";
	}
}
