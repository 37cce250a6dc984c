package com.ibm.evo.util;

/**
 * String helpers for request input.
 */
public final class StringUtils {

  private StringUtils() {
  }

  /**
   * Trims the input and drops control characters and the characters that open markup or end a
   * quoted attribute (&lt; &gt; " '), so the value can be echoed into a page.
   * 
   * @param input request value, may be null
   * @return the cleaned value, null for null
   */
  public static String sanitizeString(String input) {
    if (input == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(input.length());
    for (char c : input.trim().toCharArray()) {
      if (!Character.isISOControl(c) && "<>\"'".indexOf(c) < 0) {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
