package com.ibm.csm.server.session;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class for facilitating caching of Hyperswap specific information for a HyperSwap Session.
 */
public class ZOSHyperswapContext {
	private final String sessionName;
	private final String sequenceName;

	/**
	 * Only retryLoad is atomic. These plain fields are reliably seen across threads only when
	 * callers hold directionLock while reading and writing them, and this class never takes that
	 * lock itself.
	 */
	private boolean cachedHyperswapDirection;
	private final Object directionLock = new Object();
	private boolean isCachedHyperSwapDirectionValid = false;
	private boolean hasLockDuringLoad = false;
	/**
	 * Starts true, while the validity and lock flags start false.
	 */
	private AtomicBoolean retryLoad = new AtomicBoolean(true);

	protected ZOSHyperswapContext(String sessionName, String sequenceName) {
		super();
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
	}

	/**
	 * Returns the cached value whether or not it has been marked valid.
	 */
	public boolean isHyperswapDirection() {
		return cachedHyperswapDirection;
	}

	public void setCachedHyperswapDirection(boolean cachedHyperswapDirection) {
		this.cachedHyperswapDirection = cachedHyperswapDirection;
	}

	public Object getDirectionLock() {
		return directionLock;
	}

	public String getSessionName() {
		return sessionName;
	}

	public boolean isCachedHyperSwapDirectionValid() {
		return isCachedHyperSwapDirectionValid;
	}

	public void setCachedHyperSwapDirectionValid(boolean isCachedHyperSwapDirectionValid) {
		this.isCachedHyperSwapDirectionValid = isCachedHyperSwapDirectionValid;
	}

	public void setHasLockDuringLoad(boolean hasLockDuringLoad){
		this.hasLockDuringLoad = hasLockDuringLoad;
	}

	public boolean hasLockDuringLoad(){
		return hasLockDuringLoad;
	}

	public boolean isRetryLoad() {
		return retryLoad.get();
	}

	public void setRetryLoad(boolean retryLoad) {
		this.retryLoad.set(retryLoad);
	}

	/**
	 * @param stateMgr
	 * @return ZOSID
	 */
	public ZOSID getZOSID(StateMgr stateMgr){
		// The connection is looked up on every call rather than cached, and a missing connection
		// gives null.
		IZOSConnectionMonitor monitor = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName, stateMgr, sequenceName);
		if( null != monitor) {
			return monitor.getID();
		}else {
			RMLog.log.debug( this, "getZOSID(StateMgr)", "monitor was null for session: " + sessionName);
		}
		return null;
	}

	/**
	 * Looks up the state manager of this session and finds its z/OS connection.
	 * @return ZOSID the z/OS id for this pair's intended connection, or null if there is no connection.
	 */
	public ZOSID getZOSID(){
		// Resolves the state manager from the session name each time, then follows the same lookup
		// as getZOSID(StateMgr).
		StateMgr stateMgr = CSM.getCSM().getSessionManager().getSessionStateMgr(this.sessionName);
		IZOSConnectionMonitor monitor = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName, stateMgr, sequenceName);
		if( null != monitor) {
			return monitor.getID();
		}else {
			RMLog.log.debug( this, "getZOSID", "monitor was null for session: " + sessionName);
		}
		//in this case we are returning null because we can't produce a ZOSID
		return null;
	}

	public String getSequenceName() {
		return sequenceName;
	}
}
