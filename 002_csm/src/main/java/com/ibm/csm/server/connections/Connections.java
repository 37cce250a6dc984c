/*
 * Keeps the server's in-memory registry of host connections and keeps it in step with the
 * persistent store. The registry has three indexes: by descriptor class name, by socket address
 * and by database ID, all guarded by one lock object. startup and refresh build a Connection for
 * each stored descriptor and start the enabled ones. add, update and remove check permission,
 * validate, persist, re-index, open or release outbound firewall ports, and send HA
 * host-connection commands. Connect, disconnect and heartbeat calls are queued as Work on a thread
 * service so they run outside the map lock. The class also answers lookups, groups z/OS systems by
 * sysplex, and checks open-swap session removal.
 */
package com.ibm.csm.server.connections;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.connections.ConnectionStatusListener;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.XIVConnection;
import com.ibm.csm.common.connections.ZOSConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSIdentifier;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSSysplex;
import com.ibm.csm.common.connections.ZOSSystem;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.net.FirewallDirection;
import com.ibm.csm.common.net.FirewallEntry;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.ha.host.HaHostAddConnection;
import com.ibm.csm.server.ha.host.HaHostConnection;
import com.ibm.csm.server.ha.host.HaHostRemoveConnection;
import com.ibm.csm.server.ha.host.HaHostUpdateConnection;
import com.ibm.csm.server.hw.ess.ZOSIPConnection;
import com.ibm.csm.server.hw.ess.ZOSNativeConnection;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.net.FirewallMgr;
import com.ibm.csm.server.openswap.comm.AIXConnection;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionAliasManager;
import com.ibm.csm.server.session.zos.ZOSHostIdentifier;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link ConnectionService}
 */
public class Connections implements ConnectionService, CSMComponent {
	/**
	 * Passed as the owner to FirewallMgr addEntry and removeEntry, so every firewall entry this
	 * class opens or releases is tagged with this component name.
	 */
	private static final String COMPONENT = "CONNECTIONS";
	/**
	 * The single lock used by addToMaps, mapRemove, the copy getters, the store-and-map step of
	 * _add, the map-and-store step of _remove and the whole body of _update.
	 */
	private Object MAP_PROTECTOR = new Object();
	/**
	 * Keyed by the descriptor's runtime class name, so getConnections finds only connections whose
	 * descriptor class is exactly the requested class; _add compares the list size with
	 * maxNumberofConnections.
	 */
	private Map<String, Collection<Connection>> mapByType = new HashMap<String, Collection<Connection>>();
	/**
	 * Exact socket address index; _add uses it to reject duplicates and _update uses it to detect
	 * an address change.
	 */
	private Map<InetSocketAddress, Connection> mapByAddress = new HashMap<InetSocketAddress, Connection>();
	/**
	 * Store-assigned ID index; it is the first lookup in getConnection, the only lookup in
	 * _update, and the source for getAllConnections.
	 */
	private Map<Integer, Connection> mapByID = new HashMap<Integer, Connection>();
	/**
	 * Created with a back reference to this registry; startup starts it last and shutdown stops it
	 * first.
	 */
	private ConnectionMonitor monitor = new ConnectionMonitor(this);
	
	/**
	 * Clears the maps and reloads every stored descriptor, skipping XIV ones, then builds, indexes
	 * and connects each enabled connection. If the store read fails it logs and returns before
	 * monitor.start, so the monitor stays stopped. At most one ZOS_NATIVE descriptor is kept, and
	 * its enabled state depends on the HA role and the operating system. On an active z/OS server
	 * with no native descriptor, a default one is created.
	 */
	@Override
	public void startup() {
		Log.entry(this, "startup");
		// Clearing makes a repeated startup rebuild from the store instead of adding to stale
		// entries.
		synchronized(MAP_PROTECTOR){
			mapByType.clear();
			mapByAddress.clear();
			mapByID.clear();
		}
		Collection<ConnectionDescriptor> descriptors;
		try {
			descriptors = ConnectionPersistentStore.getAllConnections();
		} catch (CSMDBException dbe) {
			Log.exception(this, "startup", dbe);
			return;
		}

		// The first ZOS_NATIVE descriptor sets hasZOSNativeConnection; any later one is logged and
		// skipped, so it never gets a Connection. The removal flag applies only to the current
		// iteration and is reset once the removal has been tried.
		boolean hasZOSNativeConnection = false;
		boolean setZOSNativeConnectionRemoval = false;
		// Four cases follow: active on z/OS enables the native connection; active off z/OS
		// disables it and may remove it; standby off z/OS disables it and sends an HA update;
		// standby on z/OS leaves the stored state as it is.
		boolean isActive = CSM.getHaManager().getHAStatus().isLocalActive();

		for (ConnectionDescriptor cd : descriptors) {
			if (cd instanceof XIVConnection) {
				// Skip XIV connections
				continue;
			}

			if ("ZOS_NATIVE".equals(cd.getTypeName())) {
				if (hasZOSNativeConnection) {
					Log.error(this, "startup", "Multiple ZOS Native Connections Exist");
					continue;
				} else {
					hasZOSNativeConnection = true;
					if (isActive) {
						if (ZOSUtility.isOperatingSystemzOS()) {
							// Forcing enabled and Disconnected here makes the cd.isEnabled()
							// branch below start a connect attempt.
							cd.setEnabled(true);
							cd.setConnectionStatus(ConnectionStatus.Disconnected);
						} else {
							cd.setEnabled(false);
							cd.setConnectionStatus(ConnectionStatus.Inactive);
							cd.setReason("IWNR7044I", new String[] {cd.getConnectionHostnameRepresentation()});
							// Remove ZOS_NATIVE connection from open system only when
							// no ESSServerMapping residing.
							if (checkForSafeRemovalOfNativeConnection()) {
								// This only sets a flag. The removal itself waits until the
								// connection has been built and indexed, because _remove finds it
								// through getConnection.
								setZOSNativeConnectionRemoval = true;
							}
						}
					} else if (!ZOSUtility.isOperatingSystemzOS()) {
						cd.setEnabled(false);
						cd.setConnectionStatus(ConnectionStatus.Inactive);
						cd.setReason("IWNR7044I", new String[] {cd.getConnectionHostnameRepresentation()});
						// On a standby node only the descriptor state is changed; notifyHA
						// forwards the update only when the HA manager reports itself active.
						notifyHA(new HaHostUpdateConnection(cd));
					}
				}
			}
			// buildConnection chooses the Connection class from the descriptor type.
			Connection c = buildConnection(cd);

			addToMaps(c);
			if (setZOSNativeConnectionRemoval) {
				try {
					// Passing false keeps the associated storage. _remove disconnects, unindexes,
					// deletes the store row, posts a remove event and releases the firewall port.
					// The descriptor was disabled above, so the code below only marks it Inactive.
					ConnectionResult connResult = _remove(cd, false);
					Log.debug(this, "startup", connResult.toString());
				} catch (CSMException csme) {
					Log.error(this, "startup", "Failed to remove native connection from open system");
				}
				setZOSNativeConnectionRemoval = false;
			}

			// Disabled descriptors get no connect attempt; only their status is set to Inactive.
			if (cd.isEnabled()) {
				doConnect(c);
			} else {
				cd.setConnectionStatus(ConnectionStatus.Inactive);
			}
		}
		//if (no zOS Native connection) then create one (since one needs to exist)
		if (!hasZOSNativeConnection && ZOSUtility.isOperatingSystemzOS() && isActive) {
			ConnectionResult result = _add(new ZOSNativeConnectionDescriptor());
			if (!result.isSuccessful()) {
				Log.error(this, "startup", result.toString());
			}
		}
		// The monitor starts only after every stored connection is indexed, so it never sees a
		// half-built registry.
		monitor.start();
		Log.exit(this, "startup");
	}

