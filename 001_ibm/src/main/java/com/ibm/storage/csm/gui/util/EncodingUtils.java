package com.ibm.storage.csm.gui.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The GUI's encodings of text: the ASCII form of user names (as com.ibm.csm.util.EncodingUtils
 * reads it back) and form encoding of request values.
 */
public final class EncodingUtils {

	private EncodingUtils() {
	}

	/**
	 * @return the text with each character above 0x7F written as a backslash-u escape
	 */
	public static String unicodeToAscii(String s) {
		return com.ibm.csm.util.EncodingUtils.unicodeToAscii(s);
	}

	/**
	 * @return the text of a form-encoded (UTF-8) string
	 */
	public static String decodeFormEncodedString(String s) {
		return com.ibm.csm.util.EncodingUtils.decodeFormEncodedString(s);
	}

	/**
	 * @return the text form-encoded (application/x-www-form-urlencoded, UTF-8); null for null
	 */
	public static String toFormEncodedString(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
