package com.ibm.storage.csm.gui.servlet.table;

/**
 * A row of a cached table: the text of each column, the model object it shows, and whether the
 * user selected it or may not select it.
 */
public class Row {
	private final String[] values;
	private Object linkedObject;
	private boolean selected = false;
	private boolean disabled = false;

	public Row(String[] values) {
		this.values = values;
	}

	public int getNumColumns() {
		return values.length;
	}

	public String getValue(int column) {
		return values[column];
	}

	public void setValue(int column, String value) {
		values[column] = value;
	}

	public Object getLinkedObject() {
		return linkedObject;
	}

	public void setLinkedObject(Object linkedObject) {
		this.linkedObject = linkedObject;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
