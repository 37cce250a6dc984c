package com.ibm.storage.csm.gui.servlet.table;

/**
 * The sessions, to choose those a user may operate.
 */
public class AllSessionsTable extends CachedTable {

	public AllSessionsTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}
}
