package com.ibm.csm.server.log.db;

/**
 * A schema of the log database, given as the list of steps that build it from nothing. The
 * database keeps in the schema's SYSPROPERTIES table how many steps it has applied.
 */
public abstract class DBSchema {

    public abstract String getSchemaName();

    public abstract DBEntry[] getSchema();
}
