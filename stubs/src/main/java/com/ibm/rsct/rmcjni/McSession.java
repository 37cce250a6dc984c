package com.ibm.rsct.rmcjni;

import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtBinary;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtInt32;
import com.ibm.rsct.util.CtString;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.rsct.util.CtUint32;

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
 * carries out the actions that the LPAR's agents invoke (the table ACTIONS) on them: a rank's
 * reserve, release, assign and unassign, volumes made, deleted and their migration paused, resumed
 * or cancelled, a volume group's map or mask, pools merged, the image's encryption groups, an HA
 * port's topology, and the queries of extents, volumes, groups, feature keys, controls and
 * statistics, answered from the resources it keeps (a volume's extents lie on the ranks of its
 * pool, taken in order). It refuses the other actions, among them installing a feature key, which
 * is the box's licence check. The image's encryption groups and feature keys are kept as
 * resources of the classes IBM.EssEncryptionGroup and IBM.EssLICFeatureKey. Its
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

    /** Error code of an action that the resource's state does not allow. */
    public static final int RMC_ERROR_STATE = 5;
    /** Error code of a value of another type than the attribute's. */
    public static final int RMC_ERROR_INVALID_VALUE = 6;

    private static final String IMAGE = "storageFacilityImageMTMS";
    private static final String IMAGES = "IBM.EssStorageFacilityImage";
    private static final String VOLUMES = "IBM.EssLogicalVolume";
    private static final String AUX = "IBM.EssAuxiliaryVolume";
    private static final String RANKS = "IBM.EssRank";
    private static final String VIRTUAL_RANKS = "IBM.EssVirtualRank";
    private static final String POOLS = "IBM.EssSegmentPool";
    private static final String GROUPS = "IBM.EssVolumeGroup";
    /** The image's encryption groups and LIC feature keys, which the image's actions handle. */
    private static final String ENCRYPTION_GROUPS = "IBM.EssEncryptionGroup";
    private static final String FEATURE_KEYS = "IBM.EssLICFeatureKey";
    private static final String[] ENCRYPTION_GROUP_FIELDS = { "encryptionGroupNumber", "type", "keyLabel",
            "secondaryKeyLabel", "protocol", "state", "recoveryKeyState" };
    private static final String VOLUME_NUMBER = "logicalVolumeNumber";
    private static final String AUX_NUMBER = "auxVolumeNumber";
    private static final String POOL = "segmentPool";
    private static final String STATE = "configurationState";
    private static final String EXTENTS = "numberOfExtents";
    private static final String CAPACITY = "capacity";
    private static final String MEMBERS = "volumes";
    /** Capacities are counted in 512-byte blocks; an extent holds 1 GiB. */
    private static final long EXTENT = 2097152;
    /** The attributes that name a resource of the class within its storage image. */
    private static final Map<String, String[]> IDENTITIES = new LinkedHashMap<String, String[]>();
    static {
        IDENTITIES.put("IBM.EssStorageFacilityImage", new String[] { IMAGE });
        IDENTITIES.put("IBM.EssLogicalSubsystem", new String[] { "logicalSubsystem" });
        IDENTITIES.put(VOLUMES, new String[] { "logicalVolumeNumber", "backupType" });
        IDENTITIES.put(ENCRYPTION_GROUPS, new String[] { "encryptionGroupNumber" });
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
     * Runs an action of the selected resources, or of the class when the selection is null (on the
     * calling LPAR's image's resources), as the table of actions says; the answer is one response
     * whose records are the action's output. An action not in the table is refused.
     */
    public synchronized McActionRsp[] invokeAction(String className, String selection, String action,
            CtStructuredData input) throws McException {
        List<Map<String, CtDataType>> selected = selection == null ? select(className, null)
                : selectSome(className, selection);
        Action carriedOut = ACTIONS.get(className + " " + action);
        if (carriedOut == null) {
            throw new McException(RMC_ERROR_NOT_SUPPORTED, "action " + action + " of " + className
                    + " is not carried out by this resource manager");
        }
        List<CtDataType[]> records = carriedOut.run(this, action, selected, input);
        if (records == null) {
            return new McActionRsp[0];
        }
        CtStructuredData[] data = new CtStructuredData[records.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = new CtStructuredData(records.get(i));
        }
        return new McActionRsp[] { new McActionRsp(data) };
    }

    /** An action: what it does to the selected resources, and its output's records (null for none). */
    private interface Action {
        List<CtDataType[]> run(McSession session, String action, List<Map<String, CtDataType>> selected,
                CtStructuredData input) throws McException;
    }

    private static final Map<String, Action> ACTIONS = new LinkedHashMap<String, Action>();

    private static void on(String className, String actions, Action action) {
        for (String name : actions.split(",")) {
            ACTIONS.put(className + " " + name, action);
        }
    }

    static {
        // a rank: reserved (state 3) from normal use in a pool (state 0 or 0x0C) and released to 0;
        // assigned to an existing pool when in none, unassigned when no extent on it is used
        on(RANKS, "reserve,release", (s, action, selected, input) -> {
            boolean reserve = action.equals("reserve");
            for (Map<String, CtDataType> rank : selected) {
                long state = num(rank, STATE, 0);
                if (reserve ? state != 0 && state != 0x0C || num(rank, POOL, -1) < 0 : state != 3) {
                    throw refused(rank, action);
                }
            }
            set(selected, STATE, new CtInt32(reserve ? 3 : 0));
            return null;
        });
        on(RANKS, "assign", (s, action, selected, input) -> {
            for (Map<String, CtDataType> rank : selected) {
                if (num(rank, POOL, -1) >= 0) {
                    throw refused(rank, action);
                }
                s.some(rank, POOLS, POOL, input.getData(0).getValue());
            }
            set(selected, POOL, input.getData(0));
            return null;
        });
        on(RANKS, "unassign", (s, action, selected, input) -> {
            for (Map<String, CtDataType> rank : selected) {
                if (num(rank, POOL, -1) < 0 || !s.extents(rank).get(rank).isEmpty()) {
                    throw refused(rank, action);
                }
            }
            set(selected, POOL, new CtInt32(-1));
            set(selected, STATE, new CtInt32(0));
            return null;
        });
        // a rank's or virtual rank's volumes and auxiliary volumes (those with extents on it) and
        // its extent usage: number, extents, extents used
        for (final String[] holder : new String[][] { { RANKS, "rankNumber" }, { VIRTUAL_RANKS, "virtualRankNumber" } }) {
            on(holder[0], "queryLogicalVolumes,queryAuxiliaryVolumes", (s, action, selected, input) -> {
                List<CtDataType[]> volumes = new ArrayList<CtDataType[]>();
                for (Map<String, CtDataType> volume : s.extents(selected.get(0)).get(selected.get(0)).keySet()) {
                    String number = action.equals("queryLogicalVolumes") ? VOLUME_NUMBER : AUX_NUMBER;
                    if (volume.containsKey(number)) {
                        volumes.add(new CtDataType[] { volume.get(number) });
                    }
                }
                return volumes;
            });
            on(holder[0], "queryExtentUsage", (s, action, selected, input) -> one(field(selected.get(0), holder[1]),
                    new CtUint32(num(selected.get(0), EXTENTS, 0)), new CtUint32(sum(s.extents(selected.get(0))
                            .get(selected.get(0)).values()))));
        }
        on(VOLUMES, "delete", (s, action, selected, input) -> {
            s.remove(selected);
            return null;
        });
        on(VOLUMES, "createVolumes,deleteVolumes", (s, action, selected, input) -> s.volumes(action, input));
        // a volume's ranks: a summary (volume, type, ranks, equal size, extents, pool's free extents,
        // virtual rank extents), then a record a rank (number, extents, 0 a rank or 1 a virtual rank)
        on(VOLUMES, "queryRankExtents", (s, action, selected, input) -> {
            Map<String, CtDataType> volume = selected.get(0);
            List<CtDataType[]> records = new ArrayList<CtDataType[]>();
            records.add(null);
            long extents = 0;
            long virtual = 0;
            for (Map.Entry<Map<String, CtDataType>, Map<Map<String, CtDataType>, Long>> rank : s.extents(volume).entrySet()) {
                Long on = rank.getValue().get(volume);
                if (on != null) {
                    boolean isVirtual = rank.getKey().containsKey("virtualRankNumber");
                    records.add(new CtDataType[] { field(rank.getKey(), isVirtual ? "virtualRankNumber" : "rankNumber"),
                            new CtUint32(on), new CtInt32(isVirtual ? 1 : 0), new CtUint32(0), new CtUint32(0),
                            new CtUint32(0) });
                    extents += on;
                    virtual += isVirtual ? on : 0;
                }
            }
            records.set(0, new CtDataType[] { volume.get(VOLUME_NUMBER), field(volume, "volumeType"),
                    new CtInt32(records.size() - 1), new CtInt32(records.size() <= 2 ? 1 : 0), new CtUint32(extents),
                    new CtUint32(s.free(volume)), new CtUint32(virtual) });
            return records;
        });
        // a volume's extent summary: volume, extent type, extents, pool's free extents, extent
        // capacity, free capacity, used capacity, volume type, ranks, LSSs, erased pool (none),
        // virtual capacity, capacity to allocate, dynamic pool capacity, volumes
        on(VOLUMES, "queryExtentSummary", (s, action, selected, input) -> {
            Map<String, CtDataType> volume = selected.get(0);
            long extents = 0;
            int ranks = 0;
            for (Map<Map<String, CtDataType>, Long> rank : s.extents(volume).values()) {
                extents += rank.containsKey(volume) ? rank.get(volume) : 0;
                ranks += rank.containsKey(volume) ? 1 : 0;
            }
            long free = s.free(volume);
            return one(volume.get(VOLUME_NUMBER), field(volume, "extentType"), new CtUint32(extents), new CtUint32(free),
                    new CtString(String.valueOf(EXTENT)), new CtString(String.valueOf(free * EXTENT)),
                    new CtString(String.valueOf(extents * EXTENT)), field(volume, "volumeType"), new CtInt32(ranks),
                    new CtInt32(1), new CtInt32(-1), field(volume, CAPACITY), new CtString("0"), new CtString("0"),
                    new CtInt32(1));
        });
        // a volume's migration: migrating (1) pauses (2) and resumes, either is cancelled (0)
        on(VOLUMES, "pauseVolumeMigration,resumeVolumeMigration,cancelVolumeMigration", (s, action, selected, input) -> {
            for (Map<String, CtDataType> volume : selected) {
                long state = num(volume, "migrationState", 0);
                if (action.startsWith("cancel") ? state == 0 : state != (action.startsWith("pause") ? 1 : 2)) {
                    throw refused(volume, action);
                }
            }
            set(selected, "migrationState", new CtInt32(action.startsWith("pause") ? 2 : action.startsWith("resume") ? 1 : 0));
            return null;
        });
        // a volume group's volumes: a map ("lun:volume" each) or a mask (volume each); a change
        // gives all of them, each an existing volume of the image
        on(GROUPS, "getVolumeMap,getVolumeMask", (s, action, selected, input) -> {
            List<CtDataType[]> volumes = new ArrayList<CtDataType[]>();
            CtArray members = (CtArray) selected.get(0).get(MEMBERS);
            for (int i = 0; members != null && i < members.getElementCount(); i++) {
                volumes.add(new CtDataType[] { members.getData(i) });
            }
            return volumes;
        });
        on(GROUPS, "changeVolumeMap,changeVolumeMask", (s, action, selected, input) -> {
            CtArray members = (CtArray) input.getData(0);
            for (int i = 0; i < members.getElementCount(); i++) {
                s.some(selected.get(0), VOLUMES, VOLUME_NUMBER, volume(members.getData(i)));
            }
            set(selected, MEMBERS, members);
            return null;
        });
        on(GROUPS, "queryVolumeGroups", (s, action, selected, input) -> {
            String volume = String.valueOf(input.getData(0).getValue());
            List<CtDataType[]> groups = new ArrayList<CtDataType[]>();
            for (Map<String, CtDataType> group : selected) {
                CtArray members = (CtArray) group.get(MEMBERS);
                for (int i = 0; members != null && i < members.getElementCount(); i++) {
                    if (volume(members.getData(i)).equalsIgnoreCase(volume)) {
                        groups.add(new CtDataType[] { group.get("volumeGroupNumber") });
                        break;
                    }
                }
            }
            return groups;
        });
        on("IBM.EssHAPort", "changeTopology", (s, action, selected, input) -> {
            set(selected, "topology", input.getData(0));
            return null;
        });
        // an LSS's volumes with cooperative caching enabled, a bit each (most significant first)
        on("IBM.EssLogicalSubsystem", "queryCooperativeCachingEnabled", (s, action, selected, input) -> {
            byte[] bits = new byte[32];
            for (Map<String, CtDataType> volume : s.where(selected.get(0), VOLUMES, "logicalSubsystem",
                    selected.get(0).get("logicalSubsystem").getValue())) {
                int number = Integer.parseInt(String.valueOf(volume.get(VOLUME_NUMBER).getValue()).substring(2), 16);
                bits[number / 8] |= num(volume, "cooperativeCachingEnabled", 0) != 0 ? 0x80 >> (number % 8) : 0;
            }
            return one(new CtBinary(bits));
        });
        // a pool's free extents and configuration actions; a merge moves the source pool's ranks
        // and volumes to the target pool, and the source pool goes
        on(POOLS, "queryExtentAvailability", (s, action, selected, input) -> one(selected.get(0).get(POOL),
                new CtUint32(s.free(selected.get(0)))));
        on(POOLS, "queryConfigurationActions", (s, action, selected, input) -> one(selected.get(0).get(POOL)));
        on(POOLS, "reconfigurePools", (s, action, selected, input) -> {
            Map<String, CtDataType> target = selected.get(0);
            List<Map<String, CtDataType>> source = s.some(target, POOLS, POOL, input.getData(0).getValue());
            if (source.contains(target)) {
                throw refused(target, action);
            }
            for (String className : new String[] { RANKS, VIRTUAL_RANKS, VOLUMES, AUX }) {
                set(s.where(target, className, POOL, input.getData(0).getValue()), POOL, target.get(POOL));
            }
            s.resources(POOLS).removeAll(source);
            return null;
        });
        // the image's encryption groups: number, type, key label, secondary key label, protocol,
        // state, recovery key state; one a pool or rank uses is not deleted
        on(IMAGES, "queryEncryptionGroups", (s, action, selected, input) -> {
            List<CtDataType[]> groups = new ArrayList<CtDataType[]>();
            for (Map<String, CtDataType> group : s.where(selected.get(0), ENCRYPTION_GROUPS, null, null)) {
                groups.add(fields(group, ENCRYPTION_GROUP_FIELDS));
            }
            return groups;
        });
        on(IMAGES, "createEncryptionGroup", (s, action, selected, input) -> {
            McAttribute[] attributes = new McAttribute[ENCRYPTION_GROUP_FIELDS.length + 1];
            for (int i = 0; i < 5; i++) {
                attributes[i] = new McAttribute(ENCRYPTION_GROUP_FIELDS[i], input.getData(i));
            }
            attributes[5] = new McAttribute(ENCRYPTION_GROUP_FIELDS[5], new CtInt32(0));
            attributes[6] = new McAttribute(ENCRYPTION_GROUP_FIELDS[6], new CtInt32(0));
            attributes[7] = new McAttribute(IMAGE, selected.get(0).get(IMAGE));
            s.defineResource(ENCRYPTION_GROUPS, attributes);
            return null;
        });
        on(IMAGES, "deleteEncryptionGroup,relabelEncryptionGroup,modifyEncryptionGroupName", (s, action, selected, input) -> {
            List<Map<String, CtDataType>> group = s.some(selected.get(0), ENCRYPTION_GROUPS, ENCRYPTION_GROUP_FIELDS[0],
                    input.getData(0).getValue());
            if (action.startsWith("relabel")) {
                set(group, ENCRYPTION_GROUP_FIELDS[2], input.getData(1));
                set(group, ENCRYPTION_GROUP_FIELDS[3], input.getData(2));
            } else if (action.startsWith("modify")) {
                set(group, "name", input.getData(1));
            } else if (s.where(selected.get(0), POOLS, "encryptionGroup", input.getData(0).getValue()).isEmpty()
                    && s.where(selected.get(0), RANKS, "encryptionGroup", input.getData(0).getValue()).isEmpty()) {
                s.resources(ENCRYPTION_GROUPS).removeAll(group);
            } else {
                throw refused(group.get(0), action);
            }
            return null;
        });
        on(IMAGES, "exportDeviceCertificate", (s, action, selected, input) -> {
            Map<String, CtDataType> group = s.some(selected.get(0), ENCRYPTION_GROUPS, ENCRYPTION_GROUP_FIELDS[0],
                    input.getData(0).getValue()).get(0);
            if (!group.containsKey("deviceCertificate")) {
                throw refused(group, action);
            }
            return one(input.getData(0), new CtBinary(String.valueOf(group.get("deviceCertificate").getValue())
                    .getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
        });
        // the feature keys installed: type, key, status, storage type, capacity (TB)
        on(IMAGES, "queryLICFeatureKeys", (s, action, selected, input) -> {
            List<CtDataType[]> keys = new ArrayList<CtDataType[]>();
            for (Map<String, CtDataType> key : s.where(selected.get(0), FEATURE_KEYS, null, null)) {
                keys.add(fields(key, "featureType", "featureKey", "status", "storageType", "capacityTB"));
            }
            return keys;
        });
        // a control's value is the image's attribute of its name (0 when it has none)
        on(IMAGES, "getRsControls,queryERControls", (s, action, selected, input) -> one(new CtInt32(
                (int) num(selected.get(0), String.valueOf(input.getData(0).getValue()), 0))));
        on(AUX, "queryRankExtents,queryExtentSummary", (s, action, selected, input) -> one(selected.get(0).get(AUX_NUMBER)));
        // auxiliary volumes of a usable capacity fit in an existing pool's free extents
        on(AUX, "validate", (s, action, selected, input) -> {
            Map<String, CtDataType> pool = s.some(null, POOLS, POOL, input.getData(0).getValue()).get(0);
            if (Long.parseLong(String.valueOf(input.getData(1).getValue())) > s.free(pool) * EXTENT) {
                throw refused(pool, action);
            }
            return null;
        });
        on("IBM.EssIOBaySlot", "queryZHyperLinkStatistics", (s, action, selected, input) -> one(fields(selected.get(0),
                "locationCode", "zHyperLinkSpeed", "zHyperLinkWidth", "zHyperLinkStatus", "zHyperLinkBadTlpCount",
                "zHyperLinkBadDlpCount", "zHyperLinkReceiveOpticalPowers[]", "zHyperLinkPortReceiveErrorCounts[]",
                "statisticsTimestamp", "laneIds[]", "overSubscriptionStatus", "localLinkId", "remoteLinkId",
                "localLinkWwnn", "remoteLinkWwnn")));
    }

    /**
     * The volume class's createVolumes and deleteVolumes of the volumes of an LSS (input: the LSS,
     * a bit set of volume numbers, ...): the LSS and a status, then each volume's number and status.
     */
    private List<CtDataType[]> volumes(String action, CtStructuredData input) {
        boolean create = action.equals("createVolumes");
        int lss = ((Number) input.getData(create ? 2 : 0).getValue()).intValue();
        byte[] bits = (byte[]) input.getData(1).getValue();
        List<CtDataType[]> answer = new ArrayList<CtDataType[]>();
        answer.add(new CtDataType[] { new CtInt32(lss), new CtInt32(0) });
        for (int volume = 0; volume < 256; volume++) {
            if ((bits[volume / 8] & (0x80 >> (volume % 8))) == 0) {
                continue;
            }
            String number = String.format("%02x%02x", lss, volume);
            int status = 0;
            try {
                if (create) {
                    defineResource(VOLUMES, new McAttribute[] {
                            new McAttribute(VOLUME_NUMBER, new CtString(number)),
                            new McAttribute(POOL, input.getData(3)),
                            new McAttribute("dataType", input.getData(4)),
                            new McAttribute("volumeType", input.getData(5)),
                            new McAttribute("requestedCapacity", input.getData(6)),
                            new McAttribute("dynamicSegmentAllocation", input.getData(8)),
                            new McAttribute("userName", ((CtArray) input.getData(11)).getData(volume)),
                            new McAttribute("backupType", input.getData(12)) });
                } else {
                    remove(selectSome(VOLUMES, VOLUME_NUMBER + "==\"" + number + "\" AND backupType=="
                            + input.getData(3).getValue()));
                }
            } catch (McException e) {
                status = e.getCode();
            }
            answer.add(new CtDataType[] { new CtInt32((lss << 8) | volume), new CtInt32(0), new CtInt32(status) });
        }
        return answer;
    }

    /** The volume of a volume group's map ("lun:volume") or mask entry. */
    private static String volume(CtDataType member) {
        String text = String.valueOf(member.getValue());
        return text.substring(text.indexOf(':') + 1);
    }

    /** Removes the volumes, and takes them out of the volume groups of their image. */
    private void remove(List<Map<String, CtDataType>> volumes) throws McException {
        for (Map<String, CtDataType> volume : volumes) {
            for (Map<String, CtDataType> group : where(volume, GROUPS, null, null)) {
                CtArray members = (CtArray) group.get(MEMBERS);
                List<CtDataType> kept = new ArrayList<CtDataType>();
                for (int i = 0; members != null && i < members.getElementCount(); i++) {
                    if (!volume(members.getData(i)).equalsIgnoreCase(String.valueOf(volume.get(VOLUME_NUMBER).getValue()))) {
                        kept.add(members.getData(i));
                    }
                }
                group.put(MEMBERS, new CtArray(kept.toArray(new CtDataType[kept.size()])));
            }
        }
        resources(VOLUMES).removeAll(volumes);
    }

    /**
     * Where the volumes of the resource's pool lie: each volume and auxiliary volume of the pool, in
     * the order they were made, takes its extents (its capacity in whole extents) from the pool's
     * ranks and virtual ranks in turn, as far as they have extents free. Each rank with the extents
     * each volume has on it; a resource in no pool gets its own empty entry.
     */
    private Map<Map<String, CtDataType>, Map<Map<String, CtDataType>, Long>> extents(Map<String, CtDataType> resource)
            throws McException {
        Map<Map<String, CtDataType>, Map<Map<String, CtDataType>, Long>> ranks =
                new LinkedHashMap<Map<String, CtDataType>, Map<Map<String, CtDataType>, Long>>();
        ranks.put(resource, new LinkedHashMap<Map<String, CtDataType>, Long>());
        long pool = num(resource, POOL, -1);
        if (pool < 0) {
            return ranks;
        }
        ranks.clear();
        for (String className : new String[] { RANKS, VIRTUAL_RANKS }) {
            for (Map<String, CtDataType> rank : where(resource, className, POOL, pool)) {
                ranks.put(rank, new LinkedHashMap<Map<String, CtDataType>, Long>());
            }
        }
        for (String className : new String[] { VOLUMES, AUX }) {
            for (Map<String, CtDataType> volume : where(resource, className, POOL, pool)) {
                long needed = (num(volume, CAPACITY, 0) + EXTENT - 1) / EXTENT;
                for (Map.Entry<Map<String, CtDataType>, Map<Map<String, CtDataType>, Long>> rank : ranks.entrySet()) {
                    long taken = Math.min(needed, num(rank.getKey(), EXTENTS, 0) - sum(rank.getValue().values()));
                    if (taken > 0) {
                        rank.getValue().put(volume, taken);
                        needed -= taken;
                    }
                }
            }
        }
        return ranks;
    }

    /** The free extents of the resource's pool. */
    private long free(Map<String, CtDataType> resource) throws McException {
        long free = 0;
        for (Map.Entry<Map<String, CtDataType>, Map<Map<String, CtDataType>, Long>> rank : extents(resource).entrySet()) {
            free += Math.max(0, num(rank.getKey(), EXTENTS, 0) - sum(rank.getValue().values()));
        }
        return free;
    }

    private static long sum(Iterable<Long> values) {
        long sum = 0;
        for (Long value : values) {
            sum += value;
        }
        return sum;
    }

    /** The resources of the class in the image of the given resource (any, when null) whose attribute has the value (all, when null). */
    private List<Map<String, CtDataType>> where(Map<String, CtDataType> of, String className, String name, Object value)
            throws McException {
        List<Map<String, CtDataType>> found = select(className, name == null ? null : name + "==\"" + value + "\"");
        for (java.util.Iterator<Map<String, CtDataType>> i = found.iterator(); i.hasNext();) {
            Map<String, CtDataType> resource = i.next();
            if (of != null && !sameValue(resource, of, IMAGE)) {
                i.remove();
            }
        }
        return found;
    }

    /** As where, refused when there is none. */
    private List<Map<String, CtDataType>> some(Map<String, CtDataType> of, String className, String name, Object value)
            throws McException {
        List<Map<String, CtDataType>> found = where(of, className, name, value);
        if (found.isEmpty()) {
            throw new McException(RMC_ERROR_NO_RESOURCE, "no resource of " + className + " where " + name + "==" + value);
        }
        return found;
    }

    private static McException refused(Map<String, CtDataType> resource, String action) {
        return new McException(RMC_ERROR_STATE, "the state of " + resource + " does not allow " + action);
    }

    /** Sets an attribute of the resources; one that holds a number takes a number only. */
    private static void set(List<Map<String, CtDataType>> resources, String name, CtDataType value) throws McException {
        for (Map<String, CtDataType> resource : resources) {
            if (resource.get(name) instanceof CtInt32 && number(String.valueOf(value.getValue())) == null) {
                throw new McException(RMC_ERROR_INVALID_VALUE, name + " is a number, not " + value.getValue());
            }
            resource.put(name, value);
        }
    }

    private static long num(Map<String, CtDataType> resource, String name, long otherwise) {
        Long value = resource.get(name) == null ? null : number(String.valueOf(resource.get(name).getValue()).trim());
        return value == null ? otherwise : value.longValue();
    }

    /** The attribute, an empty string when the resource has none (an empty array for a name ending in []). */
    private static CtDataType field(Map<String, CtDataType> resource, String name) {
        String attribute = name.replace("[]", "");
        return resource.containsKey(attribute) ? resource.get(attribute)
                : name.endsWith("[]") ? new CtArray(new CtDataType[0]) : new CtString("");
    }

    private static CtDataType[] fields(Map<String, CtDataType> resource, String... names) {
        CtDataType[] fields = new CtDataType[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = field(resource, names[i]);
        }
        return fields;
    }

    private static List<CtDataType[]> one(CtDataType... fields) {
        List<CtDataType[]> records = new ArrayList<CtDataType[]>();
        records.add(fields);
        return records;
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
