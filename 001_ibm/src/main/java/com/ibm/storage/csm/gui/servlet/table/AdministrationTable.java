package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.storage.csm.gui.util.EncodingUtils;
import com.ibm.storage.csm.system.User;

/**
 * The users with access to the server: name, role and classification; it follows the users the
 * UserHandler caches.
 */
public class AdministrationTable extends CacheObservingTable {

	public AdministrationTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}

	@Override
	protected Row rowFor(Object element) {
		User user = (User) element;
		Row row = new Row(new String[] { EncodingUtils.unicodeToAscii(user.getName()), user.getRole(), user.getClassification() + "" });
		row.setLinkedObject(user);
		return row;
	}
}
