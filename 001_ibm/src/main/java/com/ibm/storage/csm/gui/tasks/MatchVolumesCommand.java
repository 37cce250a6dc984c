/*
 * Builds a cached volume protection table from the volumes of the given storage systems or
 * subsystems that pass a wildcard filter. doWork turns the filter into a pattern with toPattern,
 * then reads all volumes of each element ID. It keeps those whose nickname or element ID matches,
 * as rows linked to their elements and preselected when protected. It caches the table under the
 * key and returns the key and row count as XML.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.Volume;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.servlet.table.VolumeProtectionTable;
import com.ibm.storage.csm.gui.util.ElementIdUtils;

import java.util.regex.Pattern;

/**
 * Reads the volumes of storage systems or subsystems whose name or id matches the filter (* any
 * text, ? one character; no filter matches all) into a volume protection table cached under the
 * key, a protected volume selected.
 */
public class MatchVolumesCommand extends Query {
	private final String[] elementIDs;
	private final String filter;
	private final String tableKey;

	public MatchVolumesCommand(String[] elementIDs, String filter, String tableKey) {
		this.elementIDs = elementIDs;
		this.filter = filter;
		this.tableKey = tableKey;
	}

	/**
	 * @return the pattern of a filter with the wildcards * and ?
	 */
	static Pattern toPattern(String filter) {
		StringBuilder regex = new StringBuilder();
		// A null or blank filter becomes "*", and the split yields one part per character. For
		// example, "ds*1?" gives d, s, .*, 1 and ., with the plain characters quoted so that regex
		// symbols in the filter stay literal.
		for (String part : (filter == null || filter.trim().isEmpty() ? "*" : filter.trim()).split("", -1)) {
			regex.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
		}
		// The pattern ignores case and is applied with matches(), so it must cover the whole name;
		// "ds*1?" matches "DS8K-1A" but not "DS8K-1AB".
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, filter);
		Pattern pattern = toPattern(filter);
		VolumeProtectionTable table = new VolumeProtectionTable(0, 7);
		for (String id : elementIDs) {
			// Subsystem IDs and storage system IDs are read the same way, told apart only by this
			// flag.
			ElementCatalogResult result = StorageDeviceHandler.getAllVolumes(id, ElementIdUtils.isSubsystemId(id));
			// A failed element adds its result and is skipped, so the other elements are still
			// read.
			if (!result.isSuccessful()) {
				addResult(result);
				continue;
			}
			for (Entity entity : result.getEntities()) {
				Element element = (Element) entity;
				// A missing nickname becomes empty, so the matcher gets no null and the first
				// column shows blank; "*" still matches it.
				String nickname = element.getNickname() == null ? "" : element.getNickname();
				if (!pattern.matcher(nickname).matches() && !pattern.matcher(element.getElementID()).matches()) {
					continue;
				}
				Volume volume = new Volume(element);
				// Seven values, one per column of the table built above, in this order.
				Row row = new Row(new String[] { nickname, element.getElementID(), String.valueOf(element.isZAttached()),
						volume.getVolumeType(), volume.getCapacity().localizedString(getUser().getLocale()), volume.getProtection(),
						volume.getSpaceEfficient() });
				row.setLinkedObject(element);
				// Protected volumes start selected, so the table shows the current protection.
				row.setSelected(element.isProtected());
				table.addRow(row);
			}
		}
		CachedTableManager.getInstance().insertCachedTable(tableKey, table);
		// Only the key and the row count are returned; the page reads the rows from the cache
		// under that key.
		setOutput("<result id=\"volumeProtection\" key=\"" + tableKey + "\" numRows=\"" + table.getNumRows() + "\" ></result>");
		logger.exit("doWork#" + taskId);
	}
}