	/**
	 * Applies the same native-connection rule as the end of startup, but scans the live registry
	 * through getAll. If getAll throws, the flag stays false, so a native connection can still be
	 * added when the server is active on z/OS.
	 */
	public void checkForNativeZOSConnection() {
		String METHOD = "checkForNativeZOSConnection";
		boolean isActive = CSM.getHaManager().getHAStatus().isLocalActive();
		boolean hasZOSNativeConnection = false;

		try {
			Collection<ConnectionResult> connections = getAll();
			for (ConnectionResult cr : connections) {
				ConnectionDescriptor cd = cr.getConnection();
				if (cd instanceof ZOSNativeConnectionDescriptor) {
					hasZOSNativeConnection = true;
					break;
				}
			}
		} catch (CSMException e) {
			Log.exception(this, METHOD, e);
		}

		//if (no zOS Native connection) then create one (since one needs to exist)
		if (!hasZOSNativeConnection && ZOSUtility.isOperatingSystemzOS() && isActive) {
			ConnectionResult result = _add(new ZOSNativeConnectionDescriptor());
			if (!result.isSuccessful()) {
				Log.error(this, METHOD, result.toString());
			}
		}
	}

	/**
	 * True when the server-mapping lookup for ZOS:NATIVE returns an empty collection. startup uses
	 * it so the native connection is removed off z/OS only when no mapping refers to it.
	 */
	private boolean checkForSafeRemovalOfNativeConnection(){
		if (ServerMappingHelper.getAllESSServerMappingsLike("ZOS:NATIVE").isEmpty()){
			return true;
		}
		return false;
	}

	/**
	 * startup and shutdown call start and stop on whatever monitor is set at that moment.
	 * Replacing it after startup means shutdown stops the new monitor, not the one that was
	 * started.
	 */
	protected void setConnectionMonitor(ConnectionMonitor connMon){
		monitor = connMon;
	}
	/**
	 * Adds an outbound firewall entry for the descriptor's port when the descriptor validates
	 * ports and has an address, then queues an AsynchConnectionEstablisher. It returns the
	 * firewall CmdResult, or null when no entry was attempted; the connect outcome is not
	 * returned. Callers use the result only to turn their success message into a warning.
	 */
	protected CmdResult doConnect(Connection c){
		ConnectionDescriptor descriptor = c.getDescriptor();
		Log.entry(this, "doConnect", descriptor);
		CmdResult result = null;
		if( descriptor.validatePort() ){
			InetSocketAddress addr = descriptor.getSocketAddress();
			if (addr != null) {
				int port = addr.getPort();
				FirewallEntry fe = new FirewallEntry(port, FirewallDirection.OUTPUT);
				result = FirewallMgr.getFirewallMgr().addEntry(fe, COMPONENT);
			}
		}
		// Long running action, must do asynchronously
		AsynchConnectionEstablisher establisher = new AsynchConnectionEstablisher(c);
		establisher.start();
		Log.exit(this, "doConnect");
		return result; // the firewall result
	}

	/**
	 * Queues the close; wasDisabled is passed to Connection.disconnect. No firewall change happens
	 * here, so callers handle the port themselves.
	 */
	protected void doDisconnect(Connection c, boolean wasDisabled) {
		String METHOD = "doDisconnect";
		Log.entry(this, "doDisconnect", c.getDescriptor());
		// Long running action, must do asynchronously
		AsynchConnectionCloser closer = new AsynchConnectionCloser(c, wasDisabled);
		closer.start();
		Log.exit(this, "doDisconnect");
	}
	
	/**
	 * Reconciles the maps with the store. IDs new to the store are built, indexed and connected if
	 * enabled. Descriptors that no longer equal the cached one are unindexed, disconnected
	 * synchronously, swapped, reindexed and reconnected. IDs missing from the store are cleaned
	 * up. Unlike startup there is no native-connection handling and no HA message. A store read
	 * failure is logged before any map changes.
	 */
	public void refresh() {
		Log.entry(this, "refresh");
		try {
			Collection<ConnectionDescriptor> descriptors = ConnectionPersistentStore.getAllConnections();
			
			// Each ID found in the store is removed from this copy, so whatever is left is stale.
			// Example: cached {1,2,3} and stored {2,3,4}: ID 4 is built and {1} is cleaned up.
			Collection<Integer> originalSet = new HashSet<Integer>(mapByID.keySet());
			
			for (ConnectionDescriptor cd : descriptors) {

				if (cd instanceof XIVConnection) {
					// Skip XIV connections
					continue;
				}
				
				int id = cd.getID(); 
				Connection c = mapByID.get(id);
				if (c == null) {
					Log.trace(this, "refresh",  "Descriptor in DB but no connection exists, going to create.");
					c = buildConnection(cd);
					addToMaps(c);
					if (cd.isEnabled()) {
						doConnect(c);
					}
				} else {
					// Remove the ID from the originalSet; whatever is left afterwards is no longer in the DB
					originalSet.remove(id);
					if (!c.getDescriptor().equals(cd)){
						Log.trace(this, "refresh", "Have a connection in the cache, but the descriptor in the DB has changed.");
						// mapRemove takes its keys from the connection's current descriptor, so it
						// must run before setDescriptor; addToMaps afterwards indexes the new
						// keys.
						mapRemove(c);
						c.disconnect(false);
						ConnectionDescriptor old = c.getDescriptor(); 
						c.setDescriptor(cd);
						addToMaps(c);
						if (cd.isEnabled()) {
							 doConnect(c);
						 }
						// The old port is checked only after the new descriptor is indexed, so
						// when both use the same port the connection itself still counts as a user
						// and the entry is kept.
						checkRemoveFirewall(old);
					}
				}
				
			}
			
			// We're done with all the descriptors in the DB.  Anything left we need to clean up
			if (!originalSet.isEmpty()) {
				Log.trace(this, "refresh", "There are connections but the descriptors have been remove from the DB.");
				for (int id : originalSet) {
					Log.trace(this, "refresh", "This connection needs to be cleaned up because it was removed from the DB");
					Connection c = mapByID.get(id);
					mapRemove(c);
					c.disconnect(false);
					// The connection is already unindexed, so its port entry is kept only if
					// another indexed connection uses the same port.
					checkRemoveFirewall(c.getDescriptor());
					notifyOfRemove(c.getConnectionInfo());
				}
			}
			
			
		} catch (CSMDBException dbe) {
			Log.exception(this, "refresh", dbe);
		}
		Log.exit(this, "refresh");
	}

