package com.ibm.storage.csm.gui.results;

import com.ibm.csm.common.results.CmdResult;

/**
 * A GUI result with the XML data it produced for the page (or the id of a queued task).
 */
public class GUIXMLResult extends GUIResult {
	private static final long serialVersionUID = 1L;

	private String xmlData = "";

	public GUIXMLResult(String msgKey, String[] inserts) {
		super(msgKey, inserts);
	}

	public GUIXMLResult(CmdResult result) {
		super(result);
	}

	public String getXMLData() {
		return xmlData;
	}

	public void setXMLData(String xmlData) {
		this.xmlData = xmlData;
	}
}
