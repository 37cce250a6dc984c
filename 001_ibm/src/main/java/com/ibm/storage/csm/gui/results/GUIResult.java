package com.ibm.storage.csm.gui.results;

import com.ibm.csm.common.results.CmdResult;

/**
 * A result of the GUI layer: a message key with its inserts, like the server's results.
 */
public class GUIResult extends CmdResult {
	private static final long serialVersionUID = 1L;

	public GUIResult(String msgKey, String[] inserts) {
		super(msgKey, inserts);
	}

	/**
	 * Takes over the message, inserts and date of a server result.
	 */
	public GUIResult(CmdResult result) {
		super(result.getMsgKey(), result.getInserts(), result.getBaseDate());
	}
}
