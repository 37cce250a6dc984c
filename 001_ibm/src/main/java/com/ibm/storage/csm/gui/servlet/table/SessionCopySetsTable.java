package com.ibm.storage.csm.gui.servlet.table;

/**
 * The copy sets of a session, one column per role (and one for the capacity when the session has
 * a single role).
 */
public class SessionCopySetsTable extends CachedTable {
	private final boolean hasCapacityColumn;

	public SessionCopySetsTable(int numRows, int numColumns, boolean hasCapacityColumn) {
		super(numRows, numColumns);
		this.hasCapacityColumn = hasCapacityColumn;
	}

	public boolean hasCapacityColumn() {
		return hasCapacityColumn;
	}
}