	/**
	 * Stops the monitor, then disconnects each indexed connection synchronously on the calling
	 * thread. The maps are not cleared here; startup clears them.
	 */
	@Override
	public void shutdown() {
		Log.entry(this, "shutdown");
		monitor.stop();  // Stop this asap
		for (Connection c: mapByAddress.values()) {
			c.disconnect(false);
		}
		Log.exit(this, "shutdown");
	}

	/**
	 * A permission failure propagates before any validation; the result message is logged whether
	 * it is a success or an error.
	 */
	public ConnectionResult add(ConnectionDescriptor descriptor) throws CSMException {
		Log.entry(this, "add", "type: " + descriptor.getClass().getName() + " at " + descriptor.getSocketAddress());
		checkPermission();
		ConnectionResult cr = _add(descriptor);
		logMessage (cr);
		Log.exit(this, "add", cr);
		
		return cr;
	}
	
	/**
	 * Validation runs in order: per-type limit, duplicate address, hostname, port, credentials.
	 * The first failure returns an error result without touching the store. After that the store
	 * assigns the persisted descriptor, which is indexed, then connected or marked Inactive, and
	 * HA is notified. A failed firewall add switches the success key to a warning and appends the
	 * firewall result.
	 */
	private ConnectionResult _add(ConnectionDescriptor descriptor) {
		// Make sure we don't have too many already		
		if (mapByType.get(descriptor.getClass().getName()) != null) {
			// Compared with ==, so the limit applies when the current count equals the maximum.
			// Example: a maximum of 1 with one indexed connection is rejected.
			if (mapByType.get(descriptor.getClass().getName()).size() == descriptor.maxNumberofConnections()){
				Log.trace(this, "_add", "Max connections reached");
				return new ConnectionResult(descriptor, "IWNR7025E");
			}
		}
		// Duplicates are detected by exact socket address, so the same host on a different port is
		// not a duplicate.
		Connection con = mapByAddress.get(descriptor.getSocketAddress());
		if (con != null){
			Log.trace(this, "_add", "This connection already exists");
			return new ConnectionResult(descriptor, "IWNR7001E");
		}
		
		if (!descriptor.validateHostname()) {
			Log.trace(this, "_add", "This connection has an invalid hostname");
			return new ConnectionResult("IWNR7042E", new String[]{String.valueOf(255)});
		}
		
		if( descriptor.validatePort() ){
			InetSocketAddress addr = descriptor.getSocketAddress();
			// Applies only when validatePort is true; a null address or port 0, the only value
			// below 1 that InetSocketAddress accepts, is rejected.
			if( addr == null || addr.getPort() < 1 ){
				Log.trace(this, "_add", "This connection has an invalid port");
				return new ConnectionResult(descriptor, "IWNR7026E");
			}
		}
		
		ConnectionResult authValidationResult = descriptor.validateAuthenticationInfo();
		if (authValidationResult.isError()) {
			Log.error(this, "_add", "Username or Password too long.");
			return authValidationResult;
		}
		
		try {
			synchronized(MAP_PROTECTOR){
				// Persisting and indexing under one lock indexes the connection under the ID the
				// store assigned. A store failure leaves the maps untouched.
				ConnectionDescriptor newDescriptor = ConnectionPersistentStore.build(descriptor);
				con = buildConnection(newDescriptor);
				addToMaps(con);
			}
		} catch (CSMDBException dbe) {
			Log.exception(this, "add", dbe);
			return new ConnectionResult(descriptor, "IWNR7099E");
		} 

		CmdResult connectResult = null;
		// The enabled flag is read from the caller's descriptor, while the connection holds the
		// descriptor returned by the store.
		if (descriptor.isEnabled()) {
			connectResult = doConnect(con);
		} else {
			con.setStatus(ConnectionStatus.Inactive, null);
		}

		// The HA command carries the caller's descriptor, but the returned result carries the
		// stored one.
		notifyHA (new HaHostAddConnection(descriptor));
		ConnectionResult result = new ConnectionResult(con.getDescriptor(), "IWNR7000I");
		if(connectResult != null && !connectResult.isSuccessful()){
			result.appendMsg(new CmdResult[]{connectResult});
			result.setMsgKey("IWNR7047W"); //append message to indicate the firewall may failed.
		}
		
		return result;
	}

	/**
	 * Returns an IWNR7003E result instead of throwing when no connection matches.
	 */
	public ConnectionResult get(ConnectionDescriptor descriptor) throws CSMException {
		Log.entry(this, "get", descriptor);
		Connection c = getConnection(descriptor);
		if (c == null) {
			ConnectionResult result = new ConnectionResult(descriptor, "IWNR7003E");
			Log.exit(this, "get", "nothing found");
			return result;
		}
		ConnectionResult result = c.getConnectionInfo();
		Log.exit(this, "get", result.getConnection());
		return result;
	}
	
	/**
	 * Looks up in this order: ID when it is not -1, then exact address, then a unique hostname
	 * match. It returns null when an ID is given but unknown (with no fallback to the address),
	 * when the address is null, or when more than one address has that hostname. Example: stored
	 * host:5858 and host:5859 with lookup host:9999 gives null; with only host:5858 stored, that
	 * connection is returned. A null descriptor throws IllegalArgumentException.
	 */
	public Connection getConnection(ConnectionDescriptor descriptor) {
		if (descriptor == null) {
			throw new IllegalArgumentException("ConnectionDescriptor cannot be null.");
		}
		if( descriptor.getID() != -1 ){
			return mapByID.get(descriptor.getID());
		}
		
		InetSocketAddress addr = descriptor.getSocketAddress();
		if( addr == null ){
			return null;
		}
		Connection c = mapByAddress.get(addr);
		if( c != null ){
			return c;
		}
		
		Connection match = null;
		Set<InetSocketAddress> addresses = mapByAddress.keySet();
		for( InetSocketAddress tmpAddr : addresses ){
			// InetSocketAddress.getHostName can perform a reverse name lookup when an address was
			// built from a literal IP, so this scan may block.
			if( tmpAddr.getHostName().equals(addr.getHostName()) ){
				if( match != null ){
					return null;  // Multiple matches!
				} else {
					match = mapByAddress.get(tmpAddr);
				}
			}
		}
		
		return match;
	}

