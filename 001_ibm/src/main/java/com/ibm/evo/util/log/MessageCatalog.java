package com.ibm.evo.util.log;

import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Formatted messages of a resource bundle, by key; {0}-style inserts are filled from the arguments.
 */
public class MessageCatalog {

  private static final Map<String, MessageCatalog> CATALOGS = new ConcurrentHashMap<String, MessageCatalog>();

  private final String bundleName;

  private MessageCatalog(String bundleName) {
    this.bundleName = bundleName;
  }

  public static MessageCatalog getInstanceForBundle(String bundleName) {
    return CATALOGS.computeIfAbsent(bundleName, MessageCatalog::new);
  }

  public String getMessage(String key) {
    return getMessage(key, null);
  }

  /**
   * @return the formatted message, or the key and its arguments when the bundle or key is missing
   */
  public String getMessage(String key, Object[] params) {
    String text;
    try {
      text = ResourceBundle.getBundle(bundleName).getString(key);
    } catch (MissingResourceException e) {
      return key + (params == null ? "" : " " + java.util.Arrays.toString(params));
    }
    return params == null ? text : MessageFormat.format(text, params);
  }
}
