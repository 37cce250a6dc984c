package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.ess.api.client.hyperswap.HSRPPathElement;
import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;
import com.ibm.ess.api.client.zos.ip.ConnectionStatusListener;
import com.ibm.ess.api.client.zos.ip.ZOSID;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/** A FICON connection to an LPAR, used for Openswap.
 * 
 */
public class ZOSFICONConnection extends ZOSConnection implements ConnectionStatusListener {
	
	/** 	
	 * hashtable key - element id
	 * hashtable value - ConnectionStatus
	 */
	private final Hashtable<String, ConnectionStatus> storageSystemsConnected = new Hashtable<String, ConnectionStatus>();
	
	private final ZOSID zosID;
	
	/**
	 * Lock held by setLSSStatus while it updates storageSystemsConnected and
	 * elementCount, the number of entries in storageSystemsConnected.
	 * <p>Only setLSSStatus, removeConnection and removeConnections adjust the count.
	 */
	private Object pathLock = new Object();
	/**
	 * Kept equal to the size of storageSystemsConnected, which the assert in setLSSStatus checks.
	 * Changes made directly through getStorageSystemsConnected bypass this count.
	 */
	protected int elementCount = 0;

	/**
	 * Constructor
	 * @param zosIDIn
	 */
	public ZOSFICONConnection(ZOSID zosIDIn) { 
		// The descriptor is looked up in a static helper because it must exist before the
		// superclass constructor runs. It is null if the lookup fails.
		super(findConnectionDescriptor(zosIDIn));
		this.zosID = zosIDIn;
	}
		
	public ZOSID getZosID() {
		return zosID;
	}	
	
	/**
	 * Sets the current status of the LSS
	 * @param pathElement
	 */
	public void setLSSStatus(HSRPPathElement pathElement) {
		final String METHOD = "setLSSStatus(HSRPPathElement)";
		
		// Mock settings from the path pinger are copied onto the element before isLssAttached is
		// read below.
		if (null != ZOSHyperswapManager.getInstance().getPathPinger()) {
			boolean useMockValues = ZOSHyperswapManager.getInstance().getPathPinger().isUseMockValue();
			pathElement.setUseMock(useMockValues);
		}
		String elementID = pathElement.getTokenNedObject().getElementID();
		ConnectionStatus currentStatus, oldStatus;
		if (false == pathElement.isLssAttached()) {
			currentStatus = ConnectionStatus.Degraded;
		} else {
			currentStatus = ConnectionStatus.Connected;
		}
		synchronized (pathLock) {
			// put returns the previous status, which is null the first time an element is seen.
			oldStatus = getStorageSystemsConnected().put(elementID, currentStatus);
			// Increase the number of connected storage systems
			if(null ==  oldStatus) {
				// On first sight, a Connected element is set to null so it matches the null old
				// status and raises no event. A Degraded element still raises one.
				currentStatus = (ConnectionStatus.Degraded == currentStatus) ? currentStatus : null;
				elementCount++;
			}
			// Check if the state needs to be changed
			if(currentStatus != oldStatus) {
				// Runs while pathLock is held, so the event, status update and synchronous
				// configuration refresh in throwEvent all happen under the lock.
				if (!connectionStatusChanged(pathElement)) {
					// Restore the previous entry so the change is raised again on the next update.
					if (null == oldStatus) {
						getStorageSystemsConnected().remove(elementID);
						elementCount--;
					} else {
						getStorageSystemsConnected().put(elementID, oldStatus);
					}
				}
			}
		}
		// Only checked when assertions are enabled.
		assert( elementCount == getStorageSystemsConnected().size());
		Log.debug(this, METHOD, "updated element " + elementID + " to table, connection status: " 
					+ (null == oldStatus ? "null" : oldStatus.getState()));
	}
	
	/** 
	 * Remove the HSRP path keyed by pathElement
	 * @param pathElement
	 * @return True if the removal was successful
	 */
	public boolean removeConnection(HSRPPathElement pathElement) {
		final String METHOD = "removeConnection(HSRPPathElement pathElement)";
		String elementID = pathElement.getTokenNedObject().getElementID();
		ConnectionStatus removed = getStorageSystemsConnected().remove(elementID);
		Log.debug(this, METHOD, "removed element " + elementID + " from the hashtable with connection status: "
								+ (null == removed ? "null" : removed.getState()));
		// An unknown element leaves the count unchanged and returns false.
		if(null != removed) {
			elementCount--;
			return true;
		}
		return false;
	}
	
	
	/**
	 * Removes all of the paths currently in the hashtable and clear LSS counts
	 */
	public void removeConnections() {
		final String METHOD = "removeConnections()";
		Log.debug(this, METHOD, "removed all elements ");
		elementCount=0;
		getStorageSystemsConnected().clear();
	}
	
	/**
	 * Only logs the reason; status changes are driven per path element.
	 */
	public void connectionStatusChanged(ConnectionErrorReason reason) {
		final String METHOD = "connectionStatusChanged()";
		Log.entry(this, METHOD, "reason " + reason);
	}
	
