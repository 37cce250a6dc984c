/*
 * Names integer codes for the outcome and state of a PPRC path; the interface declares only
 * constants. The codes are not contiguous: 11 to 13 and 20 to 251 have no name here.
 */
package com.ibm.ess.api.client.essni;

public interface NIPPRCPathStatusWrapper {
	public final static int INVALID = -1;
	public final static int PLACE_HOLDER_PATH = 0;
	public final static int SUCCESS = 1;
	public final static int FAILED = 2;
	public final static int PATH_STATE_TIMEOUT = 3;
	public final static int PATH_STATE_PRIMARY_NO_RESOURCES = 4;
	public final static int PATH_STATE_SECONDARY_NO_RESOURCES = 5;
	public final static int PATH_STATE_SECONDARY_MISMATCH = 6;
	public final static int PATH_STATE_SECONDARY_SS_MISMATCH = 7;
	/**
	 * This is an alias of FAILED, so a value of 2 cannot tell the two apart. A switch cannot list
	 * both as separate case labels, because Java rejects duplicate constant labels.
	 */
	public final static int PATH_STATE_ESCON_INITIALIZATION_FAILED = NIPPRCPathStatusWrapper.FAILED;
	public final static int PATH_STATE_ESCON_LINK_OFFLINE = 8;
	public final static int PATH_STATE_RETRY = 9;
	public final static int PATH_STATE_CONFIGURATION_ERROR = 10;
	public final static int PATH_STATE_FCP_DOWN = 14;
	public final static int PATH_STATE_FCP_RETRY_EXCEEDED = 15;
	public final static int PATH_STATE_FCP_SECONDARY_NOT_PPRC_CAPABLE = 16;
	public final static int PATH_STATE_FCP_SECONDARY_UNAVAILABLE = 17;
	public final static int PATH_STATE_FCP_PRIMARY_LOGIN_EXCEEDED = 18;
	public final static int PATH_STATE_FCP_SECONDARY_LOGIN_EXCEEDED = 19;
	/**
	 * The top four values, 252 to 255, sit apart from the low range of path states.
	 */
	public final static int PATH_REMOVED_HIGH_FAILURE_RATE = 252;
	public final static int PATH_DEGRADED_HIGH_FAILURE_RATE = 253;
	public final static int PATH_STATE_FCP_NOT_PROPERLY_CONFIGURED = 254;
	public final static int PATH_STATE_ESCON_CHANNEL_DIRECTION = 255;
}
