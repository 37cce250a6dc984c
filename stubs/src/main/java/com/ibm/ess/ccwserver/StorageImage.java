package com.ibm.ess.ccwserver;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McException;
import com.ibm.rsct.rmcjni.McSession;
import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/*
 * Plain stand-in for a storage image's copy services behind its CCW servers (see CCWServerStandIn):
 * keeps the image's LSSs and volumes, read from the firmware stand-in's resources
 * (IBM.EssStorageFacilityImage, IBM.EssLogicalSubsystem, IBM.EssLogicalVolume), and answers the
 * configuration queries and the commands of the box client of 004_api in the byte layouts of its
 * builders and parsers. Even LSSs belong to cluster 0, odd ones to cluster 1. It keeps the
 * FlashCopy relationships (establish, withdraw, query; a background copy ends at once), the PPRC
 * paths and pairs between the images of this stand-in (each image's fibre ports 0000 and 0100
 * reach the same ports of the others; path establish and remove; pair establish, with failover
 * and failback; suspend, freeze, terminate, the extended query answering each pair of the volume;
 * a volume may be the primary of two pairs, or the secondary of one and the primary of another, a
 * failover turning the other pair onto it as well; a failback onto the secondary of another pair is refused; a
 * pair is in full duplex as soon as it is established), the freeze of an LSS (a FlashCopy or PPRC freeze, ended by a thaw) and the
 * Global Mirror sessions: the session numbers opened on each LSS with their member volumes, and the
 * master of each session number (started, paused, resumed, terminated) with its subordinates,
 * answering the async status and sessions and devices queries in the words the server reads (see
 * ESSHardwareClient; a running master forms a consistency group at each query), and the state saves
 * that the diagnostic control commands to a volume take on its cluster (force state save, a warm
 * start, suborder 0x14; force non-disruptive state save, an on demand dump, 0x18), and the freeze
 * heartbeat mappings each cluster is given (added, removed; a heartbeat answers whether the cluster
 * holds any; the freeze timeout update is not carried out). A FlashCopy establish with fast reverse
 * restore (option 197) of an existing relationship copies the target back onto the source at once,
 * which ends the relationship; with no such relationship it fails. It keeps the Safeguarded Copy
 * consistency groups (backups) of each volume: a FlashCopy establish with bit 15 (target FF FF)
 * reserves the group of its sequence, the check-in (suborder 0x4B, by device or device bitmap,
 * with its freeze of the LSS) makes the reserved groups valid, a FlashCopy withdraw with bit 11
 * ends a reservation (byte 32: 1), removes a group and every older one (2) or invalidates it (3),
 * of a group the volume does not have it answers reason 0FB6 with byte 9 1C (no such sequence);
 * the recovery command (0x4C) recovers a valid group onto a target volume as a FlashCopy recovery
 * relationship (action 1; copied with its background copy option, else not) or removes that
 * relationship (action 4); the Safeguarded Copy volume query (0x4D) answers a volume's groups.
 * It keeps a write monitor for each volume (suborder 0x28, byte 2: 1 starts it, 2 stops it, 3
 * resets it; a start of a started monitor answers reason 0F66 with byte 9 01, a stop or reset of
 * none 0F66 with byte 9 02) with the tracks written since it was started or reset: the box writes
 * every track of the volume a FlashCopy establish or a recovery copies onto, and of the source of a
 * fast reverse restore; the copy services bitmap query (0x52) of the write monitor type (byte 7
 * 0x0A) answers them. The out-of-sync
 * and increment status queries are not answered. A command
 * it does not carry out, or one for a volume it does not have, fails with command-reject sense
 * data.
 */
public class StorageImage {
    /** All images of this stand-in by serial (plant and sequence), so that a copy command reaches its target image. */
    private static final Map<String, StorageImage> IMAGES = new LinkedHashMap<String, StorageImage>();
    /** The PPRC pairs and paths of all images: a command on one image changes what its peer reports. */
    private static final List<Pair> PAIRS = new ArrayList<Pair>();
    private static final List<Path> PATHS = new ArrayList<Path>();

    static final int SENSE_BYTES = 32;
    /** The failure of a withdraw of a Safeguarded Copy consistency group the volume does not have. */
    static final String NO_GROUP = "no consistency group";
    static final int DEVICES = 256;

    private final String machineType;
    private final String serial;
    private final String model;
    private final long wwnn;
    private final String[] clusterAddresses;
    final Map<Integer, Lss> lsses = new TreeMap<Integer, Lss>();
    final List<FlashCopy> flashCopies = new ArrayList<FlashCopy>();
    final Set<Integer> frozen = new HashSet<Integer>();
    /** The Global Mirror sessions by LSS << 8 | session number, each with the device addresses of its members. */
    final Map<Integer, Set<Integer>> sessions = new TreeMap<Integer, Set<Integer>>();
    /** The Global Mirror masters on this image by session number. */
    final Map<Integer, Master> masters = new TreeMap<Integer, Master>();
    /** The state saves taken, in order, e.g. "odd cluster 0" or "warmstart cluster 1". */
    final List<String> stateSaves = new ArrayList<String>();
    /** The freeze heartbeat mappings each cluster holds, e.g. "cluster 0 1002>FC102:10" (source LSS and device, target). */
    final Set<String> heartbeatMappings = new TreeSet<String>();
    /** The Safeguarded Copy consistency groups of each volume (LSS << 8 | device address) by their sequence number. */
    final Map<Integer, TreeMap<Integer, Backup>> backups = new TreeMap<Integer, TreeMap<Integer, Backup>>();
    /** The write monitors of the volumes (LSS << 8 | device address), each with the tracks written since it was started or reset. */
    final Map<Integer, BitSet> writeMonitors = new TreeMap<Integer, BitSet>();
    /** The failures of a write monitor start of a started monitor and of a stop or reset of none. */
    static final String MONITOR_STARTED = "write monitor started";
    static final String NO_MONITOR = "no write monitor";
    /** The freeze timeout in seconds that the image answers for a heartbeat mapping added. */
    static final int FREEZE_TIMEOUT_SECS = 120;

    /** The reply to a command: its status (0 done) and payload. */
    static final class Reply {
        final int status;
        final byte[] payload;

        Reply(int status, byte[] payload) {
            this.status = status;
            this.payload = payload;
        }
    }

    static final class Lss {
        final int number;
        final int ssid;
        final boolean fixedBlock;
        final Map<Integer, Volume> volumes = new TreeMap<Integer, Volume>();

        Lss(int number, int ssid, boolean fixedBlock) {
            this.number = number;
            this.ssid = ssid;
            this.fixedBlock = fixedBlock;
        }
    }

    static final class Volume {
        final int address;
        final String label;
        final long capacity;

        Volume(int address, String label, long capacity) {
            this.address = address;
            this.label = label;
            this.capacity = capacity;
        }
    }

    /** A FlashCopy relationship of a source and a target volume (LSS << 8 | device address). */
    static final class FlashCopy {
        final int source;
        final int target;
        boolean persistent;
        boolean copied;
        boolean changeRecording;
        boolean targetWriteInhibited;
        int sequence;
        /** A Safeguarded Copy recovery relationship: the source's consistency group of the sequence recovered onto the target. */
        boolean recovery;
        final int established = (int) (System.currentTimeMillis() / 1000);

