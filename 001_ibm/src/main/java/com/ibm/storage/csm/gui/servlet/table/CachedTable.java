package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A table the GUI keeps on the server (in the CachedTableManager, under its key) so the page can
 * page through it, sort it and select rows in it.
 */
public abstract class CachedTable {
	protected final List<Row> rows;
	protected final int numColumns;
	private String key;
	private Date lastUsedTime = new Date();
	private int currentSharedUsers = 0;

	/**
	 * @param numRows
	 *            the rows set later with setRow; addRow adds more
	 */
	public CachedTable(int numRows, int numColumns) {
		this.rows = new ArrayList<Row>(Collections.nCopies(numRows, (Row) null));
		this.numColumns = numColumns;
	}

	public synchronized void setRow(Row row, int index) {
		rows.set(index, row);
	}

	public synchronized void addRow(Row row) {
		rows.add(row);
	}

	public synchronized int getNumRows() {
		return rows.size();
	}

	/**
	 * Sorts the rows by the text of a column, then of a second one.
	 * 
	 * @param direction
	 *            1 or more for ascending, else descending
	 */
	public synchronized void sort(int primaryColumn, int secondaryColumn, int direction) {
		Comparator<Row> order = Comparator.comparing((Row r) -> r.getValue(primaryColumn), Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
				.thenComparing(r -> r.getValue(secondaryColumn), Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
		rows.removeAll(Collections.singleton((Row) null));
		rows.sort(direction > 0 ? order : order.reversed());
	}

	/**
	 * Sorts the table and gives the rows from start to stop (both counted from 0, stop included).
	 * 
	 * @param markedRow
	 *            the index of a row to mark, or -1
	 * @param client
	 *            the user the page is for
	 */
	public synchronized String getXML(int start, int stop, int primaryColumn, int secondaryColumn, int direction, int markedRow,
			ClientProcessor client) {
		sort(primaryColumn, secondaryColumn, direction);
		StringBuilder xml = new StringBuilder(XMLUtils.createOpenTag("table", new String[] { "key", key, "numRows",
				String.valueOf(rows.size()), "numColumns", String.valueOf(numColumns) }));
		for (int i = Math.max(start, 0); i <= stop && i < rows.size(); i++) {
			Row row = rows.get(i);
			xml.append(XMLUtils.createOpenTag("row", new String[] { "index", String.valueOf(i), "selected",
					String.valueOf(row.isSelected()), "disabled", String.valueOf(row.isDisabled()), "marked", String.valueOf(i == markedRow) }));
			for (int c = 0; c < row.getNumColumns(); c++) {
				xml.append(XMLUtils.createOpenTag("cell")).append(XMLUtils.escapeString(row.getValue(c))).append(XMLUtils.createCloseTag("cell"));
			}
			xml.append(XMLUtils.createCloseTag("row"));
		}
		return xml.append(XMLUtils.createCloseTag("table")).toString();
	}

	/**
	 * Selects or deselects the row at the index of the table's current order.
	 */
	public synchronized void setSelected(int index, boolean selected) {
		Row row = rows.get(index);
		if (row != null && !row.isDisabled()) {
			row.setSelected(selected);
		}
	}

	public synchronized Row[] getSelectedRows() {
		List<Row> selected = new ArrayList<Row>();
		for (Row row : rows) {
			if (row != null && row.isSelected()) {
				selected.add(row);
			}
		}
		return selected.toArray(new Row[selected.size()]);
	}

	public String getKey() {
		return key;
	}

	void setKey(String key) {
		this.key = key;
	}

	public Date getLastUsedTime() {
		return lastUsedTime;
	}

	public void setLastUsedTime(Date lastUsedTime) {
		this.lastUsedTime = lastUsedTime;
	}

	public int getCurrentSharedUsers() {
		return currentSharedUsers;
	}

	public void setCurrentSharedUsers(int currentSharedUsers) {
		this.currentSharedUsers = currentSharedUsers;
	}
}
