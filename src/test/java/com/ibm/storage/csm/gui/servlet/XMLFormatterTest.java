/*
 * Checks that XMLFormatter fills a template's ${...} inserts from a Hashtable in two passes that
 * separate callers can perform, and that an unknown template name raises IOException. The first
 * pass leaves untouched any insert it has no value for. The second pass, replaceInserts on the
 * partly filled text, completes the page, which must then parse as XML.
 */
package com.ibm.storage.csm.gui.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class XMLFormatterTest {

	@Test
	void commandResponseIsFilledInTwoPassesIntoAPage() throws Exception {
		Hashtable<String, String> inserts = new Hashtable<String, String>();
		inserts.put("${command.id}", "7");
		inserts.put("${command.status}", "false");
		// $ and \ are special in java.util.regex replacement strings; this value checks that both
		// are copied literally.
		inserts.put("${command.text}", "cost $1 \\ 2");
		String first = XMLFormatter.getInstance().getFormattedXML("CommandResponse.xml", inserts);
		assertTrue(first.contains("text=\"cost $1 \\ 2\""));
		// inserts set later by the request handler are still there after the first pass
		assertTrue(first.contains("${timeStamp}"));

		inserts.put("${timeStamp}", "noon");
		String page = XMLFormatter.getInstance().replaceInserts(new StringBuffer(first), inserts).toString();
		assertTrue(page.contains("timeStamp=\"noon\""));
		// No ${ left means every insert in the template had a value by the second pass.
		assertFalse(page.contains("${"));
		DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void unknownTemplateFails() {
		assertThrows(IOException.class, () -> XMLFormatter.getInstance().getFormattedXML("NoSuchPage.xml", new Hashtable<String, String>()));
	}
}
