package com.ibm.csm.common.topology;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.results.query.SystemRole;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A storage system at a site, in the role a session gives it.
 */
public class SiteBoxInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String boxLocation;
	private final String thisBoxSystem;
	private final String role;

	public SiteBoxInfo(SystemRole systemRole, SiteLocation siteLocation) {
		this.boxLocation = siteLocation == null ? null : siteLocation.getSiteLocationName();
		this.thisBoxSystem = systemRole == null ? null : systemRole.getSystemName();
		this.role = systemRole == null ? null : systemRole.getRole();
	}

	/** The name of the site. */
	public String getBoxLocation() {
		return boxLocation;
	}

	/** The name of the storage system. */
	public String getThisBoxSystem() {
		return thisBoxSystem;
	}

	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("boxLocation", boxLocation);
		map.put("boxSystem", thisBoxSystem);
		map.put("role", role);
		return map;
	}

	/** Equal when at the same site with the same system; the role does not count. */
	@Override
	public boolean equals(Object o) {
		return o instanceof SiteBoxInfo && Objects.equals(boxLocation, ((SiteBoxInfo) o).boxLocation)
			&& Objects.equals(thisBoxSystem, ((SiteBoxInfo) o).thisBoxSystem);
	}

	@Override
	public int hashCode() {
		return Objects.hash(boxLocation, thisBoxSystem);
	}

	@Override
	public String toString() {
		return boxLocation + ":" + thisBoxSystem;
	}
}
