package com.ibm.storage.csm.gui.util;

/**
 * Builds the tags of the XML pages sent to the GUI.
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * @return the open tag, e.g. "&lt;name&gt;"
	 */
	public static String createOpenTag(String name) {
		return "<" + name + ">";
	}

	/**
	 * @param attributes
	 *            attribute names and values in turn: {name1, value1, name2, value2, ...}; the values
	 *            are escaped, a null value is written as ""
	 * @return the open tag with its attributes, e.g. "&lt;name a=\"1\"&gt;"
	 */
	public static String createOpenTag(String name, String[] attributes) {
		StringBuilder tag = new StringBuilder("<").append(name);
		if (attributes != null) {
			for (int i = 0; i + 1 < attributes.length; i += 2) {
				tag.append(' ').append(attributes[i]).append("=\"").append(escapeString(attributes[i + 1])).append('"');
			}
		}
		return tag.append('>').toString();
	}

	/**
	 * @return the close tag, e.g. "&lt;/name&gt;"
	 */
	public static String createCloseTag(String name) {
		return "</" + name + ">";
	}

	/**
	 * @return the text with the characters XML reserves (&amp; &lt; &gt; " ') written as entities;
	 *         "" for null
	 */
	public static String escapeString(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
