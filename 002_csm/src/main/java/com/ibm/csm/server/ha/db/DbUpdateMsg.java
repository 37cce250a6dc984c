/*
 * Carries one array of statements for the standby and reports itself as not a transaction.
 */
package com.ibm.csm.server.ha.db;

/**
 * Statements the active server ran, to be run on the standby server.
 */
public class DbUpdateMsg implements HaDb
{
	private static final long serialVersionUID = -1290834756123401L;

	private final SqlStatement[] sql;

	public DbUpdateMsg(SqlStatement[] sql)
	{
		this.sql = sql;
	}

	public SqlStatement[] getSqlMsg()
	{
		return sql;
	}

	public boolean isTransaction()
	{
		return false;
	}

	public String toString(boolean verbose)
	{
		// Uses the runtime class name, so a DbSyncMsg prints as "DbSyncMsg[3 statements]", and a
		// null array counts as 0.
		StringBuffer str = new StringBuffer(getClass().getSimpleName()).append('[')
			.append(sql == null ? 0 : sql.length).append(" statements");
		// Verbose output adds each statement after "; ".
		if (verbose && sql != null)
			for (SqlStatement s : sql)
				str.append("; ").append(s);
		return str.append(']').toString();
	}

	public String toString()
	{
		return toString(false);
	}
}
