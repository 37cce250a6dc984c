package com.ibm.csm.server.db;

import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.db.exception.NoDBConnectionException;
import com.ibm.csm.server.db.migrate.SVCVolIDChange;
import com.ibm.csm.server.db.schema.DatabaseManager;
import com.ibm.csm.server.log.DBCfgLog;
import com.ibm.csm.server.log.RMLog;
import com.ibm.db2.jcc.DB2SimpleDataSource;
import com.ibm.ess.api.client.zos.ZOSUtility;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * Supports client requests for getting information about the DB and connections
 * to the DB.
 */
public final class DBService {

    public static final String className = DBService.class.getName();
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    /**
     * Default admin user inserted when db.init.user is not configured.
     */
    private static final String CSM_FILE_REGISTRY_USER = "csmadmin";

    /**
     * Data source for selecting and creating connections.
     */
    private static DataSource dataSource;

    /**
     * True until an embedded Derby data source is created or supplied.
     */
    private static boolean isDB2 = true;

    /**
     * Stores the type of datasource being used.
     */
    private static String datasourceType = null;

    /**
     * The object lock that will be used to prevent concurrent access to the
     * datasourceType variable.
     */
    private static final Object datasourceTypeLock = new Object();

    /**
     * Checks if we are using DB2 (rather then embedded Derby).
     * 
     * @return <code>true</code> if using DB2; <code>false</code> it not
     */
    public static boolean isDB2() {
        return isDB2;
    }

