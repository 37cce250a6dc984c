package com.ibm.csm.server.hw.db;

import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.log.HWLog;

import java.sql.ResultSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Counts the hardware mappings that name a site location. Each device type's helper names its
 * mapping table (with a SITELOCATIONID column); the count covers the tables of every helper
 * created so far. Helpers of one class are equal.
 */
public abstract class SiteLocationHelper {

	private static final Set<String> mappingTables = new CopyOnWriteArraySet<String>();

	protected SiteLocationHelper() {
		mappingTables.add(getHardwareMappingTableName());
	}

	/**
	 * @return the schema-qualified table holding this device type's server location mappings
	 */
	protected abstract String getHardwareMappingTableName();

	/**
	 * @return the number of stored hardware mappings that use the site location
	 */
	public int getSiteLocationCount(ECDBCmdHandler db, int siteLocationID) {
		int count = 0;
		for (String table : mappingTables) {
			try {
				ResultSet rs = db.query("SELECT COUNT(*) FROM " + table + " WHERE SITELOCATIONID = ?",
						new Object[] { Integer.valueOf(siteLocationID) });
				try {
					if (rs.next()) {
						count += rs.getInt(1);
					}
				} finally {
					rs.close();
				}
			} catch (Exception e) {
				HWLog.log.exception(this, "getSiteLocationCount", e);
				throw new IllegalStateException("Unable to count site location mappings in " + table, e);
			}
		}
		return count;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
