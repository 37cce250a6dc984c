package com.ibm.csm.server.ha.db;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One SQL statement and the values of its parameters, as run on the standby server.
 */
public class SqlStatement implements Serializable
{
	private static final long serialVersionUID = 7029348576120034L;

	private final String sqlString;
	private final Object[] objArr;

	public SqlStatement(String sqlString, Object[] objArr)
	{
		this.sqlString = sqlString;
		this.objArr = objArr;
	}

	public final String getSqlString()
	{
		return sqlString;
	}

	public final Object[] getObjArr()
	{
		return objArr;
	}

	public String toString()
	{
		return sqlString + (objArr == null ? "" : " " + Arrays.asList(objArr));
	}
}
