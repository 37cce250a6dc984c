package com.ibm.storage.ess.ni.util;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * An embedded Derby database. Opening creates the database when it is missing and then lets the subclass set up its
 * tables; the connection does not commit on its own.
 */
public abstract class NIDerbyDatabase {
    private static final Logger logger = NILoggerFactory.getLogger(NIDerbyDatabase.class);

    /** Derby's warning that the database exists already and was not created. */
    private static final String DATABASE_EXISTS = "01J01";

    protected Connection connection;

    /** The path and name of the database. */
    protected abstract String getDBFullName();

    /** Creates the tables of a newly created database. */
    protected abstract void setup() throws SQLException;

    public boolean open() {
        try {
            connection = DriverManager.getConnection("jdbc:derby:" + getDBFullName() + ";create=true");
            connection.setAutoCommit(false);
            SQLWarning warning = connection.getWarnings();
            if (warning == null || !DATABASE_EXISTS.equals(warning.getSQLState())) {
                setup();
                connection.commit();
            }
            return true;
        } catch (SQLException e) {
            logger.error("Failed to open database " + getDBFullName() + ".");
            logger.throwable(e);
            return false;
        }
    }

    public void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            logger.throwable(e);
        }
        connection = null;
    }

    /** Moves the database from the old directory to the new one, unless it is there already. */
    public void migrateDB(String oldDir, String newDir) {
        String name = new File(getDBFullName()).getName();
        File from = new File(oldDir, name);
        File to = new File(newDir, name);
        if (from.isDirectory() && !to.exists()) {
            to.getParentFile().mkdirs();
            if (!from.renameTo(to)) {
                logger.error("Failed to move database " + from + " to " + to + ".");
            }
        }
    }

    private static void closeStatement(Statement statement) {
        if (statement == null) {
            return;
        }
        try {
            statement.close();
        } catch (SQLException e) {
            logger.throwable(e);
        }
    }
}
