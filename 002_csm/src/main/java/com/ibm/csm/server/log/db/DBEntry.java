package com.ibm.csm.server.log.db;

/**
 * One step of a log database schema; the schema's version is the number of its steps.
 */
public abstract class DBEntry {
}
