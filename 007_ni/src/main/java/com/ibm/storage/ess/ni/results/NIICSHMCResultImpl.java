package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.resource.NIICS;
import com.ibm.storage.ess.ni.application.results.NIICSHMCResult;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;

/**
 * This class is used to represent a ics service address results from an 
 * HMC. It also holds the current HMC number.
 */
public class NIICSHMCResultImpl extends NIResultImpl
	implements NIICSHMCResult {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This is the array of the ICS IP addresses
	 */
	private NIICS [] ics;
	/** current HMC */
	private int hmc;
	private String hmcName;	
	
	/**
	 * This is the base constructor that initializes all of the member vaiables.
	 * 
	 * @param success
	 *            the success flag
	 * @param code
	 *            the error code
	 * @param ics
	 *            The array of ICS address
	 */
	public NIICSHMCResultImpl(boolean success, long code, NIICS [] ics) {
		super(success, code);
		this.ics = ics;
		// The HMC number is read from NISecurityUtil at construction time rather than passed in,
		// so it is fixed once the result is created.
		hmc = NISecurityUtil.getHMC();
		// No constructor takes a name, so getHMCName always returns the value set here.
		hmcName = "";
	}
	
	/**
	 * This is an accessor method for the ICS.
	 * 
	 * @return the ics array
	 */
	public NIICS [] getICS() {
		return ics;
	}

	public int getHMC() {
		return hmc;
	}

	public String getHMCName() {
		return hmcName;
	}
}
