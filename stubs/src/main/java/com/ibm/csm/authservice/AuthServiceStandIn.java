// Stand-in for the separate authentication service (CSMAuth, HTTPS port 9562 by default) through
// which the server reaches an LDAP directory. Its directory is a small settings file (see
// stubs/authservice.properties): users with their passwords, groups with their members. It logs
// in a user of the directory whose password matches (groups as DNs cn=<group>), refuses every
// other login (an unauthenticated credential), lists the users and groups that match a filter
// (* as wildcard) and gives a group's cn as its display name. It answers the server's
// LDAPRESTCall with the serialized result objects, on 127.0.0.1 with the given SSL context;
// main(settings file) starts it with the key store the file names.
package com.ibm.csm.authservice;

import com.ibm.csm.common.security.CSMLDAPCredential;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.websphere.crypto.PasswordUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AuthServiceStandIn {

    private static final String BASE = "/CSMAuth/web/auth/";

    private final HttpsServer server;

    private AuthServiceStandIn(HttpsServer server) {
        this.server = server;
    }

    /** Starts the service with the directory and the key store named in the settings file. */
    public static void main(String[] args) throws Exception {
        Properties settings = load(args.length > 0 ? args[0] : "stubs/authservice.properties");
        char[] password = settings.getProperty("keystore.password", "password").toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(settings.getProperty("keystore", "etc/csmKeyStore.jks"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, null);
        AuthServiceStandIn service = start(Integer.parseInt(settings.getProperty("port", "9562")), ssl, settings);
        System.out.println("Authentication service stand-in on 127.0.0.1:" + service.getPort());
    }

    public static Properties load(String file) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        return settings;
    }

    /**
     * @param directory
     *          user.NAME=password and group.NAME=member,member entries
     */
    public static AuthServiceStandIn start(int port, SSLContext ssl, Properties directory) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE + "authenticateuser", exchange -> {
            String user = parameter(exchange, "authuser");
            String password = directory.getProperty("user." + user);
            CSMLDAPCredential credential = new CSMLDAPCredential();
            credential.setCredResult(CSMLDAPCredential.Results.CREDENTIAL_FOUND);
            if (user != null && password != null && password.equals(PasswordUtil.passwordDecode(parameter(exchange, "authpass")))) {
                credential.setSecurityName(user);
                credential.setUniqueSecurityName("uid=" + user);
                List<String> groups = new ArrayList<String>();
                for (String group : names(directory, "group.", "*", 0)) {
                    if (Arrays.asList(directory.getProperty("group." + group).split("\\s*,\\s*")).contains(user)) {
                        groups.add("cn=" + group);
                    }
                }
                credential.setGroupIds(groups);
            } else {
                credential.setUnauthenticated(true);
            }
            answer(exchange, credential);
        });
        server.createContext(BASE + "getUsers", exchange -> answer(exchange, list(directory, "user.", exchange)));
        server.createContext(BASE + "getGroups", exchange -> answer(exchange, list(directory, "group.", exchange)));
        server.createContext(BASE + "getGroupDisplayName", exchange -> {
            UserListResult names = new UserListResult();
            String dn = parameter(exchange, "groupDN");
            if (dn != null && dn.startsWith("cn=") && directory.containsKey("group." + dn.substring(3))) {
                names.getNames().add(dn.substring(3));
            }
            answer(exchange, names);
        });
        server.start();
        return new AuthServiceStandIn(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static UserListResult list(Properties directory, String prefix, HttpExchange exchange) throws IOException {
        String max = parameter(exchange, "maxresults");
        UserListResult result = new UserListResult();
        result.setNames(names(directory, prefix, parameter(exchange, "filter"), max == null ? 0 : Integer.parseInt(max)));
        return result;
    }

    /** The names of the entries with the prefix that match the filter, at most max (0: all). */
    private static List<String> names(Properties directory, String prefix, String filter, int max) {
        StringBuilder regex = new StringBuilder();
        for (String part : (filter == null || filter.isEmpty() ? "*" : filter).split("\\*", -1)) {
            regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
        List<String> names = new ArrayList<String>();
        for (String key : new TreeSet<String>(directory.stringPropertyNames())) {
            if (key.startsWith(prefix) && pattern.matcher(key.substring(prefix.length())).matches() && (max <= 0 || names.size() < max)) {
                names.add(key.substring(prefix.length()));
            }
        }
        return names;
    }

    private static String parameter(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, Serializable result) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream body = exchange.getResponseBody(); ObjectOutputStream out = new ObjectOutputStream(body)) {
            out.writeObject(result);
        }
    }
}
