package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.csm.common.Element;

/**
 * Volumes whose protection the user sets: a selected row is a volume to protect.
 */
public class VolumeProtectionTable extends CachedTable {
	private String[] volumeStrings = new String[0];
	private boolean[] selection = new boolean[0];

	public VolumeProtectionTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}

	/**
	 * Takes the volume ids and selections of the rows as they are now, in the same order.
	 */
	public synchronized void updateAllVolumeStrings() {
		rows.removeIf(row -> row == null);
		volumeStrings = new String[rows.size()];
		selection = new boolean[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			volumeStrings[i] = ((Element) rows.get(i).getLinkedObject()).getElementID();
			selection[i] = rows.get(i).isSelected();
		}
	}

	public synchronized String[] getAllVolumeStrings() {
		return volumeStrings;
	}

	/**
	 * @return for each volume of getAllVolumeStrings, whether to protect it
	 */
	public synchronized boolean[] getAllVolumeSelectionArray() {
		return selection;
	}
}
