package com.ibm.csm.server;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The keys with which the passwords of storage systems and host connections are kept in the
 * database. They are set on each machine in the server's configuration (rmserver properties):
 * csm.server.password.key is the key in use, csm.server.password.key.old the one that the
 * stored passwords were written with before the encryption level last changed. A machine that
 * has no key yet gets a random one at its first start, persisted in its configuration.
 */
public final class RBPK {

    public static final String KEY_PROPERTY = "csm.server.password.key";

    public static final String OLD_KEY_PROPERTY = "csm.server.password.key.old";

    /** The key in use. */
    public static final String rbpkStr = key();

    /** The key of the previous encryption level; the key in use when the configuration sets none. */
    public static final String rbpkOldStr = CSMConfiguration.get(OLD_KEY_PROPERTY, rbpkStr);

    private RBPK() {
    }

    private static String key() {
        String key = CSMConfiguration.get(KEY_PROPERTY);
        if (key == null || key.isEmpty()) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            CSMConfiguration.persist(KEY_PROPERTY, key);
        }
        return key;
    }
}
