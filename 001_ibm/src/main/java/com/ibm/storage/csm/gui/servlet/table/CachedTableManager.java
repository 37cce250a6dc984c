package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.storage.csm.gui.servlet.AbstractRequestHandler;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The tables the GUI keeps for its pages, by key, and the request handler (cachedTableRequest)
 * through which a page reads a range of a table, sorted, and selects rows in it.
 */
public class CachedTableManager extends AbstractRequestHandler {
	private static final CachedTableManager instance = new CachedTableManager();

	private final Map<String, CachedTable> tables = new ConcurrentHashMap<String, CachedTable>();

	private CachedTableManager() {
	}

	public static CachedTableManager getInstance() {
		return instance;
	}

	/**
	 * Keeps the table under the key, replacing any table of that key.
	 */
	public void insertCachedTable(String key, CachedTable table) {
		table.setKey(key);
		tables.put(key, table);
	}

	/**
	 * @return the table of the key, or null
	 */
	public CachedTable getCachedTable(String key) {
		CachedTable table = key == null ? null : tables.get(key);
		if (table != null) {
			table.setLastUsedTime(new Date());
		}
		return table;
	}

	public void deleteTable(CachedTable table) {
		tables.remove(table.getKey(), table);
	}

	/**
	 * @return the tables whose keys match the regular expression
	 */
	public CachedTable[] getTables(String keyPattern) {
		Pattern p = Pattern.compile(keyPattern);
		List<CachedTable> found = new ArrayList<CachedTable>();
		for (Map.Entry<String, CachedTable> e : tables.entrySet()) {
			if (p.matcher(e.getKey()).matches()) {
				found.add(e.getValue());
			}
		}
		return found.toArray(new CachedTable[found.size()]);
	}

	/**
	 * Request parameters: key (the table), start and stop (the rows to give), primSortCol,
	 * secSortCol, sortDir (1 ascending), and optionally select and deselect (comma-separated row
	 * indexes).
	 */
	public String cachedTableRequest(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
			Hashtable<String, String> inserts) throws Exception {
		String key = getArg(parms, "key");
		if (key == null) {
			return getErrorMessage("IWNG5018E", null, client, "cachedTableRequest()");
		}
		CachedTable table = getCachedTable(key);
		if (table == null) {
			return getErrorMessage("IWNG6014E", null, client, "cachedTableRequest()");
		}
		int primary = intArg(parms, "primSortCol", 0);
		int secondary = intArg(parms, "secSortCol", primary);
		int direction = intArg(parms, "sortDir", 1);
		synchronized (table) {
			table.sort(primary, secondary, direction);
			select(table, getArg(parms, "select"), true);
			select(table, getArg(parms, "deselect"), false);
			inserts.put("${data}", table.getXML(intArg(parms, "start", 0), intArg(parms, "stop", table.getNumRows() - 1),
					primary, secondary, direction, -1, client));
		}
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	private static void select(CachedTable table, String indexes, boolean selected) {
		if (indexes != null) {
			for (String index : indexes.split(",")) {
				table.setSelected(Integer.parseInt(index.trim()), selected);
			}
		}
	}

	private static int intArg(Map<String, String[]> parms, String name, int defaultValue) {
		String value = getArg(parms, name);
		return value == null ? defaultValue : Integer.parseInt(value);
	}
}
