package com.ibm.storage.csm.gui.util;

/**
 * Checks the values the GUI receives in requests.
 */
public final class ValidationUtils {

	private ValidationUtils() {
	}

	/**
	 * @param key
	 *            the form-encoded parameter name
	 * @param value
	 *            its form-encoded value
	 * @return false when the name or the value holds markup characters (&lt; or &gt;), which no GUI
	 *         parameter carries and which could put markup into the pages built from them
	 */
	public static boolean isValidParameterCharacters(String key, String value) {
		return isValid(key) && isValid(value);
	}

	private static boolean isValid(String s) {
		String text = s;
		try {
			text = EncodingUtils.decodeFormEncodedString(s);
		}
		catch (IllegalArgumentException e) {
			// not form-encoded: the text is checked as it is
		}
		return text == null || (text.indexOf('<') < 0 && text.indexOf('>') < 0);
	}
}
