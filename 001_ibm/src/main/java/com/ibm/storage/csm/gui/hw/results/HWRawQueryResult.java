package com.ibm.storage.csm.gui.hw.results;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.CmdResult;

/**
 * The elements of the server's element catalog a hardware query found, with all their data.
 */
public class HWRawQueryResult extends CmdResult {
	private static final long serialVersionUID = 1L;

	private final Element[] elements;

	public HWRawQueryResult(String msgKey, String[] inserts, Element[] elements) {
		super(msgKey, inserts);
		this.elements = elements == null ? new Element[0] : elements;
	}

	public Element[] getElements() {
		return elements;
	}
}