	/**
	 * Changes the status based on the reason for the object.
	 * @param pathElement
	 * @return true if the event was thrown, false if it failed
	 */
	private boolean connectionStatusChanged(HSRPPathElement pathElement) {
		final String METHOD = "connectionStatusChanged(HSRPPathElement, boolean)";
		try {
			throwEvent(pathElement);
			
			// throwEvent has just set the connection to Connected for this attached element. If
			// any other element is still Degraded, the overall status goes back to Degraded.
			if(pathElement.isLssAttached() && getStorageSystemsConnected().containsValue(ConnectionStatus.Degraded)) {
				super.setStatus(ConnectionStatus.Degraded, new ConnectionException("IWNR7046I"));
			}
			return true;
			
		} catch (UnsupportedEncodingException e) {
			Log.exception(this, METHOD, e);
		} catch (IllegalArgumentException e) {
			Log.exception(this, METHOD, e);
		}
		return false;
	}
	
	/**
	 * Build the SSC and pass the proper error to the server.
	 * @param hsrpPathElement
	 * @throws UnsupportedEncodingException
	 * @throws IllegalArgumentException
	 */
	public void throwEvent(HSRPPathElement hsrpPathElement) throws UnsupportedEncodingException, IllegalArgumentException{
		final String METHOD = "throwEvent(HSRPPathElement hsrpPathElement)";
		Log.entry(this, METHOD);
		DeviceBoxEvent dbe = null;
		// Build a DeviceBox event based on the HSRPPathElement that was passed into this method.
		if (null != hsrpPathElement) {
			ESSVolumeIdentification essVolID = new ESSVolumeIdentification(
					 hsrpPathElement.getTokenNedObject().getBoxName(), hsrpPathElement.getTokenNedObject().getLss(),
					 hsrpPathElement.getTokenNedObject().getCca());
			String type = essVolID.getStorageType();
			String bus = hsrpPathElement.getDetachedPaths();
			String name = essVolID.getLSSId();
			String location = "ZOS";
			String hsrpFlags = Integer.toHexString(hsrpPathElement.getFlags());
			Log.debug(this, METHOD, "Throwing event hsrpFlags " + hsrpFlags + ". Is LSS attached "
					+ hsrpPathElement.isLssAttached()+" for device "+ name + " essvolid "+essVolID );
			if (false == hsrpPathElement.isLssAttached()) {
				// Flag the LSS and its paths as not available
				dbe = new DeviceBoxEvent(18,
						type, name, bus, location, DeviceBoxEvent.Caller.UNKNOWN);
				// The same reason code is passed to both the status conversion and the exception
				// builder, so the status and the logged message agree.
				super.setStatus(convertConnectionErrorReason(ConnectionErrorReason.fromInt(0x9)),
						buildConnectionException(ConnectionErrorReason.fromInt(0x9), name, bus,
								hsrpPathElement.getFlags(), dbe),
						new DeviceBoxBulkEvent(new DeviceBoxEvent [] { dbe }));
					
			} else {
				resetMsgPosts(); 
				
				dbe = new DeviceBoxEvent(19,
						type, name, bus, location, DeviceBoxEvent.Caller.UNKNOWN);
				int flags = hsrpPathElement.getFlags();
				super.setStatus(convertConnectionErrorReason(ConnectionErrorReason.fromInt(0xa)),
						buildConnectionException(ConnectionErrorReason.fromInt(0xa), name, bus, flags, dbe),
						new DeviceBoxBulkEvent(new DeviceBoxEvent [] { dbe }));
				if (null != CSM.getEssHwMgr()) {
					// The refresh is synchronous and blocks this caller until it completes.
					CSM.getEssHwMgr().refreshStorageSystemConfigSynchronous(HWLayerUtils.essNameToBoxName(essVolID.getBoxName()));
				}			
			}
		} else {
			Log.debug(this, METHOD, "hsrpPathElement was null.");
		}
		// Runs for attached, detached and null elements alike.
		if (null != CSM.getEssHwMgr()) {
			CSM.getEssHwMgr().queryHardwareMappingLowImpact();
		}	
		Log.exit(this, METHOD);
	}
	
	/**
	 * Based on the state create a new ConnectionException
	 * @param state
	 * @param bus - location of the lss
	 * @param name - name of the lss
	 * @param flags - hsrpflags numeric value
	 * @param dbe - a DeviceBoxEvent used to set the timestamp of the message 
	 * @return a new ConnectionException based on the state
	 */
	protected ConnectionException buildConnectionException(ConnectionErrorReason state, 
					String name, String bus, int flags, DeviceBoxEvent dbe) {
		return buildConnectionException(state, name, bus, flags, dbe, true);
	}
	
