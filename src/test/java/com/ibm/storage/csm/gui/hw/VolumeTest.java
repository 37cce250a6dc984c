/*
 * Builds a Volume whose user name holds quotes, angle brackets and an ampersand, renders it with
 * getAsXML and getAsXMLGrayedOut, and parses the output with the JDK's DOM parser. It then checks
 * that the name comes back as plain attribute text and that the flag attributes are set.
 */
package com.ibm.storage.csm.gui.hw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.csm.common.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class VolumeTest {

	/**
	 * Parsing fails on unescaped markup, so a successful parse already shows that the name was
	 * escaped.
	 */
	private static org.w3c.dom.Element parse(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return doc.getDocumentElement();
	}

	@Test
	void volumeXmlKeepsMarkupInNamesAsText() throws Exception {
		// The size is 1024*1024*1024 bytes, and 1024L makes the whole product a long.
		Volume v = new Volume("DS8000:2107.75ABCD1:VOL:0A1F", "db \"log\" <1> & co", "FB", 1024L * 1024 * 1024, "Bytes",
				true, Element.SpaceEfficientType.values()[0], false);

		Node volume = parse(v.getAsXML(Locale.US));
		assertEquals("Volume", volume.getNodeName());
		assertEquals("db \"log\" <1> & co", ((org.w3c.dom.Element) volume).getAttribute("userName"));
		assertEquals("true", ((org.w3c.dom.Element) volume).getAttribute("protected"));
		assertEquals("true", ((org.w3c.dom.Element) volume).getAttribute("selectable"));
		// The grayed-out form marks the same volume as not selectable.
		assertEquals("false", parse(v.getAsXMLGrayedOut(Locale.US)).getAttribute("selectable"));
	}
}
