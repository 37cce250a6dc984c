package com.ibm.rsct.rmcjni;

import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtInt32;
import com.ibm.rsct.util.CtString;
import com.ibm.rsct.util.CtStructuredData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for a session with the RMC resource manager of a storage system's LPAR, which holds the
 * box's configuration (storage images, LSSs, volumes, ranks, pools, copy relationships, paths, ...)
 * as resources of resource classes ("IBM.EssLogicalSubsystem", ...), each a set of named
 * attributes. This stand-in keeps the resources in memory: it selects them by selection strings
 * (attr==value, !=, <, >, <=, >= joined by AND / OR), defines, changes and undefines them, and
 * refuses the actions it does not carry out. Its first resources are read from the file named by
 * the system property com.ibm.rsct.rmcjni.resources: one resource a line, the class name, then
 * attr=value pairs split by ";" (a value in quotes is a string, [a,b] an array, else a number).
 */
public class McSession {
    private static final Map<String, McSession> SESSIONS = new LinkedHashMap<String, McSession>();

    /** Error code of a request the resource manager does not carry out. */
    public static final int RMC_ERROR_NOT_SUPPORTED = 2;
    /** Error code of a selection that picks no resource. */
    public static final int RMC_ERROR_NO_RESOURCE = 3;

    private final String host;
    private final Map<String, List<Map<String, CtDataType>>> classes =
            new LinkedHashMap<String, List<Map<String, CtDataType>>>();

    private McSession(String host) {
        this.host = host;
    }

    /** The session with the resource manager of the host ("localhost" for this LPAR). */
    public static synchronized McSession open(String host) {
        McSession session = SESSIONS.get(host);
        if (session == null) {
            session = new McSession(host);
            String file = System.getProperty("com.ibm.rsct.rmcjni.resources");
            if (file != null) {
                session.load(file);
            }
            SESSIONS.put(host, session);
        }
        return session;
    }

    public String getHost() {
        return host;
    }

    private void load(String file) {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int space = line.indexOf(' ');
                List<McAttribute> attributes = new ArrayList<McAttribute>();
                for (String pair : line.substring(space + 1).split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        attributes.add(new McAttribute(pair.substring(0, eq).trim(), parse(pair.substring(eq + 1).trim())));
                    }
                }
                defineResource(line.substring(0, space), attributes.toArray(new McAttribute[attributes.size()]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the resources of " + file, e);
        }
    }

    private static CtDataType parse(String text) {
        if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) {
            return new CtString(text.substring(1, text.length() - 1));
        }
        if (text.startsWith("[") && text.endsWith("]")) {
            String inner = text.substring(1, text.length() - 1).trim();
            if (inner.isEmpty()) {
                return new CtArray(new CtDataType[0]);
            }
            String[] parts = inner.split(",");
            CtDataType[] elements = new CtDataType[parts.length];
            for (int i = 0; i < parts.length; i++) {
                elements[i] = parse(parts[i].trim());
            }
            return new CtArray(elements);
        }
        try {
            return new CtInt32(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return new CtString(text);
        }
    }

    /** The attributes of the resources of the class that the selection picks (null picks all). */
    public synchronized McAttribute[][] queryResources(String className, String selection) throws McException {
        List<Map<String, CtDataType>> selected = select(className, selection);
        McAttribute[][] result = new McAttribute[selected.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = toAttributes(selected.get(i));
        }
        return result;
    }

    /** Adds a resource; its attributes are given back. */
    public synchronized McAttribute[] defineResource(String className, McAttribute[] attributes) {
        Map<String, CtDataType> resource = new LinkedHashMap<String, CtDataType>();
        for (McAttribute attribute : attributes) {
            resource.put(attribute.getName(), attribute.getValue());
        }
        resources(className).add(resource);
        return toAttributes(resource);
    }

    /** Sets the attributes of the selected resources; gives how many there were. */
    public synchronized int setAttributes(String className, String selection, McAttribute[] attributes)
            throws McException {
        List<Map<String, CtDataType>> selected = selectSome(className, selection);
        for (Map<String, CtDataType> resource : selected) {
            for (McAttribute attribute : attributes) {
                resource.put(attribute.getName(), attribute.getValue());
            }
        }
        return selected.size();
    }

