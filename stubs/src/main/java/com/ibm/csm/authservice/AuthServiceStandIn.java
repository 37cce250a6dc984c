// Stand-in for the separate authentication service (CSMAuth, HTTPS port 9562 by default) through
// which the server reaches an LDAP directory. This one knows no directory: it refuses every
// LDAP login (an unauthenticated credential), finds no LDAP users or groups, and gives a group's
// DN as its display name. It answers the server's LDAPRESTCall with the serialized result objects.
// start() listens on 127.0.0.1 with the given SSL context.
package com.ibm.csm.authservice;

import com.ibm.csm.common.security.CSMLDAPCredential;
import com.ibm.csm.common.security.UserListResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;

import javax.net.ssl.SSLContext;

public final class AuthServiceStandIn {

    private static final String BASE = "/CSMAuth/web/auth/";

    private final HttpsServer server;

    private AuthServiceStandIn(HttpsServer server) {
        this.server = server;
    }

    public static AuthServiceStandIn start(int port, SSLContext ssl) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE + "authenticateuser", exchange -> {
            CSMLDAPCredential refused = new CSMLDAPCredential();
            refused.setCredResult(CSMLDAPCredential.Results.CREDENTIAL_FOUND);
            refused.setUnauthenticated(true);
            answer(exchange, refused);
        });
        server.createContext(BASE + "getUsers", exchange -> answer(exchange, new UserListResult()));
        server.createContext(BASE + "getGroups", exchange -> answer(exchange, new UserListResult()));
        server.createContext(BASE + "getGroupDisplayName", exchange -> {
            UserListResult names = new UserListResult();
            String dn = parameter(exchange, "groupDN");
            if (dn != null) {
                names.setNames(new java.util.ArrayList<String>(Collections.singletonList(dn)));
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
