package com.ibm.storage.csm.gui.servlet.table;

/**
 * The volumes a volume query found (nickname, id, z/OS attachment, type, capacity, protection,
 * space efficiency), whose protection the user may then set.
 */
public class VolumeQueryTable extends VolumeProtectionTable {

	public VolumeQueryTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}
}
