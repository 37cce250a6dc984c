/*
 * Holds the values describing one driver, all passed in through the constructor, together with the
 * DriverControl it is paired with. Most fields are only read back. The driver name and the two
 * consistency group names can be changed afterwards, and a rename is also pushed into the paired
 * DriverControl. Equality and hashing use only the driver name, control class, sequence name,
 * session name and type, so two objects whose flags or counts differ still compare equal.
 */
package com.ibm.csm.server.db.objects;

import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;

public class DriverLocal {

	private String driverName;
	private String type;
	private boolean isShadowing;
	private String controlClass;
	private int numberOfPairs;
	private DriverControl cgInfo;
	private String sequenceName;
	private String sessionName;
	private boolean isDefined;
	private String timestamp;
	private boolean inUse;
	private String hwConsistencyGroupName;
	private String secondaryCGName;
	private boolean isNew;

	/**
	 * No argument is checked here. cgInfo must be non-null for getCgInfo and setDriverName, and
	 * the five identity fields must be non-null for equals and hashCode, which otherwise throw
	 * NullPointerException.
	 */
	public DriverLocal(String driverName, String type, boolean isShadowing, String controlClass, int numberOfPairs, DriverControl cgInfo, String sequenceName,
	                String sessionName, boolean isDefined, String timestamp, boolean inUse, String hwConsistencyGroupName, String secondaryCGName, boolean isNew) {
		this.driverName = driverName;
		this.type = type;
		this.isShadowing = isShadowing;
		this.controlClass = controlClass;
		this.numberOfPairs = numberOfPairs;
		this.cgInfo = cgInfo;
		this.sequenceName = sequenceName;
		this.sessionName = sessionName;
		this.isDefined = isDefined;
		this.timestamp = timestamp;
		this.inUse = inUse;
		this.hwConsistencyGroupName = hwConsistencyGroupName;
		this.secondaryCGName = secondaryCGName;
		this.isNew = isNew;
	}

	/**
	 * Re-links the DriverControl to this object on every call, so the caller can always reach back
	 * from it to this driver.
	 */
	public DriverControl getCgInfo() {
		cgInfo.setRefToDriverLocal(this);
		return cgInfo;
	}

	public String getControlClass() {
		return controlClass;
	}

	public String getDriverName() {
		return driverName;
	}

	/**
	 * A null or empty name is ignored and leaves both this object and cgInfo unchanged. Any other
	 * name updates both, so the two names stay the same.
	 */
	public void setDriverName(String newName) {
		if (newName != null && !"".equals(newName)) {
			this.driverName = newName;
			this.cgInfo.setDrivername(newName);
		}
	}

	public String getHwConsistencyGroupName() {
		return hwConsistencyGroupName;
	}

	/**
	 * Only an entry is logged, with the session, sequence and driver names for context; there is
	 * no matching exit log.
	 */
	public void setHwConsistencyGroupName(String cgName) {
		String METHOD = "setHwConsistencyGroupName";
		Log.entry(this, METHOD, "setting cgname for session " + this.getSessionName() + " and role pair " + this.getSequenceName() + 
					" to " + cgName + " for driver " + this.getDriverName());

		this.hwConsistencyGroupName = cgName;
	}

	public String getSecondaryCGName() {
		return secondaryCGName;
	}

	public void setSecondaryCGName(String secondaryCGName) {
		this.secondaryCGName = secondaryCGName;
	}

	public boolean isInUse() {
		return inUse;
	}

	public boolean isDefined() {
		return isDefined;
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean isShadowing() {
		return isShadowing;
	}

	public int getNumberOfPairs() {
		return numberOfPairs;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getType() {
		return type;
	}

	/**
	 * Built from the same five fields that equals compares, so equal objects always get equal hash
	 * codes; only driverName is multiplied by 31.
	 */
	@Override
	public int hashCode() {
		return 31 * driverName.hashCode() + controlClass.hashCode() + sequenceName.hashCode() + sessionName.hashCode() + type.hashCode();
	}

	/**
	 * Any other type, including null, gives false. Otherwise all five identity fields must match
	 * exactly, case included.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DriverLocal)) {
			return false;
		}

		DriverLocal that = (DriverLocal) o;

		if (this.driverName.equals(that.driverName) && this.controlClass.equals(that.controlClass) && this.sequenceName.equals(that.sequenceName)
		                && this.sessionName.equals(that.sessionName) && this.type.equals(that.type)) {
			return true;
		}

		return false;
	}

}