    /**
     * Attempts to provide a unique type name for the datasource that is
     * currently being used by the application.
     * 
     * @return <code>String</code> with data source type information
     */
    public static String getDataSourceType() {
        StringBuilder extraLogging = new StringBuilder(LINE_SEPARATOR);
        if (dataSource == null) {
            return "Undefined";
        }

        // Only the first call with a data source reads metadata. Later calls return the cached
        // string without the extra log text. If the lookup failed, "Unknown" is cached until
        // shutdown clears it.
        synchronized (datasourceTypeLock) {
            if (datasourceType != null) {
                return datasourceType;
            }

            Connection conn = null;
            try {
                conn = getConnectionFromDS();
                DatabaseMetaData metadata = conn.getMetaData();
                datasourceType = metadata.getDatabaseProductName();
                datasourceType += " " + metadata.getDatabaseProductVersion();

                try {
                    // Appended as "(major.minor)" directly after the version text. If these calls
                    // throw, only the parenthesised part is left out.
                    datasourceType += "(" + metadata.getDatabaseMajorVersion() + "." + metadata.getDatabaseMinorVersion() + ")";
                } catch (Throwable t) {
                    // Major/minor version numbers are optional
                }
            } catch (Throwable t) {
                extraLogging.append(t).append(LINE_SEPARATOR);
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        extraLogging.append(e).append(LINE_SEPARATOR);
                    }
                }
                if (datasourceType == null) {
                    datasourceType = "Unknown";
                }
            }
            // extraLogging starts with a line separator, so this uncached result always ends with
            // at least one separator, followed by any exceptions met.
            String result = datasourceType + extraLogging;
            return result;
        }
    }


    /**
     * Gets a Connection object for the given data source.
     * 
     * @return Connection object to the database.
     * @throws SQLException
     */
    private static synchronized Connection getConnectionFromDS() throws SQLException {
        if (dataSource == null) {
            try {
                dataSource = setup();
            } catch (CSMDBException e) {
                RMLog.log.exception(className, "getConnectionFromDS", e);
                throw new SQLException("CSMDBException caught calling setup.");
            }
        }

        if (dataSource == null) {
            throw new SQLException("Data Source is null after calling setup");
        }

        // For db.type "lwi" the connection is opened as user "tpcr" with a null password. All
        // other types use the data source's own credentials.
        if ("lwi".equalsIgnoreCase(dbConfigType)) {
            return dataSource.getConnection("tpcr", null);
        } else {
            return dataSource.getConnection();
        }
    }


    /**
     * Gets a Connection object for the given data source.
     * 
     * @return Connection object to the database.
     * @throws SQLException
     */
    public static synchronized Connection getConnection() throws SQLException {
        // Holds the class lock so concurrent first callers do not both run setup.
        // getConnectionFromDS repeats the null check for callers that reach it directly.
        if (dataSource == null) {
            try {
                dataSource = setup();
            } catch (CSMDBException e) {
                RMLog.log.exception(className, "getConnectionFromDS", e);
                throw new SQLException("CSMDBException caught calling setup.");
            }
        }

        return getConnectionFromDS();
    }


    /**
     * Checks if the database is accessible.
     *
     * @return <code>true</code> if a connection could be obtained
     */
    public static boolean isDatabaseReady() throws CSMDBException {
        String methodName = "isDatabaseReady";
        boolean isReady = false;

        Connection conn = null;
        try {
            // This may run setup. A setup failure reaches here as SQLException and gives false.
            // Errors are logged and rethrown.
            conn = getConnectionFromDS();
            isReady = true;
        } catch (SQLException e) {
            RMLog.log.trace(className, "isDatabaseReady", e.getMessage());
        } catch (Error t) {
            RMLog.log.exception(className, "isDatabaseReady", t);
            throw t;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    RMLog.log.exception(className, "isDatabaseReady", e);
                }
            }
        }
        return isReady;
    }

    private static boolean zOSPropertyChecked = false;
    private static boolean isZOS = false;

    /**
     * Checks if the database runs on the z/OS platform.
     *
     * @return true if db.os is zos_db2_8 or zos.
     */
    public static boolean isZOS() {
        // Computed once: a change to db.os after the first call is not seen. Matching is
        // case-insensitive.
        if (zOSPropertyChecked) {
            return isZOS;
        }

        String dbOS = CSMConfiguration.get("db.os", "");

        zOSPropertyChecked = true;

        if ("zos_db2_8".equalsIgnoreCase(dbOS) || "zos".equalsIgnoreCase(dbOS)) {
            isZOS = true;
        }

        return isZOS;
    }


    /**
     * Contains the configured database type (db.type).
     */
    private static String dbConfigType = "embedded";

    /**
     * Sets up the clients data source.
     *
     * @return the current DataSource based on config properties
     * @throws SQLException
     */
    private static synchronized DataSource setup() throws SQLException, CSMDBException {
        String METHOD = "setup";
        RMLog.log.entry(className, METHOD);

        RMLog.log.debug(className, METHOD, "Detailed database configuration information availble in dbCfgTrace.log.");

        // Datasource to return
        DataSource currentDS = null;

        // Flag used to signify if a configuration file change is necessary
        boolean updateProps = false;

        // -----------------------------------------------------------------//
        // Begin logic to determine if a database change is necessary. //
        // -----------------------------------------------------------------//

        // Check if the existing DB2 database should be kept
        boolean dbOverride = CSMConfiguration.get("db.typeoverride", "false").equalsIgnoreCase("true");

        if (dbOverride) {
            RMLog.log.trace(className, METHOD, "Keep existing DB2 database.");
        }

        // Check if this is zOS triggering a migration to Derby
        boolean zOS = ZOSUtility.isOperatingSystemzOS();

        // Only true on z/OS with db.zos.migrate set to "true", in any case.
        boolean zOStoDerby = (zOS) ? (CSMConfiguration.get("db.zos.migrate", "false").equalsIgnoreCase("true")) : false;

        if (zOStoDerby) {
            RMLog.log.trace(className, METHOD, "Migrate z/OS DB2 database to embedded database.");
        }

        // dbConfigType keeps the value read here for the rest of the run, even when db.type is
        // persisted as "embedded" below; getConnectionFromDS relies on it for the "lwi" check.
        dbConfigType = CSMConfiguration.get("db.type", "unknown");

        // Check if the type of connection is cloudscape
        // This is a old DB type before using embedded as default
        if (dbConfigType.equalsIgnoreCase("cloudscape")) {
            updateProps = true;
            RMLog.log.trace(className, METHOD, "Old embedded datasource.");
            currentDS = getEmbeddedDatasource();
        } else if (dbConfigType.equalsIgnoreCase("embedded")) {
            RMLog.log.trace(className, METHOD, "Existing embedded datasource.");
            currentDS = getEmbeddedDatasource();
        } else if (dbConfigType.equalsIgnoreCase("DB2")) {
            // Back compatibility
            RMLog.log.trace(className, METHOD, "Existing datasource is legacy from properties file.");
            currentDS = createDB2DataSource("db.local");
            Connection db2Conn = null;
            try {
                // This probe makes an unreachable DB2 database fail setup with an SQLException
                // before any migration or schema change starts.
                db2Conn = currentDS.getConnection();
            } catch (SQLException e) {
                RMLog.log.trace(className, METHOD, "SQLException caught trying to get a connection from DB2 datasource from properties file.");
                throw e;
            } finally {
                if (db2Conn != null) {
                    try {
                        db2Conn.close();
                    } catch (SQLException e) {
                        // nothing to do
                    }
                }
            }

            // migrate to derby unless the DB2 database is kept
            if (zOStoDerby || !(zOS || dbOverride)) {
                // Migration runs when db.zos.migrate is set on z/OS, or when off z/OS without
                // db.typeoverride. Off z/OS with the override, DB2 is kept and its schema
                // upgraded. On z/OS without the migrate flag, DB2 is kept as is, with no schema
                // upgrade.
                DataSource derbyDS = migrateToDerby(currentDS);

                // Assign Derby connection to any request
                currentDS = derbyDS;
                updateProps = true;
            } else {
                // The schema is only upgraded when not on z/OS
                if (!zOS) {
                    try {
                        db2Conn = currentDS.getConnection();

                        // Upgrade schema
                        DatabaseManager.upgradeSchema(db2Conn);

                    } catch (SQLException e) {
                        RMLog.log.trace(className, METHOD, "SQLException caught trying to upgrade DB2 schema.");
                        throw e;
                    } finally {
                        if (db2Conn != null) {
                            try {
                                db2Conn.close();
                            } catch (SQLException sq) {
                                // nothing to do
                            }
                        }
                    }
                }
            }
        } else {
            // Use the jndi datasource if available
            RMLog.log.trace(className, METHOD, "Checking if legacy datasource exists.");
            currentDS = getDataSource("db.local");
            if (currentDS != null) {
                // Make sure they can connect to the datasource
                Connection db2Conn = null;
                try {
                    // The JNDI data source must accept a connection before it is migrated or its
                    // schema upgraded. Otherwise setup fails.
                    db2Conn = currentDS.getConnection();
                } catch (SQLException e) {
                    RMLog.log.trace(className, METHOD, "SQLException caught trying to get a connection from DB2 JNDI datasource.");
                    throw e;
                } finally {
                    if (db2Conn != null) {
                        try {
                            db2Conn.close();
                        } catch (SQLException sq) {
                            // nothing to do
                        }
                    }
                }

                // Skip upgrading DB2 schema for migrating ZOS/DB2->Derby case -
                // remains legacy schema

                // migrate to derby unless the DB2 database is kept
                if (zOStoDerby || !(zOS || dbOverride)) {
                    // Same decision as the db.type=DB2 branch: migrate if zOStoDerby, or if
                    // neither z/OS nor db.typeoverride; otherwise keep the JNDI data source.
                    DataSource derbyDS = migrateToDerby(currentDS);

                    // Assign Derby connection to any request
                    currentDS = derbyDS;
                    updateProps = true;
                } else {
                    // The schema is only upgraded when not on z/OS
                    if (!zOS) {
                        try {
                            db2Conn = currentDS.getConnection();

                            // Upgrade schema
                            DatabaseManager.upgradeSchema(db2Conn);

                        } catch (SQLException e) {
                            RMLog.log.trace(className, METHOD, "SQLException caught trying to upgrade DB2 schema.");
                            throw e;
                        } finally {
                            if (db2Conn != null) {
                                try {
                                    db2Conn.close();
                                } catch (SQLException sq) {
                                    // nothing to do
                                }
                            }
                        }
                    }
                }

                RMLog.log.trace(className, METHOD, "Successfully got datasource from JNDI.");
            } else {
                // If there is no jndi datasource assume it is embedded
                RMLog.log.trace(className, METHOD, "Creating embedded datasource.");
                // A failed JNDI lookup is treated as no legacy database, so an embedded database
                // is created and db.type is then persisted.
                currentDS = getEmbeddedDatasource();
                updateProps = true;
            }
        }

        // Update properties
        if (updateProps) {
            try {
                // Recording "embedded" makes the next start take the embedded branch, so a
                // migration from DB2 runs only once. If persisting fails it is only logged, and
                // the next start repeats the same decision.
                CSMConfiguration.persist("db.type", "embedded");
            } catch (Throwable e) {
                RMLog.log.exception(className, METHOD, e);
            }
        }

        // Special data migration
        runDataMigration(currentDS);

        // ------------------------------------------------------------------//
        // End logic to determine if a database change is necessary. //
        // ------------------------------------------------------------------//

        RMLog.log.exit(className, METHOD, CSMConfiguration.get("db.type"));
        return currentDS;
    }


    /**
     * Run any special data migration tasks.
     *
     * @param ds
     */
    private static void runDataMigration(DataSource ds) {
        // Runs after every setup, on whichever data source was chosen, including a Derby target
        // just filled by migration.
        SVCVolIDChange change = new SVCVolIDChange();
        change.migrate(ds);
    }

    /**
     * Migrates the data in the current database to Derby.
     *
     * @param existingDS
     *            the data source that has the data
     * @return a new Derby data source with the data in it
     * @throws DBSchemaException
     * @throws CSMDBException
     */
    private static DataSource migrateToDerby(DataSource existingDS) throws DBSchemaException, CSMDBException {
        String methodName = "migrateToDerby";

        RMLog.log.entry(className, methodName);

        DBCfgLog.log.entry(className, methodName);

        // The target database's schema is upgraded and the admin user inserted here, before any
        // data is copied into it.
        DataSource derbyDS = getEmbeddedDatasource(true);

        Connection targetDBConn = null;
        Connection currentDBConn = null;
        try {
            // If either connections fail, we want to leave the databases as is
            try {
                currentDBConn = existingDS.getConnection();
            } catch (Exception e) {
                DBCfgLog.log.exception(className, methodName, e);

                throw new NoDBConnectionException("SQLException caught trying to connect to old database.");
            }
            try {
                targetDBConn = derbyDS.getConnection();
            } catch (SQLException e) {
                DBCfgLog.log.exception(className, methodName, e);

                throw new NoDBConnectionException("SQLException caught trying to connect to new database.");
            }
            DataMigrator.copyData(currentDBConn, targetDBConn);
        } finally {
            if (currentDBConn != null) {
                try {
                    currentDBConn.close();
                } catch (SQLException ex) {
                    DBCfgLog.log.exception(className, methodName, ex);
                }
            }
            if (targetDBConn != null) {
                try {
                    targetDBConn.close();
                } catch (SQLException ex) {
                    DBCfgLog.log.exception(className, methodName, ex);
                }
            }
        }
        DBCfgLog.log.exit(className, methodName);

        // Exit Log
        RMLog.log.exit(className, methodName);

        return derbyDS;
    }


    /**
     * Creates and upgrades a datasource using embedded Derby database.
     * 
     * @return Embedded Datasource.
     */
    private static DataSource getEmbeddedDatasource(boolean migrating) {
        String methodName = "getEmbeddedDatasource";
        RMLog.log.entry(className, methodName);

        // Number of retries: Create, connect to database and set log
        // directory for embedded derby
        int maxTries = 3;

        // Set before any attempt, so isDB2 is false even if the embedded database cannot be
        // opened.
        isDB2 = false;

        EmbeddedDataSource eds = new EmbeddedDataSource();
        // Derby resolves a relative path against derby.system.home, or the working directory when
        // that is unset.
        String derbyDBPath = CSMConfiguration.get("db.cloudscape.location", "database/csmdb");
        eds.setDatabaseName(derbyDBPath);
        eds.setConnectionAttributes("upgrade=true");

        RMLog.log.trace(className, methodName, "DB location: " + derbyDBPath);

        boolean isNew = false;
        boolean ready = false;
        // Attempts to get new database connection
        int attempt = 0;

        Connection conn = null;
        // At most three attempts. A missing database (XJ004) uses one attempt to switch on
        // creation, and a down-level database (XCL47) uses one to retry. The connection from each
        // attempt is closed in the finally block.
        while (!ready && attempt < maxTries) {
            try {
                attempt += 1;

                conn = eds.getConnection();

                // If we got a connection
                if (conn != null) {

                    try {
                        DatabaseManager.upgradeSchema(conn);

                        // Check for other access lists that need to be added.
                        addAdminUserToDatabse(conn);

                        // No problem, just return the embedded datasource
                        ready = true;
                    } catch (DBSchemaException e) {
                        // An SQLException cause is not fatal: eds is kept and the loop tries
                        // again. Any other cause ends use of this data source.
                        if (e.getCause() instanceof SQLException) {
                            SQLException sqle = (SQLException) e.getCause();
                            RMLog.log.trace(className, methodName, "Database had an sql exception upgrading schema: " + sqle.getMessage() + " cause of SQL State: " + sqle.getSQLState());

                            // Database is trying to upgrade
                            if ("XCL47".equals(sqle.getSQLState())) {
                                RMLog.log.trace(className, methodName, "The embedded database was down level, adding upgrade flag to connection...");
                                eds.setConnectionAttributes("upgrade=true");

                                // shutdown() acts on the static dataSource field, not on eds. It
                                // runs only after the first attempt, so a later XCL47 does not
                                // shut down again.
                                if (attempt == 1) {
                                    shutdown();
                                }
                            }

                            // Skipping all other problems
                        } else {
                            RMLog.log.trace(className, methodName, " Set data source to null. There was an exception connecting!");
                            RMLog.log.exception(className, methodName, e);
                            // With eds null, later attempts throw NullPointerException at
                            // eds.getConnection(), which the catch below logs. The method then
                            // returns null, and getConnectionFromDS reports that as a null data
                            // source.
                            eds = null;
                        }
                    }
                } else {
                    RMLog.log.trace(className, methodName, "Null connection from datasource.");
                }
            } catch (NullPointerException npe) {
                RMLog.log.exception(className, methodName, npe);
            } catch (SQLException e) {

                // Database does not exist
                if ("XJ004".equals(e.getSQLState())) {
                    isNew = true;
                    RMLog.log.trace(className, methodName, "The embedded database does not exist. Creating now...");
                    // The next loop attempt creates the database at derbyDBPath and then runs the
                    // schema upgrade on it.
                    eds.setCreateDatabase("create");
                } else {
                    RMLog.log.exception(className, methodName, e);
                }
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException sq) {
                        // nothing to do
                    }
                }
            }
        }
        RMLog.log.exit(className, methodName, Boolean.valueOf(ready));
        return eds;
    }


    private static DataSource getEmbeddedDatasource() {
        return getEmbeddedDatasource(false);
    }


    /**
     * Add the administrator access lists to the file registry database.
     * 
     * @param conn
     *            the database connection
     * 
     */
    private static void addAdminUserToDatabse(Connection conn) {
        String methodName = "insertUsers";
        DBCfgLog.log.entry(className, methodName);

        // Get admin user
        String user = CSMConfiguration.get("db.init.user", CSM_FILE_REGISTRY_USER);


        // Admin user is optional, only insert if present
        if (user != null && !user.trim().isEmpty()) {
            CSMPrincipal principal = new CSMPrincipal(user);

            addUserToDatabase(conn, principal);
        }

        DBCfgLog.log.exit(className, methodName);
    }


    /**
     * Add an access control list to the file registry database. If an error
     * occurs, the error is logged.
     * 
     * @param conn
     *            the database connection
     * @param principal
     *            information about the access list we are trying to create
     */
    private static void addUserToDatabase(Connection conn, CSMPrincipal principal) {
        String methodName = "addUserToDatabase";
        DBCfgLog.log.entry(className, methodName, String.valueOf(principal));

        // Parameter 1 is the principal's name and 2 its type. The remaining columns are fixed
        // administrator values.
        String sql = "INSERT INTO REPMGR.CSMUSER VALUES(?, ?, 'com.ibm.csm.common.permission.AdministratorPermission', 'Administrator', '*', 0)";

        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, principal.getName());
            ps.setInt(2, principal.getType());

            DBCfgLog.log.trace(className, methodName, String.format("Inserting user '%s'.", principal.getName()));

            try {
                ps.executeUpdate();
            } catch (SQLException e) {
                // We're catching this in case the entry already exists, which
                // is allowed.
                if ("23505".equalsIgnoreCase(e.getSQLState())) {
                    DBCfgLog.log.trace(className, methodName, "User '" + principal.getName() + "' already exists.");
                } else {
                    DBCfgLog.log.exception(className, methodName, e);
                }
            }
        } catch (SQLException e) {

            DBCfgLog.log.trace(className, methodName, "Error while setting access control list.");

            DBCfgLog.log.exception(className, methodName, e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException sq) {
                    // nothing to do
                }
            }
        }
        DBCfgLog.log.exit(className, methodName);
    }


    /**
     * Obtains the DataSource from the jndi datasource name found in the
     * configuration.
     * 
     * @param propertyPrefix
     *            specifies the properties prefix used to obtain the datasource.
     * 
     * @return a DataSource object
     */
    private static synchronized DataSource getDataSource(String propertyPrefix) {
        // Defaults to "jdbc/CSMDS" when <prefix>.datasource is not configured.
        String datasource = CSMConfiguration.get(propertyPrefix + ".datasource", "jdbc/CSMDS");
        try {
            Context cxt = new InitialContext();
            return (DataSource) cxt.lookup(datasource);
        } catch (NamingException ex) {

            RMLog.log.trace(className, "getDataSource", "NamingException caught looking up the datasource. " + "This can be expected if database has not been initialized yet.");

            // Null tells setup there is no legacy JNDI data source.
            return null;
        }
    }


    /**
     * Creates a new DB2SimpleDataSource
     * 
     * @param propertyPrefix
     *            specifies which section of the configuration to read
     * @return new DB2SimpleDataSource
     */
    private static synchronized DataSource createDB2DataSource(String propertyPrefix) {
        String server = CSMConfiguration.get(propertyPrefix + ".servername", "localhost");
        // Defaults: localhost, port 50000, database "CSM". Username and password are read as
        // configured.
        int port = CSMConfiguration.get(propertyPrefix + ".port", 50000);
        String dbName = CSMConfiguration.get(propertyPrefix + ".dbname", "CSM");
        String user = CSMConfiguration.get(propertyPrefix + ".username");
        String pass = CSMConfiguration.get(propertyPrefix + ".password");

        DBCfgLog.log.trace(className, "createDB2DataSource(String)", new StringBuffer("Creating the datasource at ").append(server).toString());

        DB2SimpleDataSource ds = new DB2SimpleDataSource();

        // Using type 4 - Network requires driver to be in classpath
        ds.setDriverType(4);
        ds.setDatabaseName(dbName);
        ds.setUser(user);
        ds.setPassword(pass);
        ds.setPortNumber(port);
        ds.setServerName(server);

        DBCfgLog.log.trace(className, "createDB2DataSource(String)", new StringBuffer("Datasource has been created for the server: ").append(server).toString());

        return ds;
    }


    /**
     * Sets the clients data source.. Overwrites any existing datasource
     * 
     * Takes precedence over the configured data source.
     * 
     * @param ds
     *            the datasource to use
     */
    public static void overrideDatasource(DataSource ds) {
        // The cached datasourceType is not reset here, so getDataSourceType may still report the
        // previous source. isDB2 is only ever switched to false, never back to true.
        dataSource = ds;
        if (ds instanceof EmbeddedDataSource) {
            isDB2 = false;
        }
    }


    /**
     * Attempts to shutdown any associated Derby DB.
     */
    public static void shutdown() {
        String methodName = "shutdown";
        RMLog.log.entry(className, methodName);

        boolean shutdownSuccessful = false;
        if (dataSource instanceof EmbeddedDataSource) {
            // Do shutdown
            RMLog.log.debug(className, methodName, "Going to shutdown Derby DB.");
            EmbeddedDataSource eds = (EmbeddedDataSource) dataSource;
            Connection connection = null;
            try {
                eds.setShutdownDatabase("shutdown");
                connection = eds.getConnection();
                // It can't reach this point as DB is shut down.
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException sqle) {
                RMLog.log.debug(className, methodName, sqle.getSQLState() + " : " + sqle.getMessage());
                // Derby reports a successful single-database shutdown by throwing SQLState 08006.
                // Any other state counts as failure and leaves dataSource in place.
                if ("08006".equalsIgnoreCase(sqle.getSQLState())) {
                    shutdownSuccessful = true;
                }
            }
        } else {
            // A non-Derby or null data source needs no shutdown call, so it is always cleared.
            shutdownSuccessful = true;
        }

        if (shutdownSuccessful) {
            // Both fields are cleared under the same lock getDataSourceType uses, so no stale type
            // is cached. The next getConnection runs setup again.
            synchronized (datasourceTypeLock) {
                datasourceType = null;
                dataSource = null;
            }
            RMLog.log.debug(className, methodName, "Database shutdown successful.");
        } else {
            RMLog.log.debug(className, methodName, "Database shutdown failed.");
        }
        RMLog.log.exit(className, methodName);
    }


    /**
     * Back up the associated Derby database.
     * 
     * @param backupDir
     *            the directory to back up the database to
     */
    public static void backupDB(String backupDir) {
        String methodName = "backupDB";
        RMLog.log.entry(className, methodName);
        // isDB2 starts true, so this throws until an embedded data source has been set up or
        // supplied through overrideDatasource.
        if (isDB2) {
            throw new UnsupportedOperationException("This function is only available when using Derby.");
        }
        String sqlstmt = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";

        Connection conn = null;
        CallableStatement cs = null;
        try {
            conn = getConnection();
            cs = conn.prepareCall(sqlstmt);
            cs.setString(1, backupDir);

            RMLog.log.debug(className, methodName, "Going to back up the database to " + backupDir);
            // Execute only one backup at a time
            synchronized (dataSource) {
                cs.execute();
            }
            RMLog.log.debug(className, methodName, "Derby backup complete!");
        } catch (SQLException sqle) {
            // Backup failures are only logged; the caller gets no exception.
            RMLog.log.exception(className, methodName, sqle);
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException sqle) {
                    RMLog.log.exception(className, methodName, sqle);
                }
            }
            // Close connection when we're done using it
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    RMLog.log.exception(className, methodName, sqle);
                }
            }
        }
        RMLog.log.exit(className, methodName);
    }

}
