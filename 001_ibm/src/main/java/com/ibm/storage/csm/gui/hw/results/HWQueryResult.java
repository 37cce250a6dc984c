package com.ibm.storage.csm.gui.hw.results;

import com.ibm.csm.common.results.CmdResult;

/**
 * The ids of the storage elements (systems, subsystems, volumes) a hardware query found.
 */
public class HWQueryResult extends CmdResult {
	private static final long serialVersionUID = 1L;

	private final String[] elementIDs;

	public HWQueryResult(String msgKey, String[] inserts, String[] elementIDs) {
		super(msgKey, inserts);
		this.elementIDs = elementIDs == null ? new String[0] : elementIDs;
	}

	public String[] getElementIDs() {
		return elementIDs;
	}
}
