package com.ibm.storage.csm.gui.servlet;

import java.util.Hashtable;
import java.util.Map;

/**
 * Answers the pages no handler knows while the rmserver property guiTest is true: the page is
 * the XML template of the page's name (for example myPage.xml for cmd=myPage), filled with the
 * usual inserts.
 */
public class TestRequestHandler extends AbstractRequestHandler {

	@Override
	protected String runQuery(String pageName, Map<String, String[]> parms, String additionalArgs,
			ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
		log.info("runQuery()", "test page " + pageName);
		return xformat.getFormattedXML(pageName + ".xml", inserts);
	}
}
