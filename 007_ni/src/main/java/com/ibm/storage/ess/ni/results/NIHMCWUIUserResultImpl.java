package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.resource.NIWUIUser;
import com.ibm.storage.ess.ni.application.results.NIHMCWUIUserResult;

/**
 * This class implements the NIHMCWUIUserResult interface.
 *
 */
public class NIHMCWUIUserResultImpl extends NIResultImpl implements
		NIHMCWUIUserResult {
	
	private static final long serialVersionUID = 1L;
	
	private NIWUIUser[] wuiUsers;
	
	/**
	 * Creates a NIHMCWUIUserResult
	 * @param success The result
	 * @param code The return code
	 * @param wuiUsers The set of WUI Users for each HMC
	 */
	public NIHMCWUIUserResultImpl(boolean success, long code,
			NIWUIUser[] wuiUsers) {
		super(success, code);
		this.wuiUsers = wuiUsers;
	}

	/**
	 * Returns the array passed to the constructor, not a copy; it is null if null was passed.
	 */
	public NIWUIUser[] getWuiUser() {
		return wuiUsers;
	}

}
