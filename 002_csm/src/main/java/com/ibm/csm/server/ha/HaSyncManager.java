package com.ibm.csm.server.ha;

import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Sync Manager abstract class. A synchronization manager
 * manages the sync connection between an active and standby server.
 */
abstract class HaSyncManager extends Thread
{
	/** Schema, table name and index column of a replicated table */
	protected static final class HaTableInfo
	{
		public final String schemaName;
		public final String tableNameNoSchema;
		public final String fullTableName;
		public final String indexColumn;
		
		HaTableInfo(String schemaName, String tableNameNoSchema, String column)
		{
			this.schemaName = schemaName;
			this.tableNameNoSchema = tableNameNoSchema;
			// Joined as SCHEMA.TABLE, e.g. "REPMGR" and "PAIR" give "REPMGR.PAIR". The DDL pattern
			// matches against this form.
			this.fullTableName = new StringBuffer(schemaName).append(".").append(tableNameNoSchema).toString();
			this.indexColumn = column;
		}
	}
	
	/** List of database tables */
	protected static final HaTableInfo[] dbTables =
	{
		new HaTableInfo("EC",     "ELEMENTS",                    "ELEMENTID"),
		new HaTableInfo("ESSHWL", "ASYNCMASTERQUERYMONITOR",     "SESSIONNUMBER"),
		new HaTableInfo("ESSHWL", "ESSPATH",                     "PATHID"),
		new HaTableInfo("ESSHWL", "ESSSERVERMAPPING",            "SERVERLOCATION"),
		new HaTableInfo("ESSHWL", "SERVERLOCATIONMAPPING",       "SERVERLOCATION"),
		new HaTableInfo("REPMGR", "COPYSET",                     "COPYSETID"),
		new HaTableInfo("REPMGR", "DRIVER",                      "DRIVERID"),
		new HaTableInfo("REPMGR", "PAIR",                        "SOURCEID"),
		new HaTableInfo("REPMGR", "POINT",                       "POINTID"),
		new HaTableInfo("REPMGR", "SEQUENCE",                    "SEQUENCENAME"),
		new HaTableInfo("REPMGR", "SESSION1",                    "SESSIONNAME"),
		new HaTableInfo("REPMGR", "SESSIONGROUP",                "GROUPNAME"),
		new HaTableInfo("SVCHWL", "CLUSTERSERVERMAPPING",        "CLUSTERNAME"),
		new HaTableInfo("SVCHWL", "LSSERVERLOCATIONMAPPING",     "SERVERLOCATION"),
		new HaTableInfo("EC",     "SITELOCATION",                "SITELOCATIONID"),
		new HaTableInfo("REPMGR", "SITELOCATIONS",               "SITELOCATIONID"),
		new HaTableInfo("REPMGR", "SNMP_MGRS",                   "MGRNAME"),
		new HaTableInfo("EC",     "CONNECTIONS",                 "ID"),
		new HaTableInfo("REPMGR", "SMTP_PROPERTIES",             "PROP_NAME"),
		new HaTableInfo("REPMGR", "ALERT_ADDRESSES",             "ADDRESS"),
		new HaTableInfo("REPMGR", "SCHEDULEDTASK",               "ID"),
		new HaTableInfo("REPMGR", "SCHEDULEDACTION",             "TASKID"),
		new HaTableInfo("REPMGR", "BACKUPINFO",                  "SESSION"),
		new HaTableInfo("REPMGR", "BACKUPRESULT",                "BACKUPID"),
		new HaTableInfo("REPMGR", "BACKUPVOLUME",                "VOLID"),
		new HaTableInfo("REPMGR", "DCEVENT",                     "ID")  // DC Event table
		};

	/** The DDL regular expression used to match CREATE, DROP or ALTER TABLE or CREATE INDEX during replication */
	private static String supportedTableDDLRegex = null;
	
	/** Flag used to stop the sync connection */
	protected AtomicBoolean stopSync = new AtomicBoolean(false);
	
	/** Flag recording whether failSynchronization has already been called */
	protected AtomicBoolean failSyncCalledAlready = new AtomicBoolean(false);

	/** Reference to the HaManager */
	protected final HaManager haManager;
	
	/**
	 * Check the provided SQL DDL CREATE TABLE, DROP TABLE, ALTER TABLE and CREATE INDEX statements against the supported list.
	 * @param ddlSqlStatement the SQL DDL statement to check
	 * @return true if supported, otherwise false.
	 */
	protected static final boolean isDDLSQLSupported(String ddlSqlStatement)
	{
		// The pattern string is built on the first call and cached. Pattern.matches still compiles
		// it on every call.
		if (supportedTableDDLRegex == null)
		{
			// The statement must start with CREATE, DROP or ALTER TABLE, or with CREATE INDEX ...
			// ON. Exactly one space must then come before the table name, so leading blanks or
			// doubled spaces fail the match.
			StringBuffer regex = new StringBuffer("((((CREATE)|(DROP)|(ALTER)) TABLE)|(CREATE INDEX [A-Za-z_0-9.\\p{Punct}\\s]* ON)) (");
			for (int i = 0; i < dbTables.length; i++)
			{
				if (i > 0)
					regex.append("|");
				// Dots are escaped so they match only a literal dot. "EC.ELEMENTS" becomes
				// "(EC\.ELEMENTS)" inside the alternation.
				regex.append("(").append(dbTables[i].fullTableName.replaceAll("\\.", "\\\\.")).append(")");
			}
			// The table name must not run on into a letter, digit or underscore. After it, the rest
			// of the statement may be any mix of letters, digits, underscores, dots, punctuation and
			// whitespace.
			regex.append(")(?![A-Za-z_0-9])[A-Za-z_0-9.\\p{Punct}\\s]*");
			supportedTableDDLRegex = regex.toString();
		}
		// The statement is upper-cased so lower-case SQL still matches, e.g. "drop table
		// repmgr.pair". The whole string must match the pattern. A null statement throws
		// NullPointerException.
		return Pattern.matches(supportedTableDDLRegex, ddlSqlStatement.toUpperCase());
	}

	/**
	 * Constructs a HaSyncManager with a reference to the HaManager
	 * @param haManager reference of the calling HaManager
	 */
	public HaSyncManager(HaManager haManager)
	{
		this.haManager = haManager;
	}

	/** Start the synchronization */
	public abstract void startSynchronization();
	
	/** 
	 * Fail the synchronization. Called when some type of failure occurs.
	 * @param failureMsg the failure message
	 */
	public abstract void failSynchronization(HaSyncFailureMsg failureMsg);
	
	/** Synchronization has completed */
	public abstract void synchronizationCompleted();
}
