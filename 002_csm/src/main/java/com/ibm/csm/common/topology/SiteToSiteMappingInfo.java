package com.ibm.csm.common.topology;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The LSS mappings between sites: source site to target site to the mappings between them.
 */
public class SiteToSiteMappingInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<String, HashMap<String, List<LSSMappingInfo>>> mappings;

	public SiteToSiteMappingInfo() {
		this(new HashMap<String, HashMap<String, List<LSSMappingInfo>>>());
	}

	public SiteToSiteMappingInfo(HashMap<String, HashMap<String, List<LSSMappingInfo>>> mappings) {
		this.mappings = mappings;
	}

	public void clear() {
		mappings.clear();
	}

	/**
	 * The mappings from the source site to the target site; a null site matches every site.
	 * @return the mappings, or null when none match
	 */
	public List<LSSMappingInfo> getLSSMappings(String sourceSite, String targetSite) {
		List<LSSMappingInfo> found = null;
		for (Map.Entry<String, HashMap<String, List<LSSMappingInfo>>> source : mappings.entrySet()) {
			if (sourceSite != null && !sourceSite.equals(source.getKey())) {
				continue;
			}
			for (Map.Entry<String, List<LSSMappingInfo>> target : source.getValue().entrySet()) {
				if (targetSite != null && !targetSite.equals(target.getKey())) {
					continue;
				}
				if (found == null) {
					found = new ArrayList<LSSMappingInfo>();
				}
				found.addAll(target.getValue());
			}
		}
		return found;
	}

	@Override
	public String toString() {
		return mappings.toString();
	}
}
