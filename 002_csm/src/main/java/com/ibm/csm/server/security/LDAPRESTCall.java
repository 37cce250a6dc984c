/*
 * Sends one HTTP request built from the URL, method and parameters set on the object, and reads
 * back one Java-serialized object as the answer. Callers set the method and parameters first; call
 * then URL-encodes the parameters in the order they were first set and puts them in the query
 * string or the form body, depending on the method. For an HTTPS URL a new TLS context is built
 * from the configured trust store on every call. Each call opens its own connection and closes it
 * before returning.
 */
package com.ibm.csm.server.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.csm.server.CSMConfiguration;

/**
 * One call to a service of the authentication server (CSMAuth): the parameters go as a query
 * (GET, DELETE) or a form (POST, PUT); the answer is the serialized result object. The service's
 * certificate is trusted through the server's trust store (communications.authStore, etc/csmTrust.jks).
 */
public class LDAPRESTCall {

    public enum Method {
        GET, POST, PUT, DELETE
    }

    private final URL url;

    /**
     * The request is a GET unless setMethod is called before call.
     */
    private Method method = Method.GET;

    /**
     * Keeps the order parameters were first set; setting a name again replaces its value but keeps
     * its place.
     */
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public LDAPRESTCall(URL url) {
        this.url = url;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * Calls the service and reads its answer.
     *
     * @throws IOException when the service cannot be reached, fails or answers with another type
     */
    public <T> T call(Class<T> resultType) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> p : parameters.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // A null value is sent empty, so {a=1, b=null} becomes "a=1&b=".
            query.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
        }
        boolean inBody = method == Method.POST || method == Method.PUT;
        // For GET or DELETE the encoded parameters follow a "?", unless there are none; for POST
        // or PUT the URL stays as given.
        URL target = inBody || query.length() == 0 ? url : new URL(url.toExternalForm() + "?" + query);
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        try {
            // A plain HTTP connection gets no socket factory and so never reads the trust store.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(trustingServerStore().getSocketFactory());
            }
            conn.setRequestMethod(method.name());
            if (inBody) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any code other than 200 fails the call, including other 2xx codes such as 204.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(method + " " + url + " answered " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream(); ObjectInputStream objects = new ObjectInputStream(in)) {
                // If the answer is not of the requested type, the ClassCastException becomes an
                // IOException below.
                return resultType.cast(objects.readObject());
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new IOException("Unexpected answer from " + url, e);
            }
        } finally {
            // Runs on success and on every failure, so no connection is left open.
            conn.disconnect();
        }
    }

    /**
     * Re-reads the store file on every call, so a changed store is used without a restart.
     */
    private static SSLContext trustingServerStore() throws IOException {
        try (InputStream in = new FileInputStream(CSMConfiguration.get("communications.authStore", "etc/csmTrust.jks"))) {
            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(in, CSMConfiguration.get("communications.authStorePwd", "password").toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate is offered; the server is checked only
            // against the store's certificates.
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("The server's trust store cannot be used", e);
        }
    }
}
