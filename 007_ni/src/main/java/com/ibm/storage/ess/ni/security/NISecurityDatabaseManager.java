/*
 * Builds one manager per class loading on first use and keeps as its helper the store returned by
 * NISecurityFileImplementation. getDatabaseHelper hands that store to callers such as
 * NIRecoveryToolServer's reset. The constructor seeds the store in three independent steps, each
 * running only when its own part is empty: the settings entry, then the predefined groups, then
 * four default accounts. Each of those accounts is placed in one group named in PREDEFINED_GROUPS.
 */
package com.ibm.storage.ess.ni.security;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIUserAccountImpl;
import com.ibm.storage.ess.ni.resource.NIUserGroupImpl;
import com.ibm.storage.ess.ni.security.common.NISecurityDefault;
import com.ibm.storage.ess.ni.security.common.NISecurityTableEntry;

/**
 * Entry point of the security repository: where its files lie (the directory named by the system
 * property com.ibm.storage.ess.ni.security.dir, by default /var/essni/security) and the store
 * that keeps them. On the first start it fills the empty repository with the default settings,
 * the predefined user groups and the default accounts.
 */
public class NISecurityDatabaseManager {
    private static final Logger logger = NILoggerFactory.getLogger(NISecurityDatabaseManager.class);

    /**
     * Read once at class load, so changing the property later has no effect here. The appended
     * slash lets the subdirectories be plain concatenations, giving /var/essni/security/jaas/ by
     * default.
     */
    public static final String SECURITY_DATABASE_DIR =
            System.getProperty("com.ibm.storage.ess.ni.security.dir", "/var/essni/security") + "/";
    public static final String JAAS_DIR = SECURITY_DATABASE_DIR + "jaas/";
    public static final String TRUST_STORE_DIR = SECURITY_DATABASE_DIR + "trustStore/";

    /** The predefined user groups. */
    static final String[] PREDEFINED_GROUPS = { "Administrator", "SecurityAdministrator", "OperatorPhysicalConf",
            "OperatorLogicalConf", "OperatorCopyServices", "OperatorServiceFunctions", "Monitor", "Default",
            "esshmcpe", "esshmcserv", "emcsuperadmin" };

    private static NISecurityDatabaseManager instance;

    private final NISecurityDatabaseHelper helper;

    private NISecurityDatabaseManager() {
        helper = NISecurityFileImplementation.getSecurityFileImplementation();
        // Each seeding step tests only its own part, so an existing settings entry, group list or
        // account list is left as it is.
        if (helper.getSecurityEntry() == null) {
            logger.debug_general("Creating the default security settings");
            helper.insertSecurityEntry(new NISecurityTableEntry());
        }
        // Groups are added only when none exist, so a store holding even one group gets none of
        // the predefined ones.
        if (helper.getNumUserGroups() == 0) {
            for (int i = 0; i < PREDEFINED_GROUPS.length; i++) {
                helper.insertUserGroup(new NIUserGroupImpl(PREDEFINED_GROUPS[i],
                        NISecurityDefault.getDescForUserGroup(PREDEFINED_GROUPS[i]),
                        NISecurityDefault.getMethodsForUserGroup(PREDEFINED_GROUPS[i]), false));
            }
        }
        // As with the groups, any existing account stops this step. The four accounts and their
        // groups match those that NIRecoveryToolServer's reset recreates.
        if (helper.getNumUserAccounts() == 0) {
            logger.debug_general("Creating the default user accounts");
            helper.insertUserAccount(new NIUserAccountImpl(NISecurityDefault.DEFAULT_USERNAME,
                    NISecurityDefault.DEFAULT_PASSWORD, new String[] { "Administrator" }));
            helper.insertUserAccount(new NIUserAccountImpl(NISecurityDefault.DEFAULT_SECURITY_USERNAME,
                    NISecurityDefault.DEFAULT_SECURITY_PASSWORD, new String[] { "SecurityAdministrator" }));
            helper.insertUserAccount(new NIUserAccountImpl(NISecurityDefault.DEFAULT_PE_USERNAME,
                    NISecurityDefault.DEFAULT_PE_PASSWORD, new String[] { "esshmcpe" }));
            helper.insertUserAccount(new NIUserAccountImpl(NISecurityDefault.DEFAULT_CE_USERNAME,
                    NISecurityDefault.DEFAULT_CE_PASSWORD, new String[] { "esshmcserv" }));
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls build and seed only one manager.
     */
    public static synchronized NISecurityDatabaseManager getDatabaseManager() {
        if (instance == null) {
            instance = new NISecurityDatabaseManager();
        }
        return instance;
    }

    /** The store of the security repository. */
    public static NISecurityDatabaseHelper getDatabaseHelper() {
        // Goes through getDatabaseManager, so the first call of either method is what runs the
        // seeding.
        return getDatabaseManager().helper;
    }
}
