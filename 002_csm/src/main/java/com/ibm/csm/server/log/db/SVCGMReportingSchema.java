/*
 * Lists, in order, the five steps that build SVCGMREPORTING: the schema, SYSPROPERTIES with a
 * SCHEMA_VERSION row of '0', the SESSIONRPO header table, and the SESSIONRPODETAIL table, whose
 * rows point at a header through SESSIONRPOID.
 */
package com.ibm.csm.server.log.db;

/**
 * The schema of the RPO history of SVC Global Mirror with change volumes sessions: a header row
 * per session sequence with a detail row per query.
 */
public class SVCGMReportingSchema extends DBSchema {

    /**
     * Must equal the SCHEMA name used by SVCGMReportingDB.
     */
    private final static String SCHEMA = "SVCGMREPORTING";

    public String getSchemaName() {
        return SCHEMA;
    }

    public DBEntry[] getSchema() {
        // SESSIONRPODETAIL's column order fixes the positions RpoProcessor reads, QUERYTM at 3
        // through EXPOSURETIMEMS at 7, so adding or moving a column there shifts them.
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
                + "CGNAME VARCHAR(255), "
                + "QINTERVAL INT, "
                + "EXPOSURETIME VARCHAR(255), "
                + "EXPOSURETIMEMS BIGINT, "
                + "PRIMARY KEY ( ID ))")
        };
    }
}