        FlashCopy(int source, int target) {
            this.source = source;
            this.target = target;
        }
    }

    /** A Safeguarded Copy consistency group of a volume: its state (1 reserved, 0 checked in and valid, 2 invalid) and check-in time. */
    static final class Backup {
        int state = 1;
        int time;
    }

    /** A PPRC pair: primary and secondary volume (LSS << 8 | device address) of their images. */
    static final class Pair {
        final StorageImage primary;
        final int primaryVolume;
        final StorageImage secondary;
        final int secondaryVolume;
        /** 2 full duplex, 4 suspended. */
        int copyState = 2;
        /** 0 synchronous, 1 extended distance. */
        int volumeState = 0;

        Pair(StorageImage primary, int primaryVolume, StorageImage secondary, int secondaryVolume) {
            this.primary = primary;
            this.primaryVolume = primaryVolume;
            this.secondary = secondary;
            this.secondaryVolume = secondaryVolume;
        }
    }

    /** The master of a Global Mirror session: its LSS, whether it is paused, its subordinates (box:LSS). */
    static final class Master {
        final int lss;
        boolean paused;
        /** Consistency group interval, coordination interval and drain time as started; consistency groups formed, the last one's time. */
        int[] times = new int[3];
        int consistencyGroups;
        long lastConsistencyGroup;
        final List<String> subordinates = new ArrayList<String>();

        Master(int lss) {
            this.lss = lss;
        }
    }

    /** PPRC paths from an LSS of an image to an LSS of another, over pairs of ports. */
    static final class Path {
        final StorageImage source;
        final int sourceLss;
        final StorageImage target;
        final int targetLss;
        final int[] ports;

        Path(StorageImage source, int sourceLss, StorageImage target, int targetLss, int[] ports) {
            this.source = source;
            this.sourceLss = sourceLss;
            this.target = target;
            this.targetLss = targetLss;
            this.ports = ports;
        }
    }

    private StorageImage(String mtms, String[] clusterAddresses, long wwnn) {
        int dash = mtms.indexOf('-');
        int star = mtms.indexOf('*');
        machineType = mtms.substring(0, dash);
        model = star > dash ? mtms.substring(dash + 1, star) : "961";
        serial = mtms.substring(Math.max(dash, star) + 1);
        this.clusterAddresses = clusterAddresses;
        this.wwnn = wwnn != 0 ? wwnn : 0x5005076300000000L | (serial.hashCode() & 0xFFFFFFFFL);
    }

    /** The images of the resources, with their LSSs and volumes. */
    public static List<StorageImage> load(McSession resources) {
        List<StorageImage> images = new ArrayList<StorageImage>();
        try {
            for (McAttribute[] attributes : resources.queryResources("IBM.EssStorageFacilityImage", null)) {
                Map<String, CtDataType> image = map(attributes);
                String[] addresses = new String[0];
                if (image.get("clusterAddresses") instanceof CtArray) {
                    CtArray array = (CtArray) image.get("clusterAddresses");
                    addresses = new String[array.getElementCount()];
                    for (int i = 0; i < addresses.length; i++) {
                        addresses[i] = String.valueOf(array.getData(i).getValue());
                    }
                }
                String mtms = text(image, "storageFacilityImageMTMS");
                String wwnn = text(image, "worldWideNodeName");
                StorageImage box = new StorageImage(mtms, addresses, wwnn == null ? 0 : Long.parseUnsignedLong(wwnn, 16));
                String select = "storageFacilityImageMTMS==\"" + mtms + "\"";
                for (McAttribute[] lss : resources.queryResources("IBM.EssLogicalSubsystem", select)) {
                    Map<String, CtDataType> values = map(lss);
                    int number = Integer.parseInt(text(values, "logicalSubsystem"), 16);
                    box.lsses.put(number, new Lss(number, Integer.parseInt(text(values, "subsystemIdentifier"), 16),
                            !"CKD".equalsIgnoreCase(text(values, "deviceType"))));
                }
                for (McAttribute[] volume : resources.queryResources("IBM.EssLogicalVolume", select)) {
                    Map<String, CtDataType> values = map(volume);
                    int number = Integer.parseInt(text(values, "logicalVolumeNumber"), 16);
                    Lss lss = box.lsses.get(number >> 8);
                    if (lss != null) {
                        String capacity = text(values, "capacity");
                        lss.volumes.put(number & 0xFF, new Volume(number & 0xFF, text(values, "userName"),
                                capacity == null ? 0 : Long.parseLong(capacity)));
                    }
                }
                synchronized (IMAGES) {
                    IMAGES.put(box.serial, box);
                }
                images.add(box);
            }
        } catch (McException e) {
            throw new IllegalStateException("cannot read the storage images: " + e.getMessage(), e);
        }
        return images;
    }

    private static Map<String, CtDataType> map(McAttribute[] attributes) {
        Map<String, CtDataType> values = new LinkedHashMap<String, CtDataType>();
        for (McAttribute attribute : attributes) {
            values.put(attribute.getName(), attribute.getValue());
        }
        return values;
    }

    private static String text(Map<String, CtDataType> values, String name) {
        CtDataType value = values.get(name);
        return value == null ? null : String.valueOf(value.getValue());
    }

    /** The image of this stand-in with the serial, or null. */
    static StorageImage find(String serial) {
        synchronized (IMAGES) {
            return IMAGES.get(serial);
        }
    }

    /** The name the box client gives the image: machine type and sequence number (the serial less the plant). */
    public String getEssName() {
        return machineType + "." + serial.substring(2);
    }

    public String getSerial() {
        return serial;
    }

    /** The FlashCopy relationships in order, each as its source and target volume, e.g. "1000>1001". */
    public List<String> getFlashCopies() {
        synchronized (IMAGES) {
            List<String> copies = new ArrayList<String>();
            for (FlashCopy copy : flashCopies) {
                copies.add(String.format("%04x>%04x", copy.source, copy.target));
            }
            Collections.sort(copies);
            return copies;
        }
    }

    /** The PPRC pairs whose primary is on this image, e.g. "1000>NR572:1000 duplex". */
    public List<String> getPairs() {
        synchronized (IMAGES) {
            List<String> pairs = new ArrayList<String>();
            for (Pair pair : PAIRS) {
                if (pair.primary == this) {
                    pairs.add(String.format("%04x>%s:%04x %s", pair.primaryVolume, pair.secondary.serial.substring(2),
                            pair.secondaryVolume, pair.copyState == 2 ? "duplex" : "suspended"));
                }
            }
            Collections.sort(pairs);
            return pairs;
        }
    }

