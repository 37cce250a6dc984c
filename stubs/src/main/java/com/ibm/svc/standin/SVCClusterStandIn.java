/*
 * Plain stand-in for svc clusters, the storage devices that 009_api's CLI drives over SSH and that
 * can't be had here. Each cluster is an SSH server (Apache MINA sshd-core) that runs the commands
 * it is sent in bash, as a cluster's own shell does; the cluster commands (svcinfo, svctask and
 * the ls/mk/rm/ch/prestart/start/stop/switch/expand/shrink commands) are bash functions that hand
 * their arguments over a local socket to this process, which keeps the clusters' objects and
 * answers in the cluster's formats: a header row and delimited rows, "name|value" lines for one
 * object, "<object>, id [N], successfully created" for a new object, and a CMMVCnnnnE message on
 * standard error with exit code 1 for a failure and for every command it does not carry out.
 * The clusters of one process can become partners (mkpartnership on both) and share remote copy
 * relationships and consistency groups. Copies progress with time (copy rate % a second for
 * FlashCopy, 50% a second for remote copy); a synchronized remote copy in cycling mode multi (with
 * change volumes) takes its freeze time at the start of each cycle period.
 *
 * Settings (system properties, or the Properties handed to start):
 *   com.ibm.svc.standin.clusters   name=address:port,... (default svccluster1=127.0.0.1:2222)
 *   com.ibm.svc.standin.user / .password   the login (default superuser / passw0rd)
 *   com.ibm.svc.standin.keyFile    the server's private key; its public part logs in any user
 *                                  (default etc/svcKey.pem; no key login when it can't be read)
 *   com.ibm.svc.standin.vdisks / .vdiskSize   vdisks each cluster starts with (default 4 of 1 GiB)
 *   com.ibm.svc.standin.productId  what $SVC_PRODUCT_ID gives (default 2145)
 */
package com.ibm.svc.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShell;

public class SVCClusterStandIn {

    private static final String P = "com.ibm.svc.standin.";

    private static final String[] CLUSTER_COLS = { "id", "name", "location", "partnership", "bandwidth", "id_alias" };
    private static final String[] IOGRP_COLS = { "id", "name", "node_count", "vdisk_count", "host_count" };
    private static final String[] VDISK_COLS = { "id", "name", "IO_group_id", "IO_group_name", "status", "mdisk_grp_id",
        "mdisk_grp_name", "capacity", "type", "FC_id", "FC_name", "RC_id", "RC_name", "vdisk_UID", "fc_map_count",
        "copy_count", "fast_write_state", "se_copy_count" };
    private static final String[] SE_COLS = { "vdisk_id", "vdisk_name", "copy_id", "mdisk_grp_id", "mdisk_grp_name",
        "capacity", "used_capacity", "real_capacity", "free_capacity", "overallocation", "autoexpand", "warning", "grainsize" };
    private static final String[] FCMAP_COLS = { "id", "name", "source_vdisk_id", "source_vdisk_name", "target_vdisk_id",
        "target_vdisk_name", "group_id", "group_name", "status", "progress", "copy_rate", "clean_progress", "incremental",
        "partner_FC_id", "partner_FC_name", "restoring", "start_time", "rc_controlled", "autodelete", "grain_size",
        "clean_rate", "dependent_mappings", "difference", "IO_group_id", "IO_group_name" };
    private static final String[] FCGRP_COLS = { "id", "name", "status", "start_time", "autodelete" };
    private static final String[] RCREL_COLS = { "id", "name", "master_cluster_id", "master_cluster_name", "master_vdisk_id",
        "master_vdisk_name", "aux_cluster_id", "aux_cluster_name", "aux_vdisk_id", "aux_vdisk_name", "primary",
        "consistency_group_id", "consistency_group_name", "state", "bg_copy_priority", "progress", "copy_type",
        "cycling_mode", "freeze_time", "status", "sync", "cycle_period", "master_change_vdisk_id",
        "master_change_vdisk_name", "aux_change_vdisk_id", "aux_change_vdisk_name" };
    private static final String[] RCGRP_COLS = { "id", "name", "master_cluster_id", "master_cluster_name", "aux_cluster_id",
        "aux_cluster_name", "primary", "state", "relationship_count", "copy_type", "cycling_mode", "freeze_time", "status",
        "sync", "cycle_period_seconds" };
    private static final String[] EVENT_COLS = { "sequence_number", "last_timestamp", "object_type", "object_id",
        "object_name", "copy_id", "status", "fixed", "event_id", "error_code", "description" };
    private static final String[] AUDIT_COLS = { "audit_seq_no", "timestamp", "cluster_user", "ssh_ip_address", "result",
        "res_obj_id", "action_cmd" };
    private static final Set<String> FLAGS = new HashSet<String>(Arrays.asList("-bytes", "-nohdr", "-force", "-prep",
        "-restore", "-clean", "-access", "-sync", "-global", "-incremental", "-nomasterchange", "-noauxchange",
        "-noconsistgrp"));
    private static final long MB = 1024L * 1024L;

    /** One cluster: its SSH server, the socket its commands call back on, and its own objects. */
    private final class Cluster {
        String name;
        String id;
        int index;
        SshServer sshd;
        ServerSocket callback;
        final List<Map<String, String>> vdisks = new ArrayList<Map<String, String>>();
        final List<Map<String, String>> fcmaps = new ArrayList<Map<String, String>>();
        final List<Map<String, String>> fcgroups = new ArrayList<Map<String, String>>();
        final List<Map<String, String>> events = new ArrayList<Map<String, String>>();
        final List<Map<String, String>> audit = new ArrayList<Map<String, String>>();
        final Map<String, String> partners = new LinkedHashMap<String, String>();
        int nextVdisk, nextFcmap, nextFcgroup;
    }

    /** What a command answers. */
    private static final class Answer {
        final StringBuilder out = new StringBuilder();
        final StringBuilder err = new StringBuilder();
        int rc;

