package com.ibm.csm.server.diagnostics;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders files by name, and rolled-over logs of one name (trace.log, trace.log.1, trace.log.2 or
 * trace1.log, trace2.log ...) by their number, ascending.
 */
public class AscendingLogFileComparator implements Comparator<File> {

    private static final Pattern NUMBERED = Pattern.compile("(.*?)(\\d+)(\\D*)");

    public int compare(File f1, File f2) {
        String n1 = f1.getName();
        String n2 = f2.getName();
        Matcher m1 = NUMBERED.matcher(n1);
        Matcher m2 = NUMBERED.matcher(n2);
        if (m1.matches() && m2.matches() && m1.group(1).equals(m2.group(1)) && m1.group(3).equals(m2.group(3))) {
            return Long.compare(Long.parseLong(m1.group(2)), Long.parseLong(m2.group(2)));
        }
        return n1.compareTo(n2);
    }
}