    /** Removes the selected resources; gives how many there were. */
    public synchronized int undefineResource(String className, String selection) throws McException {
        List<Map<String, CtDataType>> selected = selectSome(className, selection);
        resources(className).removeAll(selected);
        return selected.size();
    }

    /** Runs an action of the selected resources, or of the class when the selection is null. */
    public synchronized McActionRsp[] invokeAction(String className, String selection, String action,
            CtStructuredData input) throws McException {
        selectSome(className, selection);
        throw new McException(RMC_ERROR_NOT_SUPPORTED, "action " + action + " of " + className
                + " is not carried out by this resource manager");
    }

    private List<Map<String, CtDataType>> resources(String className) {
        List<Map<String, CtDataType>> list = classes.get(className);
        if (list == null) {
            list = new ArrayList<Map<String, CtDataType>>();
            classes.put(className, list);
        }
        return list;
    }

    private List<Map<String, CtDataType>> selectSome(String className, String selection) throws McException {
        List<Map<String, CtDataType>> selected = select(className, selection);
        if (selected.isEmpty()) {
            throw new McException(RMC_ERROR_NO_RESOURCE, "no resource of " + className + " where " + selection);
        }
        return selected;
    }

    private List<Map<String, CtDataType>> select(String className, String selection) throws McException {
        List<Map<String, CtDataType>> selected = new ArrayList<Map<String, CtDataType>>();
        for (Map<String, CtDataType> resource : resources(className)) {
            if (selection == null || selection.trim().isEmpty() || matches(resource, selection)) {
                selected.add(resource);
            }
        }
        return selected;
    }

    private static boolean matches(Map<String, CtDataType> resource, String selection) throws McException {
        for (String alternative : selection.split("\\s+(?i:OR)\\s+|\\|\\|")) {
            boolean all = true;
            for (String term : alternative.split("\\s+(?i:AND)\\s+|&&")) {
                all &= test(resource, stripParentheses(term.trim()));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static String stripParentheses(String term) {
        while (term.startsWith("(")) {
            term = term.substring(1).trim();
        }
        while (term.endsWith(")") && !term.endsWith("\")")) {
            term = term.substring(0, term.length() - 1).trim();
        }
        return term;
    }

    private static boolean test(Map<String, CtDataType> resource, String term) throws McException {
        String[] operators = { "==", "!=", "<=", ">=", "=", "<", ">" };
        for (String operator : operators) {
            int at = term.indexOf(operator);
            if (at > 0) {
                CtDataType value = resource.get(term.substring(0, at).trim());
                String literal = term.substring(at + operator.length()).trim();
                if (literal.startsWith("\"") && literal.endsWith("\"") && literal.length() >= 2) {
                    literal = literal.substring(1, literal.length() - 1);
                }
                if (value == null) {
                    return operator.equals("!=");
                }
                int order = compare(String.valueOf(value.getValue()), literal);
                switch (operator) {
                case "==":
                case "=":
                    return order == 0;
                case "!=":
                    return order != 0;
                case "<=":
                    return order <= 0;
                case ">=":
                    return order >= 0;
                case "<":
                    return order < 0;
                default:
                    return order > 0;
                }
            }
        }
        throw new McException(RMC_ERROR_NOT_SUPPORTED, "cannot read the selection " + term);
    }

    private static int compare(String value, String literal) {
        Long a = number(value);
        Long b = number(literal);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return value.compareToIgnoreCase(literal);
    }

    private static Long number(String text) {
        try {
            if (text.startsWith("0x") || text.startsWith("0X")) {
                return Long.valueOf(Long.parseLong(text.substring(2), 16));
            }
            return Long.valueOf(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static McAttribute[] toAttributes(Map<String, CtDataType> resource) {
        McAttribute[] attributes = new McAttribute[resource.size()];
        int i = 0;
        for (Map.Entry<String, CtDataType> entry : resource.entrySet()) {
            attributes[i++] = new McAttribute(entry.getKey(), entry.getValue());
        }
        return attributes;
    }
}
