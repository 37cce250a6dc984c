package com.ibm.storage.csm.gui.servlet.table;

/**
 * A cached table that follows the GUI cache: each row shows a cached object, and the table
 * changes as those objects are added, replaced or removed.
 */
public abstract class CacheObservingTable extends CachedTable {

	public CacheObservingTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}

	/**
	 * @return the row that shows the object, linked to it
	 */
	protected abstract Row rowFor(Object element);

	public synchronized void itemAddedHandler(Object element) {
		addRow(rowFor(element));
	}

	public synchronized void itemRemovedHandler(Object element) {
		rows.removeIf(row -> row != null && element.equals(row.getLinkedObject()));
	}

	/**
	 * The row of the previous object shows the current one, and stays selected if it was.
	 */
	public synchronized void itemReplacedHandler(Object previous, Object current) {
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			if (row != null && previous.equals(row.getLinkedObject())) {
				Row replacement = rowFor(current);
				replacement.setSelected(row.isSelected());
				rows.set(i, replacement);
				return;
			}
		}
		itemAddedHandler(current);
	}
}
