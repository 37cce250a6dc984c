package com.ibm.storage.csm.gui.messages;

/**
 * Readies message texts of the bundles for java.text.MessageFormat, which takes a single
 * apostrophe as the start of quoted text.
 */
public final class FixMessageFormat {

	private FixMessageFormat() {
	}

	/**
	 * @return the pattern with each single apostrophe doubled, so it prints as one; apostrophes
	 *         already doubled stay as they are
	 */
	public static String fixPattern(String pattern) {
		StringBuilder sb = new StringBuilder(pattern.length() + 8);
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			sb.append(c);
			if (c == '\'') {
				if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
					sb.append('\'');
					i++;
				}
				else {
					sb.append('\'');
				}
			}
		}
		return sb.toString();
	}
}
