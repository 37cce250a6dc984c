/*
 * Lists, in order, the SQL statements that build the TPCRREPORTING schema: the schema itself, its
 * SYSPROPERTIES table with a SCHEMA_VERSION row of '0', then a header table and a detail table for
 * RPO history, and another such pair for LSS out-of-sync history. Each detail row points at its
 * header row through SESSIONRPOID or LSSOOSHISTORYID, and no foreign key is declared for that
 * link.
 */
package com.ibm.csm.server.log.db;

/**
 * The schema of the session reports: the RPO history of Global Mirror sessions and the
 * out-of-sync history of their LSSs, each a header row per session sequence with detail rows per
 * query.
 */
public class ReportingSchema extends DBSchema {

    /**
     * Qualifies every table name in the statements below, so those tables are created inside this
     * schema.
     */
    private final static String SCHEMA = "TPCRREPORTING";

    public String getSchemaName() {
        return SCHEMA;
    }

    /**
     * A new array is built on every call. There are seven steps, so by the DBEntry rule this
     * schema's version is 7.
     */
    public DBEntry[] getSchema() {
        // The order is required: CREATE SCHEMA must come first because every table is qualified
        // with SCHEMA, and SYSPROPERTIES must exist before its row is inserted. All ID columns are
        // GENERATED ALWAYS AS IDENTITY, so inserts must leave them out and read them back as
        // generated keys.
        return new DBEntry[] {
            new DBSQLEntry("CREATE SCHEMA " + SCHEMA),

            new DBSQLEntry("CREATE TABLE " + SCHEMA + ".SYSPROPERTIES ("
                + "PROP VARCHAR(100) NOT NULL, "
                + "VAL VARCHAR(100), "
                + "PRIMARY KEY ( PROP ))"),

            new DBSQLEntry("INSERT INTO " + SCHEMA + ".SYSPROPERTIES VALUES ( 'SCHEMA_VERSION', '0' )"),

            new DBSQLEntry("CREATE TABLE " + SCHEMA + ".SESSIONRPO ("
                + "ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
                + "SESSIONNAME VARCHAR(255) NOT NULL, "
                + "SEQUENCENAME VARCHAR(255), "
                + "PRIMARY KEY ( ID ))"),

            new DBSQLEntry("CREATE TABLE " + SCHEMA + ".SESSIONRPODETAIL ("
                + "ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
                + "SESSIONRPOID BIGINT NOT NULL, "
                + "QUERYTM TIMESTAMP, "
                + "HWTIME TIMESTAMP, "
                + "QINTERVAL INT, "
                + "MASTERSESSIONNUMBER INT, "
                + "MASTERBOX VARCHAR(255), "
                + "MASTERLSS INT, "
                + "MASTERSTATE VARCHAR(255), "
                + "LASTCGTIME TIMESTAMP, "
                + "AVGRPO BIGINT, "
                + "INSTRPO BIGINT, "
                + "GOODCGS INT, "
                + "FAILEDCGS INT, "
                + "FAILEDCGATTEMPTS INT, "
                + "TOTALLSSS INT, "
                + "TOTALOOS BIGINT, "
                + "TOTALJOINED INT, "
                + "TOTALSUS INT, "
                + "ERR INT, "
                + "ERRSTATE VARCHAR(255), "
                + "PRIMARY KEY ( ID ))"),

            new DBSQLEntry("CREATE TABLE " + SCHEMA + ".LSSOOSHISTORY ("
                + "ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
                + "SESSIONNAME VARCHAR(255) NOT NULL, "
                + "SEQUENCENAME VARCHAR(255), "
                + "PRIMARY KEY ( ID ))"),

            new DBSQLEntry("CREATE TABLE " + SCHEMA + ".LSSOOSHISTORYDETAIL ("
                + "ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
                + "LSSOOSHISTORYID BIGINT NOT NULL, "
                + "QUERYTM TIMESTAMP, "
                + "HWTIME TIMESTAMP, "
                + "QINTERVAL INT, "
                + "SESSIONNUMBER INT, "
                + "BOX VARCHAR(255), "
                + "LSS INT, "
                + "OOS BIGINT, "
                + "PRIMARY KEY ( ID ))")
        };
    }
}
