package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIInternalHMCNetworkAddressResult;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * This class is used to represent a network address result. This includes the
 * HMCnum so that the client knows which hmcInfo these are. And the network
 * address info for a single HMC.
 */
public class NIInternalHMCNetworkAddressResultImpl extends NIResultImpl
		implements NIInternalHMCNetworkAddressResult, Serializable {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This constructor leaves hmc at 0, both addresses null and both states false. toString then
	 * shows HMC0 and null addresses.
	 */
	public NIInternalHMCNetworkAddressResultImpl(boolean success, long code) {
		super(success, code);
	}

	/**
	 * This result holds the HMC number, primaryIp and secondaryIp
	 * 
	 * @param success
	 * @param code
	 * @param hmcNum
	 * @param primaryIp
	 * @param secondaryIp
	 * @param primaryState
	 * @param secondaryState
	 */
	public NIInternalHMCNetworkAddressResultImpl(boolean success, long code,
			int hmcNum, InetAddress primaryIp, InetAddress secondaryIp, boolean primaryState, boolean secondaryState) {
		super(success, code);

		this.hmc = hmcNum;
		this.primaryIp = primaryIp;
		this.secondaryIp = secondaryIp;
		this.primaryState = primaryState;
		this.secondaryState = secondaryState;
	}

	public int getHMCNum() {
		return this.hmc;
	}

	public InetAddress getPrimaryIP() {
		return this.primaryIp;
	}

	public InetAddress getSecondaryIP() {
		return this.secondaryIp;
	}
	
	/**
	 * Returns primaryState; isSecondaryEssOnline returns secondaryState.
	 */
	public boolean isEssOnline() {
		return this.primaryState;
	}
	
	public boolean isSecondaryEssOnline() {
		return this.secondaryState;
	}

	public String toString() {
		return "NIInternalHMCNetworkAddressResult: [HMC" + this.hmc
				+ ", primaryIp: " + this.primaryIp
				+ ", secondaryIp: " + this.secondaryIp 
				+ ", isPrimaryIpOnline: " + this.primaryState
				+ ", isSecondaryIpOnline: " + this.secondaryState + "]";
	}

	/**
	 * These fields are declared after the methods, which Java allows. They keep their default
	 * values unless the seven-argument constructor sets them.
	 */
	private int hmc;

	private InetAddress primaryIp;

	private InetAddress secondaryIp;
	
	private boolean primaryState;
	
	private boolean secondaryState;

}
