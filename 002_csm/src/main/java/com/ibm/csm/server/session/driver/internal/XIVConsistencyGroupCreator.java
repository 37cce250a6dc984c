package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVConsistencyGroupResult;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;

/**
 * Creates the consistency group of one side of an XIV remote copy driver in the pool of that side.
 * The group is named after the session and the role, in the characters a group name may hold,
 * and is read back to learn the id the system gave it.
 */
public class XIVConsistencyGroupCreator {

	/** The longest name a consistency group may have. */
	static final int MAX_NAME_LENGTH = 63;

	private final DriverControl driver;
	private final IXIVHardwareClient hw;
	private final Element pool;
	private final String role;

	public XIVConsistencyGroupCreator(DriverControl driver, IXIVHardwareClient hw, Element pool, String role) {
		this.driver = driver;
		this.hw = hw;
		this.pool = pool;
		this.role = role;
	}

	/** @return the name of the group: session_role */
	String getGroupName() {
		String name = (driver.getSessionName() + "_" + role).replaceAll("[^A-Za-z0-9_\\-.]", "_");
		return name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
	}

	/**
	 * @return the created group, or the failure of the create or of the query that follows it
	 */
	public XIVConsistencyGroupResult createConsistencyGroup() {
		final String METHOD = "createConsistencyGroup";
		String serial = XIVElementHelper.getSerialNumberFromID(pool.getElementID());
		XIVConsistencyGroup group = new XIVConsistencyGroup(serial, null, getGroupName());
		Log.entry(this, METHOD, group + " in pool " + pool.getNickname());
		CommandResult created = hw.createConsistencyGroup(group, pool.getNickname());
		if (!created.isSuccessful()) {
			Log.exit(this, METHOD, created);
			return new XIVConsistencyGroupResult(created.getMsgKey(), created.getInserts());
		}
		QueryConsistencyGroupResult query = hw.queryConsistencyGroup(group);
		if (!query.isSuccessful()) {
			Log.exit(this, METHOD, query);
			return new XIVConsistencyGroupResult(query.getMsgKey(), query.getInserts());
		}
		XIVConsistencyGroup hwGroup = (XIVConsistencyGroup) query.getTheConsistencyGroup();
		Log.exit(this, METHOD, hwGroup);
		return new XIVConsistencyGroupResult(hwGroup);
	}
}
