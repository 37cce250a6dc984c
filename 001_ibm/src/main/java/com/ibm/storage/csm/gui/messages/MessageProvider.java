package com.ibm.storage.csm.gui.messages;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.results.GUIResult;
import com.ibm.storage.csm.gui.servlet.CSMServlet;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MessageProvider class gathers all the outputs from the various
 * message providers and package them up for XML transmission.
 * 
 */
public class MessageProvider {
	private static final Logger logger=LoggerFactory.getLogger("ServletLogger", MessageProvider.class);

	private static final Pattern sitePattrn = Pattern.compile("^Site (\\d+)$");

	private static final String DEFAULT_MESSAGE_SEARCH_URL = "http://help.example/support/knowledgecenter/search/";
	/**
	 * Read once, when the class is initialized.
	 */
	private static final String knowledgeCenterSearchURL = CSMServlet.getProperty("DEFAULT_MESSAGE_SEARCH_URL", DEFAULT_MESSAGE_SEARCH_URL);
	
	/**
	 * This routine returns the date/time in a formatted string
	 * 
	 * @param locale
	 *            - the locale of the user
	 * @return
	 */
	public static String getFormattedDate(Locale locale) {
		return getFormattedDate(locale, new java.util.Date());
	}

	/**
	 * This routine returns the date/time in a formatted string
	 * 
	 * @param locale
	 *            - the locale of the user
	 * @param date
	 *            - the date/time value to format
	 * @return
	 */
	public static String getFormattedDate(Locale locale, java.util.Date date) {
		// This routine returns the date/time in a formatted string

		Locale useThisLocale = locale;
		if (useThisLocale == null) {
			logger.debug("getFormattedDate", "Locale specified is null!");
			useThisLocale = Locale.getDefault();
		}
		DateFormat formatter = DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.MEDIUM, useThisLocale);

