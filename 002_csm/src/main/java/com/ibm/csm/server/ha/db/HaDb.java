package com.ibm.csm.server.ha.db;

import com.ibm.csm.server.ha.HaObject;

/**
 * A database command sent from the active to the standby server.
 */
public interface HaDb extends HaObject
{
	/**
	 * @return the statements to run, in order
	 */
	SqlStatement[] getSqlMsg();

	/**
	 * @return true if the statements are committed together
	 */
	boolean isTransaction();

	/**
	 * @param verbose true to list each statement
	 * @return a description of the command
	 */
	String toString(boolean verbose);
}
