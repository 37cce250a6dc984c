package com.ibm.evo.json;

/**
 * Utility class that provides convenience string constants and escaping/unescaping methods to convert from/to JSON
 */
public class JSON {

  public static final String OBJECT_BEGIN = "{", OBJECT_END = "}",
    ARRAY_BEGIN = "[", ARRAY_END = "]",
    VALUE_SEPARATOR = ":", PAIR_SEPARATOR = ",",
    NULL = "null", EMPTY_OBJECT = "{}",
    CLASS_NAME = "JSON",
    EMPTY_STRING = "\"\"",
    // ASCII characters and associated regex
    R_N = "\r\n", N = "\n", R = "\r", T = "\t", BS = "\\", QUOTE = "\"",
    ESCAPE_N = BS + "n", ESCAPE_T = BS + "t", ESCAPE_QUOTE = BS + QUOTE, ESCAPE_BS = BS + BS,
    REGX_ESCAPE_N = "\\" + "n", REGX_ESCAPE_ESCAPE_N = "\\\\" + N,
    REGX_ESCAPE_QUOTE = "\\" + QUOTE, REGX_ESCAPE_ESCAPE_QUOTE = "\\\\" + QUOTE;

  public static final Object CLAZZ;

  static {
    CLAZZ = "clazz";
  }

  /**
   * Escaping method that escapes and returns a string in a safe and valid JSON format
   * 
   * @param object Object value to escape. If it's not already a String object, the escaping will be done on the
   *          object's toString result
   * @return escaped and safe String
   */
  public static String escape(Object object) {
    // A null value becomes an empty quoted string, not the JSON null literal.
    if (object == null)
      return EMPTY_STRING;
    StringBuffer result = new StringBuffer(object.toString());
    // Backslashes must be doubled first; done later, it would double the backslashes the following
    // escapes add.
    replaceAll(result, BS, ESCAPE_BS);
    // CRLF collapses to LF before lone CRs are converted, so "a\r\nb" yields one escaped newline,
    // not two.
    replaceAll(result, R_N, N);
    replaceAll(result, R, N);
    replaceAll(result, N, ESCAPE_N);
    replaceAll(result, T, ESCAPE_T);
    replaceAll(result, QUOTE, ESCAPE_QUOTE);
    result.insert(0, QUOTE);
    result.append(QUOTE);
    String output = result.toString();
    return output;
  }

  /**
   * Replaces every occurrence of a string in a StringBuffer
   * 
   * @param sb The String Buffer
   * @param existing The existing(find) String
   * @param replacement The string to replace the existing string with
   */
  public static void replaceAll(StringBuffer sb, String existing, String replacement) {
    int index = sb.indexOf(existing);
    // The search resumes after the inserted text, so a replacement containing the searched string
    // is never rescanned. For example, with "a\b", the backslash at 1 becomes two characters and
    // the search restarts at 3.
    for (; index > -1; index = sb.indexOf(existing, index + replacement.length())) {
      sb.replace(index, index + existing.length(), replacement);
    }
  }

  public static boolean isBoolean(Object value) {
    // Throws NullPointerException on null; matches only the exact lowercase words.
    String str = value.toString();
    return (str.equals("true") || str.equals("false"));
  }
}