        void fail(String message) {
            err.append(message).append('\n');
            rc = 1;
        }
    }

    private final Properties settings;
    private final List<Cluster> clusters = new ArrayList<Cluster>();
    private final List<Map<String, String>> relationships = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> rcgroups = new ArrayList<Map<String, String>>();
    private int nextRcgroup;

    public SVCClusterStandIn(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        SVCClusterStandIn standIn = new SVCClusterStandIn(System.getProperties());
        standIn.start();
        for (Cluster c : standIn.clusters) {
            System.out.println("svc cluster " + c.name + " listens on " + c.sshd.getHost() + ":" + c.sshd.getPort());
        }
        Thread.currentThread().join();
    }

    private String setting(String key, String defaultValue) {
        return settings.getProperty(P + key, defaultValue);
    }

    /** Starts the clusters the settings name. */
    public void start() throws IOException {
        PublicKey serverKey = null;
        try {
            FilePasswordProvider none = FilePasswordProvider.EMPTY;
            for (KeyPair pair : SecurityUtils.getKeyPairResourceParser().loadKeyPairs(null,
                    Paths.get(setting("keyFile", "etc/svcKey.pem")), none)) {
                serverKey = pair.getPublic();
            }
        } catch (Exception e) {
            System.out.println("No key login: " + e);
        }
        final PublicKey key = serverKey;
        final String user = setting("user", "superuser");
        final String password = setting("password", "passw0rd");
        for (String entry : setting("clusters", "svccluster1=127.0.0.1:2222").split(",")) {
            String[] nameAndPlace = entry.trim().split("=");
            String[] place = nameAndPlace[1].split(":");
            final Cluster c = new Cluster();
            c.name = nameAndPlace[0];
            c.index = clusters.size() + 1;
            c.id = String.format("00000200A0%06X", c.index);
            long size = Long.parseLong(setting("vdiskSize", "1073741824"));
            for (int i = Integer.parseInt(setting("vdisks", "4")); i > 0; i--) {
                addVdisk(c, null, 0, size);
            }
            c.callback = new ServerSocket(0, 50, InetAddress.getByName(place[0]));
            c.sshd = SshServer.setUpDefaultServer();
            c.sshd.setHost(place[0]);
            c.sshd.setPort(Integer.parseInt(place[1]));
            c.sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            c.sshd.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password.equals(p));
            c.sshd.setPublickeyAuthenticator((u, k, s) -> key != null && KeyUtils.compareKeys(key, k));
            c.sshd.setCommandFactory((channel, command) -> new InvertedShellWrapper(new ProcessShell("bash", "-c",
                    shellPrefix(c, channel.getServerSession().getUsername()) + command)));
            clusters.add(c);
            Thread t = new Thread(() -> serveCallbacks(c), "svc " + c.name);
            t.setDaemon(true);
            t.start();
            c.sshd.start();
        }
    }

    public void stop() throws IOException {
        for (Cluster c : clusters) {
            c.sshd.stop(true);
            c.callback.close();
        }
    }

    /** @return the SSH port of the named cluster */
    public int getPort(String clusterName) {
        return cluster(clusterName).sshd.getPort();
    }

    /**
     * The bash lines ahead of each command: $SVC_PRODUCT_ID, and svc_call, which sends the user and
     * the arguments to this process and writes out its answer (o: standard output, e: standard
     * error, r: exit code). svcinfo, svctask and every command bash does not know call it.
     */
    private String shellPrefix(Cluster c, String user) {
        return "SVC_PRODUCT_ID=" + setting("productId", "2145") + "\n"
                + "svc_call() { exec 3<>/dev/tcp/" + c.callback.getInetAddress().getHostAddress() + "/"
                + c.callback.getLocalPort() + " || return 1; printf '%s\\0' '" + user + "' \"$#\" \"$@\" >&3; local l rc=1;"
                + " while IFS= read -r l <&3; do case $l in o*) printf '%s\\n' \"${l:1}\";;"
                + " e*) printf '%s\\n' \"${l:1}\" >&2;; r*) rc=${l:1};; esac; done; exec 3<&-; return $rc; }\n"
                + "svcinfo() { svc_call \"$@\"; }\nsvctask() { svc_call \"$@\"; }\n"
                + "command_not_found_handle() { svc_call \"$@\"; }\n";
    }

    private void serveCallbacks(Cluster c) {
        while (!c.callback.isClosed()) {
            try {
                final Socket s = c.callback.accept();
                new Thread(() -> answer(c, s)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void answer(Cluster c, Socket s) {
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String user = token(in);
            int count = Integer.parseInt(token(in));
            List<String> args = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                args.add(token(in));
            }
            Answer a = new Answer();
            try {
                run(c, user, args, a);
            } catch (RuntimeException e) {
                a.fail("CMMVC5707E Required parameters are missing. (" + e + ")");
            }
            StringBuilder reply = new StringBuilder();
            for (String line : a.out.toString().split("\n", -1)) {
                if (line.length() > 0) {
                    reply.append('o').append(line).append('\n');
                }
            }
            for (String line : a.err.toString().split("\n")) {
                if (line.length() > 0) {
                    reply.append('e').append(line).append('\n');
                }
            }
            reply.append('r').append(a.rc).append('\n');
            OutputStream out = socket.getOutputStream();
            out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("svc " + c.name + ": " + e);
        }
    }

    private static String token(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != 0; b = in.read()) {
            if (b < 0) {
                throw new IOException("command cut short");
            }
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }

    // ---------------------------------------------------------------- commands

    private synchronized void run(Cluster c, String user, List<String> argv, Answer a) {
        List<String> args = new ArrayList<String>(argv);
        if (!args.isEmpty() && ("svcinfo".equals(args.get(0)) || "svctask".equals(args.get(0)))) {
            args.remove(0);
        }
        if (args.isEmpty()) {
            a.fail("CMMVC5707E Required parameters are missing.");
            return;
        }
        String cmd = args.remove(0);
        Map<String, String> o = new HashMap<String, String>();
        List<String> pos = new ArrayList<String>();
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.startsWith("-") && arg.length() > 1 && !Character.isDigit(arg.charAt(1))) {
                boolean flag = FLAGS.contains(arg) || ("-autodelete".equals(arg) && !"chfcmap".equals(cmd));
                o.put(arg, flag ? "" : args.get(++i));
            } else {
                pos.add(arg);
            }
        }
        String d = o.containsKey("-delim") ? o.get("-delim") : " ";
        tick();
        switch (cmd) {
            case "lssystem":
                stanza(a, d, system(c));
                return;
            case "lscluster":
                table(a, d, o, CLUSTER_COLS, clusterRows(c));
                return;
            case "lsiogrp":
                table(a, d, o, IOGRP_COLS, ioGroups(c));
                return;
            case "lsvdisk":
                list(a, d, o, pos, VDISK_COLS, c.vdisks);
                return;
            case "lssevdiskcopy":
                // Gives only the header row here, since no vdisk in this stub is ever
                // thin-provisioned. A real cluster lists one row for each thin-provisioned vdisk
                // copy.
                table(a, d, o, SE_COLS, new ArrayList<Map<String, String>>());
                return;
            case "lsfcmap":
                list(a, d, o, pos, FCMAP_COLS, c.fcmaps);
                return;
            case "lsfcconsistgrp":
                list(a, d, o, pos, FCGRP_COLS, c.fcgroups);
                return;
            case "lsrcrelationship":
                list(a, d, o, pos, RCREL_COLS, seenBy(c, relationships).stream().map(r -> shown(c, r)).collect(Collectors.toList()));
                return;
            case "lsrcconsistgrp":
                list(a, d, o, pos, RCGRP_COLS, seenBy(c, rcgroups));
                return;
            case "lseventlog":
                table(a, d, o, EVENT_COLS, c.events);
                return;
            case "catauditlog":
                table(a, d, o, AUDIT_COLS, c.audit);
                return;
            case "lscurrentuser":
                // The role is always Administrator in this stub, whoever logs in. A real cluster
                // reports the role of the user group the user belongs to.
                a.out.append("name").append(d).append(user).append("\nrole").append(d).append("Administrator\n");
                return;
            case "svqueryclock":
                a.out.append(new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy").format(new Date())).append('\n');
                return;
            case "showtimezone":
                // The id is always 522, paired with the JVM's default time zone. A real cluster
                // reports the time zone it was set to.
                table(a, d, o, new String[] { "id", "timezone" },
                        Arrays.asList(row(new String[] { "id", "timezone" }, "522", java.util.TimeZone.getDefault().getID())));
                return;
            default:
                act(c, cmd, o, pos, a);
                if (a.rc == 0) {
                    // Only successful commands of the default branch are logged, and
                    // ssh_ip_address is always empty. A real cluster records the address of the
                    // SSH client in its audit log.
                    Map<String, String> entry = row(AUDIT_COLS, String.valueOf(c.audit.size() + 1), now("yyMMddHHmmss"), user,
                            "", "success", a.out.toString().replaceAll("\\D", ""), cmd + " " + String.join(" ", argv.subList(1, argv.size())));
                    c.audit.add(entry);
                }
        }
    }

    private void act(Cluster c, String cmd, Map<String, String> o, List<String> pos, Answer a) {
        String target = pos.isEmpty() ? null : pos.get(pos.size() - 1);
        switch (cmd) {
            case "mkvdisk": {
                String iogrp = o.get("-iogrp");
                // Only the presence of -mdiskgrp is checked here; its value is ignored, so every
                // vdisk shows pool 0 named mdiskgrp0. -size is always read as MB, because -unit is
                // taken with its value and then ignored. A real cluster puts the vdisk in the
                // named pool, refuses an unknown pool, and reads -size in the unit that -unit
                // gives, with MB as the default.
                if (o.get("-mdiskgrp") == null || o.get("-size") == null || iogrp == null || !iogrp.matches("[0-3]|io_grp[0-3]")) {
                    a.fail("CMMVC5707E Required parameters are missing.");
                } else if (unique(c.vdisks, o.get("-name"), a)) {
                    Map<String, String> v = addVdisk(c, o.get("-name"), Integer.parseInt(iogrp.replace("io_grp", "")),
                            Long.parseLong(o.get("-size")) * MB);
                    a.out.append("Virtual Disk, id [").append(v.get("id")).append("], successfully created\n");
                }
                return;
            }
            case "rmvdisk": {
                Map<String, String> v = find(c.vdisks, target, a);
                if (v != null && !o.containsKey("-force") && (!"0".equals(v.get("fc_map_count")) || !v.get("RC_id").isEmpty())) {
                    a.fail("CMMVC5840E The virtual disk (VDisk) was not deleted because it is part of a FlashCopy or Remote Copy mapping.");
                } else if (v != null) {
                    c.fcmaps.removeIf(m -> m.get("source_vdisk_id").equals(v.get("id")) || m.get("target_vdisk_id").equals(v.get("id")));
                    c.vdisks.remove(v);
                }
                return;
            }
            case "chvdisk": {
                Map<String, String> v = find(c.vdisks, target, a);
                if (v != null && o.containsKey("-name") && unique(c.vdisks, o.get("-name"), a)) {
                    v.put("name", o.get("-name"));
                } else if (v != null && !o.containsKey("-name")) {
                    a.fail("CMMVC5707E Required parameters are missing.");
                }
                return;
            }
            case "expandvdisksize":
            case "shrinkvdisksize": {
                Map<String, String> v = find(c.vdisks, target, a);
                if (v != null) {
                    // -size is always counted in MB here, and a -unit option is ignored. A real
                    // cluster reads the size in the unit that -unit names.
                    long change = Long.parseLong(o.get("-size")) * MB * ("expandvdisksize".equals(cmd) ? 1 : -1);
                    long capacity = Long.parseLong(v.get("capacity")) + change;
                    if (capacity <= 0 || !"0".equals(v.get("fc_map_count")) || !v.get("RC_id").isEmpty()) {
                        a.fail("CMMVC5860E The action failed because there were not enough extents, or the VDisk is in a mapping.");
                    } else {
                        v.put("capacity", String.valueOf(capacity));
                    }
                }
                return;
            }
            case "mkfcmap": {
                Map<String, String> source = find(c.vdisks, o.get("-source"), a);
                Map<String, String> tgt = source == null ? null : find(c.vdisks, o.get("-target"), a);
                Map<String, String> group = o.containsKey("-consistgrp") && tgt != null ? find(c.fcgroups, o.get("-consistgrp"), a) : null;
                if (tgt == null || o.containsKey("-consistgrp") && group == null || !unique(c.fcmaps, o.get("-name"), a)) {
                    return;
                }
                if (!source.get("capacity").equals(tgt.get("capacity")) || source == tgt) {
                    a.fail("CMMVC5924E The FlashCopy mapping was not created because the source and target virtual disks (VDisks) are different sizes or the same.");
                    return;
                }
                String id = String.valueOf(c.nextFcmap++);
                Map<String, String> m = row(FCMAP_COLS, id, o.containsKey("-name") ? o.get("-name") : "fcmap" + id,
                        source.get("id"), source.get("name"), tgt.get("id"), tgt.get("name"), "", "", "idle_or_copied", "0",
                        o.containsKey("-copyrate") ? o.get("-copyrate") : "50", "0", o.containsKey("-incremental") ? "on" : "off",
                        "", "", "no", "", "no", o.containsKey("-autodelete") ? "on" : "off",
                        o.containsKey("-grainsize") ? o.get("-grainsize") : "256", o.containsKey("-cleanrate") ? o.get("-cleanrate") : "50",
                        "0", "100", source.get("IO_group_id"), source.get("IO_group_name"));
                join(m, group);
                c.fcmaps.add(m);
                a.out.append("FlashCopy Mapping, id [").append(id).append("], successfully created\n");
                return;
            }
            case "chfcmap": {
                Map<String, String> m = find(c.fcmaps, target, a);
                Map<String, String> group = m != null && o.containsKey("-consistgrp") ? find(c.fcgroups, o.get("-consistgrp"), a) : null;
                if (m == null || o.containsKey("-consistgrp") && group == null || o.containsKey("-name") && !unique(c.fcmaps, o.get("-name"), a)) {
                    return;
                }
                if (o.containsKey("-consistgrp") && (group != null && !m.get("status").equals("idle_or_copied"))) {
                    a.fail("CMMVC5913E The properties of the FlashCopy mapping were not modified because the mapping is not idle.");
                    return;
                }
                copy(o, "-name", m, "name");
                copy(o, "-copyrate", m, "copy_rate");
                copy(o, "-autodelete", m, "autodelete");
                if (group != null || o.containsKey("-force")) { // -force makes it a stand-alone map
                    join(m, group);
                }
                return;
            }
            case "mkfcconsistgrp": {
                if (unique(c.fcgroups, o.get("-name"), a)) {
                    String id = String.valueOf(++c.nextFcgroup);
                    c.fcgroups.add(row(FCGRP_COLS, id, o.containsKey("-name") ? o.get("-name") : "fccstgrp" + id, "empty", "",
                            o.containsKey("-autodelete") ? "on" : "off"));
                    a.out.append("FlashCopy Consistency Group, id [").append(id).append("], successfully created\n");
                }
                return;
            }
            case "prestartfcmap":
            case "startfcmap":
            case "stopfcmap":
            case "rmfcmap": {
                Map<String, String> m = find(c.fcmaps, target, a);
                if (m != null && !m.get("group_id").isEmpty() && !"rmfcmap".equals(cmd)) {
                    a.fail("CMMVC5908E The FlashCopy mapping was not changed because it is in a consistency group: use the group.");
                } else if (m != null && flash(c, cmd.replace("fcmap", ""), Arrays.asList(m), o, a) && "rmfcmap".equals(cmd)) {
                    c.fcmaps.remove(m);
                }
                return;
            }
            case "prestartfcconsistgrp":
            case "startfcconsistgrp":
            case "stopfcconsistgrp":
            case "rmfcconsistgrp": {
                Map<String, String> g = find(c.fcgroups, target, a);
                if (g == null) {
                    return;
                }
                List<Map<String, String>> members = members(c.fcmaps, "group_id", g.get("id"));
                if (members.isEmpty() && !"rmfcconsistgrp".equals(cmd)) {
                    a.fail("CMMVC5990E The FlashCopy consistency group was not changed because it is empty.");
                } else if ("rmfcconsistgrp".equals(cmd)) {
                    if (!members.isEmpty() && !o.containsKey("-force")) {
                        a.fail("CMMVC5909E The FlashCopy consistency group was not deleted because it is not empty.");
                        return;
                    }
                    for (Map<String, String> m : members) {
                        join(m, null);
                    }
                    c.fcgroups.remove(g);
                } else {
                    flash(c, cmd.replace("fcconsistgrp", ""), members, o, a);
                    if (a.rc == 0 && "start".equals(cmd.replace("fcconsistgrp", ""))) {
                        g.put("start_time", now("yyMMddHHmmss"));
                    }
                }
                return;
            }
            case "mkpartnership":
            case "chpartnership":
            case "rmpartnership": {
                Cluster remote = target == null ? null : cluster(target);
                if (remote == null || remote == c) {
                    a.fail("CMMVC5753E The specified object does not exist or is not a suitable candidate.");
                } else if ("mkpartnership".equals(cmd) == c.partners.containsKey(remote.name)) {
                    a.fail("mkpartnership".equals(cmd) ? "CMMVC5780E The action could not be completed because the partnership already exists."
                            : "CMMVC5753E The specified object does not exist or is not a suitable candidate.");
                } else if ("rmpartnership".equals(cmd)) {
                    c.partners.remove(remote.name);
                } else {
                    c.partners.put(remote.name, o.containsKey("-bandwidth") ? o.get("-bandwidth") : "50");
                }
                return;
            }
            case "mkrcconsistgrp": {
                Cluster aux = o.containsKey("-cluster") ? partner(c, o.get("-cluster"), a) : c;
                if (aux != null && unique(rcgroups, o.get("-name"), a)) {
                    String id = String.valueOf(nextRcgroup++);
                    rcgroups.add(row(RCGRP_COLS, id, o.containsKey("-name") ? o.get("-name") : "rccstgrp" + id, c.id, c.name,
                            aux.id, aux.name, "", "empty", "0", "", "none", "", "online", "", "300"));
                    a.out.append("RC Consistency Group, id [").append(id).append("], successfully created\n");
                }
                return;
            }
            case "mkrcrelationship": {
                Cluster aux = partner(c, o.get("-cluster"), a);
                Map<String, String> master = aux == null ? null : find(c.vdisks, o.get("-master"), a);
                Map<String, String> auxDisk = master == null ? null : find(aux.vdisks, o.get("-aux"), a);
                Map<String, String> group = auxDisk != null && o.containsKey("-consistgrp") ? find(seenBy(c, rcgroups), o.get("-consistgrp"), a) : null;
                if (auxDisk == null || o.containsKey("-consistgrp") && group == null || !unique(relationships, o.get("-name"), a)) {
                    return;
                }
                if (!master.get("capacity").equals(auxDisk.get("capacity")) || !master.get("RC_id").isEmpty() || !auxDisk.get("RC_id").isEmpty()) {
                    a.fail("CMMVC5961E The relationship was not created because the virtual disks are of different sizes or already in a relationship.");
                    return;
                }
                String id = master.get("id"); // a relationship is numbered as its vdisk on each cluster (shown)
                boolean sync = o.containsKey("-sync");
                Map<String, String> r = row(RCREL_COLS, id, o.containsKey("-name") ? o.get("-name") : "rcrel" + id, c.id, c.name,
                        master.get("id"), master.get("name"), aux.id, aux.name, auxDisk.get("id"), auxDisk.get("name"), "master",
                        "", "", sync ? "consistent_stopped" : "inconsistent_stopped", "50", sync ? "" : "0",
                        o.containsKey("-global") ? "global" : "metro", "none", "", "online", sync ? "in_sync" : "", "300",
                        "", "", "", "");
                if (group != null && !rcJoin(r, group, a)) {
                    return;
                }
                relationships.add(r);
                a.out.append("RC Relationship, id [").append(id).append("], successfully created\n");
                return;
            }
            case "chrcrelationship": {
                Map<String, String> r = relationship(c, target, a);
                if (r == null || o.containsKey("-name") && !unique(relationships, o.get("-name"), a)) {
                    return;
                }
                if (o.containsKey("-consistgrp")) {
                    Map<String, String> group = find(seenBy(c, rcgroups), o.get("-consistgrp"), a);
                    if (group == null || !rcJoin(r, group, a)) {
                        return;
                    }
                }
                if (o.containsKey("-noconsistgrp")) {
                    r.put("consistency_group_id", "");
                    r.put("consistency_group_name", "");
                }
                for (String side : new String[] { "master", "aux" }) {
                    if (o.containsKey("-" + side + "change")) {
                        Cluster owner = cluster(r.get(side + "_cluster_name"));
                        Map<String, String> v = find(owner.vdisks, o.get("-" + side + "change"), a);
                        if (v == null) {
                            return;
                        }
                        r.put(side + "_change_vdisk_id", v.get("id"));
                        r.put(side + "_change_vdisk_name", v.get("name"));
                    }
                    if (o.containsKey("-no" + side + "change")) {
                        r.put(side + "_change_vdisk_id", "");
                        r.put(side + "_change_vdisk_name", "");
                    }
                }
                copy(o, "-name", r, "name");
                copy(o, "-cyclingmode", r, "cycling_mode");
                copy(o, "-cycleperiodseconds", r, "cycle_period");
                return;
            }
            case "chrcconsistgrp": {
                Map<String, String> g = find(seenBy(c, rcgroups), target, a);
                if (g != null) {
                    copy(o, "-name", g, "name");
                    copy(o, "-cyclingmode", g, "cycling_mode");
                    copy(o, "-cycleperiodseconds", g, "cycle_period_seconds");
                    for (Map<String, String> r : members(relationships, "consistency_group_id", g.get("id"))) {
                        copy(o, "-cyclingmode", r, "cycling_mode");
                        copy(o, "-cycleperiodseconds", r, "cycle_period");
                        r.put("consistency_group_name", g.get("name"));
                    }
                }
                return;
            }
            case "startrcrelationship":
            case "stoprcrelationship":
            case "switchrcrelationship":
            case "rmrcrelationship": {
                Map<String, String> r = relationship(c, target, a);
                if (r != null && !r.get("consistency_group_id").isEmpty() && !"rmrcrelationship".equals(cmd)) {
                    a.fail("CMMVC5935E The action failed because the relationship is in a consistency group: use the group.");
                } else if (r != null && "rmrcrelationship".equals(cmd)) {
                    relationships.remove(r);
                } else if (r != null) {
                    remoteCopy(c, cmd.replace("rcrelationship", ""), Arrays.asList(r), o, a);
                }
                return;
            }
            case "startrcconsistgrp":
            case "stoprcconsistgrp":
            case "switchrcconsistgrp":
            case "rmrcconsistgrp": {
                Map<String, String> g = find(seenBy(c, rcgroups), target, a);
                if (g == null) {
                    return;
                }
                List<Map<String, String>> members = members(relationships, "consistency_group_id", g.get("id"));
                if ("rmrcconsistgrp".equals(cmd)) {
                    if (!members.isEmpty() && !o.containsKey("-force")) {
                        a.fail("CMMVC5937E The consistency group was not deleted because it is not empty.");
                        return;
                    }
                    relationships.removeAll(members);
                    rcgroups.remove(g);
                } else if (members.isEmpty()) {
                    a.fail("CMMVC5938E The action failed because the consistency group is empty.");
                } else if (remoteCopy(c, cmd.replace("rcconsistgrp", ""), members, o, a) && "stoprcconsistgrp".equals(cmd)
                        && "consistent_synchronized".equals(g.get("state"))) {
                    g.put("freeze_time", now("yyyy/MM/dd/HH/mm/ss"));
                }
                return;
            }
            default:
                // Every other command is refused in this stub, including host, mdisk and pool
                // commands such as lshost or lsmdisk. A real cluster carries those commands out.
                a.fail("CMMVC7205E The command failed because it is not supported.");
        }
    }

    /**
     * A FlashCopy command on maps: prestart, start, stop or rm. A start needs prepared maps (or
     * -prep), a removal idle or stopped ones (or -force).
     *
     * @return true when done
     */
    private boolean flash(Cluster c, String action, List<Map<String, String>> maps, Map<String, String> o, Answer a) {
        for (Map<String, String> m : maps) {
            String status = m.get("status");
            boolean idle = "idle_or_copied".equals(status) || "stopped".equals(status);
            String refusal = "copying".equals(status) && ("prestart".equals(action) || "start".equals(action))
                    ? "CMMVC5907E The FlashCopy mapping or consistency group was not started because it is already copying."
                    : "prepared".equals(status) && "prestart".equals(action)
                    ? "CMMVC5902E The FlashCopy mapping or consistency group was not prepared because it is already prepared."
                    : "start".equals(action) && !"prepared".equals(status) && !o.containsKey("-prep")
                    ? "CMMVC5905E The FlashCopy mapping or consistency group was not started because it is not prepared."
                    : "rm".equals(action) && !idle && !o.containsKey("-force")
                    ? "CMMVC5910E The FlashCopy mapping was not deleted because it is " + status + "." : null;
            if (refusal != null) {
                a.fail(refusal);
                return false;
            }
        }
        for (Map<String, String> m : maps) {
            if ("prestart".equals(action)) {
                m.put("status", "prepared");
            } else if ("start".equals(action)) {
                m.put("status", "copying");
                m.put("progress", "0");
                m.put("start_time", now("yyMMddHHmmss"));
                m.put("_started", String.valueOf(System.currentTimeMillis()));
            } else if ("stop".equals(action) && !"stopped".equals(m.get("status"))) {
                m.put("status", "stopped");
                event(c, "fc_map", m, "FlashCopy mapping stopped");
            }
        }
        return true;
    }

    /**
     * A remote copy command on relationships: start, stop or switch.
     *
     * @return true when done
     */
    private boolean remoteCopy(Cluster c, String action, List<Map<String, String>> rels, Map<String, String> o, Answer a) {
        String primary = o.get("-primary");
        for (Map<String, String> r : rels) {
            String state = r.get("state");
            if ("start".equals(action) && "idling".equals(state) && primary == null
                    || "stop".equals(action) && o.containsKey("-access") && state.startsWith("inconsistent")
                    || "switch".equals(action) && !"consistent_synchronized".equals(state)) {
                a.fail("CMMVC5963E The relationship or consistency group was not changed by " + action + " because it is " + state + ".");
                return false;
            }
        }
        for (Map<String, String> r : rels) {
            String state = r.get("state");
            if ("start".equals(action) && (state.endsWith("stopped") || "idling".equals(state))) {
                if (primary != null) {
                    r.put("primary", primary);
                }
                boolean consistent = "consistent_stopped".equals(state);
                r.put("state", consistent ? "consistent_synchronized" : "inconsistent_copying");
                r.put("progress", consistent ? "" : "0");
                r.put("_started", String.valueOf(System.currentTimeMillis()));
            } else if ("stop".equals(action) && o.containsKey("-access")) {
                r.put("state", "idling");
                r.put("primary", "");
            } else if ("stop".equals(action) && !"idling".equals(state)) {
                boolean consistent = state.startsWith("consistent");
                r.put("state", consistent ? "consistent_stopped" : "inconsistent_stopped");
                r.put("freeze_time", consistent ? now("yyyy/MM/dd/HH/mm/ss") : "");
                event(c, "remote_copy", shown(c, r), "Remote copy relationship stopped");
            } else if ("switch".equals(action)) {
                r.put("primary", primary);
            }
        }
        return true;
    }

    private boolean rcJoin(Map<String, String> r, Map<String, String> group, Answer a) {
        List<Map<String, String>> members = members(relationships, "consistency_group_id", group.get("id"));
        if (!group.get("aux_cluster_id").equals(r.get("aux_cluster_id")) || !group.get("master_cluster_id").equals(r.get("master_cluster_id"))
                || !members.isEmpty() && !members.get(0).get("state").equals(r.get("state"))) {
            a.fail("CMMVC5959E The relationship was not added to the consistency group because its clusters or state differ.");
            return false;
        }
        r.put("consistency_group_id", group.get("id"));
        r.put("consistency_group_name", group.get("name"));
        return true;
    }

    /** Brings copies forward in time, and each listing's derived columns up to date. */
    private void tick() {
        long now = System.currentTimeMillis();
        for (Cluster c : clusters) {
            for (Iterator<Map<String, String>> it = c.fcmaps.iterator(); it.hasNext();) {
                Map<String, String> m = it.next();
                if ("copying".equals(m.get("status"))) {
                    // Progress here depends only on elapsed time and copy_rate, never on the size
                    // of the vdisks. On a real cluster a bigger vdisk takes longer to copy at the
                    // same rate.
                    long progress = Math.min(100, (now - Long.parseLong(m.get("_started"))) * Integer.parseInt(m.get("copy_rate")) / 1000);
                    m.put("progress", String.valueOf(progress));
                    if (progress == 100) {
                        m.put("status", "idle_or_copied");
                        event(c, "fc_map", m, "FlashCopy mapping copied");
                        if ("on".equals(m.get("autodelete"))) {
                            it.remove();
                        }
                    }
                }
            }
            for (Map<String, String> g : c.fcgroups) {
                List<Map<String, String>> members = members(c.fcmaps, "group_id", g.get("id"));
                g.put("status", members.isEmpty() ? "empty" : members.get(0).get("status"));
            }
            for (Map<String, String> v : c.vdisks) {
                List<Map<String, String>> maps = new ArrayList<Map<String, String>>(members(c.fcmaps, "source_vdisk_id", v.get("id")));
                maps.addAll(members(c.fcmaps, "target_vdisk_id", v.get("id")));
                v.put("fc_map_count", String.valueOf(maps.size()));
                v.put("FC_id", maps.size() == 1 ? maps.get(0).get("id") : maps.isEmpty() ? "" : "many");
                v.put("FC_name", maps.size() == 1 ? maps.get(0).get("name") : maps.isEmpty() ? "" : "many");
                v.put("RC_id", "");
                v.put("RC_name", "");
            }
        }
        for (Map<String, String> r : relationships) {
            if ("inconsistent_copying".equals(r.get("state"))) {
                long progress = Math.min(100, (now - Long.parseLong(r.get("_started"))) * 50 / 1000);
                r.put("progress", progress == 100 ? "" : String.valueOf(progress));
                if (progress == 100) {
                    r.put("state", "consistent_synchronized");
                }
            }
            if ("consistent_synchronized".equals(r.get("state")) && "multi".equals(r.get("cycling_mode"))) {
                r.put("freeze_time", cycleStart(r, r.get("cycle_period"), now));
            }
            r.put("sync", r.get("state").startsWith("consistent") ? "in_sync" : "");
            for (String side : new String[] { "master", "aux" }) {
                Map<String, String> v = byId(cluster(r.get(side + "_cluster_name")).vdisks, r.get(side + "_vdisk_id"));
                if (v != null) {
                    v.put("RC_id", v.get("id"));
                    v.put("RC_name", r.get("name"));
                }
            }
        }
        for (Map<String, String> g : rcgroups) {
            List<Map<String, String>> members = members(relationships, "consistency_group_id", g.get("id"));
            g.put("relationship_count", String.valueOf(members.size()));
            g.put("state", members.isEmpty() ? "empty" : members.get(0).get("state"));
            g.put("primary", members.isEmpty() ? "" : members.get(0).get("primary"));
            g.put("copy_type", members.isEmpty() ? "" : members.get(0).get("copy_type"));
            g.put("sync", members.isEmpty() ? "" : members.get(0).get("sync"));
            if ("consistent_synchronized".equals(g.get("state")) && "multi".equals(g.get("cycling_mode"))) {
                g.put("freeze_time", cycleStart(members.get(0), g.get("cycle_period_seconds"), now));
            }
        }
    }

    /**
     * The freeze time of a relationship that cycles: the start of its current cycle period, counted
     * from its start, which is the time of the consistent copy at the secondary.
     */
    private static String cycleStart(Map<String, String> r, String periodSeconds, long now) {
        long started = Long.parseLong(r.get("_started"));
        long period = Math.max(1, Long.parseLong(periodSeconds)) * 1000;
        return new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss").format(new Date(started + (now - started) / period * period));
    }

    // ---------------------------------------------------------------- objects

    private Map<String, String> addVdisk(Cluster c, String name, int ioGroup, long capacity) {
        String id = String.valueOf(c.nextVdisk++);
        // capacity holds a byte count and is printed as bytes whether or not -bytes is given.
        // Without -bytes, a real lsvdisk shows capacity rounded with a unit, such as 1.00GB.
        Map<String, String> v = row(VDISK_COLS, id, name != null ? name : "vdisk" + id, String.valueOf(ioGroup), "io_grp" + ioGroup,
                "online", "0", "mdiskgrp0", String.valueOf(capacity), "striped", "", "", "", "",
                String.format("60050768%08X%016X", c.index, Long.parseLong(id)), "0", "1", "empty", "0");
        c.vdisks.add(v);
        return v;
    }

    private Map<String, String> system(Cluster c) {
        // The code level is fixed, and far fewer fields are returned than a real lssystem gives. A
        // real cluster also reports its installed code level and many capacity and network fields.
        return row(new String[] { "id", "name", "location", "partnership", "code_level", "console_IP", "id_alias",
            "gm_link_tolerance", "cluster_ntp_IP_address", "time_zone", "product_name" }, c.id, c.name, "local", "",
            "8.5.0.0 (stand-in)", c.sshd.getHost() + ":443", c.id, "300", "", "522 " + java.util.TimeZone.getDefault().getID(),
            "IBM SAN Volume Controller");
    }

    private List<Map<String, String>> clusterRows(Cluster c) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        rows.add(row(CLUSTER_COLS, c.id, c.name, "local", "", "", c.id));
        for (Cluster r : clusters) {
            boolean mine = c.partners.containsKey(r.name);
            boolean theirs = r.partners.containsKey(c.name);
            if (r != c && (mine || theirs)) {
                rows.add(row(CLUSTER_COLS, r.id, r.name, "remote", mine && theirs ? "fully_configured"
                        : mine ? "partially_configured_local" : "partially_configured_remote",
                        mine ? c.partners.get(r.name) : "", r.id));
            }
        }
        return rows;
    }

    private List<Map<String, String>> ioGroups(Cluster c) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (int i = 0; i < 4; i++) {
            // Node counts are fixed at 2 for io_grp0 and 0 for the others, host_count is always 0,
            // and there is no recovery_io_grp row. A real cluster reports its actual node and host
            // counts and lists recovery_io_grp as a fifth I/O group.
            rows.add(row(IOGRP_COLS, String.valueOf(i), "io_grp" + i, i == 0 ? "2" : "0",
                    String.valueOf(members(c.vdisks, "IO_group_id", String.valueOf(i)).size()), "0"));
        }
        return rows;
    }

    private Cluster cluster(String nameOrId) {
        for (Cluster c : clusters) {
            if (c.name.equals(nameOrId) || c.id.equals(nameOrId)) {
                return c;
            }
        }
        return null;
    }

    /** The aux cluster of a remote copy: this cluster, or a partner with partnerships both ways. */
    private Cluster partner(Cluster c, String nameOrId, Answer a) {
        Cluster aux = nameOrId == null ? null : cluster(nameOrId);
        if (aux == c || aux != null && c.partners.containsKey(aux.name) && aux.partners.containsKey(c.name)) {
            return aux;
        }
        a.fail("CMMVC5753E The specified object does not exist or is not a suitable candidate.");
        return null;
    }

    /** The shared remote copy objects that a cluster takes part in. */
    private static List<Map<String, String>> seenBy(Cluster c, List<Map<String, String>> objects) {
        List<Map<String, String>> seen = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : objects) {
            if (c.id.equals(r.get("master_cluster_id")) || c.id.equals(r.get("aux_cluster_id"))) {
                seen.add(r);
            }
        }
        return seen;
    }

    /** A relationship as a cluster shows it: numbered as that cluster's own vdisk (the master vdisk on the master cluster). */
    private static Map<String, String> shown(Cluster c, Map<String, String> r) {
        Map<String, String> shown = new LinkedHashMap<String, String>(r);
        shown.put("id", r.get(c.id.equals(r.get("master_cluster_id")) ? "master_vdisk_id" : "aux_vdisk_id"));
        return shown;
    }

    /** The relationship a cluster knows by the name or id given, as it shows it. */
    private Map<String, String> relationship(Cluster c, String nameOrId, Answer a) {
        for (Map<String, String> r : seenBy(c, relationships)) {
            if (r.get("name").equals(nameOrId) || shown(c, r).get("id").equals(nameOrId)) {
                return r;
            }
        }
        a.fail("CMMVC5753E The specified object does not exist or is not a suitable candidate.");
        return null;
    }

    private static void join(Map<String, String> map, Map<String, String> group) {
        map.put("group_id", group == null ? "" : group.get("id"));
        map.put("group_name", group == null ? "" : group.get("name"));
    }

    private void event(Cluster c, String type, Map<String, String> object, String description) {
        // event_id and error_code are left empty, and the status is always message. A real cluster
        // gives each logged event an event id.
        c.events.add(row(EVENT_COLS, String.valueOf(c.events.size() + 1), now("yyMMddHHmmss"), type, object.get("id"),
                object.get("name"), "", "message", "no", "", "", description));
    }

    private static List<Map<String, String>> members(List<Map<String, String>> objects, String key, String value) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : objects) {
            if (value.equals(m.get(key))) {
                found.add(m);
            }
        }
        return found;
    }

    private static Map<String, String> byId(List<Map<String, String>> objects, String id) {
        List<Map<String, String>> found = members(objects, "id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Map<String, String> find(List<Map<String, String>> objects, String nameOrId, Answer a) {
        for (Map<String, String> m : objects) {
            if (m.get("name").equals(nameOrId) || m.get("id").equals(nameOrId)) {
                return m;
            }
        }
        a.fail("CMMVC5753E The specified object does not exist or is not a suitable candidate.");
        return null;
    }

    private static boolean unique(List<Map<String, String>> objects, String name, Answer a) {
        if (name != null && !members(objects, "name", name).isEmpty()) {
            a.fail("CMMVC6035E The action failed as the object already exists.");
            return false;
        }
        return true;
    }

    private static void copy(Map<String, String> o, String option, Map<String, String> object, String column) {
        if (o.containsKey(option)) {
            object.put(column, o.get(option));
        }
    }

    private static Map<String, String> row(String[] cols, String... values) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (int i = 0; i < cols.length; i++) {
            row.put(cols[i], values[i]);
        }
        return row;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    // ---------------------------------------------------------------- output

    /** One object by name or id as name-value lines, or all (filtered) as a table. */
    private static void list(Answer a, String d, Map<String, String> o, List<String> pos, String[] cols, List<Map<String, String>> objects) {
        if (pos.isEmpty()) {
            table(a, d, o, cols, objects);
            return;
        }
        for (Map<String, String> m : objects) {
            if (m.get("name").equals(pos.get(0)) || m.get("id").equals(pos.get(0))) {
                Map<String, String> shown = new LinkedHashMap<String, String>();
                for (String col : cols) {
                    shown.put(col, m.get(col));
                }
                stanza(a, d, shown);
                return;
            }
        }
        a.fail("CMMVC5804E The action failed because an object that was specified in the command does not exist.");
    }

    private static void table(Answer a, String d, Map<String, String> o, String[] cols, List<Map<String, String>> objects) {
        Map<String, String> filter = new HashMap<String, String>();
        if (o.containsKey("-filtervalue")) {
            for (String pair : o.get("-filtervalue").split(":")) {
                String[] kv = pair.split("=", 2);
                filter.put(kv[0].toLowerCase(), kv.length > 1 ? kv[1] : "");
            }
        }
        if (!o.containsKey("-nohdr")) {
            a.out.append(String.join(d, cols)).append('\n');
        }
        rows: for (Map<String, String> m : objects) {
            List<String> values = new ArrayList<String>();
            for (String col : cols) {
                String value = m.get(col) == null ? "" : m.get(col);
                String wanted = filter.get(col.toLowerCase());
                if (wanted != null && !(wanted.endsWith("*") ? value.startsWith(wanted.substring(0, wanted.length() - 1)) : value.equals(wanted))) {
                    continue rows;
                }
                values.add(value);
            }
            a.out.append(String.join(d, values)).append('\n');
        }
    }

    private static void stanza(Answer a, String d, Map<String, String> object) {
        for (Map.Entry<String, String> e : object.entrySet()) {
            a.out.append(e.getKey()).append(d).append(e.getValue() == null ? "" : e.getValue()).append('\n');
        }
    }
}
