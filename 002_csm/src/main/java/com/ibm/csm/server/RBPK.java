package com.ibm.csm.server;

/**
 * The keys with which the passwords of storage systems and host connections are kept in the
 * database. They are set on each machine in the server's configuration (rmserver properties):
 * csm.server.password.key is the key in use, csm.server.password.key.old the one that the
 * stored passwords were written with before the encryption level last changed.
 */
public final class RBPK {

    public static final String KEY_PROPERTY = "csm.server.password.key";

    public static final String OLD_KEY_PROPERTY = "csm.server.password.key.old";

    /** The key in use; null when the configuration sets none. */
    public static final String rbpkStr = CSMConfiguration.get(KEY_PROPERTY);

    /** The key of the previous encryption level; null when the configuration sets none. */
    public static final String rbpkOldStr = CSMConfiguration.get(OLD_KEY_PROPERTY);

    private RBPK() {
    }
}
