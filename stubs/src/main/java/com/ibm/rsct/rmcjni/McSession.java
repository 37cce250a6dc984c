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
 * (attr==value, !=, <, >, <=, >= joined by AND / OR), defines, changes and undefines them, carries
 * out the volume actions (delete, createVolumes, deleteVolumes) and a rank's assign and unassign
 * (to and from an extent pool), and refuses the other actions. Its
 * first resources are read from the file named by the system property
 * com.ibm.rsct.rmcjni.resources: one resource a line, the class name, then attr=value pairs split
 * by ";" (a value in quotes is a string, [a,b] an array, else a number).
 * The boxes of one NI server share this JVM: a thread that runs for the LPAR of a storage image
 * (setLocalImage), and the threads it starts, see the resources of that image only, as the resource
 * manager of that LPAR holds them; other threads see those of every image.
 */
public class McSession {
    private static final Map<String, McSession> SESSIONS = new LinkedHashMap<String, McSession>();

    /** Error code of a request the resource manager does not carry out. */
    public static final int RMC_ERROR_NOT_SUPPORTED = 2;
    /** Error code of a selection that picks no resource. */
    public static final int RMC_ERROR_NO_RESOURCE = 3;
    /** Error code of a resource defined again under the same identity. */
    public static final int RMC_ERROR_RESOURCE_EXISTS = 4;

    private static final String IMAGE = "storageFacilityImageMTMS";
    private static final String VOLUMES = "IBM.EssLogicalVolume";
    /** The attributes that name a resource of the class within its storage image. */
    private static final Map<String, String[]> IDENTITIES = new LinkedHashMap<String, String[]>();
    static {
        IDENTITIES.put("IBM.EssStorageFacilityImage", new String[] { IMAGE });
        IDENTITIES.put("IBM.EssLogicalSubsystem", new String[] { "logicalSubsystem" });
        IDENTITIES.put(VOLUMES, new String[] { "logicalVolumeNumber", "backupType" });
    }
    private static final InheritableThreadLocal<String> LOCAL_IMAGE = new InheritableThreadLocal<String>();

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

