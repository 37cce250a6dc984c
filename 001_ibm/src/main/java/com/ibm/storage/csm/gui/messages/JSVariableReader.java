package com.ibm.storage.csm.gui.messages;

import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.JSFileLocator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of a string variable from the web client's JavaScript files (theme/js/...), such
 * as CONSOLE_TITLE = "Console"; in StrConsole.js, so the server side shows the texts the browser
 * shows.
 */
public final class JSVariableReader {
	public static final String FILE_SEPARATOR = "/";

	private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	private JSVariableReader() {
	}

	/**
	 * @return the variable's text from the file of the locale, or the default when there is no
	 *         such file or variable
	 */
	public static String getVariableFromFile(String fileName, String variable, Locale locale, String defaultValue) {
		try {
			return read(JSFileLocator.getResourceStream(JSFileLocator.BASE_REAL_DIR, fileName, locale), variable, defaultValue);
		}
		catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * @param subDir
	 *            the directory of the file under theme/js/
	 * @param localized
	 *            true to read the file of the client's locale
	 */
	public static String getVariableFromFile(String subDir, String fileName, String variable, ClientProcessor client,
			String defaultValue, boolean localized) {
		try {
			InputStream in = localized
					? JSFileLocator.getResourceStream(JSFileLocator.BASE_REAL_DIR + subDir, fileName, client.getLocale())
					: JSFileLocator.getNonLocalizedResourceStream(JSFileLocator.BASE_REAL_DIR + subDir, fileName, client.getLocale());
			return read(in, variable, defaultValue);
		}
		catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the text with the JavaScript escapes of characters (backslash-u and four hex digits)
	 *         written as HTML character references
	 */
	public static String getHTMLUnicodeFromJsString(String text) {
		Matcher m = UNICODE_ESCAPE.matcher(text);
		StringBuffer sb = new StringBuffer(text.length());
		while (m.find()) {
			m.appendReplacement(sb, "&#x" + m.group(1) + ";");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String read(InputStream in, String variable, String defaultValue) {
		if (in == null) {
			return defaultValue;
		}
		Pattern assignment = Pattern.compile("^\\s*(?:var\\s+)?" + Pattern.quote(variable) + "\\s*=\\s*([\"'])(.*)\\1\\s*;?\\s*$");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null;) {
				Matcher m = assignment.matcher(line);
				if (m.matches()) {
					return m.group(2);
				}
			}
		}
		catch (IOException e) {
			// the default is used
		}
		return defaultValue;
	}
}
