package com.ibm.replication.hw.xiv.mirroring;

/**
 * High-availability mirror for a consistency group. Both group names are required and checked when
 * the object is built.
 */
public class ConsistencyGroupHaMirror extends Mirror {

	// class fields
	private String cgName = null;
	private String slaveCgName = null;
	private boolean multisite = false;

	/**
	 * Construct a mirror object with the given target name, consistency group
	 * name and slave consistency group name.
	 * 
	 * @param targetName
	 * @param cgName
	 * @param slaveCgName
	 * @param multisite
	 */
	public ConsistencyGroupHaMirror(final String targetName, final String cgName, final String slaveCgName, boolean multisite) {
		super(targetName);
		this.cgName = cgName;
		this.slaveCgName = slaveCgName;
		this.multisite = multisite;
		// Runs after all fields are assigned, because the check reads the fields rather than the
		// arguments.
		this.CheckParameters();
	}

	private void CheckParameters() {
		if ((cgName == null) || ("".equals(cgName))) {
			throw new IllegalArgumentException("Consistency Group name must not be null or empty");
		}
		if ((slaveCgName == null) || ("".equals(slaveCgName))) {
			throw new IllegalArgumentException("Slave Consistency Group name must not be null or empty");
		}
	}

	public String getCgName() {
		return cgName;
	}

	public String getSlaveCgName() {
		return slaveCgName;
	}
	
	/**
	 * Returns "yes" or "no" instead of a boolean. CreateHaCommand sends part_of_multisite only
	 * when this is "yes".
	 */
	public String getMultisite() {
		return multisite ? "yes" : "no";
	}
}
