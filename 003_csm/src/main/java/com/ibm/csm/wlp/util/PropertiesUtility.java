/*
 * Reads and rewrites simple key=value text files one whole file at a time, in a chosen charset
 * that defaults to UTF-8. The file-based methods load every line with Files.readAllLines and find
 * the first active line for a key, then either return that line's value or replace or drop it and
 * write all lines back. Lines that are empty or start with '#' are ignored, and text from the
 * first '#' onward is cut off before matching.
 */
package com.ibm.csm.wlp.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertiesUtility {
    public static final Charset  DEFAULT_CHARSET = Charset.forName("UTF-8");
    /**
     * EBCDIC code page 1047; callers pass it to the overloads that take a Charset.
     */
    public static final Charset ZOS_CHARSET = Charset.forName("Cp1047");

    public static String getProperty(String property, File file) throws IOException {
        return getProperty(property, file, DEFAULT_CHARSET);
    }

    public static String getProperty(String property, File file, Charset charset) throws IOException {
        String value = null;
        List<String> lines = Files.readAllLines(file.toPath(), charset );
        int index = getPropertyIndex(property, lines);
        if (index < 0) {
            return value;
        }
        String line = lines.get(index);
        value = getValueFromLine(line);
        return value;
    }

    /**
     * The default applies only when the key has no matching line, because a matched line always
     * contains '=' and so always yields a non-null value.
     */
    public static String getProperty(String property, File file, Charset charset, String defaultVal) throws IOException {
        String value = getProperty(property, file, charset);
        if(value==null){
            return defaultVal;
        }
        return value;
    }

    public static void setProperty(String property, String value, File file) throws IOException {
        setProperty(property, value, file, DEFAULT_CHARSET);
    }

    public static void setProperty(String property, String value, File file, Charset charset) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), charset );
        int index = getPropertyIndex(property, lines);
        // Not present yet: append a placeholder line that gets replaced below
        if (index < 0) {
            index = lines.size();
            lines.add("");
        }
        lines.remove(index);
        lines.add(index, property + "=" + value);
        // The whole file is rewritten, so every line is re-encoded in the given charset.
        Files.write(file.toPath(), lines, charset);
    }

    public static void removeProperty(String property, File file, Charset charset) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), charset );
        int index = getPropertyIndex(property, lines);
        if (index >= 0) {
            lines.remove(index);
        }
        // The file is written back even when the key was not found.
        Files.write(file.toPath(), lines, charset);
    }

    public static List<String> getPropertyKeys(File file) throws IOException {
        return getPropertyKeys(file, DEFAULT_CHARSET);
    }

    public static List<String> getPropertyKeys(File file, Charset charset) throws IOException {
        List<String> keys = new ArrayList<>();
        List<String> lines = Files.readAllLines(file.toPath(), charset );
        for(String line : lines) {
            String key = getKeyFromLine(line);
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static int getPropertyIndex(String property, List<String> lines) {
        int index = -1;
        for (int i=0; i<lines.size(); i++) {
            String line = lines.get(i);
            if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }
            // A '#' anywhere cuts the line, so a value that contains '#' is truncated here.
            String stripped = line.split("#")[0];
            // The quoted key must be followed directly by '=', so "a.b=1" matches "a.b" but "a.b =
            // 1" does not.
            if (stripped.matches("^" + Pattern.quote(property) + "=.*")) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static String getValueFromLine(final String line) {
        String value = null;
        // The match starts at the first '=' and the lazy group drops trailing whitespace, so "k=
        // a=b  " yields " a=b".
        String patternString = "=(.*?)\\s*$";
        Pattern pattern = Pattern.compile(patternString);
        if (!line.isEmpty() && line.charAt(0) != '#') {
        	final String stripped = line.split("#")[0];

        	Matcher matcher = pattern.matcher(stripped);

        	if(matcher.find()) {
        		value = matcher.group(1);
        	}
        	return value;
        }
        return null;
    }

    public static String getKeyFromLine(final String line) {
        String key = null;
        // A key must start with a word character and ends at the first '=', so "key = v" yields
        // "key " with its space, and a line without '=' yields null.
        String patternString = "^(\\w.*?)=(.*?)\\s*$";
        Pattern pattern = Pattern.compile(patternString);
        if (!line.isEmpty() && line.charAt(0) != '#') {
        	final String stripped = line.split("#")[0];

        	Matcher matcher = pattern.matcher(stripped);

        	if(matcher.find()) {
        		key = matcher.group(1);
        	}
        	return key;
        }
        return null;
    }


}
