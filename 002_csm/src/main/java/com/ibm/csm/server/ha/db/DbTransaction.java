/*
 * Groups several update messages into one HA database command that reports itself as a
 * transaction. Its statements are the updates' statements joined in order.
 */
package com.ibm.csm.server.ha.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Updates that the active server committed together; the standby commits them together too.
 */
public class DbTransaction implements HaDb
{
	private static final long serialVersionUID = 6651209348712765L;

	private final DbUpdateMsg[] updates;

	public DbTransaction(DbUpdateMsg[] updates)
	{
		this.updates = updates;
	}

	/**
	 * Null updates give null, but updates that all lack statements give an empty array. Null
	 * entries and null statement arrays are skipped; for example, updates of 2 and 3 statements
	 * give 5, the first update's 2 first.
	 */
	public SqlStatement[] getSqlMsg()
	{
		if (updates == null)
			return null;
		List<SqlStatement> all = new ArrayList<SqlStatement>();
		for (DbUpdateMsg update : updates)
			if (update != null && update.getSqlMsg() != null)
				all.addAll(Arrays.asList(update.getSqlMsg()));
		return all.toArray(new SqlStatement[all.size()]);
	}

	public boolean isTransaction()
	{
		return true;
	}

	public String toString(boolean verbose)
	{
		// Null entries print as null, and every entry is followed by a space, so the text ends
		// with " ]".
		StringBuffer str = new StringBuffer("DbTransaction[");
		if (updates != null)
			for (DbUpdateMsg update : updates)
				str.append(update == null ? null : update.toString(verbose)).append(' ');
		return str.append(']').toString();
	}

	public String toString()
	{
		return toString(false);
	}
}
