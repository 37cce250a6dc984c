/*
 * Plain stand-in for an xiv storage system, a device that can't be had here. It listens with TLS
 * on the address and port of its settings (the server always dials port 7778), reads one XML
 * command a line and answers each with one response line in the form the xiv client parses. It
 * keeps the box's objects in memory: volumes with their size and pool, consistency groups,
 * snapshots and snapshot groups, mirrors (role, designation, state, RPO and schedules; a volume or
 * group has one per target, and a command acts on the one to the target it names, or on its only
 * one) and the snapshots taken through them, high-availability relations (kept as mirrors that are
 * always synchronous), multisite objects grouping a volume's or group's synchronous relation
 * (high-availability or synchronous mirror) with its async mirror to a third box, schedules, RPO
 * thresholds, its targets and their connectivity (it reaches each every two seconds; an active async
 * mirror whose target is down longer than its RPO is RPO_Lagging), and an event log that records
 * what each command changed. The peer box of a relation is one of its targets: the stand-in hands
 * the peer's side to it over the same protocol (commands xiv_peer_*). user_validate checks the
 * user and password it is sent with and refuses wrong ones as its own failure, not the login's. A
 * command it does not carry out answers COMMAND_NOT_SUPPORTED.
 */
package com.ibm.xiv.standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XIVStandIn implements AutoCloseable {

    /** Prefix of the settings: name, serial, user, password, address, port, version, keyStore, keyStorePassword, volumes, targets. */
    public static final String SETTINGS = "xiv.standin.";

    private final String name;
    private final String serial;
    private final String user;
    private final String password;
    private final String version;
    private final InetSocketAddress address;
    private final SSLContext ssl;
    private final SSLServerSocket server;
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    /** Target name to the address of that box. */
    private final Map<String, InetSocketAddress> targets = new LinkedHashMap<String, InetSocketAddress>();
    private final Map<String, String> targetSerials = new LinkedHashMap<String, String>();
    /** The targets the box found down, with the time it found each so; a target is up while not here. */
    private final Map<String, Long> targetsDown = new LinkedHashMap<String, Long>();

    private final Set<String> pools = new LinkedHashSet<String>();
    private final Map<String, Volume> volumes = new LinkedHashMap<String, Volume>();
    private final Map<String, Group> cgs = new LinkedHashMap<String, Group>();
    private final Map<String, SnapGroup> snapGroups = new LinkedHashMap<String, SnapGroup>();
    /** Mirrors by local peer name (a volume or a consistency group) and target: a peer has one mirror per target. */
    private final Map<String, Mirror> mirrors = new LinkedHashMap<String, Mirror>();
    /** High-availability relations by local peer name and target: a peer has one. */
    private final Map<String, Mirror> has = new LinkedHashMap<String, Mirror>();
    private final Map<String, Multisite> multisites = new LinkedHashMap<String, Multisite>();
    private final Map<String, String> schedules = new LinkedHashMap<String, String>();
    private final List<String> events = new ArrayList<String>();
    /** Commands for target boxes that a command queued, sent once the box's lock is released: target, type, arguments. */
    private final List<Object[]> pending = new ArrayList<Object[]>();
    private int rpoIncreasePercentage = 50;
    private int rpoIncreaseAbsolute = 300;
    private int nextId = 1;

    static class Volume {
        String id, name, pool, cg, snapshotOf, snapGroup, snapshotTime, deletePriority = "1";
        int size;
        boolean locked, modified;
    }

    static class Group {
        String id, name, pool;
    }

    static class SnapGroup {
        String name, cg, snapshotTime, deletePriority = "1";
        boolean locked = true, modified;
    }

    static class Mirror implements Cloneable {
        String id, local, remote, target, object, designation, role, syncType, rpo, remoteRpo, schedule,
            remoteSchedule, initType;
        boolean active, initialized, ha;

        Mirror copy() {
            try {
                return (Mirror) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Its state with its target down since the time given (null while up). */
        String syncState(Long down) {
            if (!active) {
                return !initialized ? "Initializing" : "Master".equals(role) ? "Unsynchronized" : "Consistent";
            }
            if ("async_interval".equals(syncType)) {
                // nothing reaches a target that is down: the mirror lags behind its RPO once it is down longer
                return down != null && rpo != null && System.currentTimeMillis() - down > 1000L * Integer.parseInt(rpo)
                    ? "RPO_Lagging" : "RPO_OK";
            }
            return "Master".equals(role) ? "Synchronized" : "Consistent";
        }
    }

    /** A multisite object: the high-availability relation and async mirror of one local peer. */
    static class Multisite {
        String local, object, designation, role, target, peer;
        boolean standby;
    }

    /** A command refused with the code and message that the reply carries. */
    static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public XIVStandIn(Properties settings) throws Exception {
        name = required(settings, "name");
        serial = required(settings, "serial");
        user = required(settings, "user");
        password = required(settings, "password");
        version = settings.getProperty(SETTINGS + "version", "11.6.0");
        address = new InetSocketAddress(InetAddress.getByName(required(settings, "address")),
            Integer.parseInt(settings.getProperty(SETTINGS + "port", "7778")));
        schedules.put("never", "never");
        schedules.put("min_interval", "00:00:20");
        for (String v : list(settings.getProperty(SETTINGS + "volumes"))) {
            String[] f = v.split(":");
            addVolume(f[0], Integer.parseInt(f[1]), f[2]);
        }
        for (String t : list(settings.getProperty(SETTINGS + "targets"))) {
            String[] f = t.split("@");
            targets.put(f[0], new InetSocketAddress(f[1], 7778));
        }
        event("SYSTEM_STARTED", "");
        char[] keyPassword = settings.getProperty(SETTINGS + "keyStorePassword", "xivstandin").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(settings.getProperty(SETTINGS + "keyStore", "etc/xivStandIn.jks"))) {
            ks.load(in, keyPassword);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keyPassword);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(address, 20);
        Thread t = new Thread(this::accept, "xiv stand-in " + name);
        t.setDaemon(true);
        t.start();
        Thread links = new Thread(this::keepLinks, "xiv stand-in links " + name);
        links.setDaemon(true);
        links.start();
    }

    /** Keeps the links to the targets as a box does: reaches each every two seconds, so it knows when one is down. */
    private void keepLinks() {
        while (!server.isClosed()) {
            for (String target : targets.keySet()) {
                try {
                    send(target, "config_get", new LinkedHashMap<String, String>());
                } catch (Failure f) {
                    // down, noted by send
                }
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String required(Properties settings, String key) {
        String value = settings.getProperty(SETTINGS + key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("setting " + SETTINGS + key + " is missing");
        }
        return value;
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<String>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /**
     * Starts a box from the system properties; then each line typed on the console is run as a
     * command ({@code vol_create vol=NAME size=GB pool=POOL}) and its reply printed.
     */
    public static void main(String[] args) throws Exception {
        XIVStandIn box = new XIVStandIn(System.getProperties());
        System.out.println("xiv stand-in " + box.name + " (" + box.serial + ") listening on " + box.address);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Map<String, String> arguments = new LinkedHashMap<String, String>();
            for (int i = 1; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                arguments.put(words[i].substring(0, Math.max(eq, 0)), words[i].substring(eq + 1));
            }
            System.out.println("<response" + box.execute(words[0], arguments) + "</response>");
        }
        Thread.currentThread().join();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "xiv stand-in connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (Exception e) {
            // closed
        }
    }

    private void serve(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                Element command = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(line))).getDocumentElement();
                String reply;
                if (!user.equals(option(command, "user")) || !password.equals(option(command, "password"))) {
                    // user_validate checks the user and password it is sent with: their refusal fails the command
                    reply = " code=\"" + (command.getAttribute("type").equals("user_validate") ? "USER_VALIDATION_FAILED"
                        : "AUTHENTICATION_FAILED") + "\" message=\"user or password not valid\">";
                } else {
                    Map<String, String> arguments = new LinkedHashMap<String, String>();
                    NodeList list = command.getElementsByTagName("argument");
                    for (int i = 0; i < list.getLength(); i++) {
                        Element a = (Element) list.item(i);
                        arguments.put(a.getAttribute("name"), a.getAttribute("value"));
                    }
                    reply = execute(command.getAttribute("type"), arguments);
                }
                out.println("<response id=\"" + escape(command.getAttribute("id")) + "\"" + reply + "</response>");
            }
        } catch (Exception e) {
            // connection closed
        } finally {
            sockets.remove(s);
        }
    }

    private static String option(Element command, String tag) {
        NodeList list = command.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : ((Element) list.item(0)).getAttribute("value");
    }

    /**
     * Runs one command and gives the rest of its response element: the code and message
     * attributes and the return element. Commands that reach a peer box run outside the box's lock.
     */
    public String execute(String type, Map<String, String> args) {
        try {
            String rows;
            if (type.equals("target_connectivity_list")) {
                rows = targetConnectivityList(args.get("target"));
            } else if ((type.startsWith("mirror_") && !type.matches("mirror_(list|list_past_sync_jobs|\\w+_snapshot)"))
                || (type.startsWith("ha_") && !type.equals("ha_list"))) {
                rows = mirrorCommand(type, args);
            } else if (type.equals("multisite_switch_roles") || type.equals("multisite_activate_async_mirror")) {
                rows = multisiteCommand(type, args);
            } else {
                List<Object[]> peerCalls;
                synchronized (this) {
                    rows = local(type, args);
                    peerCalls = new ArrayList<Object[]>(pending);
                    pending.clear();
                }
                for (Object[] call : peerCalls) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> peerArgs = (Map<String, String>) call[2];
                    send((String) call[0], (String) call[1], peerArgs);
                }
            }
            return " code=\"SUCCESS\" message=\"\"><return>" + rows + "</return>";
        } catch (Failure f) {
            return " code=\"" + escape(f.code) + "\" message=\"" + escape(f.getMessage()) + "\">";
        } catch (RuntimeException e) {
            return " code=\"COMMAND_FAILED\" message=\"" + escape(String.valueOf(e)) + "\">";
        }
    }

    private String local(String type, Map<String, String> a) throws Failure {
        switch (type) {
            case "config_get":
                return param("system_name", name) + param("serial_number", serial) + param("machine_type", "2810")
                    + param("machine_model", "114") + param("product_id", "XIV");
            case "version_get":
                return row("version", "system_version", version);
            case "user_validate":
                // reached with the box's user and password
                return "";
            case "time_list": {
                Date now = new Date();
                return row("time", "date", format("yyyy-MM-dd", now), "time", format("HH:mm:ss", now),
                    "timezone", "UTC", "dst", "no");
            }
            case "event_list":
                return eventList(a.get("after_index"));
            case "vol_list":
                return volList(a);
            case "vol_create": {
                need(a, "vol", "size", "pool");
                if (volumes.containsKey(a.get("vol"))) {
                    throw new Failure("VOLUME_EXISTS", "Volume name already exists");
                }
                // addVolume takes the pool as given and records it, so vol_create here never
                // refuses an unknown pool, unlike an xiv box, which answers POOL_DOES_NOT_EXIST
                // (cg_create checks the pool through pool()); the size is also kept as given,
                // where a box rounds it up to its allocation unit.
                Volume v = addVolume(a.get("vol"), Integer.parseInt(a.get("size")), a.get("pool"));
                event("VOLUME_CREATE", volumeRef(v.name));
                return "";
            }
            case "vol_delete": {
                Volume v = volume(a.get("vol"));
                if (mirrored(v.name) || v.cg != null) {
                    throw new Failure("VOLUME_IS_MIRRORED", "Volume is mirrored or belongs to a consistency group");
                }
                // Only the volume itself is removed: its snapshots stay, with snapshotOf naming a
                // volume that is gone, unlike an xiv box, whose vol_delete removes a volume's
                // snapshots with it.
                volumes.remove(v.name);
                event("VOLUME_DELETE", volumeRef(v.name));
                return "";
            }
            case "vol_format":
                volume(a.get("vol")).modified = false;
                return "";
            case "vol_unlock":
                volume(a.get("vol")).locked = false;
                return "";
            case "cg_create": {
                need(a, "cg", "pool");
                if (cgs.containsKey(a.get("cg"))) {
                    throw new Failure("CONS_GROUP_NAME_EXISTS", "Consistency group name already exists");
                }
                pool(a.get("pool"));
                Group g = new Group();
                g.id = Integer.toString(nextId++);
                g.name = a.get("cg");
                g.pool = a.get("pool");
                cgs.put(g.name, g);
                event("CONS_GROUP_CREATE", cgRef(g.name, null));
                return "";
            }
            case "cg_delete": {
                Group g = cg(a.get("cg"));
                for (Volume v : volumes.values()) {
                    if (g.name.equals(v.cg) && v.snapshotOf == null) {
                        throw new Failure("CONS_GROUP_NOT_EMPTY", "Consistency group is not empty");
                    }
                }
                if (mirrored(g.name)) {
                    throw new Failure("CONS_GROUP_IS_MIRRORED", "Consistency group is mirrored");
                }
                cgs.remove(g.name);
                event("CONS_GROUP_DELETE", cgRef(g.name, null));
                return "";
            }
            case "cg_add_vol": {
                Group g = cg(a.get("cg"));
                Volume v = volume(a.get("vol"));
                if (v.cg != null) {
                    throw new Failure("VOLUME_BELONGS_TO_CG", "Volume already belongs to a consistency group");
                }
                for (Map<String, Mirror> relations : List.of(mirrors, has)) {
                    // the volume has a relation like each of the group's, to the same target
                    List<Mirror> cms = of(relations, g.name, null);
                    boolean match = cms.size() == of(relations, v.name, null).size();
                    for (Mirror cm : cms) {
                        Mirror vm = relations.get(key(v.name, cm.target));
                        match &= vm != null && cm.role.equals(vm.role) && cm.active == vm.active;
                    }
                    if (!match) {
                        throw new Failure("CONS_GROUP_MIRROR_ROLE_MISMATCH", "Volume and consistency group mirrors do not match");
                    }
                }
                v.cg = g.name;
                event("CONS_GROUP_ADD_VOLUME", cgRef(g.name, v.name));
                for (Map<String, Mirror> relations : List.of(mirrors, has)) {
                    for (Mirror cm : of(relations, g.name, null)) {
                        if (cm.role.equals("Master")) {
                            // the slave volume joins the slave group on the target
                            pending.add(new Object[] {cm.target, "xiv_peer_cg_vol",
                                Map.of("cg", cm.remote, "vol", relations.get(key(v.name, cm.target)).remote)});
                        }
                    }
                }
                return "";
            }
            case "cg_remove_vol": {
                Volume v = volume(a.get("vol"));
                if (v.cg == null) {
                    throw new Failure("VOLUME_NOT_IN_CONS_GROUP", "Volume does not belong to a consistency group");
                }
                String cg = v.cg;
                v.cg = null;
                event("CONS_GROUP_REMOVE_VOLUME", cgRef(cg, v.name));
                for (Map<String, Mirror> relations : List.of(mirrors, has)) {
                    for (Mirror vm : of(relations, v.name, null)) {
                        if (vm.role.equals("Master") && relations.containsKey(key(cg, vm.target))) {
                            pending.add(new Object[] {vm.target, "xiv_peer_cg_vol", Map.of("vol", vm.remote)});
                        }
                    }
                }
                return "";
            }
            case "cg_list": {
                StringBuilder rows = new StringBuilder();
                for (Group g : cgs.values()) {
                    if (a.get("cg") == null || a.get("cg").equals(g.name)) {
                        rows.append(row("cg", "id", g.id, "name", g.name, "pool", g.pool, "mirrored",
                            yes(mirrored(g.name))));
                    }
                }
                return rows.toString();
            }
            case "cg_snapshots_create":
                return snapshotsCreate(cg(a.get("cg")), a.get("snap_group"), a.get("overwrite"));
            case "snap_group_list": {
                StringBuilder rows = new StringBuilder();
                for (SnapGroup sg : snapGroups.values()) {
                    if ((a.get("cg") == null || a.get("cg").equals(sg.cg))
                        && (a.get("snap_group") == null || a.get("snap_group").equals(sg.name))) {
                        rows.append(row("snap_group", "name", sg.name, "cg", sg.cg, "snapshot_time", sg.snapshotTime,
                            "locked", yes(sg.locked), "modified", yes(sg.modified), "delete_priority", sg.deletePriority));
                    }
                }
                return rows.toString();
            }
            case "snap_group_delete": {
                SnapGroup sg = snapGroup(a.get("snap_group"));
                snapGroups.remove(sg.name);
                volumes.values().removeIf(v -> sg.name.equals(v.snapGroup));
                event("SNAPSHOT_GROUP_DELETE", sgRef(sg));
                return "";
            }
            case "snap_group_disband": {
                SnapGroup sg = snapGroup(a.get("snap_group"));
                snapGroups.remove(sg.name);
                for (Volume v : members(sg)) {
                    v.snapGroup = null;
                    v.cg = null;
                }
                event("SNAPSHOT_GROUP_DISBAND", sgRef(sg));
                return "";
            }
            case "snap_group_duplicate": {
                SnapGroup sg = snapGroup(a.get("snap_group"));
                String copy = a.containsKey("new_snap_group") ? a.get("new_snap_group") : sg.name + ".copy_" + nextId;
                if (snapGroups.containsKey(copy)) {
                    throw new Failure("SNAPSHOT_GROUP_NAME_EXISTS", "Snapshot group name already exists");
                }
                SnapGroup d = new SnapGroup();
                d.name = copy;
                d.cg = sg.cg;
                d.snapshotTime = sg.snapshotTime;
                snapGroups.put(copy, d);
                for (Volume v : members(sg)) {
                    snapshot(volumes.get(v.snapshotOf), d);
                }
                event("SNAPSHOT_GROUP_DUPLICATE", sgRef(d));
                return "";
            }
            case "snap_group_lock":
            case "snap_group_unlock": {
                SnapGroup sg = snapGroup(a.get("snap_group"));
                sg.locked = type.equals("snap_group_lock");
                for (Volume v : members(sg)) {
                    v.locked = sg.locked;
                }
                event(sg.locked ? "SNAPSHOT_GROUP_LOCK" : "SNAPSHOT_GROUP_UNLOCK", sgRef(sg));
                return "";
            }
            case "snap_group_rename": {
                SnapGroup sg = snapGroup(a.get("snap_group"));
                need(a, "new_name");
                if (snapGroups.containsKey(a.get("new_name"))) {
                    throw new Failure("SNAPSHOT_GROUP_NAME_EXISTS", "Snapshot group name already exists");
                }
                List<Volume> members = members(sg);
                snapGroups.remove(sg.name);
                sg.name = a.get("new_name");
                snapGroups.put(sg.name, sg);
                for (Volume v : members) {
                    v.snapGroup = sg.name;
                }
                event("SNAPSHOT_GROUP_RENAME", sgRef(sg));
                return "";
            }
            case "snap_group_restore": {
                SnapGroup sg = snapGroup(a.get("snap_group"));
                if (a.get("target_snap_group") != null) {
                    SnapGroup target = snapGroup(a.get("target_snap_group"));
                    target.modified = false;
                    target.snapshotTime = sg.snapshotTime;
                } else {
                    for (Volume v : members(sg)) {
                        volumes.get(v.snapshotOf).modified = false;
                    }
                }
                event("SNAPSHOT_GROUP_RESTORE", sgRef(sg));
                return "";
            }
            case "snap_group_change_priority": {
                SnapGroup sg = snapGroup(a.get("snap_group"));
                need(a, "delete_priority");
                sg.deletePriority = a.get("delete_priority");
                event("SNAPSHOT_GROUP_CHANGE_PRIORITY", sgRef(sg));
                return "";
            }
            case "snapshot_list": {
                volume(a.get("vol"));
                StringBuilder rows = new StringBuilder();
                for (Volume v : volumes.values()) {
                    if (a.get("vol").equals(v.snapshotOf)) {
                        rows.append(volumeRow(v));
                    }
                }
                return rows.toString();
            }
            case "snapshot_delete": {
                Volume v = volume(a.get("snapshot"));
                if (v.snapshotOf == null) {
                    throw new Failure("VOLUME_IS_NOT_A_SNAPSHOT", "Volume is not a snapshot");
                }
                if (v.snapGroup != null) {
                    throw new Failure("SNAPSHOT_IS_PART_OF_SNAPSHOT_GROUP", "Snapshot is part of a snapshot group");
                }
                volumes.remove(v.name);
                event("VOLUME_DELETE", volumeRef(v.name));
                return "";
            }
            case "mirror_list":
                return mirrorList(a, mirrors);
            case "ha_list":
                return mirrorList(a, has);
            case "mirror_create_snapshot": {
                // taken at once on both sides of the active mirror
                Mirror m = relation(a, false);
                master(m);
                need(a, "name");
                if (!m.active) {
                    throw new Failure("MIRROR_IS_NOT_ACTIVE", "Mirror is not active");
                }
                mirrorSnapshot(m.object, m.local, a.get("name"));
                pending.add(new Object[] {m.target, "xiv_peer_snapshot", Map.of("object", m.object, "vol", m.remote,
                    "name", a.get("slave_name") != null ? a.get("slave_name") : a.get("name"))});
                return "";
            }
            case "mirror_cancel_snapshot":
                // mirror snapshots are taken at once here: none is ever pending to cancel
                master(relation(a, false));
                return "";
            case "xiv_peer_snapshot":
                mirrorSnapshot(a.get("object"), a.get("vol"), a.get("name"));
                return "";
            case "mirror_list_past_sync_jobs":
            case "sync_job_list":
                // mirrors synchronize at once here: no job is queued or running
                return "";
            case "schedule_list": {
                StringBuilder rows = new StringBuilder();
                for (Map.Entry<String, String> s : schedules.entrySet()) {
                    if (a.get("schedule") == null || a.get("schedule").equals(s.getKey())) {
                        rows.append(row("schedule", "name", s.getKey(), "interval", s.getValue(), "predefined",
                            yes(s.getKey().equals("never") || s.getKey().equals("min_interval"))));
                    }
                }
                return rows.toString();
            }
            case "schedule_create":
                need(a, "schedule");
                if (schedules.containsKey(a.get("schedule"))) {
                    throw new Failure("SCHEDULE_EXISTS", "Schedule name already exists");
                }
                schedules.put(a.get("schedule"), a.containsKey("interval") ? a.get("interval") : "00:10:00");
                return "";
            case "schedule_change":
                schedule(a.get("schedule"));
                need(a, "interval");
                schedules.put(a.get("schedule"), a.get("interval"));
                return "";
            case "schedule_rename": {
                String interval = schedule(a.get("schedule"));
                need(a, "new_name");
                schedules.remove(a.get("schedule"));
                schedules.put(a.get("new_name"), interval);
                for (Mirror m : mirrors.values()) {
                    if (a.get("schedule").equals(m.schedule)) {
                        m.schedule = a.get("new_name");
                    }
                }
                return "";
            }
            case "schedule_delete":
                schedule(a.get("schedule"));
                for (Mirror m : mirrors.values()) {
                    if (a.get("schedule").equals(m.schedule)) {
                        throw new Failure("SCHEDULE_IS_ASSIGNED", "Schedule is used by a mirror");
                    }
                }
                schedules.remove(a.get("schedule"));
                return "";
            case "rpo_thresholds_get":
                return row("rpo_threshold", "increase_percentage", Integer.toString(rpoIncreasePercentage),
                    "increase_absolute", Integer.toString(rpoIncreaseAbsolute));
            case "rpo_thresholds_set":
                if (a.containsKey("increase_percentage")) {
                    rpoIncreasePercentage = Integer.parseInt(a.get("increase_percentage"));
                }
                if (a.containsKey("increase_absolute")) {
                    rpoIncreaseAbsolute = Integer.parseInt(a.get("increase_absolute"));
                }
                return "";
            case "xiv_peer_mirror":
                return peerMirror(a);
            case "xiv_peer_cg_vol": {
                // the peer side of a master volume joining or leaving its mirrored group
                Volume v = volume(a.get("vol"));
                String cg = a.get("cg") != null ? cg(a.get("cg")).name : v.cg;
                v.cg = a.get("cg");
                event(a.get("cg") != null ? "CONS_GROUP_ADD_VOLUME" : "CONS_GROUP_REMOVE_VOLUME", cgRef(cg, v.name));
                return "";
            }
            case "multisite_define": {
                Mirror h = sync(a);
                if (multisites.containsKey(h.local)) {
                    throw new Failure("MULTISITE_ALREADY_DEFINED", "Multisite is already defined");
                }
                Map<String, String> p = new LinkedHashMap<String, String>(Map.of("local", h.local, "object", h.object,
                    "designation", "Master", "role", h.role, "target", h.target, "peer", h.remote));
                peerMultisite(p);
                // the synchronous peer keeps the other end: the secondary master
                p.putAll(Map.of("local", h.remote, "designation", "SMaster", "role", h.role.equals("Master") ? "Slave" : "Master",
                    "target", name, "peer", h.local));
                pending.add(new Object[] {h.target, "xiv_peer_multisite", p});
                // the async peer keeps the slave end
                Mirror m = mirrors.get(key(h.local, async(a).get("target")));
                if (m != null) {
                    p = new LinkedHashMap<String, String>(p);
                    p.putAll(Map.of("local", m.remote, "designation", "Secondary", "role", "Slave"));
                    pending.add(new Object[] {m.target, "xiv_peer_multisite", p});
                }
                return "";
            }
            case "xiv_peer_multisite":
                peerMultisite(a);
                return "";
            case "multisite_change_role": {
                Multisite ms = multisite(a);
                need(a, "new_role");
                String k = key(ms.local, ms.target);
                Mirror h = has.containsKey(k) ? has.get(k) : mirrors.get(k);
                String code = h == null ? null
                    : change("ha_change_role", h, Map.of("new_role", a.get("new_role").equals("Master") ? "Master" : "Slave"));
                if (code != null) {
                    event(code, mirrorRow(h));
                }
                ms.role = a.get("new_role");
                return "";
            }
            case "multisite_register_standby_mirror": {
                Multisite ms = multisite(a);
                relation(async(a), false);
                ms.standby = true;
                return "";
            }
            case "multisite_delete":
                multisites.remove(multisite(a).local);
                return "";
            default:
                throw new Failure("COMMAND_NOT_SUPPORTED", type + " is not carried out by this stand-in");
        }
    }

    // ---- volumes, groups, snapshots

    private Volume addVolume(String volumeName, int size, String pool) {
        Volume v = new Volume();
        v.id = Integer.toString(nextId++);
        v.name = volumeName;
        v.size = size;
        v.pool = pool;
        pools.add(pool);
        volumes.put(volumeName, v);
        return v;
    }

    private Volume volume(String volumeName) throws Failure {
        Volume v = volumeName == null ? null : volumes.get(volumeName);
        if (v == null) {
            throw new Failure("VOLUME_BAD_NAME", "Volume name does not exist");
        }
        return v;
    }

    private Group cg(String cgName) throws Failure {
        Group g = cgName == null ? null : cgs.get(cgName);
        if (g == null) {
            throw new Failure("CONS_GROUP_BAD_NAME", "Consistency group name does not exist");
        }
        return g;
    }

    private SnapGroup snapGroup(String sgName) throws Failure {
        SnapGroup sg = sgName == null ? null : snapGroups.get(sgName);
        if (sg == null) {
            throw new Failure("SNAPSHOT_GROUP_BAD_NAME", "Snapshot group name does not exist");
        }
        return sg;
    }

    private String schedule(String scheduleName) throws Failure {
        String interval = scheduleName == null ? null : schedules.get(scheduleName);
        if (interval == null) {
            throw new Failure("SCHEDULE_DOES_NOT_EXIST", "Schedule name does not exist");
        }
        return interval;
    }

    private void pool(String poolName) throws Failure {
        if (!pools.contains(poolName)) {
            throw new Failure("POOL_DOES_NOT_EXIST", "Storage pool does not exist");
        }
    }

    private static void need(Map<String, String> a, String... keys) throws Failure {
        for (String key : keys) {
            if (a.get(key) == null || a.get(key).isEmpty()) {
                throw new Failure("MISSING_ARGUMENT", "Argument " + key + " is missing");
            }
        }
    }

    private List<Volume> members(SnapGroup sg) {
        List<Volume> members = new ArrayList<Volume>();
        for (Volume v : volumes.values()) {
            if (sg.name.equals(v.snapGroup)) {
                members.add(v);
            }
        }
        return members;
    }

    private String snapshotsCreate(Group g, String sgName, String overwrite) throws Failure {
        String now = format("yyyy-MM-dd HH:mm:ss", new Date());
        if (overwrite != null) {
            SnapGroup sg = snapGroup(overwrite);
            sg.snapshotTime = now;
            sg.modified = false;
            for (Volume v : members(sg)) {
                v.snapshotTime = now;
                v.modified = false;
            }
            event("CONS_GROUP_SNAPSHOTS_OVERWRITE", sgRef(sg));
            return "";
        }
        if (sgName == null) {
            sgName = g.name + ".snap_group_" + String.format("%05d", nextId++);
        }
        if (snapGroups.containsKey(sgName)) {
            throw new Failure("SNAPSHOT_GROUP_NAME_EXISTS", "Snapshot group name already exists");
        }
        SnapGroup sg = new SnapGroup();
        sg.name = sgName;
        sg.cg = g.name;
        sg.snapshotTime = now;
        List<Volume> sources = new ArrayList<Volume>();
        for (Volume v : volumes.values()) {
            if (g.name.equals(v.cg) && v.snapshotOf == null) {
                sources.add(v);
            }
        }
        if (sources.isEmpty()) {
            throw new Failure("CONS_GROUP_EMPTY", "Consistency group has no volumes");
        }
        snapGroups.put(sgName, sg);
        for (Volume v : sources) {
            snapshot(v, sg);
        }
        event("CONS_GROUP_SNAPSHOTS_CREATE", sgRef(sg));
        return "";
    }

    private void snapshot(Volume source, SnapGroup sg) {
        Volume s = addVolume(sg.name + "." + source.name, source.size, source.pool);
        s.snapshotOf = source.name;
        s.snapGroup = sg.name;
        s.cg = sg.cg;
        s.snapshotTime = sg.snapshotTime;
        s.locked = true;
    }

    private String volList(Map<String, String> a) {
        StringBuilder rows = new StringBuilder();
        for (Volume v : volumes.values()) {
            if ((a.get("vol") == null || a.get("vol").equals(v.name)) && (a.get("pool") == null || a.get("pool").equals(v.pool))
                && (a.get("cg") == null || a.get("cg").equals(v.cg))) {
                rows.append(volumeRow(v));
            }
        }
        return rows.toString();
    }

    private String volumeRow(Volume v) {
        Group g = v.cg == null ? null : cgs.get(v.cg);
        Volume master = v.snapshotOf == null ? null : volumes.get(v.snapshotOf);
        long mib = v.size * 1000L * 1000 * 1000 / (1024 * 1024);
        // used_capacity is always 0 here, whereas a box reports the space actually written to the
        // volume.
        return row("volume", "id", v.id, "name", v.name, "size", Integer.toString(v.size), "size_MiB", Long.toString(mib),
            "capacity", Long.toString(v.size * 1953125L), "serial", v.id, "cg_id", g == null ? "" : g.id,
            "cg_name", v.cg == null ? "" : v.cg, "master_id", master == null ? "" : master.id,
            "master_name", master == null ? "" : master.name, "sg_name", v.snapGroup == null ? "" : v.snapGroup,
            "locked", yes(v.locked), "modified", yes(v.modified), "snapshot_time", v.snapshotTime == null ? "" : v.snapshotTime,
            "pool", v.pool, "pool_name", v.pool, "delete_priority", v.snapshotOf == null ? "0" : v.deletePriority,
            "snapshot_of", v.snapshotOf == null ? "" : v.snapshotOf, "wwn", String.format("001738%s%010X", serial, Integer.parseInt(v.id)),
            "mirrored", yes(mirrored(v.name)), "used_capacity", "0");
    }

    // ---- mirrors

    private String mirrorList(Map<String, String> a, Map<String, Mirror> relations) {
        StringBuilder rows = new StringBuilder();
        for (Mirror m : relations.values()) {
            boolean match = a.get("vol") != null ? a.get("vol").equals(m.local) && m.object.equals("Volume")
                : a.get("cg") != null ? a.get("cg").equals(m.local) && m.object.equals("CG")
                : a.get("scope") == null || a.get("scope").equalsIgnoreCase(m.object);
            if (match) {
                rows.append(mirrorRow(m));
            }
        }
        return rows.toString();
    }

    private String mirrorRow(Mirror m) {
        Volume v = volumes.get(m.local);
        Group g = cgs.get(m.local);
        boolean up = !targetsDown.containsKey(m.target);
        String state = m.syncState(targetsDown.get(m.target));
        if (m.ha) {
            return row("ha", "id", m.id, "local_peer_id", v != null ? v.id : g != null ? g.id : "", "local_peer_name", m.local,
                "designation", m.designation, "current_role", m.role, "remote_ha_id", m.id, "remote_peer_name", m.remote,
                "target_name", m.target, "sync_state", state, "ha_sync_state", state, "active", yes(m.active),
                "ha_connected", yes(up), "operational", yes(m.active && up),
                "mirror_error", "No_Error", "ha_object", m.object, "ha_object_state", m.active ? "Active" : "Inactive",
                "ha_high_availability_state", m.active && up ? "Available" : "Unavailable",
                "io_service", m.role.equals("Master") || m.active ? "Enabled" : "Disabled", "automatic_failover", "Inactive",
                "init_type", m.initType == null ? "online" : m.initType);
        }
        return row("mirror", "id", m.id, "local_peer_id", v != null ? v.id : g != null ? g.id : "", "local_peer_name", m.local,
            "designation", m.designation, "current_role", m.role, "remote_peer_name", m.remote, "target_name", m.target,
            "sync_type", m.syncType, "sync_state", state, "active", yes(m.active), "connected", yes(up),
            "mirror_error", "No_Error", "mirror_object", m.object, "specified_rpo", m.rpo == null ? "" : m.rpo,
            "remote_rpo", m.remoteRpo == null ? "" : m.remoteRpo, "schedule_name", m.schedule == null ? "" : m.schedule,
            "init_type", m.initType == null ? "online" : m.initType);
    }

    /** The mirror and high-availability commands: checked and changed here, the peer's side handed to the target box. */
    private String mirrorCommand(String type, Map<String, String> a) throws Failure {
        if (a.get("vol") != null && a.get("vol").contains(",")) {
            for (String vol : a.get("vol").split(",")) {
                Map<String, String> one = new LinkedHashMap<String, String>(a);
                one.put("vol", vol);
                mirrorCommand(type, one);
            }
            return "";
        }
        Mirror m;
        String code;
        boolean ha = type.startsWith("ha_");
        synchronized (this) {
            if (type.endsWith("_create")) {
                m = newMirror(a, ha);
                code = ha ? "HA_CREATE" : "MIRROR_CREATE";
            } else {
                m = relation(a, ha).copy();
                code = change(type, m, a);
            }
        }
        if (code == null) {
            return "";
        }
        boolean delete = type.endsWith("_delete");
        boolean localOnly = type.endsWith("_change_role") || (delete && !"Master".equals(m.role));
        if (!localOnly) {
            peer(m, code, delete, a);
        }
        synchronized (this) {
            if (delete) {
                relations(m.ha).remove(key(m.local, m.target));
            } else {
                if (m.ha != ha) {
                    // converted between mirror and high availability
                    relations(ha).remove(key(m.local, m.target));
                }
                relations(m.ha).put(key(m.local, m.target), m);
            }
            event(code, mirrorRow(m));
            if (!delete) {
                follow(m);
            }
        }
        return "";
    }

    private Map<String, Mirror> relations(boolean ha) {
        return ha ? has : mirrors;
    }

    /** The key of a relation in its map: its local peer and its target. */
    private static String key(String local, String target) {
        return local + "@" + target;
    }

    /** The relations of a local peer (a volume or a group): all of them, or those to the target named. */
    private static List<Mirror> of(Map<String, Mirror> relations, String local, String target) {
        List<Mirror> found = new ArrayList<Mirror>();
        for (Mirror m : relations.values()) {
            if (m.local.equals(local) && (target == null || target.equals(m.target))) {
                found.add(m);
            }
        }
        return found;
    }

    /** The command's local peer: its group, or else its volume. */
    private static String local(Map<String, String> a) {
        return a.get("cg") != null ? a.get("cg") : a.get("vol");
    }

    /** Whether the volume or group has a mirror or a high-availability relation. */
    private boolean mirrored(String local) {
        return !of(mirrors, local, null).isEmpty() || !of(has, local, null).isEmpty();
    }

    /** The mirror or high-availability relation of the command's volume or group to the target it names, or its only one. */
    private Mirror relation(Map<String, String> a, boolean ha) throws Failure {
        String local = local(a);
        List<Mirror> found = local == null ? List.of() : of(relations(ha), local, a.get("target"));
        if (found.size() > 1) {
            throw new Failure((a.get("cg") != null ? "CONS_GROUP" : "VOLUME") + "_HAS_MULTIPLE_RELATIONS",
                "Local peer has a relation to more than one target: the command names none");
        }
        Mirror m = found.isEmpty() ? null : found.get(0);
        if (m == null) {
            throw ha ? new Failure(a.get("cg") != null ? "CONS_GROUP_IS_NOT_HA" : "VOLUME_IS_NOT_HA", "Local peer has no high availability")
                : new Failure("VOLUME_NO_MIRROR", "Local peer has no mirror");
        }
        return m;
    }

    // ---- multisite objects and mirror snapshots

    private Multisite multisite(Map<String, String> a) throws Failure {
        String key = local(a);
        Multisite ms = key == null ? null : multisites.get(key);
        if (ms == null) {
            throw new Failure((a.get("cg") != null ? "CONS_GROUP" : "VOLUME") + "_IS_NOT_MULTISITE", "Local peer is not multisite");
        }
        return ms;
    }

    /** The synchronous relation of the command's volume or group: its synchronous mirror, or else its high-availability relation. */
    private Mirror sync(Map<String, String> a) throws Failure {
        for (Mirror m : of(mirrors, local(a), null)) {
            if (!"async_interval".equals(m.syncType)) {
                return m;
            }
        }
        return relation(a, true);
    }

    /** The command's arguments naming the target of its volume's or group's async mirror, the mirror a multisite command acts on. */
    private Map<String, String> async(Map<String, String> a) {
        Map<String, String> named = new LinkedHashMap<String, String>(a);
        for (Mirror m : of(mirrors, local(a), null)) {
            if ("async_interval".equals(m.syncType)) {
                named.put("target", m.target);
            }
        }
        return named;
    }

    /** Keeps a multisite object as the arguments give it; logs the event they name. */
    private void peerMultisite(Map<String, String> a) {
        Multisite ms = new Multisite();
        ms.local = a.get("local");
        ms.object = a.get("object");
        ms.designation = a.get("designation");
        ms.role = a.get("role");
        ms.target = a.get("target");
        ms.peer = a.get("peer");
        Multisite old = multisites.put(ms.local, ms);
        ms.standby = old != null && old.standby;
        if (a.get("event") != null) {
            event(a.get("event"), row("multisite", "id", ms.local, "local_peer_uid", ms.local, "local_peer_name", ms.local,
                "designation", ms.designation, "multisite_object", ms.object, "smaster_target_name", ms.target,
                "smaster_peer_name", ms.peer, "multisite_role", ms.role));
        }
    }

    /** Switches the roles of a multisite object's high-availability relation, or activates its async mirror. */
    private String multisiteCommand(String type, Map<String, String> a) throws Failure {
        Multisite ms;
        Map<String, String> async;
        Mirror sync;
        synchronized (this) {
            ms = multisite(a);
            async = async(a);
            sync = sync(a);
        }
        if (type.equals("multisite_activate_async_mirror")) {
            // the master's synchronous mirror is activated with it, where it is inactive
            if (!sync.ha && !sync.active && sync.role.equals("Master")) {
                Map<String, String> named = new LinkedHashMap<String, String>(a);
                named.put("target", sync.target);
                mirrorCommand("mirror_activate", named);
            }
            return mirrorCommand("mirror_activate", async);
        }
        mirrorCommand("ha_switch_roles", a);
        Map<String, String> p;
        synchronized (this) {
            ms.role = "Slave";
            p = new LinkedHashMap<String, String>(Map.of("local", ms.peer, "object", ms.object, "designation", "SMaster",
                "role", "Master", "target", name, "peer", ms.local, "event", "MULTISITE_SWITCH_ROLES_TO_MASTER"));
        }
        send(ms.target, "xiv_peer_multisite", p);
        return "";
    }

    /** A mirror snapshot of a volume (a snapshot) or of a group (a snapshot group), named by the command. */
    private void mirrorSnapshot(String object, String local, String snapshotName) throws Failure {
        if (object.equals("CG")) {
            snapshotsCreate(cg(local), snapshotName, null);
            return;
        }
        Volume v = volume(local);
        if (volumes.containsKey(snapshotName)) {
            throw new Failure("VOLUME_EXISTS", "Volume name already exists");
        }
        Volume snapshot = addVolume(snapshotName, v.size, v.pool);
        snapshot.snapshotOf = v.name;
        snapshot.snapshotTime = format("yyyy-MM-dd HH:mm:ss", new Date());
        snapshot.locked = true;
        event("VOLUME_CREATE", volumeRef(snapshotName));
    }

    /** The volume relations of a group follow the group's relation. */
    private void follow(Mirror m) {
        for (Volume v : volumes.values()) {
            Mirror vm = m.object.equals("CG") && m.local.equals(v.cg) ? relations(m.ha).get(key(v.name, m.target)) : null;
            if (vm != null) {
                vm.active = m.active;
                vm.initialized |= m.initialized;
                vm.role = m.role;
                vm.designation = m.designation;
                vm.rpo = m.rpo;
                vm.remoteRpo = m.remoteRpo;
                vm.schedule = m.schedule;
                vm.remoteSchedule = m.remoteSchedule;
            }
        }
    }

    private Mirror newMirror(Map<String, String> a, boolean ha) throws Failure {
        need(a, "target");
        if (!targets.containsKey(a.get("target"))) {
            throw new Failure("TARGET_BAD_NAME", "Target name does not exist");
        }
        Mirror m = new Mirror();
        if (a.get("cg") != null) {
            cg(a.get("cg"));
            need(a, "slave_cg");
            m.local = a.get("cg");
            m.remote = a.get("slave_cg");
            m.object = "CG";
        } else {
            Volume v = volume(a.get("vol"));
            if (!ha) {
                need(a, "slave_vol");
            }
            if (v.snapshotOf != null) {
                throw new Failure("VOLUME_IS_SNAPSHOT", "Volume is a snapshot");
            }
            m.local = v.name;
            // a high-availability volume has the same name on both boxes
            m.remote = ha ? v.name : a.get("slave_vol");
            m.object = "Volume";
        }
        m.target = a.get("target");
        // one mirror per target; one high-availability relation
        List<Mirror> old = of(relations(ha), m.local, ha ? null : m.target);
        if (!old.isEmpty()) {
            throw new Failure(m.object.equals("CG") ? "CONS_GROUP_HAS_MIRROR"
                : old.get(0).role.equals("Master") ? "VOLUME_IS_MASTER" : "VOLUME_IS_SLAVE",
                "Local peer is already mirrored");
        }
        m.ha = ha;
        m.id = serial + "-" + nextId++;
        m.designation = "Primary";
        m.role = "Master";
        m.syncType = a.get("type") != null && !ha ? a.get("type") : "sync_best_effort";
        m.rpo = a.get("rpo");
        m.remoteRpo = a.get("remote_rpo");
        m.schedule = a.get("schedule");
        m.remoteSchedule = a.get("remote_schedule");
        m.initType = a.get("init_type");
        return m;
    }

    /** Changes the copy of a relation as the command says; gives the event code, null when nothing changes. */
    private String change(String type, Mirror m, Map<String, String> a) throws Failure {
        String p = m.ha ? "HA_" : "MIRROR_";
        switch (type) {
            case "mirror_activate":
            case "ha_activate":
                master(m);
                if (m.active) {
                    throw new Failure("SYNC_ALREADY_ACTIVE", "Relation is already active");
                }
                m.active = true;
                m.initialized = true;
                return p + "ACTIVATE";
            case "mirror_deactivate":
            case "ha_deactivate":
                if (!m.active) {
                    // already inactive: nothing to change
                    return null;
                }
                m.active = false;
                return p + "DEACTIVATE";
            case "mirror_delete":
            case "ha_delete":
                if (m.active) {
                    throw new Failure(p + "IS_ACTIVE", "Relation is active");
                }
                return p + "DELETE";
            case "mirror_switch_roles":
            case "ha_switch_roles":
                master(m);
                if (!m.active || !m.initialized) {
                    throw new Failure(p + "IS_NOT_SYNCHRONIZED", "Relation is not synchronized");
                }
                m.role = "Slave";
                return p + "SWITCH_ROLES_TO_SLAVE";
            case "mirror_change_role":
            case "ha_change_role":
                if (m.active) {
                    throw new Failure(p + "IS_ACTIVE", "Relation is active");
                }
                String role = a.get("new_role") != null ? a.get("new_role") : m.role.equals("Master") ? "Slave" : "Master";
                if (role.equals(m.role)) {
                    return null;
                }
                m.role = role;
                return p + (role.equals("Master") ? "REVERSE_ROLE_TO_MASTER" : "REVERSE_ROLE_TO_SLAVE");
            case "mirror_change_designation":
            case "ha_change_designation":
                m.designation = a.get("new_designation") != null ? a.get("new_designation")
                    : m.designation.equals("Primary") ? "Secondary" : "Primary";
                return p + "CHANGE_DESIGNATION";
            case "ha_restore_availability":
                // an active relation with its peer reached is available: nothing to restore
                if (!m.active) {
                    throw new Failure("HA_IS_NOT_ACTIVE", "High availability is not active");
                }
                return null;
            case "mirror_convert_into_ha":
            case "ha_convert_into_mirror":
                master(m);
                if ("async_interval".equals(m.syncType)) {
                    throw new Failure("MIRROR_IS_ASYNC", "Only a synchronous mirror becomes high availability");
                }
                if (!of(relations(!m.ha), m.local, m.ha ? m.target : null).isEmpty()) {
                    throw new Failure(m.ha ? "VOLUME_IS_MIRRORED" : "VOLUME_IS_HA", "Local peer already has such a relation");
                }
                m.ha = !m.ha;
                return m.ha ? "MIRROR_CONVERT_INTO_HA_ENDED" : "HA_CONVERTED_INTO_MIRROR";
            case "mirror_change_rpo":
                master(m);
                if (a.get("rpo") != null) {
                    m.rpo = a.get("rpo");
                }
                if (a.get("remote_rpo") != null) {
                    m.remoteRpo = a.get("remote_rpo");
                }
                return "MIRROR_CHANGE_RPO";
            case "mirror_change_schedule":
                schedule(a.get("schedule"));
                m.schedule = a.get("schedule");
                return "MIRROR_CHANGE_SCHEDULE";
            case "mirror_change_remote_schedule":
                master(m);
                m.remoteSchedule = a.get("remote_schedule");
                return "MIRROR_CHANGE_REMOTE_SCHEDULE";
            default:
                throw new Failure("COMMAND_NOT_SUPPORTED", type + " is not carried out by this stand-in");
        }
    }

    private static void master(Mirror m) throws Failure {
        if (!"Master".equals(m.role)) {
            throw new Failure("LOCAL_PEER_IS_NOT_MASTER", "Local peer is not the master");
        }
    }

    /** Hands the peer's side of the mirror to the target box, which keeps it as its own. */
    private void peer(Mirror m, String code, boolean delete, Map<String, String> a) throws Failure {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("event", code);
        p.put("id", m.id);
        p.put("local", m.remote);
        p.put("remote", m.local);
        p.put("target", name);
        p.put("object", m.object);
        put(p, "ha", m.ha ? "yes" : null);
        p.put("designation", m.designation.equals("Primary") ? "Secondary" : "Primary");
        p.put("role", m.role.equals("Master") ? "Slave" : "Master");
        p.put("sync_type", m.syncType);
        p.put("active", yes(m.active));
        p.put("initialized", yes(m.initialized));
        put(p, "rpo", m.remoteRpo);
        put(p, "remote_rpo", m.rpo);
        put(p, "schedule", m.remoteSchedule);
        put(p, "remote_schedule", m.schedule);
        put(p, "init_type", m.initType);
        put(p, "delete", delete ? "yes" : null);
        put(p, "create_slave", a.get("create_slave"));
        put(p, "remote_pool", a.get("remote_pool"));
        Volume v = volumes.get(m.local);
        put(p, "size", v == null ? null : Integer.toString(v.size));
        send(m.target, "xiv_peer_mirror", p);
    }

    private static void put(Map<String, String> p, String key, String value) {
        if (value != null) {
            p.put(key, value);
        }
    }

    /** The peer side of a relation, handed over by the box at the other end. */
    private String peerMirror(Map<String, String> a) throws Failure {
        String local = a.get("local");
        String k = key(local, a.get("target"));
        boolean ha = a.get("ha") != null;
        boolean create = a.get("event").endsWith("_CREATE");
        // a converted relation was kept in the other map until now
        Map<String, Mirror> old = relations(a.get("event").contains("CONVERT") ? !ha : ha);
        if (a.get("delete") != null) {
            Mirror m = old.remove(k);
            if (m != null) {
                event(a.get("event"), mirrorRow(m));
            }
            return "";
        }
        if (create) {
            if (a.get("object").equals("CG")) {
                cg(local);
            } else if (!volumes.containsKey(local) && "yes".equalsIgnoreCase(a.get("create_slave"))) {
                pool(a.get("remote_pool"));
                addVolume(local, Integer.parseInt(a.get("size")), a.get("remote_pool"));
                event("VOLUME_CREATE", volumeRef(local));
            } else {
                Volume v = volume(local);
                if (a.get("size") != null && v.size != Integer.parseInt(a.get("size"))) {
                    throw new Failure("VOLUME_SIZE_MISMATCH", "Slave volume size differs from master volume size");
                }
            }
            if (old.containsKey(k)) {
                throw new Failure("REMOTE_VOLUME_IS_SLAVE", "Remote peer is already mirrored");
            }
        } else if (!old.containsKey(k)) {
            throw new Failure("REMOTE_MIRROR_DOES_NOT_EXIST", "Remote peer has no mirror");
        }
        old.remove(k);
        Mirror m = new Mirror();
        m.ha = ha;
        m.id = a.get("id");
        m.local = local;
        m.remote = a.get("remote");
        m.target = a.get("target");
        m.object = a.get("object");
        m.designation = a.get("designation");
        m.role = a.get("role");
        m.syncType = a.get("sync_type");
        m.active = "yes".equals(a.get("active"));
        m.initialized = "yes".equals(a.get("initialized"));
        m.rpo = a.get("rpo");
        m.remoteRpo = a.get("remote_rpo");
        m.schedule = a.get("schedule");
        m.remoteSchedule = a.get("remote_schedule");
        m.initType = a.get("init_type");
        relations(ha).put(k, m);
        follow(m);
        targetsDown.remove(m.target);
        String code = a.get("event");
        event(code.endsWith("SWITCH_ROLES_TO_SLAVE") ? code.replace("SLAVE", "MASTER") : code, mirrorRow(m));
        return "";
    }

    // ---- targets

    private String targetConnectivityList(String only) throws Failure {
        if (only != null && !targets.containsKey(only)) {
            throw new Failure("TARGET_BAD_NAME", "Target name does not exist");
        }
        StringBuilder rows = new StringBuilder();
        int id = 1;
        for (Map.Entry<String, InetSocketAddress> t : targets.entrySet()) {
            if (only != null && !only.equals(t.getKey())) {
                continue;
            }
            String remoteSerial = null;
            String remoteVersion = "";
            try {
                Map<String, String> config = new LinkedHashMap<String, String>();
                String reply = send(t.getKey(), "config_get", new LinkedHashMap<String, String>());
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(reply))).getDocumentElement();
                NodeList params = root.getElementsByTagName("config_parameter");
                for (int i = 0; i < params.getLength(); i++) {
                    Element p = (Element) params.item(i);
                    config.put(option(p, "name"), option(p, "value"));
                }
                remoteSerial = config.get("serial_number");
            } catch (Failure f) {
                // down: listed as not up
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            synchronized (this) {
                if (remoteSerial != null) {
                    targetSerials.put(t.getKey(), remoteSerial);
                }
                rows.append(row("connectivity", "id", Integer.toString(id++), "target_name", t.getKey(),
                    "target_id", Integer.toString(id), "local_ip_port", "1:Interface:1:1", "local_fc_port", "",
                    "remote_port_address", t.getValue().getHostString(), "remote_system_version", remoteVersion,
                    "remote_system_serial", targetSerials.containsKey(t.getKey()) ? targetSerials.get(t.getKey()) : "",
                    "active", "yes", "up", yes(remoteSerial != null)));
            }
        }
        return rows.toString();
    }

    /** Sends one command to a target box with this box's user and password; gives the reply line. */
    private String send(String target, String type, Map<String, String> args) throws Failure {
        StringBuilder xml = new StringBuilder("<command type=\"").append(type).append("\" id=\"1\" close_on_return=\"yes\">")
            .append("<user value=\"").append(escape(user)).append("\"/><password value=\"").append(escape(password))
            .append("\"/>");
        for (Map.Entry<String, String> e : args.entrySet()) {
            xml.append("<argument name=\"").append(escape(e.getKey())).append("\" value=\"").append(escape(e.getValue()))
                .append("\"/>");
        }
        String reply;
        try (Socket s = ssl.getSocketFactory().createSocket()) {
            s.connect(targets.get(target), 5000);
            s.setSoTimeout(30000);
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.println(xml.append("</command>"));
            reply = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (Exception e) {
            synchronized (this) {
                targetsDown.putIfAbsent(target, System.currentTimeMillis());
            }
            throw new Failure("TARGET_NOT_CONNECTED", "Target " + target + " is not reachable: " + e.getMessage());
        }
        synchronized (this) {
            targetsDown.remove(target);
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(reply))).getDocumentElement();
            if (!"SUCCESS".equals(root.getAttribute("code"))) {
                throw new Failure(root.getAttribute("code"), root.getAttribute("message"));
            }
        } catch (Failure f) {
            throw f;
        } catch (Exception e) {
            throw new Failure("TARGET_NOT_CONNECTED", "Unreadable reply of target " + target);
        }
        return reply;
    }

    // ---- events and rows

    private void event(String code, String objects) {
        events.add("<event>" + row(null, "index", Integer.toString(events.size() + 1), "code", code, "timestamp",
            format("yyyy-MM-dd HH:mm:ss", new Date()), "severity", "INFORMATIONAL") + objects + "</event>");
    }

    private String eventList(String afterIndex) {
        int after = afterIndex == null ? 0 : Math.max(0, Integer.parseInt(afterIndex));
        StringBuilder rows = new StringBuilder();
        for (int i = after; i < events.size(); i++) {
            rows.append(events.get(i));
        }
        return rows.toString();
    }

    private static String volumeRef(String volumeName) {
        return row("volume", "name", volumeName);
    }

    private static String cgRef(String cgName, String volumeName) {
        return row("cg", "name", cgName) + (volumeName == null ? "" : volumeRef(volumeName));
    }

    private static String sgRef(SnapGroup sg) {
        return row("snap_group", "name", sg.name, "cg", sg.cg);
    }

    private static String param(String key, String value) {
        return row("config_parameter", "name", key, "value", value);
    }

    /** An element whose children carry their value in a value attribute; no element when tag is null. */
    private static String row(String tag, String... namesAndValues) {
        StringBuilder xml = new StringBuilder(tag == null ? "" : "<" + tag + ">");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            xml.append('<').append(namesAndValues[i]).append(" value=\"").append(escape(namesAndValues[i + 1])).append("\"/>");
        }
        return xml.append(tag == null ? "" : "</" + tag + ">").toString();
    }

    private static String yes(boolean b) {
        return b ? "yes" : "no";
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    /** Drops every open connection, as a restart of the box would. */
    public void dropConnections() throws Exception {
        for (Socket s : sockets) {
            s.close();
        }
    }

    @Override
    public void close() throws Exception {
        server.close();
        dropConnections();
    }
}
