// Stand-in for the application server's own JAAS login "system.DEFAULT" (the container that hosts
// the server checks a user against its basic user registry). This one reads the server's basic
// registry file, registries/basicregistry.xml under server.root (or the working folder): a user
// element (name, password as written by PasswordUtil - {hash}, {xor} - or plain) per user and
// group elements with member elements. A user whose password matches gets a WSCredential with the
// groups that list it. install() makes the name system.DEFAULT resolve to this module in the JVM's
// JAAS configuration; other names go to the configuration that was there before.
package com.ibm.websphere.security.auth;

import com.ibm.websphere.crypto.PasswordUtil;
import com.ibm.websphere.security.cred.WSCredential;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SystemDefaultLoginModule implements LoginModule {

    public static final String LOGIN_NAME = "system.DEFAULT";

    private static final String REALM = "defaultRealm";

    private static final String HASH = "hash";

    private static final int SALT_LENGTH = 16;

    private Subject subject;

    private CallbackHandler handler;

    private Credential credential;

    /** Makes system.DEFAULT resolve to this module; other names keep their configuration. */
    public static synchronized void install() {
        Configuration previous;
        try {
            previous = Configuration.getConfiguration();
        } catch (SecurityException e) {
            previous = null;
        }
        final Configuration others = previous;
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                if (LOGIN_NAME.equals(name)) {
                    return new AppConfigurationEntry[] { new AppConfigurationEntry(SystemDefaultLoginModule.class.getName(),
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
                }
                return others == null ? null : others.getAppConfigurationEntry(name);
            }
        });
    }

    @Override
    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = handler;
    }

    @Override
    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("Name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        try {
            handler.handle(new Callback[] { name, password });
        } catch (Exception e) {
            throw new LoginException("Cannot get the user name and password: " + e);
        }
        String user = name.getName();
        String given = password.getPassword() == null ? "" : new String(password.getPassword());
        try {
            Document registry = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(registryFile());
            NodeList users = registry.getElementsByTagName("user");
            for (int i = 0; i < users.getLength(); i++) {
                Element u = (Element) users.item(i);
                if (user != null && user.equals(u.getAttribute("name")) && matches(u.getAttribute("password"), given)) {
                    credential = new Credential(user, groupsOf(registry, user));
                    return true;
                }
            }
        } catch (Exception e) {
            throw new LoginException("Cannot read the user registry: " + e);
        }
        throw new FailedLoginException("Invalid user name or password");
    }

    private static File registryFile() {
        return new File(new File(System.getProperty("server.root", System.getProperty("user.dir", ".")), "registries"),
                "basicregistry.xml");
    }

    private static boolean matches(String stored, String given) throws GeneralSecurityException {
        if (HASH.equalsIgnoreCase(PasswordUtil.getCryptoAlgorithm(stored))) {
            // salt, then the SHA-256 digest of salt and password
            byte[] salted = Base64.getDecoder().decode(stored.substring(stored.indexOf('}') + 1));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salted, 0, SALT_LENGTH);
            return MessageDigest.isEqual(digest.digest(given.getBytes(StandardCharsets.UTF_8)),
                    Arrays.copyOfRange(salted, SALT_LENGTH, salted.length));
        }
        if (PasswordUtil.isEncrypted(stored)) {
            String plain = PasswordUtil.passwordDecode(stored);
            return plain != null && plain.equals(given);
        }
        return !stored.isEmpty() && stored.equals(given);
    }

    private static List<String> groupsOf(Document registry, String user) {
        List<String> groups = new ArrayList<String>();
        NodeList nodes = registry.getElementsByTagName("group");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element group = (Element) nodes.item(i);
            NodeList members = group.getElementsByTagName("member");
            for (int m = 0; m < members.getLength(); m++) {
                if (user.equals(((Element) members.item(m)).getAttribute("name"))) {
                    groups.add("group:" + REALM + "/" + group.getAttribute("name"));
                    break;
                }
            }
        }
        return groups;
    }

    @Override
    public boolean commit() {
        if (credential == null) {
            return false;
        }
        subject.getPublicCredentials().add(credential);
        return true;
    }

    @Override
    public boolean abort() {
        return logout();
    }

    @Override
    public boolean logout() {
        if (credential != null) {
            subject.getPublicCredentials().remove(credential);
            credential = null;
        }
        return true;
    }

    /** The credential of a user of the basic registry. */
    private static final class Credential implements WSCredential {

        private final String user;

        private final List<String> groups;

        Credential(String user, List<String> groups) {
            this.user = user;
            this.groups = Collections.unmodifiableList(groups);
        }

        /**
         * None of these methods ever throws CredentialExpiredException or
         * CredentialDestroyedException, because this credential has no expiry and nothing destroys
         * it; the server's own credentials do expire.
         */
        @Override
        public String getSecurityName() {
            return user;
        }

        @Override
        public String getUniqueSecurityName() {
            return "user:" + REALM + "/" + user;
        }

        @Override
        public String getRealmName() {
            return REALM;
        }

        @Override
        public String getRealmSecurityName() {
            return REALM + "/" + user;
        }

        @Override
        public String getRealmUniqueSecurityName() {
            return REALM + "/" + getUniqueSecurityName();
        }

        @Override
        public String getPrimaryGroupId() {
            return groups.isEmpty() ? null : groups.get(0);
        }

        @Override
        public List<String> getGroupIds() {
            return groups;
        }
    }
}
