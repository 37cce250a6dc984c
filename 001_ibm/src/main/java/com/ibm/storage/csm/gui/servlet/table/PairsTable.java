package com.ibm.storage.csm.gui.servlet.table;

/**
 * The copy pairs of a role pair of a session.
 */
public class PairsTable extends CachedTable {

	public PairsTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}
}