		// A null date gives "n/a" whatever the locale.
		if (date == null) {
			return "n/a";
		} else {
			return formatter.format(date);
		}
	}

	/**
	 * This routine returns the date/time in milliseconds since the epoch
	 * 
	 * @param locale
	 *            - the locale of the user; ignored!
	 * @param date
	 *            - the date/time value to format
	 * @return
	 */
	public static String getFormattedDateAsMillis(Locale locale,
			java.util.Date date) {
		Locale useThisLocale = locale;
		// The locale only affects logging here. The result is the raw epoch-millisecond count.
		if (useThisLocale == null) {
			logger.debug("getFormattedDateAsMillis", "Locale specified is null!");
			useThisLocale = Locale.getDefault();
		}

		if (date == null) {
			return "n/a";
		} else {
			return String.valueOf(date.getTime());
		}
	}

	private static String[] insertDate(String[] oldins, Locale locale) {
		return insertDate(oldins, new java.util.Date(), locale);
	}

	/**
	 * This routine inserts the date into the inserts to make the inserts fit
	 * the message.
	 * 
	 * @param oldins
	 * @return
	 */
	public static String[] insertDate(String[] oldins, java.util.Date timestamp,
			Locale locale) {
		String[] newins;
		// A null array gives a one-element array holding only the date.
		if (oldins != null) {
			newins = new String[oldins.length + 1];
			newins[0] = getFormattedDate(locale, timestamp);
			System.arraycopy(oldins, 0, newins, 1, oldins.length);
		} else {
			newins = new String[1];
			newins[0] = getFormattedDate(locale, timestamp);
		}
		return newins;

	}

	/**
	 * Get a message with localized meaning from the english message
	 * equivelant. This routine will only provide the default-locale message
	 * 
	 * @param msg_id
	 *            - the message ID
	 * @param inserts
	 *            - the inserts found to insert into the message
	 * @return - the message found
	 */
	public static String getMessage(String msg_id, String[] inserts) {
		// Uses the root locale, and the four-argument overload adds the date as {0}.
		return getMessageFromNamedProvider(getProviderName(msg_id), msg_id,
				inserts, new Locale(""));
	}

	/**
	 * Get a message with localized meaning from the english message
	 * equivelant
	 * 
	 * @param msg_id
	 *            - the message ID
	 * @param inserts
	 *            - the inserts found to insert into the message
	 * @param locale
	 *            - the desired message locale
	 * @param addDate
	 *            - true to insert the current date as the first insert
	 * @return - the message found
	 */
	public static String getMessage(String msg_id, String[] inserts,
			Locale locale, boolean addDate) {
		return getMessageFromNamedProvider(getProviderName(msg_id), msg_id,
				inserts, locale, false, addDate);

	}

	/**
	 * Get a message with localized meaning from the english message
	 * equivalent
	 * 
	 * @param msg_id
	 *            - the message ID
	 * @param inserts
	 *            - the inserts found to insert into the message
	 * @param locale
	 *            - the desired message locale
	 * @return - the message found
	 */
	public static String getMessage(String msg_id, String[] inserts,
			Locale locale) {
		return getMessageFromNamedProvider(getProviderName(msg_id), msg_id,
				inserts, locale);
	}

	/**
	 * Get a message with localized meaning from the english message
	 * equivalent (with Help URL Links)
	 * 
	 * @param msg_id
	 *            - the message ID
	 * @param inserts
	 *            - the inserts found to insert into the message
	 * @param locale
	 *            - the desired message locale
	 * @return - the message found
	 */
	public static String getMessageWithHelpLinks(String msg_id,
			String[] inserts, Locale locale) {
		// Adds both a help link and the current date.
		return getMessageFromNamedProvider(getProviderName(msg_id), msg_id,
				inserts, locale, true, true);
	}

	public static String getMessageWithHelpLinksAndDate(String msg_id,
			java.util.Date date, String[] inserts, Locale locale) {
		// The supplied date is inserted here, so addDate is false to avoid adding a second date.
		return getMessageFromNamedProvider(getProviderName(msg_id), msg_id,
				insertDate(inserts, date, locale), locale, true, false);
	}

	/**
	 * Get a message from a named provider with localized meaning from the
	 * english message equivelant. The current date is inserted as the first
	 * insert.
	 * 
	 * @param provider
	 *            - the message provider name
	 * @param msg_id
	 *            - the message ID
	 * @param inserts
	 *            - the translated inserts use in building the message
	 * @param locale
	 *            - the desired message locale
	 * @return - the message found which has been fixed
	 */
	public static String getMessageFromNamedProvider(String provider,
			String msg_id, String[] inserts, Locale locale) {
		// This overload always adds the current date as {0}. The three-argument getMessage relies
		// on it, so its inserts start at {1}.
		return getMessageFromNamedProvider(provider, msg_id, inserts, locale,
				false, true);
	}

	/**
	 * Get a message from a named provider with localized meaning from the
	 * english message equivelant.
	 * 
	 * @param provider
	 *            - the message provider name
	 * @param msg_id
	 *            - the message ID
	 * @param inserts
	 *            - the translated inserts use in building the message
	 * @param locale
	 *            - the desired message locale
	 * @param includeHelpLink
	 *            - true to add a help link to the message
	 * @param addDate
	 *            - true to insert the current date as the first insert
	 * @return - the message found which has been fixed
	 */
	public static String getMessageFromNamedProvider(String provider,
			String msg_id, String[] inserts, Locale locale,
			boolean includeHelpLink, boolean addDate) {
		StringBuffer text = new StringBuffer();
		boolean haveBundle = false;
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(provider, locale);
			haveBundle = true;
		} catch (MissingResourceException e) {
			
			logger.error("getMessageFromNamedProvider",
					"Unable to find resource bundle: provider = "
							+ provider + ", msg_id = " + msg_id
							+ ", inserts = " + Arrays.toString(inserts)
							+ ", locale = " + locale, e);
			
			try {
				// Retry with the root locale before giving up.
				bundle = ResourceBundle.getBundle(provider, new Locale(""));
				haveBundle = true;
			} catch (Exception e1) {
				text.append("Error accessing resource bundle: Message text cannot be printed\n");
				
				logger.error(
						"getMessageFromNamedProvider",
						"Unable to find resource bundle for default locale: provider = "
								+ provider + ", msg_id = "
								+ msg_id + ", inserts = "
								+ Arrays.toString(inserts), e1);
			}
		}
		Pattern p = Pattern.compile("^Site (\\d+)$");

		if (inserts != null) {
			for (int i = 0; i < inserts.length; ++i) {

				if ((inserts[i] == null) || (inserts[i].length() == 0)) {
					continue;
				}
				Matcher m = p.matcher(inserts[i]);
				if (m.matches() && m.groupCount() > 0) {
					// This rewrites the caller's array in place.
					inserts[i] = replaceSite(locale, inserts[i], m.group(1));
				}
			}
		}

		if (haveBundle && bundle != null) {
			try {
				String key = FixMessageFormat.fixPattern(bundle
						.getString(msg_id));
				if (includeHelpLink) {
					StringBuffer html = new StringBuffer("");
					html.append("<a href=\"");
					// The link is inserted into a MessageFormat pattern, where a single apostrophe
					// starts quoted text. Doubling it makes it print as one literal apostrophe.
					html.append(MessageProvider.doubleApostrophes(getHelpURL(msg_id)));
					html.append("\" >").append(msg_id).append("</a>");
					// msg_id is used as a regular expression, and only its first occurrence in the
					// pattern becomes the link.
					key = key.replaceFirst(msg_id, html.toString());
				}// if
				// With addDate, the current date becomes insert {0} and the caller's inserts shift
				// to {1} onward.
				text.append(MessageFormat
						.format(
								key,
								(Object[]) ((addDate) ? MessageProvider
										.insertDate(inserts, locale) : inserts)));

			} catch (MissingResourceException e) {
				// Clearing the flag makes the block below append the key and inserts after this
				// error text.
				haveBundle = false;
				text
						.append("Error accessing resource bundle: Message key not found: ");
				
				logger
						.error(
								"getMessageFromNamedProvider",
								"Error accessing resource bundle: Message key not found: provider = "
										+ provider + ", msg_id = "
										+ msg_id + ", inserts = "
										+ Arrays.toString(inserts)
										+ ", locale = " + locale + ", bundle = "
										+ bundle + ", bundle.getLocale = "
										+ bundle.getLocale(), e);
				
			}
		}
		if (!haveBundle || bundle == null) {
			// The fallback text ends with a trailing ", " after the last insert.
			text.append("MsgKey = ").append(msg_id).append(" Inserts = ");
			if (inserts != null) {
				for (int i = 0; i < inserts.length; ++i) {
					text.append(inserts[i]).append(", ");
				}
			}
		}
		return text.toString();
	}

	/**
	 * Replace single quote (') with double quotes ('')
	 * 
	 * @param helpURL
	 * @return
	 */
	private static String doubleApostrophes(String helpURL) {
		return helpURL.replaceAll("'", "''");
	}

	/**
	 * This method will return the name of the ResourceBundle based on the
	 * message prefix
	 * 
	 * @param result
	 * @return the name of the resource bundle to be used
	 */
	public static String getProviderName(CmdResult result) {
		return getProviderName(result.getMsgKey());
	}

	/**
	 * Provide an XML string message for a result
	 * 
	 * @param result
	 *            - the command result message
	 * @param locale
	 *            - the user's locale
	 * @return the XML string without a user specified
	 */
	public static String getMessageAsXML(CmdResult result, Locale locale) {
		return getLongMessageAsXML(result, null, locale);
	}

	/**
	 * Provide an XML string message for a GUI result
	 * 
	 * @param result
	 *            - the command result message
	 * @param locale
	 *            - the user's locale
	 * @return the XML string without a user specified
	 */
	public static String getMessageAsXML(GUIResult result, Locale locale) {
		return getLongMessageAsXML(result, null, locale);
	}
	
	/**
	 * Provide an XML string message for a result
	 * 
	 * @param msgKey
	 * 			the message key
	 * @param inserts
	 * 			the insertion values
	 * @param locale
	 *            - the user's locale
	 * @return the XML string without a user specified
	 */
	public static String getMessageAsXML(String msgKey, String[] inserts, Locale locale) {
		return getLongMessageAsXML(new CmdResult(msgKey, inserts), null, locale);
	}

	/**
	 * This is the XML format for a client message
	 * 
	 * @param client
	 *            - the client processor
	 * @param result
	 *            - the result message
	 * @return - the formatted XML message
	 */
	public static String getLongMessageAsXML(ClientProcessor client,
			CmdResult result) {
		if (client == null) {
			logger.error(
					"getLongMessageAsXML(...)",
					"******* NULL client found!");
			// With no client, the message has no user and uses the default locale.
			return getLongMessageAsXML(result, null, null);
		} else {
			return getLongMessageAsXML(result, client.getUsername(), client
					.getLocale());
		}// else
	}// getLongMessageAsXML

	/**
	 * Create an XML formatted message
	 * 
	 * @param result
	 * @param username
	 * @param locale
	 * @return
	 */
	private static String getLongMessageAsXML(CmdResult result,
			String username, Locale locale) {
		String METHOD = "getLongMessageAsXML";

		StringBuffer xml = new StringBuffer();
		java.util.Date baseDate = null;
		String time = "";
		if (result == null) {
			logger.error(
					METHOD,
					"******** NULL result found ", new Exception(
							"NULL Result found"));
			// A null result returns null, but a NullPointerException below returns "".
			return null;
		}// if

		// A generated base date is stored back into the result, so rendering the same result again
		// shows the same time.
		baseDate = result.getBaseDate();
		if (baseDate == null) {
			baseDate = new Date();
			result.setBaseDate(baseDate);
		}
		time = MessageProvider.getFormattedDate(locale, baseDate);
		try {
			ResourceBundle bundle = null;
			if (locale == null) {
				logger.debug(METHOD, "The locale is null - now resetting to the default of "
						+ Locale.getDefault());
				locale = Locale.getDefault();
			}// if
			try {
				bundle = ResourceBundle.getBundle(
						getProviderName(result), locale);
			} catch (MissingResourceException mre) {
				logger.error(
						METHOD,
						"Resource not found for locale " + locale, mre);
				try {
					bundle = ResourceBundle.getBundle(
							getProviderName(result), new Locale(""));
					logger.debug(METHOD, "2. Loaded resource bundle with locale: " + bundle.getLocale());
				} catch (MissingResourceException mre2) {
					logger.error(
							METHOD,
							"Unable to find resource for default locale!!", mre2);
				}// catch
			}// catch
			// A missing key is replaced by IWNG9998E with no inserts. Everything after this,
			// including the type, id and help URL, uses the replacement key.
			if (result.getMsgKey() == null || result.getMsgKey().isEmpty()) {
				logger.error(METHOD,
						"******  RESULT MSGKEY is null!!!");
				result = new CmdResult("IWNG9998E", new String[0]);
			}
			String message = result.getMsgKey();
			String[] resultInserts = result.getInserts();

			Pattern p = Pattern.compile("^Site (\\d+)$");
			if (resultInserts != null) {

				for (int i = 0; i < resultInserts.length; ++i) {
					if (resultInserts[i] == null) {
						continue;
					}
					Matcher m = p.matcher(resultInserts[i]);
					if (m.matches() && m.groupCount() > 0) {
						resultInserts[i] = replaceSite(locale, resultInserts[i],
								m.group(1));
					}
				}
				MessageHandler.translateInserts(resultInserts, locale);
			}// if

			String[] inserts = replaceInsertsWithHelpLinks(result.getMsgKey(),
					resultInserts, locale);

			try {
				if (bundle == null) {
					logger.error(METHOD, "Bundle is null");
					message = "MsgKey=" + message + ", inserts = [";
					for (int i = 0; (inserts != null) && (i < inserts.length); ++i) {
						if (i != 0)
							message += ", ";
						message += inserts[i];
					}// for
					message += "]";
				} else {
					String key = FixMessageFormat.fixPattern(bundle
							.getString(result.getMsgKey()));
					// The base date is insert {0}, so the bundle text's own inserts start at {1}.
					message = MessageFormat
							.format(
									key,
									(Object[]) MessageProvider.insertDate(
											inserts, baseDate, locale));
				}
			} catch (Exception e) {
				logger.error(METHOD,
						"unable to find message", e);
				message = "MsgKey=" + message + ", inserts = [";
				for (int i = 0; (inserts != null) && (i < inserts.length); ++i) {
					if (i != 0)
						message += ", ";
					message += inserts[i];
				}// for
				message += "]";
			}
			xml
					.append(XMLUtils
							.createOpenTag(
									"message",
									new String[] {
											"type",
											MessageProvider
													.getMessageTypeName(result
															.getMsgKey()),
											"id",
											result.getMsgKey(),
											"time",
											time,
											"user",
											(username == null) ? "" : username,
											"helpurl",
											MessageProvider
													.getHelpURL(result),
											"text", message })).append(
							XMLUtils.createCloseTag("message"));
		} // try
		catch (NullPointerException npe) {
			logger.error(METHOD, "Unable to create message.", npe);
			xml = null;
		}
		return xml == null ? "" : xml.toString();
	}// getLongMessageAsXML

	/**
	 * Not final, so it can be reassigned to an InsertHelper subclass that overrides the lookups.
	 */
	protected static InsertHelper insertHelper = new InsertHelper();

	private static final int MAX_ALLOWED_INSERTS = 15; // Maximum number of
														// insertion values
														// accepted.

	/**
	 * Replaces inserts with help links where applicable.
	 * 
	 * @param msgKey
	 *            - the operative message key
	 * @param inserts
	 *            - the inserts to process
	 * @param locale
	 *            - the user's locale
	 * @return - the processed inserts
	 */
	protected static String[] replaceInsertsWithHelpLinks(String msgKey,
			String[] inserts, Locale locale) {
		return insertHelper.replaceInsertsWithHelpLinks(msgKey, inserts,
				locale);
	}

	protected static class InsertHelper {
		
		protected String lookupCMUNmsgId(String hwCode) {
			ResourceBundle niProperties = ResourceBundle.getBundle("EssniMessages");
			String cmunCode = niProperties.getString(hwCode.toUpperCase());
			return cmunCode;
		}
		
		protected String buildInsertForExternalMsgIDHelpLink(String externalMsgID) {
			return "<a href=\"javascript:openHelp('" +
					escapeJsString(knowledgeCenterSearchURL + externalMsgID) + "');\">" +
					escapeHtml(externalMsgID) + "</a>";
		}
		
		/**
		 * Works on the passed array and returns that same array. Null or empty input is returned
		 * unchanged.
		 */
		protected String[] replaceInsertsWithHelpLinks(String msgKey,
			String[] inserts, Locale locale) {
			// Do replacements of specific types of inserts.
			if (inserts == null || inserts.length == 0)
				return inserts;

			// Once set, the flag stays true for the rest of this call. Every later insert that
			// passes the checks below then gets an external search link instead of a CCW page
			// link.
			boolean isSVCMessage = false;

			for (int i = 0; i < inserts.length; i++) {
				// Null or empty inserts are left as they are.
				if (inserts[i] == null || inserts[i].isEmpty()) {
					continue;
				}

				String linkLocation = "";

				// If this is a "Site 18" type of string, we replace with
				// a localized version.
				Matcher m = sitePattrn.matcher(inserts[i]);
				if (m.matches() && m.groupCount() > 0) {
					inserts[i] = replaceSite(locale, inserts[i], m.group(1));
				}

				// If the insert is a 71-character insert with multiple
				// 8-character values, handle the known patterns
				else if (inserts[i].length() == 71) {

					if (inserts[i].startsWith("000003")
							&& inserts[i].endsWith("-00000000-00000000-00000000-"
									+ "00000000-00000000-00000000-00000000")) {
						// Characters 5 to 7 are the last three digits of the first group, read as
						// hex. For example, "00000312-00000000-..." becomes "312", which is 786 in
						// decimal. There is no continue, so the result still goes through the
						// generic handling below and may itself be linked.
						String insert = inserts[i].substring(5, 8);
						try {
							int num = Integer.parseInt(insert, 16);
							inserts[i] = Integer.toString(num);
						} catch (Exception e) {
							logger.error(
									"replaceInsertsWithHelpLinks",
									"Exception occurred", e);
							inserts[i] = insert;
						}
					}
					else if (inserts[i].equals("00080028-00000000-00000000-"
							+ "00000000-00000000-00000000-00000000-00000000")) {
						inserts[i] = "00080028";
						// "CCW" starts with 'C', so this is "CCWReturnCodes". The result is
						// "CCWReturnCodes.html#x00080028".
						linkLocation = getProviderName("CCW") + ".html#x"
								+ inserts[i];
						inserts[i] = "<a href=\"javascript:openHelp('"
								+ linkLocation + "');\">" + inserts[i]
								+ "</a>";
						continue;
					}// if
					else if (inserts[i].equals("51000000-00000000-00000000-"
							+ "00000000-00000000-00000000-00000000-00000000")) {
						inserts[i] = "51000000";
						linkLocation = getProviderName("CCW") + ".html#x"
								+ inserts[i];
						inserts[i] = "<a href=\"javascript:openHelp('"
								+ linkLocation + "');\">" + inserts[i]
								+ "</a>";
						continue;
					}// else
					else if (inserts[i].equals("51110000-00000000-00000000-"
							+ "00000000-00000000-00000000-00000000-00000000")) {
						inserts[i] = "51110000";
						linkLocation = getProviderName("CCW") + ".html#x"
								+ inserts[i];
						inserts[i] = "<a href=\"javascript:openHelp('"
								+ linkLocation + "');\">" + inserts[i]
								+ "</a>";
						continue;
					}// else
					else if (inserts[i].equals("11111111-11111111-11111111-"
							+ "11111111-11111111-11111111-11111111-11111111")) {
						// The all-ones value keeps its full 71-character text as both the anchor
						// and the link text.
						linkLocation = getProviderName("CCW") + ".html#x"
								+ inserts[i];
						inserts[i] = "<a href=\"javascript:openHelp('"
								+ linkLocation + "');\">" + inserts[i]
								+ "</a>";
						continue;
					}// else
				}// else

				
				// "SVC:" anywhere in an insert marks this as an external message.
				if (inserts[i].indexOf("SVC:") >= 0) {
					isSVCMessage = true;
				}

				// An IWN insert links to its own provider's page, with the key as the anchor.
				if (inserts[i].startsWith("IWN")) {
					linkLocation = getProviderName(inserts[i]) + ".html#"
							+ inserts[i];
				} else {
					// Because && binds tighter than ||, this reads as "the key starts with none of
					// the listed prefixes, OR it is one of the listed IWNH keys". When that holds,
					// the insert stays plain text. Non-IWN inserts are linked only for keys
					// starting with IWNH (other than those listed) or with one of the listed IWNR
					// prefixes.
					if (!msgKey.startsWith("IWNH") &&
							!msgKey.startsWith("IWNR2108") &&
							!msgKey.startsWith("IWNR2122E") &&
							!msgKey.startsWith("IWNR2123E") && 
							!msgKey.startsWith("IWNR2114") &&
							!msgKey.startsWith("IWNR2031") &&
							!msgKey.startsWith("IWNR2109") &&
							!msgKey.startsWith("IWNR2329W") &&
							!msgKey.startsWith("IWNR2320W") &&
							!msgKey.startsWith("IWNR2321W") &&
							!msgKey.startsWith("IWNR2322W") &&
							!msgKey.startsWith("IWNR2330W") &&
							!msgKey.startsWith("IWNR2323W") && 
							!msgKey.startsWith("IWNR2748E") &&
							!msgKey.startsWith("IWNR2756E") &&
							!msgKey.startsWith("IWNR2700") && 
							!msgKey.startsWith("IWNR2714E") &&
							!msgKey.startsWith("IWNR2744E") &&
							!msgKey.startsWith("IWNR2704E") 
							&& !msgKey.startsWith("IWNR2174") 
							|| (msgKey.startsWith("IWNH1003E")) 
							|| (msgKey.startsWith("IWNH1350E")) 
							|| (msgKey.startsWith("IWNH1560E")) 
							|| (msgKey.startsWith("IWNH0006I")) 
							|| (msgKey.startsWith("IWNH1622I")) 
							|| (msgKey.startsWith("IWNH1620I")) 
							|| (msgKey.startsWith("IWNH1621I"))
							|| (msgKey.startsWith("IWNH1650E"))
							|| (msgKey.startsWith("IWNH1602E"))
							|| (msgKey.startsWith("IWNH1031E"))
							|| (msgKey.startsWith("IWNH1406E"))
							|| (msgKey.startsWith("IWNH1033E"))
							|| (msgKey.startsWith("IWNH1702E"))
							|| (msgKey.startsWith("IWNH1222I")) 	
							|| (msgKey.startsWith("IWNH1219E"))) {
						continue;
					}
					try {						
						// These are per-message insert positions that are never linked. For
						// IWNR2744E only index 5 can be linked, and for IWNR2329W only index 4.
						// Indexes count from 0 in the caller's array, before any date is added.
						if ((msgKey.startsWith("IWNR2744E") && i != 5)
								|| (msgKey.startsWith("IWNR2329W") && i != 4)
								|| (msgKey.startsWith("IWNH1008E") && i == 2)
								|| ((msgKey.startsWith("IWNR2108") || msgKey
										.startsWith("IWNR2114"))
										&& i == 0)
								|| (msgKey.startsWith("IWNR2114") && i == 6)
								|| (msgKey.startsWith("IWNR2704") && i == 4)
								|| (msgKey.startsWith("IWNR2320W") && (i == 1 || i == 3))
								|| (msgKey.startsWith("IWNR2321W") && (i == 1 || i == 3))
								|| (msgKey.startsWith("IWNR2322W") && (i == 1 || i == 3))
								|| (msgKey.startsWith("IWNR2323W") && (i == 1 || i == 3))
								|| (msgKey.startsWith("IWNR2748E") && i == 1)
								|| (msgKey.startsWith("IWNR2756E") && i == 1)) {
							// These inserts are left without a link.
							continue;
						}
						if (inserts[i].startsWith("CMMVC")) {
							isSVCMessage = true;
						}
						else if (inserts[i].startsWith("EFS")) {
							isSVCMessage = true;
						} else {
							// Throw exception if insert is not hex!
							Long.parseLong(inserts[i], 16);
						}
						if (isSVCMessage) {
							inserts[i] = buildInsertForExternalMsgIDHelpLink(inserts[i]);
							continue;
						}
						// An 8-character hex code is first looked up in EssniMessages. The first
						// space-separated word of the entry becomes an external search link. If
						// the bundle or key is missing, the exception is logged and the code falls
						// through to a CCW page link.
						String append = inserts[i];
						if (append.length() == 8) {
							try {
								String cmunCode = lookupCMUNmsgId(append);
								if (null != cmunCode) {
									cmunCode = cmunCode.split(" ")[0];
									inserts[i] = buildInsertForExternalMsgIDHelpLink(cmunCode);
									continue;
								}
							} catch (Exception ex) {
								logger.error(
										"replaceInsertsWithHelpLinks", "Failed to convert '"
												+ append
												+ "' to hyperlink.", ex);
							}
						}

						// "00000f10" keeps its lower-case anchor; all other anchors are
						// upper-cased.
						if (!append.equals("00000f10")) {
							append = append.toUpperCase();
						}
						// A leading zero gets an "x" prefix on the anchor. For example, "0000abcd"
						// links to "CCWReturnCodes.html#x0000ABCD".
						if (inserts[i].startsWith("0")) {
							append = "x" + append;
						}

						linkLocation = getProviderName("CCW") + ".html#"
								+ append;
					} catch (NumberFormatException nfe) {
						continue;
					}
				}
				// The link target is escaped for a JavaScript string and the visible text for
				// HTML. Links built in the fixed-pattern branches above skip this step.
				inserts[i] = "<a href=\"javascript:openHelp('" + escapeJsString(linkLocation)
						+ "');\">" + escapeHtml(inserts[i]) + "</a>";
			}

			return inserts;
		}
	}

	/**
	 * Encode a value for use inside a single-quoted javascript string that is
	 * itself placed in an HTML attribute.
	 */
	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == '.' || c == '-'
					|| c == '_' || c == '#' || c == ':' || c == '/' || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Encode a value for display as HTML text.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The localized template falls back to "Site {0}". Only the first {0} is replaced, and if the
	 * template has none the insert is returned unchanged.
	 */
	private static String replaceSite(Locale locale, String insert,
			String siteNumber) {
		String insertString = JSVariableReader.getVariableFromFile(
				"StrReplacementStrings.js", "GBL_SITE", locale, "Site {0}");
		Pattern p = Pattern.compile("[{]0[}]");
		Matcher m = p.matcher(insertString);
		StringBuffer sb = new StringBuffer("");
		if (m.find()) {
			// siteNumber comes only from the \d+ group, so it never holds the $ or \ that
			// appendReplacement treats specially.
			m.appendReplacement(sb, siteNumber);
			m.appendTail(sb);
			insert = sb.toString();
		}
		return insert;
	}

	/**
	 * Set the help URL for the CmdResult message
	 * 
	 * @param result
	 */
	private static String getHelpURL(CmdResult result) {
		StringBuffer url = new StringBuffer("javascript:openHelp('");
		url.append(getProviderName(result)).append(".html#").append(
				result.getMsgKey()).append("');");
		return url.toString();
	}

	/**
	 * Set the help URL for the msgKey
	 * 
	 * @param msgKey
	 */
	public static String getHelpURL(String msgKey) {
		StringBuffer url = new StringBuffer("javascript:openHelp('");
		url.append(getProviderName(msgKey)).append(".html#").append(msgKey)
				.append("');");
		return url.toString();
	}

	/**
	 * Get the message level from the message key
	 * 
	 * @param msgKey
	 * @return String: "INFO", "WARN", "ERROR" or "UNKNOWN"
	 */
	public static String getMessageTypeName(String msgKey) {
		// Only the last character counts. A null key throws NullPointerException.
		if (msgKey.endsWith("I")) {
			return "INFO";
		} else if (msgKey.endsWith("W")) {
			return "WARN";
		} else if (msgKey.endsWith("E")) {
			return "ERROR";
		}
		return "UNKNOWN";
	}

	/**
	 * Get the name of the resource bundle for the msgKey, based on its prefix.
	 * 
	 * @param msgKey
	 * @return provider name String
	 */

	public static String getProviderName(String msgKey) {
		// The fourth character chooses the bundle, so "IWNR2108E" uses RMMessages. A key starting
		// with 'I' but with another fourth character returns "" without checking the other cases.
		// A null key throws.
		if (msgKey.length() > 3 && msgKey.charAt(0) == 'I') {
			if (msgKey.charAt(3) == 'R') {
				return "RMMessages";
			} else if (msgKey.charAt(3) == 'H') {
				return "HWMessages";
			} else if (msgKey.charAt(3) == 'E') {
				return "ECMessage";
			} else if (msgKey.charAt(3) == 'G') {
				return "CGMessages";
			}
		} else if ((msgKey.length() > 0 && msgKey.charAt(0) == 'C')) {
			// Any key starting with 'C', including "CMMVC..." codes, maps here.
			return "CCWReturnCodes";
		} else if ((msgKey.length() > 0 && msgKey.startsWith("SVC"))) {
			return "SVCReturnCodes";
		}

		// Default is blank
		return "";
	}

	public static boolean isValidMsgIdFormat(String msgId) {
		if (msgId == null) {
			return false;
		}
		// 9 = "IWN" + type letter + four digits + severity letter.
		if (msgId.length() != 9) {
			return false;
		}
		if (msgId.matches("IWN[RHEG]\\d{4}[IWE]")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sanitize the raw insert parameter, and return an array of strings.
	 * 
	 * @param rawInserts
	 * @return
	 */
	public static String[] processRawInsertParameter(String rawInserts) {

		// Null or empty input gives null.
		if (rawInserts == null || rawInserts.isEmpty()) {
			return null;
		}

		// Angle brackets are stripped before splitting.
		rawInserts = rawInserts.replaceAll("<", "");
		rawInserts = rawInserts.replaceAll(">", "");

		// Trailing empty fields are dropped but leading ones are kept. For example, ";a;b;;" gives
		// ["", "a", "b"].
		String[] inserts = rawInserts.split(";");

		// More than 15 inserts gives an empty array, not null.
		if (inserts.length > MAX_ALLOWED_INSERTS) {
			inserts = new String[0];
		}

		return inserts;
	}
}