    /** The Global Mirror sessions of this image, e.g. "10:01 [1002]", and its masters, e.g. "master 01 on 10 running". */
    public List<String> getGlobalMirror() {
        synchronized (IMAGES) {
            List<String> state = new ArrayList<String>();
            for (Map.Entry<Integer, Set<Integer>> session : sessions.entrySet()) {
                List<String> members = new ArrayList<String>();
                for (int device : session.getValue()) {
                    members.add(String.format("%02x%02x", session.getKey() >> 8, device));
                }
                state.add(String.format("%02x:%02x %s", session.getKey() >> 8, session.getKey() & 0xFF, members));
            }
            for (Map.Entry<Integer, Master> master : masters.entrySet()) {
                state.add(String.format("master %02x on %02x %s%s", master.getKey(), master.getValue().lss,
                        master.getValue().paused ? "paused" : "running", master.getValue().subordinates));
            }
            return state;
        }
    }

    /** The Safeguarded Copy consistency groups of the volumes, e.g. "1000 1700000000 valid" (volume, sequence, state). */
    public List<String> getBackups() {
        synchronized (IMAGES) {
            List<String> groups = new ArrayList<String>();
            for (Map.Entry<Integer, TreeMap<Integer, Backup>> volume : backups.entrySet()) {
                for (Map.Entry<Integer, Backup> group : volume.getValue().entrySet()) {
                    groups.add(String.format("%04x %d %s", volume.getKey(), group.getKey(),
                            new String[] { "valid", "reserved", "invalid" }[group.getValue().state]));
                }
            }
            return groups;
        }
    }

    /** The write monitors of the volumes, e.g. "1000 0" (volume, tracks written since it was started or reset). */
    public List<String> getWriteMonitors() {
        synchronized (IMAGES) {
            List<String> monitors = new ArrayList<String>();
            for (Map.Entry<Integer, BitSet> monitor : writeMonitors.entrySet()) {
                monitors.add(String.format("%04x %d", monitor.getKey(), monitor.getValue().cardinality()));
            }
            return monitors;
        }
    }

    /** The freeze heartbeat mappings of both clusters, e.g. "cluster 0 1002>FC102:10". */
    public List<String> getHeartbeatMappings() {
        synchronized (IMAGES) {
            return new ArrayList<String>(heartbeatMappings);
        }
    }

    /** The state saves the image took on the diagnostic control commands, in order. */
    public List<String> getStateSaves() {
        synchronized (IMAGES) {
            return new ArrayList<String>(stateSaves);
        }
    }

    public String[] getClusterAddresses() {
        return clusterAddresses;
    }

    Volume volume(int lss, int address) {
        Lss owner = lsses.get(lss);
        return owner == null ? null : owner.volumes.get(address & 0xFF);
    }

    /** Runs one command packet that the cluster received. */
    Reply run(int cluster, int type, int lss, int numberCCWs, int ccwSize, byte[] identifiers, byte[] ccws)
            throws IOException {
        synchronized (IMAGES) {
            return runLocked(cluster, type, lss, numberCCWs, ccwSize, identifiers, ccws);
        }
    }

    private Reply runLocked(int cluster, int type, int lss, int numberCCWs, int ccwSize, byte[] identifiers,
            byte[] ccws) throws IOException {
        switch (type) {
        case 10:
            return new Reply(0, configuration());
        case 11:
            return new Reply(0, "87.51.52.0".getBytes());
        case 12:
            return new Reply(0, lssesOf(cluster));
        case 1:
            return commands(lss, numberCCWs, ccwSize, identifiers, ccws);
        case 20:
            // a heartbeat: 180 when the cluster holds no mapping, which the client adds again
            boolean held = heartbeatMappings.stream().anyMatch(m -> m.startsWith("cluster " + cluster + " "));
            return new Reply(held ? 0 : 180, new byte[0]);
        case 21:
        case 22:
            return heartbeatMapping(cluster, type == 21, lss, identifiers);
        default:
            return new Reply(1, new byte[0]);
        }
    }

    /**
     * Adds or removes a freeze heartbeat mapping of the cluster, named by the identifiers that the
     * client writes (device address, target LSS, lowest freeze timeout, target name length, the
     * name). An add answers the freeze timeout as 4 bytes; a remove of a mapping the cluster does
     * not hold leaves it without, as asked.
     */
    private Reply heartbeatMapping(int cluster, boolean add, int lss, byte[] identifiers) {
        ByteBuffer id = ByteBuffer.wrap(identifiers);
        String mapping = String.format("cluster %d %02x%02x>%s:%02x", cluster, lss, id.getInt(0),
                new String(identifiers, 16, id.getInt(12)), id.getInt(4));
        if (!add) {
            heartbeatMappings.remove(mapping);
            return new Reply(0, new byte[0]);
        }
        if (volume(lss, id.getInt(0)) == null) {
            return new Reply(1, new byte[0]);
        }
        heartbeatMappings.add(mapping);
        return new Reply(0, ByteBuffer.allocate(4).putInt(FREEZE_TIMEOUT_SECS).array());
    }