	/**
	 * Gives an empty collection when no connection has exactly this descriptor class.
	 */
	public Collection<ConnectionResult> getAll(Class<? extends ConnectionDescriptor> connectionType) throws CSMException {
		Collection<ConnectionResult> descriptors	= new ArrayList<ConnectionResult>(); 
		Collection<Connection> theConnections = getConnections(connectionType);
		for (Connection c : theConnections) {
			descriptors.add(c.getConnectionInfo());
		}
		return descriptors;
	}
	
	/**
	 * Covers every connection indexed by ID, regardless of type.
	 */
	public Collection<ConnectionResult> getAll() throws CSMException {
		Collection<ConnectionResult> descriptors	= new ArrayList<ConnectionResult>(); 
		Collection<Connection> theConnections = getAllConnections();
		for (Connection c : theConnections) {
			descriptors.add(c.getConnectionInfo());
		}
		return descriptors;
	}

	/**
	 * Gets a COPY of the ENTIRE Collection of connections
	 */
	public Collection<Connection> getAllConnections() {
		// The copy is taken under the lock so callers can iterate while the maps change; the
		// Connection objects themselves are shared, not copied.
		synchronized(MAP_PROTECTOR){
			return new ArrayList<Connection>(mapByID.values());
		}
	}
	/**
	 * Gets a COPY of the Collection of connections of the specified type
	 */
	public Collection<Connection> getConnections(Class<? extends ConnectionDescriptor> connectionType) {
		// Never returns null: an unknown type gives a new empty list.
		synchronized (MAP_PROTECTOR) {
			Collection<Connection> conns = mapByType.get(connectionType.getName());
			Collection<Connection> connectionsToReturn = null;
			if (conns != null){
				connectionsToReturn = new ArrayList<Connection>(conns);
			} else {
				connectionsToReturn = new ArrayList<Connection>();
			}
			return connectionsToReturn;
		}
	}

	/**
	 * Passes true, so storage attached to the connection is removed before the connection itself.
	 */
	public ConnectionResult remove(ConnectionDescriptor descriptor) throws CSMException {
		Log.entry(this, "remove", descriptor);
		checkPermission();
		ConnectionResult result = _remove(descriptor, true);
		logMessage (result);
		Log.exit(this, "remove", descriptor);
		return result;
	}

	/**
	 * Uses the stored descriptor and refuses to remove the native connection on z/OS. Storage
	 * removal, when requested, runs first and aborts everything if it fails. For z/OS descriptors
	 * the IOS interface may be disconnected. The connection is then disconnected synchronously,
	 * unindexed and deleted from the store; a store failure is only logged, and the map entries
	 * are already gone. A remove event, a firewall release and an HA command follow.
	 */
	private ConnectionResult _remove(ConnectionDescriptor descriptor, boolean removeAssociatedStorage) throws CSMException {
		final String METHOD = "_remove";
		
		Log.entry(this, METHOD, descriptor);

		Connection c = getConnection(descriptor);
		if(c == null){
			return new ConnectionResult(descriptor, "IWNR7003E");
		}
		// The caller may pass only a hostname with ID -1; switching to the stored descriptor
		// supplies the real ID for the store and the correct map keys.
		descriptor = c.getDescriptor(); // use the stored descriptor
		
		if(descriptor instanceof ZOSNativeConnectionDescriptor) {
			if (ZOSUtility.isOperatingSystemzOS()) {
				return new ConnectionResult(descriptor, "IWNR7034E", new String[]{"ZOS_NATIVE"}); 
			}
		}
		
		if (removeAssociatedStorage) {
			Log.debug(this, METHOD, "Removing storage systems from connection " + descriptor);
			CmdResult removeResult = c.removeStorageFromConnection();
			if (!removeResult.isSuccessful()){
				Log.message(this, METHOD, removeResult);
				return new ConnectionResult(descriptor, "IWNR7039E", 
						new String[]{descriptor.getConnectionHostnameRepresentation()});
			}
		}

		if (isZOSType(descriptor)) {
			ZOSConnectionDescriptor zosDescriptor = (ZOSConnectionDescriptor)descriptor;
			
			// The IOS disconnect happens only when the descriptor is associated with a system or
			// sysplex and no other monitored connection shares that system or sysplex.
			if (isLastSystemOrSysplex(zosDescriptor) 
					&& (zosDescriptor.isZOSAssociationASysplex() || zosDescriptor.isZOSAssociationASystem())) {
				// This is the last system or sysplex connection. Disconnect from the IOS interface.
				ZOSHyperswapManager.getInstance().iosDisconnect(zosDescriptor);
			}
		
		}
		
		Log.debug(this, METHOD, "Calling disconnection on connection " + descriptor);
		c.disconnect(false);
		
		// Index removal and store deletion happen together under the lock, so readers that take
		// the lock never see one without the other.
		synchronized(MAP_PROTECTOR){
			mapRemove(c);
			try {
				ConnectionPersistentStore.remove(descriptor.getID());
			} catch (CSMDBException e) {
				Log.exception(this, METHOD, e);
			} 
			
		}
		// The Connection object is still held after unindexing, so its info can still be built for
		// the remove event.
		notifyOfRemove(c.getConnectionInfo());
		CmdResult removeResult = checkRemoveFirewall(descriptor);
		notifyHA (new HaHostRemoveConnection(descriptor));
		Log.exit(this, METHOD);
		ConnectionResult result = new ConnectionResult(descriptor, "IWNR7002I");
		if(removeResult != null && !removeResult.isSuccessful()){
			result.appendMsg(new CmdResult[]{removeResult});
			result.setMsgKey("IWNR7048W"); //append message to indicate the firewall may failed.
		}
		Log.exit(this, METHOD);
		return result;
	}

	private boolean isZOSType(ConnectionDescriptor descriptor) {
		return (descriptor instanceof ZOSConnectionDescriptor);
	}

