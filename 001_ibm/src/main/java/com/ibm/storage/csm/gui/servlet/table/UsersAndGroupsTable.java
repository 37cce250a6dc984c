package com.ibm.storage.csm.gui.servlet.table;

/**
 * The users and groups a user may be given access to.
 */
public class UsersAndGroupsTable extends CachedTable {

	public UsersAndGroupsTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}
}
