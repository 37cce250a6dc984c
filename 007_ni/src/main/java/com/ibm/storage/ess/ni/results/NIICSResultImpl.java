package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.resource.NIICS;
import com.ibm.storage.ess.ni.application.results.NIICSResult;

/**
 * This class is used to represent a ics service address results from an 
 * HMC
 */
public class NIICSResultImpl extends NIResultImpl
	implements NIICSResult {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	/** True if peer HMC exists
	 */
	private boolean peerExists;
	/** True if peer was successful
	 */
	private boolean peerSuccess;
	/** the peer error code if (peerSuccess == false)
	 */
	private int peerCode;
	/** The peer HMC number */
	private int peerHMC;

	
	/**
	 * This is the array of the ICS IP addresses
	 */
	private NIICS [] ics;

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
	public NIICSResultImpl(boolean success, long code, NIICS [] ics) {
		super(success, code);
		this.ics = ics;
		// With no peer, peerSuccess is false and peerCode and peerHMC hold fixed defaults, with
		// peerHMC at -1. Check peerExists() before reading any peer field.
		peerExists = false;
		peerSuccess = false;
		peerCode = -1099694075;
		peerHMC = -1;
	}
	
	/**
	 * This constructor includes peer data in the message
	 * 
	 * @param success
	 *            the success flag
	 * @param peerSuccess boolean flag ready by this HMC for accuracy of peer
	 * @param peerCode  the error code indicating the error sent here from the peer HMC
	 * @param peerHMC  the peer HMC of this message
	 * @param code
	 *            the error code for this HMC
	 * @param ics
	 *            The array of ICS address
	 */
	public NIICSResultImpl(boolean success, long code, NIICS [] ics,
			boolean peerSuccess, int peerCode, int peerHMC) {
		super(success, code);
		this.ics = ics;
		// This constructor always marks the peer as present, even when peerSuccess is false.
		peerExists = true;
		this.peerSuccess = peerSuccess;
		this.peerCode = peerCode;
		this.peerHMC = peerHMC;
	}
	
	/**
	 * @return the peerSuccess
	 */
	public boolean isPeerSuccessful() {
		return peerSuccess;
	}

	/**
	 * @return the peerExists
	 */
	public boolean peerExists() {
		return peerExists;
	}

	/**
	 * @return the peerCode
	 */
	public int getPeerCode() {
		// Meaningful only when peerExists() is true; otherwise it returns the fixed default set by
		// the three-argument constructor.
		return peerCode;
	}

	/**
	 * @return the peerHMC
	 */
	public int getPeerHMC() {
		return peerHMC;
	}

	/**
	 * This is an accessor method for the ICS.
	 * 
	 * @return the ics array
	 */
	public NIICS [] getICS() {
		return ics;
	}

}
