package com.ibm.storage.csm.gui.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * Fills the XML page templates (Response.xml, CommandResponse.xml, ErrorMessage.xml, Console.xml,
 * QueryAllCommands.xml) with the values of their ${name} inserts. A template is read from the
 * web application's root when the servlet context holds it, else from the templates shipped beside
 * this class, and kept once read.
 */
public final class XMLFormatter {
	private static final Pattern INSERT = Pattern.compile("\\$\\{[A-Za-z.]+\\}");
	private static final XMLFormatter instance = new XMLFormatter();
	private static ServletContext context;

	private final Map<String, String> templates = new ConcurrentHashMap<String, String>();

	private XMLFormatter() {
	}

	public static XMLFormatter getInstance() {
		return instance;
	}

	public static void setServletContext(ServletContext servletContext) {
		context = servletContext;
	}

	/**
	 * @param template
	 *            the template's file name
	 * @param inserts
	 *            the values by insert ("${data}" ...); inserts without a value stay in the text, to
	 *            be filled by replaceInserts
	 * @return the filled template
	 * @throws IOException
	 *             when there is no such template or it cannot be read
	 */
	public String getFormattedXML(String template, Hashtable<String, String> inserts) throws IOException {
		String text = templates.get(template);
		if (text == null) {
			text = readTemplate(template);
			templates.put(template, text);
		}
		return replace(text, inserts, false);
	}

	/**
	 * Fills the inserts left in a page; those without a value are dropped.
	 */
	public StringBuffer replaceInserts(StringBuffer page, Hashtable<String, String> inserts) {
		return new StringBuffer(replace(page.toString(), inserts, true));
	}

	private static String replace(String text, Hashtable<String, String> inserts, boolean dropUnknown) {
		Matcher m = INSERT.matcher(text);
		StringBuffer sb = new StringBuffer(text.length());
		while (m.find()) {
			String value = inserts.get(m.group());
			if (value == null) {
				value = dropUnknown ? "" : m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String readTemplate(String template) throws IOException {
		InputStream in = context == null ? null : context.getResourceAsStream("/" + template);
		if (in == null) {
			in = XMLFormatter.class.getResourceAsStream(template);
		}
		if (in == null) {
			throw new IOException("No XML template " + template);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		finally {
			in.close();
		}
	}
}
