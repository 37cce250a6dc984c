package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The copy sets the add copy sets wizard matched, one column per role; those selected are added.
 */
public class AddCopySetTable extends CachedTable {

	public AddCopySetTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}

	/**
	 * @return an empty row for the copy set, linked to it
	 */
	public Row createRow(CopySet copySet) {
		String[] values = new String[numColumns];
		Arrays.fill(values, "");
		Row row = new Row(values);
		row.setLinkedObject(copySet);
		return row;
	}

	public synchronized CopySet[] getSelectedCopySets() {
		List<CopySet> copySets = new ArrayList<CopySet>();
		for (Row row : getSelectedRows()) {
			copySets.add((CopySet) row.getLinkedObject());
		}
		return copySets.toArray(new CopySet[copySets.size()]);
	}

	/**
	 * @return true when a copy set of the table holds the volume
	 */
	public synchronized boolean isVolumeInTable(String volumeId) {
		for (Row row : rows) {
			if (row != null && row.getLinkedObject() instanceof CopySet) {
				for (Element element : ((CopySet) row.getLinkedObject()).getElements()) {
					if (volumeId.equals(element.getElementID())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
