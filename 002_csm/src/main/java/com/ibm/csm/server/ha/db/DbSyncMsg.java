package com.ibm.csm.server.ha.db;

/**
 * Rows of one table, sent while the standby server synchronizes.
 */
public class DbSyncMsg extends DbUpdateMsg
{
	private static final long serialVersionUID = 3382910475621098L;

	private final String tableName;

	public DbSyncMsg(String tableName, SqlStatement[] sql)
	{
		super(sql);
		this.tableName = tableName;
	}

	public final String getTableName()
	{
		return tableName;
	}

	public String toString(boolean verbose)
	{
		return tableName + ":" + super.toString(verbose);
	}
}