    private byte[] configuration() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeString(out, machineType);
        writeString(out, serial.substring(2));
        writeString(out, model);
        writeString(out, Long.toString(wwnn));
        out.writeInt(3);
        writeString(out, serial.substring(0, 2));
        out.writeInt(lsses.size());
        for (Lss lss : lsses.values()) {
            out.writeInt(lss.number);
            out.writeInt(lss.ssid);
            out.writeInt(0);
            out.writeInt(lss.volumes.size());
            for (Volume volume : lss.volumes.values()) {
                out.writeInt(volume.address);
                writeString(out, serial + String.format("%02X%02X", lss.number, volume.address));
                writeString(out, volume.label == null ? "" : volume.label);
                out.writeInt(lss.fixedBlock ? 32 : 31);
                writeString(out, Long.toString(lss.fixedBlock ? volume.capacity / 512 : volume.capacity / 849960));
                out.writeInt(0);
            }
        }
        return bytes.toByteArray();
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private byte[] lssesOf(int cluster) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int number : lsses.keySet()) {
            if (number % 2 == cluster) {
                out.writeInt(number);
            }
        }
        return bytes.size() == 0 ? new byte[] { -1, -1, -1, -1 } : bytes.toByteArray();
    }

    /** Runs the CCWs of a type 1 packet, each for one device of the LSS. */
    private Reply commands(int lss, int numberCCWs, int ccwSize, byte[] identifiers, byte[] ccws) {
        byte[] sense = new byte[DEVICES * SENSE_BYTES];
        boolean failed = false;
        byte[] data = null;
        for (int i = 0; i < numberCCWs; i++) {
            byte[] ccw = new byte[ccwSize];
            System.arraycopy(ccws, i * ccwSize, ccw, 0, ccwSize);
            int suborder = ccw[0] != 0 ? ccw[0] & 0xFF : ccw[6] & 0xFF;
            int device = identifiers[4 * i + 3] & 0xFF;
            String failure;
            try {
                if (ccw[0] == 0) {
                    data = query(lss, suborder, ccw);
                    failure = data == null ? "query " + Integer.toHexString(suborder) + " is not answered" : null;
                } else {
                    failure = command(lss, device, suborder, ccw);
                }
            } catch (RuntimeException e) {
                failure = e.toString();
            }
            if (failure != null) {
                failed = true;
                reject(sense, device, failure);
            }
        }
        if (failed) {
            return new Reply(1, numberCCWs == 1 && data == null ? firstSense(sense) : sense);
        }
        return new Reply(0, data == null ? new byte[0] : data);
    }

    private static byte[] firstSense(byte[] sense) {
        for (int device = 0; device < DEVICES; device++) {
            if (sense[device * SENSE_BYTES] != 0) {
                byte[] one = new byte[SENSE_BYTES];
                System.arraycopy(sense, device * SENSE_BYTES, one, 0, SENSE_BYTES);
                return one;
            }
        }
        return sense;
    }

    /**
     * Command reject in the device's sense block: reason 0x0FB6 with byte 9 0x1C (no such sequence)
     * for NO_GROUP, 0x0F66 with byte 9 01 for MONITOR_STARTED and 02 for NO_MONITOR, else 0x0F01.
     */
    private static void reject(byte[] sense, int device, String failure) {
        boolean noGroup = failure.startsWith(NO_GROUP);
        int monitor = failure.startsWith(MONITOR_STARTED) ? 1 : failure.startsWith(NO_MONITOR) ? 2 : 0;
        sense[device * SENSE_BYTES] = (byte) 0x80;
        sense[device * SENSE_BYTES + 7] = 0x0F;
        sense[device * SENSE_BYTES + 8] = (byte) (noGroup ? 0xB6 : monitor != 0 ? 0x66 : 0x01);
        sense[device * SENSE_BYTES + 9] = (byte) (noGroup ? 0x1C : monitor);
    }

    /** The answer of a read subsystem data query (suborder at byte 6), or null when it has none. */
    private byte[] query(int lss, int suborder, byte[] ccw) {
        if (volume(lss, ccw[3]) == null) {
            return null;
        }
        switch (suborder) {
        case 0x41:
            return featureCodes();
        case 0x46:
            return flashCopyQuery((lss << 8) | (ccw[3] & 0xFF), bit(ccw, 8 * 8 + 2));
        case 0x4D:
            return safeguardedCopyQuery((lss << 8) | (ccw[3] & 0xFF));
        case 0x50:
            return pprcQuery(lss, (lss << 8) | (ccw[3] & 0xFF));
        case 0x51:
            return fibrePorts(ByteBuffer.wrap(ccw).getLong(8));
        case 0x4C:
            return sessionsAndDevices(lss);
        case 0x4E:
            return asyncStatus(bit(ccw, 8 * 8) ? ccw[9] & 0xFF : -1);
        case 0x52:
            return ccw[7] == 0x0A ? writeMonitorBitmap((lss << 8) | (ccw[3] & 0xFF), ByteBuffer.wrap(ccw).getInt(8)) : null;
        default:
            return null;
        }
    }

    /** The sessions open on the LSS and their members, in the words the server's ESSHardwareClient reads; single-target format. */
    private byte[] sessionsAndDevices(int lss) {
        ByteBuffer data = ByteBuffer.allocate(8 + (12 + 20 * DEVICES) * sessions.size()).putInt(0).putInt(0);
        int count = 0;
        for (Map.Entry<Integer, Set<Integer>> session : sessions.entrySet()) {
            if (session.getKey() >> 8 == lss) {
                Master master = masters.get(session.getKey() & 0xFF);
                data.putInt(session.getKey() & 0xFF).putInt(master == null ? 0 : master.paused ? 2 : 1).putInt(session.getValue().size());
                for (int device : session.getValue()) {
                    // of two pairs, the Global Copy one that copies from the member
                    Pair pair = pairs(this, lss << 8 | device).stream()
                            .min(Comparator.comparing(p -> !(p.primary == this && p.volumeState == 1))).orElse(null);
                    data.putInt(lss << 8 | device).putInt(pair == null ? 0 : pair.copyState).putInt(0).putInt(0).putInt(0);
                }
                count++;
            }
        }
        data.putInt(4, count);
        return Arrays.copyOf(data.array(), data.position());
    }

    /**
     * The masters on this image (or the one of the session number), in the words the server's
     * ESSHardwareClient reads: a running master forms a consistency group at each query.
     */
    private byte[] asyncStatus(int sessionNumber) {
        ByteBuffer data = ByteBuffer.allocate(8 + masters.size() * (76 + 16 * 256)).putInt(0).putInt(0);
        int count = 0;
        long now = System.currentTimeMillis() / 1000;
        for (Map.Entry<Integer, Master> entry : masters.entrySet()) {
            Master master = entry.getValue();
            if (sessionNumber < 0 || entry.getKey() == sessionNumber) {
                if (!master.paused) {
                    master.consistencyGroups++;
                    master.lastConsistencyGroup = now;
                }
                data.putInt(entry.getKey()).putInt(master.paused ? 2 : 1).putInt(1).putInt((int) now).putInt((int) master.lastConsistencyGroup)
                        .putInt(master.times[0]).putInt(master.times[1]).putInt(master.times[2]).putInt(0).putInt(master.consistencyGroups)
                        .putInt(0).putInt(0).put(new byte[24]).putInt(master.subordinates.size());
                for (String subordinate : master.subordinates) {
                    String[] boxAndLss = subordinate.split(":");
                    data.putInt(Integer.parseInt(boxAndLss[1], 16)).put(Arrays.copyOf(boxAndLss[0].getBytes(), 12));
                }
                count++;
            }
        }
        data.putInt(4, count);
        return Arrays.copyOf(data.array(), data.position());
    }

    private static boolean bit(byte[] ccw, int bit) {
        return (ccw[bit / 8] & (0x80 >>> (bit % 8))) != 0;
    }

    /**
     * The relationships of the volume: a 16-byte header, then 40 bytes for each, or 44 where the
     * query takes the entry size the image gives (byte 8 bit 2), whose byte 42 tells a Safeguarded
     * Copy recovery relationship (bit 4).
     */
    private byte[] flashCopyQuery(int volume, boolean flexibleEntries) {
        List<FlashCopy> found = new ArrayList<FlashCopy>();
        for (FlashCopy copy : flashCopies) {
            if (copy.source == volume || copy.target == volume) {
                found.add(copy);
            }
        }
        int size = flexibleEntries ? 44 : 40;
        ByteBuffer data = ByteBuffer.allocate(16 + size * found.size());
        data.putInt(0, found.size()).put(4, (byte) size).putInt(8, found.size());
        for (int i = 0; i < found.size(); i++) {
            FlashCopy copy = found.get(i);
            int at = 16 + size * i;
            boolean source = copy.source == volume;
            int peer = source ? copy.target : copy.source;
            Lss peerLss = lsses.get(peer >> 8);
            data.put(at, (byte) (peer >> 8)).put(at + 1, (byte) peer);
            data.put(at + 2, (byte) ((source ? 0 : 0x80) | 0x40 | (copy.copied ? 0x20 : 0) | (copy.persistent ? 0x08 : 0)
                    | (copy.targetWriteInhibited ? 0x04 : 0) | (copy.changeRecording ? 0x01 : 0)));
            data.putInt(at + 4, copy.sequence).putShort(at + 8, (short) (peerLss == null ? 0 : peerLss.ssid));
            // tracks of 64 KiB on an FB volume, 15 to a cylinder of 849960 bytes on a CKD one
            long capacity = volume(volume >> 8, volume).capacity;
            int tracks = (int) (lsses.get(volume >> 8).fixedBlock ? capacity / 65536 : capacity / 849960 * 15);
            data.putInt(at + 12, tracks).putInt(at + 24, copy.copied ? 0 : tracks);
            data.putInt(at + 28, copy.established).putInt(at + 32, copy.established);
            if (flexibleEntries && copy.recovery) {
                data.put(at + 42, (byte) 0x08);
            }
        }
        return data.array();
    }

    /**
     * The Safeguarded Copy query of a volume, in the layout SGCVolumeQueryResult reads: a 64-byte
     * header (length, relationship type at byte 4: 1 when the volume has consistency groups, number
     * of groups at 10, entry size at 12, the image's time at 16), then a 16-byte entry for each group
     * (state, sequence number at 4, check-in time at 8).
     */
    private byte[] safeguardedCopyQuery(int volume) {
        Map<Integer, Backup> groups = backups.containsKey(volume) ? backups.get(volume) : new TreeMap<Integer, Backup>();
        ByteBuffer data = ByteBuffer.allocate(64 + 16 * groups.size());
        data.putShort(0, (short) data.capacity()).put(4, (byte) (groups.isEmpty() ? 0 : 1)).putShort(10, (short) groups.size())
                .put(12, (byte) 16).putInt(16, (int) (System.currentTimeMillis() / 1000));
        int at = 64;
        for (Map.Entry<Integer, Backup> group : groups.entrySet()) {
            data.put(at, (byte) group.getValue().state).putInt(at + 4, group.getKey()).putInt(at + 8, group.getValue().time);
            at += 16;
        }
        return data.array();
    }

    /** The tracks of the volume: of 64 KiB on an FB volume, 15 to a cylinder of 849960 bytes on a CKD one. */
    private int tracks(int volume) {
        long capacity = volume(volume >> 8, volume).capacity;
        return (int) (lsses.get(volume >> 8).fixedBlock ? capacity / 65536 : capacity / 849960 * 15);
    }

    /** Action 1 starts the volume's write monitor, 2 stops it, 3 resets it (no track written). */
    private String writeMonitor(int volume, int action) {
        if (volume(volume >> 8, volume) == null || action < 1 || action > 3) {
            return "no volume " + Integer.toHexString(volume) + " or no write monitor action " + action;
        }
        if (action == 1) {
            return writeMonitors.putIfAbsent(volume, new BitSet()) == null ? null : MONITOR_STARTED;
        }
        BitSet monitor = action == 2 ? writeMonitors.remove(volume) : writeMonitors.get(volume);
        if (monitor == null) {
            return NO_MONITOR;
        }
        monitor.clear();
        return null;
    }

    /** The box writes every track of the volume: its write monitor, if started, records them. */
    private void written(int volume) {
        BitSet monitor = writeMonitors.get(volume);
        if (monitor != null) {
            monitor.set(0, tracks(volume));
        }
    }

    /**
     * The write monitor bitmap of the volume, in the layout ReadCSBitmapQueryResult reads: byte 0
     * the flags (bits 0 and 1: no bitmap, the volume has no write monitor), bytes 8-15 the volume's
     * tracks, from byte 16 a bit for each track of the cylinder group (32747 cylinders of 15 tracks)
     * that was written.
     */
    private byte[] writeMonitorBitmap(int volume, int cylinderGroup) {
        BitSet monitor = writeMonitors.get(volume);
        int tracks = tracks(volume);
        int first = Math.min(tracks, cylinderGroup * 32747 * 15);
        int last = Math.min(tracks, first + 32747 * 15);
        ByteBuffer data = ByteBuffer.allocate(16 + (monitor == null ? 0 : (last - first + 7) / 8));
        data.put(0, (byte) (monitor == null ? 0xC0 : 0)).putLong(8, tracks);
        for (int track = first; monitor != null && track < last; track++) {
            if (monitor.get(track)) {
                int at = 16 + (track - first) / 8;
                data.put(at, (byte) (data.get(at) | (0x80 >>> ((track - first) % 8))));
            }
        }
        return data.array();
    }

    /** Code level 87.51.52.0; Metro Mirror and Global Mirror (CKD and FB) installed; Safeguarded Copy (FlashCopy function bit 25). */
    private static byte[] featureCodes() {
        byte[] data = new byte[48];
        int[] level = { 87, 51, 52, 0 };
        for (int i = 0; i < level.length; i++) {
            data[2 * i + 1] = (byte) level[i];
        }
        for (int bit : new int[] { 0, 4, 16, 18 }) {
            data[24 + bit / 8] |= (byte) (0x80 >>> (bit % 8));
        }
        data[32 + 25 / 8] |= (byte) (0x80 >>> (25 % 8));
        return data;
    }

    /** Carries out a command CCW for the device of the LSS; gives null when done, else why it failed. */
    private String command(int lss, int device, int suborder, byte[] ccw) {
        switch (suborder) {
        case 0x48:
            return flashCopyEstablish(ccw);
        case 0x49:
            return flashCopyWithdraw(ccw);
        case 0x4B:
            return checkin(lss, ccw);
        case 0x4C:
            return recovery(ccw);
        case 0x67:
            return frozen.remove(lss) || lsses.containsKey(lss) ? null : "no LSS " + lss;
        case 0x60:
        case 0x61:
            return path(suborder == 0x60, ccw);
        case 0x62:
            return pprcEstablish(ccw);
        case 0x63:
        case 0x64:
            return pprcSuspendOrTerminate(suborder == 0x64, ccw);
        case 0x66:
            return freeze(ccw);
        case 0x68:
            return session(ccw);
        case 0x69:
            return sessionMembers(ccw);
        case 0x6A:
        case 0x6B:
            return master(suborder == 0x6A, ccw);
        case 0x28:
            return writeMonitor(lss << 8 | device, ccw[2]);
        case 0x14:
        case 0x18:
            if (volume(lss, device) == null) {
                return "no volume " + Integer.toHexString(lss << 8 | device);
            }
            stateSaves.add((suborder == 0x14 ? "warmstart" : "odd") + " cluster " + lss % 2);
            return null;
        default:
            return "suborder " + Integer.toHexString(suborder) + " is not carried out";
        }
    }

    /** The image named by the ten cp037 bytes of a box name at the offset. */
    private static StorageImage image(byte[] ccw, int at) {
        try {
            String name = new String(ccw, at, 10, "cp037").replace('\0', ' ').trim().replaceFirst("^0+", "");
            for (StorageImage image : IMAGES.values()) {
                if (image.serial.equals(name) || image.serial.substring(2).equals(name)) {
                    return image;
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private static StorageImage image(long wwnn) {
        for (StorageImage image : IMAGES.values()) {
            if (image.wwnn == wwnn) {
                return image;
            }
        }
        return null;
    }

    /** The pairs of the volume: at most two, of which it is the secondary of one at most. */
    private static List<Pair> pairs(StorageImage image, int volume) {
        List<Pair> pairs = new ArrayList<Pair>();
        for (Pair pair : PAIRS) {
            if ((pair.primary == image && pair.primaryVolume == volume)
                    || (pair.secondary == image && pair.secondaryVolume == volume)) {
                pairs.add(pair);
            }
        }
        return pairs;
    }

    /** The pair of the two volumes, either way round, or null. */
    private static Pair pair(StorageImage image, int volume, StorageImage other, int otherVolume) {
        for (Pair pair : pairs(image, volume)) {
            if ((pair.primary == other && pair.primaryVolume == otherVolume)
                    || (pair.secondary == other && pair.secondaryVolume == otherVolume)) {
                return pair;
            }
        }
        return null;
    }

    /** Whether the volume can take one more pair, as its primary or (if it is no secondary yet) as its secondary. */
    private static boolean free(StorageImage image, int volume, boolean asSecondary) {
        List<Pair> pairs = pairs(image, volume);
        return pairs.size() < 2 && !(asSecondary && pairs.stream().anyMatch(p -> p.secondary == image && p.secondaryVolume == volume));
    }

    /** Bytes 2, 14: source and target LSS; 4-11, 16-23: their WWNNs; byte 26 number of port pairs from byte 32. */
    private String path(boolean establish, byte[] ccw) {
        ByteBuffer bytes = ByteBuffer.wrap(ccw);
        StorageImage target = image(bytes.getLong(16));
        int sourceLss = ccw[2] & 0xFF;
        int targetLss = ccw[14] & 0xFF;
        if (target == null || !lsses.containsKey(sourceLss) || !target.lsses.containsKey(targetLss)) {
            return "no target LSS " + Integer.toHexString(targetLss);
        }
        for (Path path : new ArrayList<Path>(PATHS)) {
            if (path.source == this && path.sourceLss == sourceLss && path.target == target && path.targetLss == targetLss) {
                PATHS.remove(path);
            }
        }
        if (establish) {
            int[] ports = new int[Math.min(8, ccw[26] & 0xFF)];
            for (int i = 0; i < ports.length; i++) {
                ports[i] = bytes.getInt(32 + 4 * i);
            }
            PATHS.add(new Path(this, sourceLss, target, targetLss, ports));
        }
        return null;
    }

    /**
     * Bytes 2-3 source LSS and device, 6-15 source box, 18-19 target LSS and device, 20-29 target
     * box; byte 32 bit 2 extended distance (the mode of an establish or failback; a failover, which a
     * Recover sends with no mode, keeps the pair's), byte 33 bit 1 failover, bit 2 failback.
     */
    private String pprcEstablish(byte[] ccw) {
        int source = ((ccw[2] & 0xFF) << 8) | (ccw[3] & 0xFF);
        int target = ((ccw[18] & 0xFF) << 8) | (ccw[19] & 0xFF);
        StorageImage targetImage = image(ccw, 20);
        if (volume(source >> 8, source) == null || targetImage == null
                || targetImage.volume(target >> 8, target) == null || (targetImage == this && source == target)) {
            return "no volume pair";
        }
        Pair pair = pair(this, source, targetImage, target);
        boolean failover = bit(ccw, 33 * 8 + 1);
        boolean failback = bit(ccw, 33 * 8 + 2);
        if (failover || failback) {
            if (pair == null) {
                return "no pair to fail over or back";
            }
            Pair turning = pair;
            // a failover acts on the volume it is sent to (at H3 of a cascade while H2 is the secondary of H1-H2); a failback would copy onto the target
            if (failback && pairs(targetImage, target).stream().anyMatch(p -> p != turning && p.secondary == targetImage && p.secondaryVolume == target)) {
                return "target volume the secondary of another pair";
            }
            PAIRS.remove(pair);
            Pair turned = new Pair(this, source, targetImage, target);
            turned.volumeState = failover ? pair.volumeState : bit(ccw, 32 * 8 + 2) ? 1 : 0;
            turned.copyState = failover ? 4 : 2;
            PAIRS.add(turned);
            return null;
        }
        if (pair == null) {
            if (!free(this, source, false) || !free(targetImage, target, true)) {
                return "volume in two pairs, or target volume the secondary of another pair";
            }
            pair = new Pair(this, source, targetImage, target);
            PAIRS.add(pair);
        } else if (pair.primary != this || pair.primaryVolume != source) {
            return "pair the other way round";
        }
        pair.copyState = 2;
        pair.volumeState = bit(ccw, 32 * 8 + 2) ? 1 : 0;
        return null;
    }

    /** The layout of establish; a suspend leaves the pair of the two volumes suspended, a terminate ends it. */
    private String pprcSuspendOrTerminate(boolean terminate, byte[] ccw) {
        int source = ((ccw[2] & 0xFF) << 8) | (ccw[3] & 0xFF);
        int target = ((ccw[18] & 0xFF) << 8) | (ccw[19] & 0xFF);
        StorageImage sourceImage = image(ccw, 6);
        Pair pair = sourceImage == null ? null : pair(sourceImage, source, image(ccw, 20), target);
        if (pair == null) {
            return sourceImage == null || sourceImage.volume(source >> 8, source) == null ? "no volume" : (terminate ? null : "no pair");
        }
        if (terminate) {
            PAIRS.remove(pair);
        } else {
            pair.copyState = 4;
        }
        return null;
    }

    /** Byte 2 source LSS, 4-13 source box, 16 target LSS, 18-27 target box: suspends their pairs, freezes the LSS. */
    private String freeze(byte[] ccw) {
        int sourceLss = ccw[2] & 0xFF;
        int targetLss = ccw[16] & 0xFF;
        StorageImage target = image(ccw, 18);
        if (!lsses.containsKey(sourceLss) || target == null) {
            return "no LSS pair";
        }
        for (Pair pair : PAIRS) {
            if (pair.primary == this && pair.primaryVolume >> 8 == sourceLss && pair.secondary == target
                    && pair.secondaryVolume >> 8 == targetLss) {
                pair.copyState = 4;
            }
        }
        frozen.add(sourceLss);
        return null;
    }

    /** Each image has the fibre ports 0000 and 0100, each reaching the same port of every other image. */
    private byte[] fibrePorts(long targetWWNN) {
        int[] ports = image(targetWWNN) == null ? new int[0] : new int[] { 0x0000, 0x0100 };
        ByteBuffer data = ByteBuffer.allocate(16 + 40 * ports.length);
        data.putLong(0, wwnn).putShort(8, (short) ports.length);
        for (int i = 0; i < ports.length; i++) {
            data.putShort(16 + 40 * i, (short) ports[i]).put(19 + 40 * i, (byte) 1).putShort(20 + 40 * i, (short) ports[i]);
        }
        return data.array();
    }

    private static void boxName(ByteBuffer data, int at, StorageImage image) {
        try {
            String name = image.serial.substring(2);
            data.position(at);
            data.put(String.format("%10s", name).replace(' ', '0').getBytes("cp037"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The extended PPRC query of a volume: a 128-byte header (the addressed side, LSS, box, SSID,
     * plant, numbers of pairs and path blocks, WWNN), a 64-byte entry for each of its pairs and an
     * 88-byte block for the paths from its LSS to each target LSS.
     */
    private byte[] pprcQuery(int lss, int volume) {
        List<Pair> pairs = pairs(this, volume);
        List<Path> paths = new ArrayList<Path>();
        for (Path path : PATHS) {
            if (path.source == this && path.sourceLss == lss) {
                paths.add(path);
            }
        }
        ByteBuffer data = ByteBuffer.allocate(128 + 64 * pairs.size() + 88 * paths.size());
        boolean anySecondary = pairs.stream().anyMatch(p -> p.secondary == this && p.secondaryVolume == volume);
        data.put(1, (byte) (anySecondary ? 0x80 : 0)).put(4, (byte) lss).put(11, (byte) 0x21);
        boxName(data, 12, this);
        data.putShort(22, (short) lsses.get(lss).ssid);
        data.putShort(26, (short) pairs.size()).putShort(28, (short) paths.size()).putLong(117, wwnn);
        try {
            data.position(24);
            data.put(serial.substring(0, 2).getBytes("cp037"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        int at = 128;
        for (Pair pair : pairs) {
            boolean secondary = pair.secondary == this && pair.secondaryVolume == volume;
            data.put(at, (byte) (pair.primaryVolume >> 8)).put(at + 1, (byte) pair.primaryVolume);
            boxName(data, at + 2, pair.primary);
            data.putShort(at + 12, (short) pair.primary.lsses.get(pair.primaryVolume >> 8).ssid);
            data.put(at + 16, (byte) (pair.secondaryVolume >> 8)).put(at + 17, (byte) pair.secondaryVolume);
            boxName(data, at + 18, pair.secondary);
            data.putShort(at + 28, (short) pair.secondary.lsses.get(pair.secondaryVolume >> 8).ssid);
            data.put(at + 32, (byte) pair.copyState).put(at + 33, (byte) pair.volumeState)
                    .put(at + 34, (byte) (secondary ? 0x80 : 0));
            long tracks = volume(lss, volume).capacity / 512 / 112;
            data.putLong(at + 36, 0).putLong(at + 44, tracks);
            at += 64;
        }
        for (Path path : paths) {
            data.put(at, (byte) path.ports.length).put(at + 1, (byte) path.targetLss)
                    .putShort(at + 2, (short) path.target.lsses.get(path.targetLss).ssid);
            boxName(data, at + 4, path.target);
            // the target's plant of manufacture (the first two characters of its serial) and machine type, as in the header
            data.put(at + 16, (byte) 0x21).position(at + 14);
            data.put(path.target.serial.substring(0, 2).getBytes(Charset.forName("cp037")));
            for (int i = 0; i < path.ports.length; i++) {
                data.putShort(at + 24 + 2 * i, (short) (path.ports[i] >>> 16)).putShort(at + 40 + 2 * i, (short) path.ports[i])
                        .put(at + 56 + i, (byte) 19);
            }
            data.putLong(at + 80, path.target.wwnn);
            at += 88;
        }
        return data.array();
    }

    private FlashCopy flashCopy(int source, int target) {
        for (FlashCopy copy : flashCopies) {
            if (copy.source == source && copy.target == target) {
                return copy;
            }
        }
        return null;
    }

    /**
     * Bytes 4-7: source LSS and device, target LSS and device; bit 25 persistent, 20 no copy, 10
     * freeze, 197 fast reverse restore; bit 15 (no target) reserves the source's Safeguarded Copy
     * consistency group of the sequence at byte 36.
     */
    private String flashCopyEstablish(byte[] ccw) {
        int source = ((ccw[4] & 0xFF) << 8) | (ccw[5] & 0xFF);
        int target = ((ccw[6] & 0xFF) << 8) | (ccw[7] & 0xFF);
        if (bit(ccw, 15)) {
            return reserve(source, ByteBuffer.wrap(ccw).getInt(36));
        }
        if (volume(source >> 8, source) == null || volume(target >> 8, target) == null || source == target) {
            return "no volume pair " + Integer.toHexString(source) + "/" + Integer.toHexString(target);
        }
        FlashCopy copy = flashCopy(source, target);
        if (bit(ccw, 197)) {
            // fast reverse restore: the target's point in time copied back onto the source (at once) ends the relationship
            if (copy == null) {
                return "no relationship " + Integer.toHexString(source) + "/" + Integer.toHexString(target);
            }
            flashCopies.remove(copy);
            written(source);
            return null;
        }
        for (FlashCopy other : flashCopies) {
            if (other != copy && (other.target == target || other.target == source || other.source == target)) {
                return "volume in another relationship";
            }
        }
        if (copy == null) {
            copy = new FlashCopy(source, target);
            flashCopies.add(copy);
        } else if (!copy.persistent) {
            return "relationship exists";
        }
        copy.persistent = bit(ccw, 25);
        copy.changeRecording = bit(ccw, 23);
        copy.targetWriteInhibited = bit(ccw, 24);
        copy.sequence = ByteBuffer.wrap(ccw).getInt(36);
        copy.copied = !bit(ccw, 20);
        if (copy.copied && !copy.persistent) {
            flashCopies.remove(copy);
        }
        written(target);
        if (bit(ccw, 10)) {
            frozen.add(source >> 8);
        }
        return null;
    }

    /**
     * Bytes 4-7 as for establish (target FF FF: every target); byte 2 bit 5 starts the background
     * copy instead; bit 11 acts on the source's Safeguarded Copy consistency group of the sequence
     * at byte 28 instead (byte 32).
     */
    private String flashCopyWithdraw(byte[] ccw) {
        int source = ((ccw[4] & 0xFF) << 8) | (ccw[5] & 0xFF);
        int target = ((ccw[6] & 0xFF) << 8) | (ccw[7] & 0xFF);
        if (bit(ccw, 11)) {
            return withdrawGroup(source, ByteBuffer.wrap(ccw).getInt(28), ccw[32]);
        }
        boolean found = false;
        for (FlashCopy copy : new ArrayList<FlashCopy>(flashCopies)) {
            if (copy.source == source && (copy.target == target || target == 0xFFFF)) {
                found = true;
                copy.copied = true;
                if (!bit(ccw, 21) || !copy.persistent) {
                    flashCopies.remove(copy);
                }
            }
        }
        return found || volume(source >> 8, source) != null ? null : "no volume " + Integer.toHexString(source);
    }

    private Backup backup(int volume, int sequence) {
        return backups.containsKey(volume) ? backups.get(volume).get(sequence) : null;
    }

    /** Reserves the volume's consistency group of the sequence, while it holds no other reservation. */
    private String reserve(int volume, int sequence) {
        if (volume(volume >> 8, volume) == null) {
            return "no volume " + Integer.toHexString(volume);
        }
        if (!backups.containsKey(volume)) {
            backups.put(volume, new TreeMap<Integer, Backup>());
        }
        for (Map.Entry<Integer, Backup> group : backups.get(volume).entrySet()) {
            if (group.getKey() == sequence ? group.getValue().state != 1 : group.getValue().state == 1) {
                return "consistency group " + group.getKey() + " on " + Integer.toHexString(volume);
            }
        }
        backups.get(volume).put(sequence, new Backup());
        return null;
    }

    /**
     * Byte 5 the device (or, bit 18, the bitmap of the devices at bytes 40-71), the sequence at byte
     * 20: checks in each device's reserved group of the sequence; bit 10 freezes the LSS.
     */
    private String checkin(int lss, byte[] ccw) {
        int sequence = ByteBuffer.wrap(ccw).getInt(20);
        List<Backup> groups = new ArrayList<Backup>();
        for (int device = 0; device < DEVICES; device++) {
            if (bit(ccw, 18) ? bit(ccw, 40 * 8 + device) : device == (ccw[5] & 0xFF)) {
                Backup group = backup(lss << 8 | device, sequence);
                if (group == null || group.state != 1) {
                    return "no reservation " + sequence + " on " + Integer.toHexString(lss << 8 | device);
                }
                groups.add(group);
            }
        }
        for (Backup group : groups) {
            group.state = 0;
            group.time = (int) (System.currentTimeMillis() / 1000);
        }
        if (bit(ccw, 10)) {
            frozen.add(lss);
        }
        return null;
    }

    /**
     * Ends the reservation of the sequence (action 1), removes its checked-in group and every older
     * one (2), or invalidates it (3); the volume without a group of the sequence answers NO_GROUP.
     */
    private String withdrawGroup(int volume, int sequence, int action) {
        Backup group = backup(volume, sequence);
        if (group == null) {
            return NO_GROUP + " " + sequence + " on " + Integer.toHexString(volume);
        }
        if ((group.state == 1) != (action == 1) || action < 1 || action > 3) {
            return "consistency group " + sequence + " on " + Integer.toHexString(volume) + " not for action " + action;
        }
        if (action == 1) {
            backups.get(volume).remove(sequence);
        } else if (action == 2) {
            backups.get(volume).headMap(sequence, true).clear();
        } else {
            group.state = 2;
        }
        return null;
    }

    /**
     * Byte 7 the action, bytes 8-11 the sequence, 12-15 source LSS and device, target LSS and
     * device. Action 1 recovers the source's valid group of the sequence onto the target: a
     * recovery relationship, copied with bit 18 (background copy), persistent with bit 22; action
     * 4 removes the recovery relationship of the two volumes.
     */
    private String recovery(byte[] ccw) {
        int sequence = ByteBuffer.wrap(ccw).getInt(8);
        int source = ((ccw[12] & 0xFF) << 8) | (ccw[13] & 0xFF);
        int target = ((ccw[14] & 0xFF) << 8) | (ccw[15] & 0xFF);
        if (volume(source >> 8, source) == null || volume(target >> 8, target) == null || source == target) {
            return "no volume pair " + Integer.toHexString(source) + "/" + Integer.toHexString(target);
        }
        FlashCopy copy = flashCopy(source, target);
        if (copy != null && !copy.recovery) {
            return "relationship exists";
        }
        if (ccw[7] == 4) {
            flashCopies.remove(copy);
            return null;
        }
        Backup group = backup(source, sequence);
        if (ccw[7] != 1 || group == null || group.state != 0) {
            return "no valid consistency group " + sequence + " on " + Integer.toHexString(source);
        }
        for (FlashCopy other : flashCopies) {
            if (other != copy && (other.target == target || other.target == source || other.source == target)) {
                return "volume in another relationship";
            }
        }
        if (copy == null) {
            copy = new FlashCopy(source, target);
            copy.recovery = true;
            flashCopies.add(copy);
        }
        copy.copied = bit(ccw, 18) || (copy.copied && copy.sequence == sequence);
        copy.sequence = sequence;
        copy.persistent = bit(ccw, 22);
        written(target);
        return null;
    }

    /** Byte 2 LSS, 14 session number; byte 16 bit 0 opens the session on the LSS, bit 1 closes it. */
    private String session(byte[] ccw) {
        int lss = ccw[2] & 0xFF;
        int key = lss << 8 | (ccw[14] & 0xFF);
        if (!lsses.containsKey(lss) || (ccw[14] & 0xFF) == 0) {
            return "no LSS " + Integer.toHexString(lss);
        }
        if (bit(ccw, 16 * 8 + 1)) {
            return sessions.remove(key) == null ? "no session" : null;
        }
        if (!sessions.containsKey(key)) {
            sessions.put(key, new TreeSet<Integer>());
        }
        return null;
    }

    /** As a session command, with the bitmap of the member devices in bytes 20-51: bit 0 adds them, bit 1 removes them. */
    private String sessionMembers(byte[] ccw) {
        int lss = ccw[2] & 0xFF;
        Set<Integer> members = sessions.get(lss << 8 | (ccw[14] & 0xFF));
        if (members == null) {
            return "no session on LSS " + Integer.toHexString(lss);
        }
        boolean remove = bit(ccw, 16 * 8 + 1);
        for (int device = 0; device < DEVICES; device++) {
            if (bit(ccw, 20 * 8 + device)) {
                if (volume(lss, device) == null) {
                    return "no volume " + Integer.toHexString(device);
                }
                if (remove) {
                    members.remove(device);
                } else {
                    members.add(device);
                }
            }
        }
        return null;
    }

    /**
     * Byte 2 master LSS, 4-13 master box, 14 session number, 15 number of subordinates, each from
     * byte 32 in 16 bytes (master SSID, box, LSS at 12, SSID). A start or resume runs the master of
     * a session open on the LSS; option 22 terminates it, option 23 pauses it, the session open or
     * closed.
     */
    private String master(boolean start, byte[] ccw) {
        int lss = ccw[2] & 0xFF;
        int session = ccw[14] & 0xFF;
        Master master = masters.get(session);
        if (image(ccw, 4) != this || (master != null && master.lss != lss)) {
            return "no master box, or the master of session " + session + " on another LSS";
        }
        if (start) {
            if (!sessions.containsKey(lss << 8 | session)) {
                return "no session " + session + " on LSS " + Integer.toHexString(lss);
            }
            if (master == null) {
                master = new Master(lss);
                masters.put(session, master);
            }
            master.paused = false;
            master.times = new int[] { ByteBuffer.wrap(ccw).getShort(20) & 0xFFFF, ByteBuffer.wrap(ccw).getShort(22) & 0xFFFF,
                    ByteBuffer.wrap(ccw).getShort(24) & 0xFFFF };
            master.subordinates.clear();
            for (int i = 0; i < (ccw[15] & 0xFF); i++) {
                StorageImage subordinate = image(ccw, 34 + 16 * i);
                if (subordinate == null) {
                    return "no subordinate box";
                }
                master.subordinates.add(subordinate.machineType + "." + subordinate.serial.substring(2) + ":"
                        + Integer.toHexString(ccw[44 + 16 * i] & 0xFF));
            }
            return null;
        }
        if (master == null) {
            return "no master of session " + session;
        }
        if (bit(ccw, 16 * 8 + 22)) {
            masters.remove(session);
        } else if (bit(ccw, 16 * 8 + 23)) {
            master.paused = true;
        } else {
            return "no pause or terminate";
        }
        return null;
    }
}