	/**
	 * Scans every registered z/OS connection monitor except this descriptor's own. For an IP
	 * descriptor its own monitor ID is the descriptor ID as a string; for native it is the default
	 * ZOSID. Names come from the alias manager, looked up by monitor address, or else from the
	 * monitor itself; null becomes "". Example: removing SYSA in PLX1 while SYSB in PLX1 is
	 * monitored gives false; removing SYSA with no sysplex while another SYSA with no sysplex
	 * exists gives false.
	 */
	private boolean isLastSystemOrSysplex(ZOSConnectionDescriptor descriptor) {
		String systemName = (descriptor.getSystemName() == null) ? "" : descriptor.getSystemName();
		String sysplexName = (descriptor.getSysplexName() == null) ? "" : descriptor.getSysplexName();
		ZOSID id;

		if (descriptor instanceof ZOSIPConnectionDescriptor) {
			id = new ZOSID(Integer.toString(descriptor.getID()));
		} else {
			id = new ZOSID();
		}

		Collection<IZOSConnectionMonitor> allMonitors = ZOSConnectionManager.getAll();
		
		for (IZOSConnectionMonitor monitor : allMonitors){
			if (monitor.getID().equals(id)) {
				continue;
			}

			InetSocketAddress address = monitor.getAddress();
			
			ZOSHostIdentifier hostIdentifier = ZOSConnectionAliasManager
			.getZOSHostIdentifierFromSystemNameAndSysplexName(address);
			String monSystemName;
			String monSysplexName;
			
			if (hostIdentifier != null) {
				monSystemName = (hostIdentifier.getSystemName() == null) ? "" : hostIdentifier.getSystemName();
				monSysplexName = (hostIdentifier.getSysplexName() == null) ? "" : hostIdentifier.getSysplexName();
			} else {
				monSystemName = (monitor.getSystemName() == null) ? "" : monitor.getSystemName();
				monSysplexName = (monitor.getSysplexName() == null) ? "" : monitor.getSysplexName();
			}
			
			if (sysplexName.equals("") && monSysplexName.equals("") && systemName.equals(monSystemName)) {
				return false;
			}
			
			if (!sysplexName.equals("") && sysplexName.equals(monSysplexName)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * All three keys come from the connection's current descriptor, so this expects the descriptor
	 * under which addToMaps indexed it.
	 */
	private void mapRemove(Connection connection) {
		ConnectionDescriptor descriptor = connection.getDescriptor();
		synchronized(MAP_PROTECTOR){
			Collection<Connection> types = mapByType.get(descriptor.getClass().getName());
			types.remove(connection);
			mapByAddress.remove(descriptor.getSocketAddress());
			mapByID.remove(descriptor.getID());
		}
	}
	
	/**
	 * A permission failure propagates; otherwise the _update result is logged and returned.
	 */
	public ConnectionResult update(ConnectionDescriptor descriptor) throws CSMException {
		Log.entry(this, "update", descriptor);
		checkPermission();
		ConnectionResult cr = _update(descriptor);
		logMessage (cr);
		Log.exit(this, "update", cr);
		return cr;
	}
	
	/**
	 * Finds the connection by ID and classifies the request as an address change, a credential
	 * change or an enabled-flag change. With no change it returns IWNR7035W. Address or credential
	 * changes need the old descriptor to allow updates, the connection to be disconnected, and a
	 * valid hostname and credentials. Any enabled-flag change is rejected with IWNR7030E.
	 * Otherwise the descriptor is swapped and persisted, and the address index is rekeyed.
	 */
	public ConnectionResult _update(ConnectionDescriptor descriptor) throws CSMException {
		final String METHOD = "_update";
		Log.entry(this, METHOD);
		if (descriptor == null){
			throw new IllegalArgumentException("ConnectionDescriptor cannot be null");
		}
		//Should use descriptor ID, rather than RemoteAddress, to locate the orginal
		//connection. Use descriptor ID instead of descriptor.getSocketAddress
		Connection conn = mapByID.get(descriptor.getID()); 
		if (conn == null){
			return new ConnectionResult(descriptor, "IWNR7003E");
		}
		ConnectionDescriptor oldDescriptor = conn.getDescriptor();
		
		try {
			// This is an OVERALL lock on all updates!  Since this re-maps there is no problem using an overall lock
			synchronized (MAP_PROTECTOR) {
				boolean connectionInfoUpdate = false;
				//The function and the name of the boolean variable below is not very good.
				// It indicates changes of username and/or password, not only the password
				// changes
				boolean authInfoUpdate = false;
				boolean enableUpdate = false;

				// An address change is detected only when the new address is absent from the
				// address index; an address already used by any connection counts as unchanged.
				Connection tempConn = mapByAddress.get(descriptor.getSocketAddress());
				if (tempConn == null) // then must have changed the name.
					connectionInfoUpdate = true;
				
				// A null authentication means the old credentials are kept; the copy back happens
				// before the descriptor is swapped in.
				if (descriptor.getAuthentication() == null){
					authInfoUpdate = false;
				} else { 
					authInfoUpdate = !PasswordAuthentication.compare(descriptor.getAuthentication(), oldDescriptor.getAuthentication());
				}
				
				enableUpdate = (descriptor.isEnabled() != oldDescriptor.isEnabled());

				Log.entry(this, METHOD, "Connection " + oldDescriptor.getConnectionHostnameRepresentation() +
						"updates - connection: " + connectionInfoUpdate +
						" - auth: " + authInfoUpdate + 
						" - enable: " + enableUpdate);

				if( !connectionInfoUpdate && !authInfoUpdate && !enableUpdate ){
					Log.exit(this, METHOD);
					return new ConnectionResult(descriptor, "IWNR7035W");
				}
				
				if (connectionInfoUpdate || authInfoUpdate) {
					if (!oldDescriptor.updatesAllowed()){
						Log.exit(this, METHOD);
						return new ConnectionResult(oldDescriptor, "IWNR7024E");
					}
		
					// Address or credential changes are refused while connected, so the caller has
					// to disconnect first.
					if (conn.isConnected()) {
						Log.exit(this, METHOD);
						return new ConnectionResult(oldDescriptor, "IWNR7004E");
					}
					
					if (!descriptor.validateHostname()) {
						Log.exit(this, METHOD);
						return new ConnectionResult("IWNR7042E", new String[]{String.valueOf(255)});
					}

					ConnectionResult validateAuth = descriptor.validateAuthenticationInfo();
					if (validateAuth.isError()) {
						Log.exit(this, METHOD);
						return validateAuth;
					}
				}
				
				if(enableUpdate) {
					Log.exit(this, METHOD);
					return new ConnectionResult(oldDescriptor, "IWNR7030E");
				}
				
				if (enableUpdate) {
					if (oldDescriptor.isEnabled()) {
						// Enable -> Disable transition
						// Stop this connection
						doDisconnect(conn, true);
					} else {
						conn.setStatus(ConnectionStatus.Disconnected, null);
						descriptor.setConnectionStatus(ConnectionStatus.Disconnected);
						ConnectionPersistentStore.updateEnabled(oldDescriptor, true);
						oldDescriptor.setEnabled(true);
					}
				} 

				if (connectionInfoUpdate || authInfoUpdate) {
					if (!authInfoUpdate) {
						descriptor.setAuthentication(oldDescriptor.getAuthentication());
					}

					// The ID index needs no change because the lookup used this same ID.
					conn.setDescriptor(descriptor);
					ConnectionPersistentStore.update(descriptor);

					// I am ONLY modifying the map if I have successfully updated the store
					mapByAddress.remove(oldDescriptor.getSocketAddress());
					mapByAddress.put(descriptor.getSocketAddress(), conn);
					
					if(connectionInfoUpdate){
						// The event uses the new descriptor's storage-connection name for both
						// name fields, plus the connection's hardware location.
						EventService.postEvent(new DeviceBoxBulkEvent(
								new DeviceBoxEvent[]{
										new DeviceBoxEvent( 17, 
										ESSECConstants.deviceTypeConstant(), 
										descriptor.getNameAsStorageConnection(), 
										descriptor.getNameAsStorageConnection(),
										conn.getHardwareLocation())
								}));
					}
				}
			}
		} catch (CSMDBException dbe) {
			Log.exception(this, METHOD, dbe);
			return new ConnectionResult(descriptor, "IWNR7099E");
		} catch (IllegalStateException ise) {
			Log.exception(this, METHOD, ise);
			return new ConnectionResult(oldDescriptor, "IWNR7004E");
		}

		CmdResult firewall = null;
		// Runs after the lock is released; doConnect only adds a firewall entry and queues work,
		// and a disabled connection gets an extra status event instead.
		if (descriptor.isEnabled()) {
			firewall = doConnect(conn);
		} else {
			conn.postEvent();  // Extra update for status
		}
		
		// Send HA message
		notifyHA(new HaHostUpdateConnection(descriptor));
		
		ConnectionResult result = new ConnectionResult(descriptor, "IWNR7005I");
		if(firewall != null && !firewall.isSuccessful()){
			result.appendMsg(new CmdResult[]{firewall});
			result.setMsgKey("IWNR7049W"); //append message to indicate the firewall may failed.
		}
		
		// The old port is released only if no indexed connection still uses it, so an unchanged
		// port stays open for this same connection.
		firewall = checkRemoveFirewall(oldDescriptor);
		if(firewall != null && !firewall.isSuccessful()){
			result.appendMsg(new CmdResult[]{firewall});
			result.setMsgKey("IWNR7049W");
		}
		
		Log.exit(this, METHOD);
		return result;
	}

	/**
	 * Non-open-swap descriptors throw UnsupportedOperationException before the permission check.
	 */
	public ConnectionResult removeSession(ConnectionDescriptor descriptor, String sessionName) throws CSMException {
		Log.entry(this, "removeSession", "Connection = " + descriptor + "; session = " +  sessionName );

		if (!(descriptor instanceof OpenSwapConnection)){
			throw new UnsupportedOperationException();
		}
		
		checkPermission();
		ConnectionResult cr = processRemoveSession(descriptor, sessionName);
		logMessage (cr);
		
		Log.exit(this, "removeSession", cr);
		return cr;
	}
	
	/**
	 * Builds a confirmation prompt without changing anything and without a permission check. A
	 * missing session gives IWNR7017W, an active open-swap session gives IWNR7016E, and an
	 * existing session not under open swap gives IWNR7018W. The prompts are wrapped in an
	 * IWNR7019I result.
	 */
	public CheckCmdResult checkRemoveSession(ConnectionDescriptor descriptor, String sessionName) throws CSMException {
		Log.entry(this, "removeSession", "Connection = " + descriptor + "; session = " +  sessionName );

		if (!(descriptor instanceof OpenSwapConnection)){
			throw new UnsupportedOperationException();
		}
		
		CmdPrompt prompt;
		String[] strHostName = {descriptor.getConnectionHostnameRepresentation()};
		
		if (!doesReplicationSessionExist(sessionName)) { // session doesn't exist
			prompt = new CmdPrompt("IWNR7017W", strHostName, new Date(), 0);
		} else { // session exists
			if (isOpenSwapActive(sessionName) ) {	//valid open swap session: OpenSwap Options is set and session is active
				// this is an error
				prompt = new CmdPrompt("IWNR7016E", strHostName, new Date(), 2);
			} else {	// valid session but currently not controlled by Open Swap. User should be cautioned before removing it
				prompt = new CmdPrompt("IWNR7018W", strHostName, new Date(), 0);
			}
		}
		
		CmdPrompt[] cmdPrompts = {prompt};
		CheckCmdResult result = new CheckCmdResult("IWNR7019I", strHostName);
		result.setCmdPrompts( cmdPrompts );

		Log.exit(this, "checkRemoveSession");
		return result;
	}
	
	/**
	 * Resets the remote status of all connections.
	 */
	public void resetRemoteConnectionStatus(){
		Log.entry(this, "resetRemoteConnectionStatus");
		Collection<Connection> connections = mapByID.values();
		for( Connection c : connections ){
			c.resetRemoteStatus();
		}
		Log.exit(this, "resetRemoteConnectionStatus");
	}
	
	/**
	 * Triggers connection status updates for all connections.
	 */
	public void triggerRemoteHostConnectionStatusUpdate(){
		// Each connection re-posts its current status event, so listeners receive a full snapshot.
		Log.entry(this, "triggerRemoteHostConnectionStatusUpdate");
		Collection<Connection> connections = mapByID.values();
		for( Connection c : connections ){
			c.postEvent();
		}
		Log.exit(this, "triggerRemoteHostConnectionStatusUpdate");
	}
	
	
	public void addConnectionStatusListener(ConnectionStatusListener listener) throws CSMException {
		// Not implemented
	}

	public void removeConnectionStatusListener(ConnectionStatusListener listener) throws CSMException {
		// Not implemented
	}

	/**
	 * Overridable so notifyHA can use a different HA manager.
	 */
	protected HaManager getHaManager() {
		return CSM.getHaManager();
	}
	
	/**
	 * When the HA manager is not active the message is dropped, not queued.
	 */
	private void notifyHA (HaHostConnection message){
		HaManager ha = getHaManager();
		if (ha.isActive()){
			ha.sendHostConnectionCmd(message);
		}
	}
	
	/**
	 * Notify all listeners that the specified connection has been removed from the system
	 * 
	 * @param descriptor  The descriptor of the removed connection
	 */
	private void notifyOfRemove(ConnectionResult descriptor) {
		// The remove flag lets receivers tell this apart from an ordinary status change for the
		// same connection.
		Log.trace(this, "notifyOfRemove", "Posting remove event for: " + descriptor);
		ConnectionStatusEvent event = new ConnectionStatusEvent (descriptor);
		event.setIsConnectionRemoveEvent(true);
		postEvent( event );
	}
	
	/**
	 * Post a connection status event
	 * 
	 * @param event  The event descriptor
	 */
	protected void postEvent (ConnectionStatusEvent event ){
		EventService.postEvent( event );
	}
	
	/**
	 * Resolves the stored descriptor. It refuses when the session exists and open swap is active,
	 * returning IWNR7016E with the host, port and session name as inserts. Otherwise it asks the
	 * connection to remove the session and maps a ConnectionException to a result.
	 */
	private ConnectionResult processRemoveSession(ConnectionDescriptor descriptor, String sessionName) {

		Connection conn = getConnection(descriptor);
		if(conn == null){
			return new ConnectionResult(descriptor, "IWNR7003E");
		}
		descriptor = conn.getDescriptor();//in case user only provides hostname
		
		//this case "valid open swap session" is needed only if validation is not done on CSM GUI, by someone who implements his own client
		if (doesReplicationSessionExist(sessionName)) {	
			if (isOpenSwapActive(sessionName) ) {	//valid open swap session: OpenSwap Options is set and session is active
				// this is an error
				String[] inserts = {descriptor.getSocketAddress().getHostName(),
						Integer.toString(descriptor.getSocketAddress().getPort()),
						sessionName
						};
				return new ConnectionResult(descriptor, "IWNR7016E", inserts);
			} 
		}
		
		try {
			conn.removeSession( sessionName );
		} catch (ConnectionException ce) {
			Log.exception(this, "processRemoveSession", ce);
			return handleConnectionExceptionOnRemoveSession(descriptor, ce);
		}
		
		return  new ConnectionResult(descriptor, "IWNR7013I", new String[]{sessionName});
	}

	/**
	 * Drops the first two inserts and keeps the rest with the exception's message key. Example:
	 * inserts [host, 5858, S1] give a result with inserts [S1]; two or fewer inserts give a result
	 * with none.
	 */
	private ConnectionResult handleConnectionExceptionOnRemoveSession(
			ConnectionDescriptor descriptor, ConnectionException ce) {
		
		String[] inserts = ce.getCmdResult().getInserts();
		int basicInsertsLength = 2;		//first two ( descriptor.getSocketAddress().getHostName() and port ) is mandatory
		if ( inserts.length > basicInsertsLength ){	//need to check ce.getCmdResult().getInserts()
			String[] extraInserts = new String[ inserts.length - basicInsertsLength ];
			for ( int i = 0; i < extraInserts.length; i++ ){
				extraInserts[i] = inserts[i + basicInsertsLength];
			}
			return new ConnectionResult(descriptor, ce.getCmdResult().getMsgKey(), extraInserts);
		}else{
			return new ConnectionResult(descriptor, ce.getCmdResult().getMsgKey());
		}
	}

	/**
	 * Overridable so session lookup can be replaced; the session and open-swap checks below call
	 * it.
	 */
	protected StateMgr getStateMgr( String sessionName ){
		return StateMgr.getStateMgr(sessionName);
	}
	
	/**
	 * A session exists exactly when a StateMgr is registered under its name.
	 */
	protected boolean doesReplicationSessionExist( String sessionName ) {
		StateMgr mgr = getStateMgr(sessionName);
		if( mgr == null ){
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads the OPENSWAP entry of the session's copy-rule options; it is null when no such entry
	 * exists.
	 */
	protected OpenSwapOptions getOpenSwapOptions( StateMgr stateMgr ){
		return (OpenSwapOptions) stateMgr.getCopyRules().getOptions().get("OPENSWAP");
	}
	
	/**
	 * True only when a StateMgr exists, its OPENSWAP options are present and set, and the session
	 * state is not "Defined".
	 */
	protected boolean isOpenSwapActive(String sessionName) {
		StateMgr mgr = getStateMgr(sessionName);
		if( mgr == null){
			return false;
		}
		
		OpenSwapOptions o = getOpenSwapOptions( mgr );
		if( o == null ){
			return false;
		}

		Log.trace(this, "isOpenSwapActive", "OpenSwapOptions.isSet() = " + o.isSet());
		Log.trace(this, "isOpenSwapActive", "Session state = " + mgr.getState()+ " session name = " + mgr.getSessionName());

		if( o.isSet() && !"Defined".equals(mgr.getState())){	//isActive
			Log.trace(this, "isOpenSwapActive", "OpenSwap Option is set and session is NOT defined state.");
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * The first matching instanceof check decides the Connection class; descriptors of any other
	 * type give null.
	 */
	protected Connection buildConnection(ConnectionDescriptor descriptor) {
		if( descriptor instanceof OpenSwapConnection ){
			OpenSwapConnection osc = (OpenSwapConnection)descriptor;
			return new AIXConnection(osc);
		}
		if( descriptor instanceof ZOSIPConnectionDescriptor ) {
			ZOSIPConnectionDescriptor zic = (ZOSIPConnectionDescriptor)descriptor;
			return new ZOSIPConnection(zic);
		}
		if( descriptor instanceof ZOSNativeConnectionDescriptor ) {
			ZOSNativeConnectionDescriptor znc = (ZOSNativeConnectionDescriptor)descriptor;
			return new ZOSNativeConnection(znc);
		}
		
		return null;
	}

	/**
	 * Creates the per-type list on first use; the address and ID puts overwrite any connection
	 * already indexed under the same key.
	 */
	private void addToMaps(Connection c){
		ConnectionDescriptor connection = c.getDescriptor();
		synchronized(MAP_PROTECTOR){
			Collection<Connection> allOfOneType = mapByType.get(connection.getClass().getName());
			if (allOfOneType == null){
				allOfOneType = new ArrayList<Connection>();
				mapByType.put(connection.getClass().getName(), allOfOneType);
			}
			allOfOneType.add(c);
			mapByAddress.put(connection.getSocketAddress(), c);
			mapByID.put(connection.getID(), c);
		}
	}
	protected void logMessage(CmdResult cr){
		Log.message(this, "logMessage", cr);
	}
	
	/**
	 * Every public mutator calls this before doing any work, so a denied caller changes nothing.
	 */
	protected void checkPermission(){
		CSMAccessController.checkPermission(new HardwareMappingPermission());
	}
	
	public static String toString(ConnectionDescriptor desc) {
		return toString(Collections.singleton(desc));
	}

	/**
	 * Joins hostnames with ", " and skips descriptors with no address. Example: [a:1, (no
	 * address), b:2] gives "a, b"; an empty collection gives "".
	 */
	public static String toString(Collection<ConnectionDescriptor> descriptors) {
		StringBuilder string = new StringBuilder();
		
		boolean firstElement = true;
		for (ConnectionDescriptor descriptor : descriptors) {
			if (descriptor.getSocketAddress() == null) {
				continue;
			}
			if (firstElement == false) {
				string.append(", ");
			} else {
				firstElement = false;
			}
			
			string.append(descriptor.getSocketAddress().getHostName());
		}
		
		return string.toString();
	}

	/**
	 * Only queues the heartbeat; any failure is logged by the worker and not reported back to the
	 * caller.
	 */
	protected void doHeartbeat(Connection c){
		Log.entry(this, "doHeartbeat", c.getDescriptor());
		
		AsynchConnectionHeartbeat heartbeat = new AsynchConnectionHeartbeat(c);
		heartbeat.start();
		
		Log.exit(this, "doHeartbeat");
	}


	/**
	 * This is an abstract class for all immediate connect, disconnect and heartbeat
	 * interactions.  The general idea is that the operations should be performed 
	 * asynchronous and therefore NOT inside the lock for the maps.
	 */
	private abstract static class AsynchConnectionWorker implements Work {

		/**
		 * Looks up the CSMSEC thread service on each call. A missing service is logged and
		 * rethrown as RuntimeException to the caller; otherwise the work is queued and start
		 * returns at once.
		 */
		public void start(){
			ThreadService ts;
			try {
				ts = ThreadService.getThreadService("CSMSEC");
			} catch (ThreadServiceNotFoundException e) {
				Log.exception(this, "start", e);
				throw new RuntimeException (e);
			}
			ts.addWork(this);
		}
	}
	
	/**
	 * Connect failures are only traced or logged, so any change in connection status has to come
	 * from the Connection itself.
	 */
	private static class AsynchConnectionEstablisher extends AsynchConnectionWorker {
		private final Connection conn;
		public AsynchConnectionEstablisher(Connection c) {
			conn = c;
		}
		@Override
		public void work(){
			try {
				// We just need to get the connection started
				conn.connect();
			} catch (ConnectionException ce) {
				Log.trace(this, "work", "Got ConnectionException: " + ce.getCmdResult());
			} catch (Throwable t) {
				// All of this is done asynchronously - it should never throw an exception
				Log.exception(this, "work", t);
			}
		}
	}
	
	private static class AsynchConnectionCloser extends AsynchConnectionWorker {
		private final Connection conn;
		private final boolean wasDisabled;
		public AsynchConnectionCloser(Connection c, boolean wasDisabled) {
			conn = c;
			this.wasDisabled = wasDisabled;
		}
		@Override
		public void work(){
			conn.disconnect(wasDisabled);  // THIS IS EXPECTED TO HANDLE EXCEPTIONS ITSELF!
		}
	}

	private static class AsynchConnectionHeartbeat extends AsynchConnectionWorker {
		private final Connection conn;
		public AsynchConnectionHeartbeat(Connection c) {
			conn = c;
		}
		@Override
		public void work(){
			try {
				conn.heartbeat();
			} catch (ConnectionException ce) {
				Log.trace(this, "work", "Got ConnectionException: " + ce.getCmdResult());
			} catch (Throwable t) {
				// All of this is done asynchronously - it should never throw an exception
				Log.exception(this, "work", t);
			}
		}
	}

	/**
	 * Groups z/OS connections that have a system name. A connection with a sysplex adds its system
	 * to that sysplex's set; one without a sysplex becomes its own key with an empty set. Example:
	 * A and B in PLX1 and C with no sysplex give {PLX1:{A,B}, C:{}}.
	 */
	public ConnectionResult getAllZosIdentifiers() throws CSMException {
		final String METHOD = "getAllZosIdentifiers";

		// get all connections, pull out zOS connections
		Collection<Connection> connections = getAllConnections();
		HashMap<ZOSIdentifier, HashSet<ZOSSystem>> connectionMap = new HashMap<ZOSIdentifier, HashSet<ZOSSystem>>();

		String sysplexName = null;
		String systemName = null;
		for (Connection c : connections) {
			sysplexName = null;
			systemName = null;
			if(c.getDescriptor() instanceof ZOSIPConnectionDescriptor){
				ZOSIPConnectionDescriptor conn = (ZOSIPConnectionDescriptor) c.getDescriptor();
				sysplexName = conn.getSysplexName();
				systemName = conn.getSystemName();
			} else if(c.getDescriptor() instanceof ZOSNativeConnectionDescriptor){
				ZOSNativeConnectionDescriptor conn = (ZOSNativeConnectionDescriptor) c.getDescriptor();
				sysplexName = conn.getSysplexName();
				systemName = conn.getSystemName();
			} else {
				//Not a zOS connection--skip
				continue;
			}
			
			// A connection without a system name is left out even when it has a sysplex.
			if (systemName == null) {
				continue;
			}
			
			// True exactly when sysplexName is non-null and not empty.
			boolean hasSysplex = (sysplexName != null && (sysplexName == null || !("".equals(sysplexName))));

			ZOSSysplex sysplex = new ZOSSysplex(sysplexName);
			ZOSSystem system = new ZOSSystem(systemName, c.getDescriptor().getID());
			
			if (hasSysplex) {
				if(connectionMap.containsKey(sysplex)) {
					connectionMap.get(sysplex).add(system);
				} else {
					//Create new sysplex key, add new system to sysplex key
					Log.debug(this, METHOD, "Created sysplex: " + sysplexName);
					
					HashSet<ZOSSystem> tmpSet = new HashSet<ZOSSystem>();
					tmpSet.add(system);
					
					connectionMap.put(sysplex, tmpSet);
				}
				
				Log.debug(this, METHOD, "Added system: " + systemName + " to sysplex: " + sysplexName);
			} else {
				Log.debug(this, METHOD, "Created system: " + systemName);
				// put replaces any earlier entry with an equal system key, and that entry's set is
				// lost.
				connectionMap.put(system, new HashSet<ZOSSystem>(0));
			}
		}
		
		return new ConnectionResult(connectionMap);
	}
	
	
	/**
	 * Removes the outbound entry for the old descriptor's port only when no indexed,
	 * port-validating connection uses that port. It returns null when nothing was removed (no
	 * descriptor, no port validation, no address, or port still in use); otherwise it returns the
	 * FirewallMgr result. Callers unindex or swap first, so the departing connection does not
	 * count itself. Example: two connections on 5858, remove one: the other matches and the entry
	 * is kept.
	 */
	private CmdResult checkRemoveFirewall(ConnectionDescriptor oldDescriptor) {
		final String METHOD = "checkRemoveFirewall";
		Log.entry(this, METHOD);
		CmdResult result = null;
		
		if(oldDescriptor != null && oldDescriptor.validatePort() ){
			InetSocketAddress addr = oldDescriptor.getSocketAddress();
			if (addr != null) {
				int port = addr.getPort();
				// Look for any other connection using the same port
				Collection<Connection> connections = mapByID.values();
				for(Connection c : connections){
					ConnectionDescriptor d = c.getDescriptor();
					if( d == null ||  !d.validatePort()){
						continue;
					}
					InetSocketAddress a = d.getSocketAddress();
					if (a == null){
						continue;
					}
					int p = a.getPort();
					if (port == p){
						// Yes there is something on the same port
						Log.trace(this, METHOD, "Found a connection with match port " + port);
						Log.exit(this, METHOD);
						return result;
					}
				}
				// If we made it this far, no connection uses the port - it's ok to remove
				Log.info(this, METHOD, "Found no match for port, removing entry " + port);
				FirewallEntry fe = new FirewallEntry(port, FirewallDirection.OUTPUT);
				result = FirewallMgr.getFirewallMgr().removeEntry(fe, COMPONENT);
			}
		}
		return result;
	}
}