	/**
	 * Based on the state create a new ConnectionException, optionally logging
	 * the matching message.
	 * @param state
	 * @param bus - location of the lss
	 * @param name - name of the lss
	 * @param flags - hsrpflags numeric value
	 * @param dbe - a DeviceBoxEvent used to set the timestamp of the message 
	 * @param pass true to log the message
	 * @return a new ConnectionException based on the state
	 */
	protected ConnectionException buildConnectionException(ConnectionErrorReason state,
					String name, String bus, int flags, DeviceBoxEvent dbe, boolean pass) {
		String[] inserts = { name, bus, Integer.toHexString(flags) };
		//create a date from the DeviceBoxEvent since this may not be occurring at the same time
		Date date = (null == dbe) ? new Date() : new Date(dbe.getTimestamp());
		switch (state) {
			case CONNECTED:
				// no exception to be thrown
				return null;
			case PATH_NOW_ACCESSIBLE:
				// When pass is false, nothing is logged, but the same exception is still returned.
				if (pass) {	
					Log.message(this, "event()", 
						new CmdResult("IWNR7046I", inserts, date)); 
				}
				return new ConnectionException("IWNR7046I", inserts);
			case PATH_NOT_ACCESSIBLE:
				if (pass) {	
					Log.message(this, "event()", 
						new CmdResult("IWNR7045E", inserts, date)); 
				}
				return new ConnectionException("IWNR7045E",inserts);
			// Any other state gives a fixed message with no inserts, and it is never logged.
			default:
				return new ConnectionException("IWNR7098W");
		}
	}
	
	/**
	 * Convert ConnectionErrorReason to ConnectionStatus
	 * @param reason
	 * @return ConnectionStatus
	 */
	private ConnectionStatus convertConnectionErrorReason(ConnectionErrorReason reason) {
		switch (reason) {
			case CONNECTED:
			case PATH_NOW_ACCESSIBLE:
				return ConnectionStatus.Connected;
			case PATH_NOT_ACCESSIBLE:
				return ConnectionStatus.Degraded;
			case UPDATING:
			case RECONNECTING:
			case CONNECTING:
				return ConnectionStatus.Connecting;
			// Every reason not listed, including future ones, maps to Disconnected.
			default:
				return ConnectionStatus.Disconnected;
			}
	}
	
	/**
	 * Look up the connection's descriptor through the connection service, using a
	 * ZOSNativeConnectionDescriptor for a native LPAR and a GenericConnectionDescriptor otherwise.
	 * @param id ZOSID for a LPAR
	 * @return the descriptor of the found connection, or null if the lookup failed
	 */
	private static ConnectionDescriptor findConnectionDescriptor(ZOSID id) {
		final String METHOD = "findConnectionDescriptor";
		ConnectionDescriptor cd;
		ConnectionResult res;
		
		int connectionID = -1;
		if(id.isNative()) {
			cd = new ZOSNativeConnectionDescriptor();
		} else {
			try {
				// A unique name that is not a number leaves the ID at -1.
				connectionID = Integer.parseInt(id.getUniqueName());
			} catch (NumberFormatException e) {
				// An unknown logical partition to search for.
			}
			cd = new GenericConnectionDescriptor();
			cd.setID(connectionID);
		}
		
		try {
			res = CSM.getConnectionService().get(cd);
		} catch (CSMException e) {
			// A lookup failure is swallowed, so the constructor may pass null to the superclass.
			return null;
		}
		return res.getConnection();	
	}
	
	/***************************************************************************************
	 * Methods  
	 **************************************************************************************/
	@Override
	public Packet send(Packet packet) throws ConnectionException { throw new UnsupportedOperationException(); }
	/**
	 * This connection only tracks path status. All packet, session and connection-control calls
	 * throw UnsupportedOperationException.
	 */
	@Override
	public void sendAndForget(Packet packet) throws ConnectionException { throw new UnsupportedOperationException(); }
	@Override
	public void connect() throws ConnectionException { throw new UnsupportedOperationException(); }
	@Override
	public void disconnect(boolean permanent) { throw new UnsupportedOperationException(); }
	/**
	 * Listeners are ignored, so nothing registered here is ever notified.
	 */
	@Override
	public void addEventListener(ConnectionEventListener l) {}
	@Override
	public void removeEventListener(ConnectionEventListener l) {}
	@Override
	public boolean heartbeat() throws ConnectionException { throw new UnsupportedOperationException(); }
	@Override
	public List<String> getSessions() throws ConnectionException { throw new UnsupportedOperationException(); }
	@Override
	public void removeSession(String sessionname) throws ConnectionException { throw new UnsupportedOperationException(); }
	@Override
	public ConnectionResult getConnectionInfo() {
		ConnectionDescriptor descriptor = getDescriptor();
		return new ConnectionResult(descriptor);
	}
	
	@Override
	protected ConnectionException buildConnectionException(ConnectionErrorReason state) {
		return buildConnectionException(state, null, null, 0, null);
	}

	/***************************************************************************************
	 * Getters and Setters 
	 **************************************************************************************/
	/**
	 * Get the storageSystemsConnected field.
	 * 	hashtable key - element id
	 * 	hashtable value - ConnectionStatus
	 */
	public Hashtable<String, ConnectionStatus> getStorageSystemsConnected() {
		// This returns the live table, not a copy.
		return storageSystemsConnected;
	}
}
