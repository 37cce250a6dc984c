package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.csm.common.CopySet;

/**
 * The copy sets of a session to choose from for removal.
 */
public class RemoveCopySetsTable extends CachedTable {

	public RemoveCopySetsTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}

	/**
	 * @return the ids of the copy sets selected
	 */
	public synchronized String[] getSelectedCopySetIds() {
		Row[] selected = getSelectedRows();
		String[] ids = new String[selected.length];
		for (int i = 0; i < selected.length; i++) {
			ids[i] = ((CopySet) selected[i].getLinkedObject()).getCopySetID();
		}
		return ids;
	}
}
