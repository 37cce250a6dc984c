package com.ibm.csm.common.results;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The result of a command: a message key (such as IWNR1000I) with its inserts and the date it was
 * made. The last letter of the key gives the result type: I is success, W a warning, E an error.
 */
public class CmdResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** result type of an informational (successful) message */
    public static final int INFO = 0;

    /** result type of a warning */
    public static final int WARNING = 1;

    /** result type of an error */
    public static final int ERROR = 2;

    private String msgKey;

    private String[] inserts;

    private Date baseDate;

    private int resultType;

    public CmdResult() {
        this(null, new String[0]);
    }

    /**
     * @param msgKey
     *          the message key; its last letter gives the result type
     * @param inserts
     *          the values put into the message
     */
    public CmdResult(String msgKey, String... inserts) {
        this(msgKey, inserts, new Date());
    }

    public CmdResult(String msgKey, String[] inserts, Date baseDate) {
        setMsgKey(msgKey);
        this.inserts = inserts == null ? new String[0] : inserts;
        this.baseDate = baseDate == null ? new Date() : baseDate;
    }

    /**
     * @return the result type a message key stands for: 2 (error) for a key ending in E, 1 (warning)
     *         for one ending in W, else 0 (success)
     */
    public static int parseResultType(String msgKey) {
        if (msgKey != null && msgKey.length() > 0) {
            char c = Character.toUpperCase(msgKey.charAt(msgKey.length() - 1));
            if (c == 'E') {
                return ERROR;
            }
            if (c == 'W') {
                return WARNING;
            }
        }
        return INFO;
    }

    public String getMsgKey() {
        return msgKey;
    }

    /**
     * Sets the message key, and the result type that it stands for.
     */
    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
        this.resultType = parseResultType(msgKey);
    }

    public String[] getInserts() {
        return inserts;
    }

    public void setInserts(String... inserts) {
        this.inserts = inserts == null ? new String[0] : inserts;
    }

    public Date getBaseDate() {
        return baseDate;
    }

    public void setBaseDate(Date baseDate) {
        this.baseDate = baseDate;
    }

    /**
     * @return 0 for success, 1 for a warning, 2 for an error
     */
    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public boolean isSuccessful() {
        return resultType == INFO;
    }

    public boolean isWarning() {
        return resultType == WARNING;
    }

    public boolean isError() {
        return resultType == ERROR;
    }

    public boolean isWarningOrError() {
        return isWarning() || isError();
    }

    /**
     * @return whether this result carries the given message key
     */
    public boolean isMessage(String key) {
        return msgKey != null && msgKey.equals(key);
    }

    /**
     * @return the result as a map for JSON: the message key (msg), its inserts, the time in
     *         milliseconds (timestamp) and the result type
     */
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("msg", msgKey);
        map.put("inserts", inserts);
        map.put("timestamp", baseDate == null ? null : baseDate.getTime());
        map.put("resultType", resultType);
        return map;
    }

    /**
     * @param withDate
     *          whether the date is given too
     */
    public String toString(boolean withDate) {
        StringBuilder sb = new StringBuilder();
        sb.append(msgKey).append(' ').append(Arrays.toString(inserts));
        if (withDate) {
            sb.append(' ').append(baseDate);
        }
        return sb.toString();
    }

    /**
     * @return the message text with its inserts in the default locale, from the named resource
     *         bundle; the key and inserts when the bundle does not have it
     */
    public String toString(String provider) {
        return toString(provider, null);
    }

    /**
     * @param provider
     *          the name of the resource bundle holding the message texts
     * @param locales
     *          the locales wanted, best first
     * @return the message text with its inserts, from the bundle of the first locale that has the
     *         key (else the default locale); the key and inserts when no bundle has it
     */
    public String toString(String provider, List<Locale> locales) {
        List<Locale> tried = locales == null ? new ArrayList<Locale>() : new ArrayList<Locale>(locales);
        tried.add(Locale.getDefault());
        for (Locale locale : tried) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(provider, locale);
                if (bundle.containsKey(msgKey)) {
                    // the texts begin with their key and take the result's date as {0}, its inserts from {1}
                    Object[] args = new Object[(inserts == null ? 0 : inserts.length) + 1];
                    args[0] = baseDate;
                    if (inserts != null) {
                        System.arraycopy(inserts, 0, args, 1, inserts.length);
                    }
                    return new MessageFormat(bundle.getString(msgKey), locale).format(args);
                }
            }
            catch (MissingResourceException e) {
                // try the next locale
            }
        }
        return toString(false);
    }

    @Override
    public String toString() {
        return toString(true);
    }
}
