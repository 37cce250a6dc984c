package com.ibm.replication.hw.xiv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Test-only stand-in for a device: a TLS server on 127.0.0.1 (random port, key store made with
 * keytool once per run) that reads one XML command per line and answers each with the reply body
 * that the test set for its command type, or AUTHENTICATION_FAILED for a wrong password. A
 * command type with no reply set gets no answer. Its volumes (name to size in GB) are listed by
 * vol_list; version_get and event_list answer too.
 */
public class FakeXIV implements AutoCloseable {

    public static final String USER = "admin";
    public static final String PASSWORD = "s3&\"cret<";

    /** The volumes of the system: name to size in GB; a volume's id is its place in the order of adding. */
    public final Map<String, Integer> volumes = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<String, Integer>());

    /** Parsed commands, in the order received. */
    final List<Element> commands = new CopyOnWriteArrayList<Element>();

    /** Reply body (inside {@code <response>}) by command type, from the command element. */
    final Map<String, Function<Element, String>> replies = new ConcurrentHashMap<String, Function<Element, String>>();

    final File trustStore;

    private final SSLServerSocket server;

    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    /** One key store for the run, which the clients trust: their settings are read once per JVM. */
    private static File keyStore;

    private static synchronized File keyStore() throws Exception {
        if (keyStore == null) {
            File dir = Files.createTempDirectory("fakexiv").toFile();
            File file = new File(dir, "fake.p12");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "xiv", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            file.deleteOnExit();
            dir.deleteOnExit();
            keyStore = file;
            System.setProperty("xiv.command.timeout.secs", "2");
            System.setProperty("xiv.event.poll.millis", "100");
            System.setProperty("xiv.ssl.trustStore", file.getPath());
            System.setProperty("xiv.ssl.trustStorePassword", "changeit");
            System.setProperty("xiv.ssl.trustStoreType", "PKCS12");
        }
        return keyStore;
    }

    public FakeXIV() throws Exception {
        trustStore = keyStore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5,
            InetAddress.getLoopbackAddress());
        replies.put("config_get", c -> ok("<return>" + param("system_name", "xiv_a")
            + param("serial_number", "1300001") + param("product_id", "XIV") + "</return>"));
        replies.put("version_get", c -> ok("<return><version><system_version value=\"11.6.0\"/></version></return>"));
        replies.put("event_list", c -> ok("<return/>"));
        replies.put("vol_list", c -> {
            StringBuilder rows = new StringBuilder("<return>");
            synchronized (volumes) {
                int id = 0;
                for (Map.Entry<String, Integer> v : volumes.entrySet()) {
                    rows.append("<volume><id value=\"").append(++id).append("\"/><name value=\"").append(v.getKey())
                        .append("\"/><size value=\"").append(v.getValue()).append("\"/><snapshot_of value=\"\"/></volume>");
                }
            }
            return ok(rows.append("</return>").toString());
        });
        Thread t = new Thread(this::accept, "fake xiv");
        t.setDaemon(true);
        t.start();
    }

    public InetSocketAddress address() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    static String ok(String body) {
        return " code=\"SUCCESS\">" + body;
    }

    static String failed(String code, String message) {
        return " code=\"" + code + "\" message=\"" + message + "\">";
    }

    private static String param(String name, String value) {
        return "<config_parameter><name value=\"" + name + "\"/><value value=\"" + value + "\"/></config_parameter>";
    }

    /** Value of a command argument, or null. */
    static String argument(Element command, String name) {
        NodeList args = command.getElementsByTagName("argument");
        for (int i = 0; i < args.getLength(); i++) {
            Element a = (Element) args.item(i);
            if (a.getAttribute("name").equals(name)) {
                return a.getAttribute("value");
            }
        }
        return null;
    }

    static String option(Element command, String name) {
        NodeList list = command.getElementsByTagName(name);
        return list.getLength() == 0 ? null : ((Element) list.item(0)).getAttribute("value");
    }

    /** Drops every open connection, as a device restart would. */
    void dropConnections() throws Exception {
        for (Socket s : sockets) {
            s.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "fake xiv connection");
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
                commands.add(command);
                String head = "<response id=\"" + command.getAttribute("id") + "\"";
                if (!USER.equals(option(command, "user")) || !PASSWORD.equals(option(command, "password"))) {
                    out.println(head + failed("AUTHENTICATION_FAILED", "bad user or password") + "</response>");
                    continue;
                }
                Function<Element, String> reply = replies.get(command.getAttribute("type"));
                if (reply != null) {
                    out.println(head + reply.apply(command) + "</response>");
                }
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    @Override
    public void close() throws Exception {
        server.close();
        dropConnections();
    }
}