    /** The storage image whose LPAR the calling thread and the threads it starts run for. */
    public static void setLocalImage(String storageFacilityImageMTMS) {
        LOCAL_IMAGE.set(storageFacilityImageMTMS);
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
        } catch (McException e) {
            throw new IllegalStateException(file + ": " + e.getMessage(), e);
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

    /**
     * Adds a resource, in the calling LPAR's image, with the attributes the box gives it; its
     * attributes are given back. One with the identity of a resource of its image is refused.
     */
    public synchronized McAttribute[] defineResource(String className, McAttribute[] attributes) throws McException {
        Map<String, CtDataType> resource = new LinkedHashMap<String, CtDataType>();
        if (LOCAL_IMAGE.get() != null) {
            resource.put(IMAGE, new CtString(LOCAL_IMAGE.get()));
        }
        for (McAttribute attribute : attributes) {
            resource.put(attribute.getName(), attribute.getValue());
        }
        if (className.equals(VOLUMES)) {
            String number = String.valueOf(resource.get("logicalVolumeNumber").getValue());
            putIfAbsent(resource, "logicalSubsystem", new CtString(number.substring(0, 2)));
            putIfAbsent(resource, "addressGroup", new CtString(number.substring(0, 1)));
            putIfAbsent(resource, "backupType", new CtInt32(0));
            putIfAbsent(resource, "aliasVolumeGroup", new CtInt32(-1));
            putIfAbsent(resource, "capacity", resource.containsKey("requestedCapacity")
                    ? new CtString(String.valueOf(resource.get("requestedCapacity").getValue())) : new CtInt32(0));
        }
        String[] identity = IDENTITIES.get(className);
        for (Map<String, CtDataType> other : identity == null ? new ArrayList<Map<String, CtDataType>>()
                : resources(className)) {
            boolean same = sameValue(other, resource, IMAGE);
            for (String name : identity) {
                same &= sameValue(other, resource, name);
            }
            if (same) {
                throw new McException(RMC_ERROR_RESOURCE_EXISTS, className + " " + resource + " exists");
            }
        }
        resources(className).add(resource);
        return toAttributes(resource);
    }

    private static void putIfAbsent(Map<String, CtDataType> resource, String name, CtDataType value) {
        if (!resource.containsKey(name)) {
            resource.put(name, value);
        }
    }

    private static boolean sameValue(Map<String, CtDataType> a, Map<String, CtDataType> b, String name) {
        return String.valueOf(a.get(name) == null ? null : a.get(name).getValue())
                .equalsIgnoreCase(String.valueOf(b.get(name) == null ? null : b.get(name).getValue()));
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

    /**
     * Runs an action of the selected resources, or of the class when the selection is null: a
     * volume's delete, and the volume class's createVolumes and deleteVolumes of the volumes of an
     * LSS (input: the LSS, a bit set of volume numbers, ...), which answer the LSS and a status,
     * then the volume number and status of each volume; a rank's assign (input: the extent pool) and
     * unassign. Other actions are refused.
     */
    public synchronized McActionRsp[] invokeAction(String className, String selection, String action,
            CtStructuredData input) throws McException {
        if (className.equals(VOLUMES) && selection != null && action.equals("delete")) {
            undefineResource(className, selection);
            return new McActionRsp[0];
        }
        if (className.equals("IBM.EssRank") && selection != null
                && (action.equals("assign") || action.equals("unassign"))) {
            setAttributes(className, selection, new McAttribute[] {
                    new McAttribute("segmentPool", action.equals("assign") ? input.getData(0) : new CtInt32(-1)) });
            return new McActionRsp[0];
        }
        if (className.equals(VOLUMES) && selection == null
                && (action.equals("createVolumes") || action.equals("deleteVolumes"))) {
            boolean create = action.equals("createVolumes");
            int lss = ((Number) input.getData(create ? 2 : 0).getValue()).intValue();
            byte[] bits = (byte[]) input.getData(1).getValue();
            List<CtStructuredData> answer = new ArrayList<CtStructuredData>();
            answer.add(new CtStructuredData(new CtDataType[] { new CtInt32(lss), new CtInt32(0) }));
            for (int volume = 0; volume < 256; volume++) {
                if ((bits[volume / 8] & (0x80 >> (volume % 8))) == 0) {
                    continue;
                }
                String number = String.format("%02x%02x", lss, volume);
                int status = 0;
                try {
                    if (create) {
                        defineResource(className, new McAttribute[] {
                                new McAttribute("logicalVolumeNumber", new CtString(number)),
                                new McAttribute("segmentPool", input.getData(3)),
                                new McAttribute("dataType", input.getData(4)),
                                new McAttribute("volumeType", input.getData(5)),
                                new McAttribute("requestedCapacity", input.getData(6)),
                                new McAttribute("dynamicSegmentAllocation", input.getData(8)),
                                new McAttribute("userName", ((CtArray) input.getData(11)).getData(volume)),
                                new McAttribute("backupType", input.getData(12)) });
                    } else {
                        undefineResource(className, "logicalVolumeNumber==\"" + number + "\" AND backupType=="
                                + input.getData(3).getValue());
                    }
                } catch (McException e) {
                    status = e.getCode();
                }
                answer.add(new CtStructuredData(new CtDataType[] { new CtInt32((lss << 8) | volume), new CtInt32(0),
                        new CtInt32(status) }));
            }
            return new McActionRsp[] { new McActionRsp(answer.toArray(new CtStructuredData[answer.size()])) };
        }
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
        String image = LOCAL_IMAGE.get();
        for (Map<String, CtDataType> resource : resources(className)) {
            if (image != null && resource.containsKey(IMAGE)
                    && !image.equalsIgnoreCase(String.valueOf(resource.get(IMAGE).getValue()))) {
                continue;
            }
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
