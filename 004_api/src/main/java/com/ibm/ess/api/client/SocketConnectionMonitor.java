/*
 * Keeps one client socket connection to a server alive, authenticates on it, and reports its state
 * to a SocketCommunicationHandler and an EventHandler. The constructor starts a ConnectionMonitor
 * thread. Its loop connects, sends the credentials, reads a one-byte reply, optionally fetches the
 * sequence number, loads LSS ownership through updateLssConfig, then idles and pings until it is
 * asked to reconnect or stop. A ConnectionTimer thread, armed at the top of each pass, closes the
 * connection with code 8 if connecting and authenticating take longer than 120 seconds.
 * closeConnection is the teardown used by the monitor thread, the timer, restartConnection and
 * stopConnectionMonitor; it records a connection code, closes the streams and wakes callers
 * blocked in checkConnection.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.tools.ConcurrentRefreshCache;
import com.ibm.ess.api.tools.IOTools;
import com.ibm.ess.api.tools.Logger;
import com.ibm.ess.api.tools.io.FccwConnection;
import com.ibm.ess.api.tools.io.FccwInputStream;
import com.ibm.ess.api.tools.io.FccwOutputStream;
import com.ibm.ess.api.tools.io.FccwSocketConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SocketConnectionMonitor {

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Commonly Reused Wait Times:
	private static final int IDLE_TIMEOUT = 60000;
	
	/**
	 * Back-off in seconds before retrying after a socket creation or stream failure, an SSL or
	 * socket error while sending credentials, or a failed read of the reply; it is multiplied by
	 * 1000 at each callWait.
	 */
	private static final int WAIT_TIME_CONNECTION_FAILURE_RESTART_SECS = 15;
	
	/**
	 * Back-off used after other send errors and between retries of the sequence number and LSS
	 * queries; 90 retries at 15 seconds bound each query phase to about 1350 seconds of waiting.
	 */
	private static final int WAIT_TIME_COMMUNICATION_FAILURE_RESTART_SECS = 15;
	
	/**
	 * 120 seconds before retrying after an authentication failure, an unsupported server version
	 * or the max-connections reply; when retryAfterAuthFailure returns false the wait is doubled
	 * to 240000 ms per round.
	 */
	private static final int WAIT_TIME_AUTHENTICATION_FAILURE_RESTART_SECS = 120;
	
	/**
	 * Upper bound on attempts, used both by the cluster config (sequence number) loop and by the
	 * LSS configuration loop that run after each successful authentication.
	 */
	private static final int MAX_NUMBER_LSS_CONFIG_FAILURES_DURING_INIT = 90;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Connection timeout used by the connection timer and the idle wait of the connection monitor:
	private static final int WAIT_TIME_CONNECTION_TIMEOUT_MS = 120000;
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Property file directory, based on the "server.root" system property or else the working directory:
	private static final String WAS_HOME = System.getProperty( "server.root", System.getProperty( "user.dir", "." ) );
	private static final String DIRECTORY_SEPARATOR = System.getProperty( "file.separator", "/" );

	private static final String PROPERTY_FILE_DIRECTORY = "properties";
	/**
	 * Default directory for essclient.properties when CSM_HOME is not set; for example, with
	 * server.root unset, user.dir /opt/app and separator /, it is /opt/app/properties.
	 */
	private static final String PROPERTY_FILE_LOCATION = WAS_HOME + DIRECTORY_SEPARATOR + PROPERTY_FILE_DIRECTORY;

	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Connection settings supplied from the client:
	private String serverHostname = null; 
	/**
	 * These are placeholders until the constructor assigns the caller's values. The constructor
	 * rejects a null hostname, username or password, and updateConnectionSettings relies on that
	 * when it calls equals on the stored hostname and password.
	 */
	private int serverPort = -1;
	private String username = "nobody";
	private String password = "null";
	/**
	 * With essName null and serverPort still -1 at field initialisation, this evaluates to
	 * "localhost:-1"; the constructor replaces it, and traceServerString, with the handler's trace
	 * string.
	 */
	private String serverString = getServerTraceString( "localhost", serverPort, null );	
	private String traceServerString = "[" + getServerString() + "]";
	/**
	 * Selects the SSL socket factory or the platform default in setupSocketFactory.
	 */
	private final boolean useEncryption;
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Connection resources that may be closed/disconnected:
	private FccwConnection theConnection = null;
	/**
	 * getInputStream, closeResources and the monitor thread take this lock when they read or
	 * replace input; outputStreamLock does the same for output.
	 */
	private final Object inputStreamLock = new Object();
	private FccwInputStream input = null;
	private final Object outputStreamLock = new Object();
	private FccwOutputStream output = null;
	

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// The client parents of the connection monitor which are used to communicate with the client:
	private final EventHandler eventHandler;
	private final SocketCommunicationHandler communicationHandler;
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// These objects are used to wake up threads in the connection monitor or properly timeout when waiting.
	
	// This can be used to interrupt and wake up all waiters of the connection to the server.  This is used by
	// the connection monitor object to announce a connected to the server state, and used by the client to wait
	// for a connection with the server.  This refresh can be triggered outside the synchronized block on the
	// connection monitor object.
	private final ConcurrentRefreshCache connectionEstablishedRefresh; // Used by client to check and wait for server connection
	
	/**
	 * restartConnection and stopThread signal this object. The monitor thread clears it and waits
	 * on it between retries and while idling, so those signals can end its back-off and idle waits
	 * early.
	 */
	private final ConcurrentRefreshCache reconnectToServerRefresh; // Wakes up the connection monitor to reconnect or stop
	
	/**
	 * Written under this object's monitor by closeConnection, by setConnectedToServer, and by the
	 * monitor thread, which synchronizes on socketMonitor, the same object; checkConnection reads
	 * it through the synchronized isConnectedToServer.
	 */
	private boolean connectedToServer = false;
	/**
	 * Cleared when updateLssConfig starts a state update and set once LSS ownership is recorded;
	 * closeConnection uses it to decide whether a code change alone calls for a connection-lost
	 * event.
	 */
	private boolean isInitialized = false;
	/**
	 * Cleared only by stopConnectionMonitor. Once it is false, checkConnection stops looping,
	 * startTimer refuses to start, the timer's wait loop ends and waitForThreadTermination stops
	 * waiting.
	 */
	private boolean isRunning = true;
	/**
	 * Holds -1 after initialization completes; the first close after that records the current
	 * time, and later closes keep that earliest time until the next successful initialization.
	 */
	private long lostConnectionToServer = System.currentTimeMillis();
	
	/**
	 * Starts at 1 and is forced back to 1 on the monitor thread's first pass. It becomes 0 after a
	 * successful LSS update or connection test; every other value is passed to closeConnection by
	 * the failure path that detected it.
	 */
	private int connectionCode = 1;
		
	/**
	 * Shared by all instances. It is built in the static block, rebuilt on demand whenever it is
	 * null, and set back to null by the monitor thread after SSL or socket errors during
	 * authentication.
	 */
	private static SSLSocketFactory sslSocketFactory = null;

	private final boolean testConnectionMode;
	private ESSConfig testConfig = null;

	static {
		// If building the factory fails here, getSSLSocketFactory returns the platform default
		// without caching it, so the next call tries again.
		getSSLSocketFactory(); // Create the SSL socket factory when the class is loaded
	}

	/**
	 * Replaced by the version byte the server returns on successful authentication;
	 * toggleServerSocketLogging is called only when it is 2 or higher.
	 */
	private byte versionCcwServer = 2;
	
	/**
	 * When true, the monitor thread must obtain the cluster config and its sequence number before
	 * it loads LSS ownership; mSequenceNumber is set only on that path.
	 */
	private final boolean isSequenceNumberNeeded;
	private String mSequenceNumber = null;
	
	private final ConnectionTimer connectionTimer;
	
	/**
	 * Updated through setLastResponseTime; connectionIsIdle compares it with IDLE_TIMEOUT to
	 * decide when the idle loop pings the server.
	 */
	private final AtomicLong lastResponseTimestamp = new AtomicLong(System.currentTimeMillis());
	
	/**
	 * Passed unchanged to setupFccwConnection on every connection attempt.
	 */
	private final int ESSNI_QUEUE_SIZE;
	
	/**
	 * The timer is created before the monitor thread starts, so the thread's first
	 * getConnectionTimer call finds it. The thread is started inside the constructor, so
	 * connection attempts may begin before the constructor returns.
	 */
	SocketConnectionMonitor( String serverHostname, int serverPort, String username, String password, boolean useEncryption, boolean useAuthentication, 
			SocketCommunicationHandler communicationHandler, EventHandler eventHandler, boolean testConnectionMode, boolean isSequenceNumberNeeded, int essniQueueSize )
		throws ClientCreationException {
		this.serverHostname = serverHostname;
		this.serverPort = serverPort;
		this.username = username;
		this.password = password;
		setServerString(communicationHandler.getServerTraceString(serverHostname, serverPort, username, password));
		this.traceServerString = "[" + getServerString() + "]";		
		this.useEncryption = useEncryption;
		this.communicationHandler = communicationHandler;
		this.eventHandler = eventHandler;
		this.testConnectionMode = testConnectionMode;
		this.isSequenceNumberNeeded = isSequenceNumberNeeded;
		this.ESSNI_QUEUE_SIZE = essniQueueSize;
		
		// These checks run after the fields are set but before the refresh objects, the timer and
		// the monitor thread are created, so a rejected argument starts no thread.
		if ( this.serverHostname == null ) {
			throw new ClientCreationException( "ServerHostname parameter is null" );
		}
		
		if ( this.username == null ) {
			throw new ClientCreationException( "Username parameter is null" );
		}
		
		if ( this.password == null ) {
			throw new ClientCreationException( "Password parameter is null" );
		}		

		this.connectionEstablishedRefresh = new ConcurrentRefreshCache();
		// Notification is switched on for both refresh objects before the monitor thread, started
		// last, can wait on them.
		this.connectionEstablishedRefresh.turnCacheNotifyOn();
		
		this.reconnectToServerRefresh = new ConcurrentRefreshCache();
		this.reconnectToServerRefresh.turnCacheNotifyOn();
		
		connectionTimer = createConnectionTimer();
		connectionMonitor = createConnectionMonitor(this);
	}
    
    /**
     * Overridable factory. Every getConnectionTimer caller tolerates null: closeConnection and the
     * loop skip the timer, and the success check treats a null timer as in time.
     */
    protected ConnectionTimer createConnectionTimer() {
    	return new ConnectionTimer();
    }
    
    /**
     * Starts the thread here, so the returned monitor is already running; the connectionMonitor
     * field is assigned only after this returns.
     */
    protected ConnectionMonitor createConnectionMonitor( SocketConnectionMonitor monitor ) {
        ConnectionMonitor connMonitor = new ConnectionMonitor(monitor);
        connMonitor.start();    	
        return connMonitor;
    }

    
    private final ConnectionMonitor connectionMonitor;
    
    
	/**
	 * A null essName gives "host:port", for example "h1:1750"; a port equal to 0xC0EDBABE gives
	 * "ZOS:host:essName"; every other case goes to ESSNIClient.buildServerLocation.
	 */
	protected static final String getServerTraceString( String serverHostname, int serverPort, String essName ) {
    	
		if (essName == null)
			return new StringBuilder(serverHostname).append(":").append(serverPort).toString();
		else if (serverPort == 0xC0EDBABE)
			return new StringBuilder("ZOS:").append(serverHostname).append(":").append(essName).toString();
		else
			return ESSNIClient.buildServerLocation( serverHostname, essName );
	}
	
	
	/**
	 * Holds the config fetched by a connection test or by the sequence-number loop; it is null
	 * until one of them has run.
	 */
	protected final ESSConfig testGetEssConfig() {
		return testConfig;
	}
	
	
	/**
	 * A null hostname, a non-positive port and null credentials each leave the stored value
	 * unchanged. When serverPort is 0xDEADBEEF (hmcConnection), port and credentials are ignored
	 * and only a hostname change is kept, which does not restart a live connection. A restart
	 * happens when not connected, or when host or port changed on a call without that marker. For
	 * example, a connected monitor moved from port 1750 to 1751 restarts, but a new password alone
	 * does not. The method always returns true.
	 */
	public final synchronized boolean updateConnectionSettings( String serverHostname, int serverPort, String username, String passwordUpdate ) {
		final String METHOD = "updateConnectionSettings";
		
		Logger.entry( this, METHOD, traceServerString + " Connection settings have been updated: "
				+ "serverHostname=" + serverHostname + ", serverPort=" + serverPort
				+ ", username=" + username
				+ ", passwordChange=" + (!password.equals(passwordUpdate)) );
		
		boolean locationChanged = false;
		
		// Calls equals on the stored hostname, which the constructor guarantees is non-null.
		if ( serverHostname != null && !this.serverHostname.equals( serverHostname) ) {
			locationChanged = true;
			this.serverHostname = serverHostname;
		}
		
		boolean hmcConnection = serverPort == 0xDEADBEEF;
		if ( !hmcConnection ) {
			if ( serverPort > 0 && this.serverPort != serverPort ) {
				locationChanged = true;			
				this.serverPort = serverPort;
			}
			
			if ( username != null ) {
				this.username = username;
			}
			
			if ( passwordUpdate != null ) {
				this.password = passwordUpdate;
			}
		}
			
		if ( !connectedToServer || ( locationChanged && !hmcConnection ) ) {
			
			Logger.debug( this, METHOD, traceServerString + " Restarting connection with server: "
				+ "connectedToServer=" + connectedToServer
				+ ", locationChanged=" + locationChanged );
			
			restartConnection();
		}
		
		// getEssName returns null in this class, so this gives the "host:port" form unless a
		// subclass supplies an ESS name.
		this.setServerString( getServerTraceString( this.serverHostname, this.serverPort, getEssName() ) );
		this.traceServerString = "[" + getServerString() + "]";
		
		return true;
	}
	

	/**
	 * Waits until a connection with the server is established or the timeout has passed.
	 * 
	 * This call may return after a connection is established but before the 
	 * initialization calls to determine LSS ownership have completed.
	 * 
	 * @param waitTimeSecs The amount of time to wait before timing out.
	 * @param lssNumber The LSS that this cluster must own while waiting, or negative to skip that check.
	 * @return true if connected to the server, false if timed out or the LSS is not owned
	 */
	public final boolean checkConnection( int waitTimeSecs, int lssNumber ) {

		// The remaining time is recomputed on every pass, so an early wakeup only shortens the
		// next wait; with waitTimeSecs 10 and a wakeup after 4 seconds, the next callWait gets
		// about 6000 ms.
		long waitTimeMs = waitTimeSecs * 1000;
		long finalWaitTime = System.currentTimeMillis() + waitTimeMs;
		
		// The loop also ends once stopConnectionMonitor clears isRunning, and the final
		// isConnectedToServer read decides the result.
		while ( isRunning ) {

			if ( this.isConnectedToServer() ) {
				break;
			} else {
				
				// The ownership check runs only while not connected; a non-negative lssNumber that
				// the handler reports as not owned ends the wait at once with false.
				if ( lssNumber >= 0 
						&& !this.getCommunicationHandler().checkClusterLssOwnership(lssNumber) ) {
					return false;
				}
				
				int waitTime = (int)( finalWaitTime - System.currentTimeMillis() );
				
				if ( waitTime <= 0 ) {
					break;
				} else {

					getConnectionEstablishedRefresh().callWait( waitTime );
				}
			}
		}
	
		return isConnectedToServer();	
	}
	
	
	/**
	 * Wakes every caller blocked in checkConnection so that it re-checks the connection state.
	 */
	protected final void notifyConnectionWaitLine() {
		getConnectionEstablishedRefresh().callNotifyAll();
	}
	
	
	/**
	 * Closing with code 4 first removes the streams before the monitor thread wakes. The signal
	 * then interrupts the thread's idle or back-off wait, and the thread loops round to reconnect
	 * with the current settings.
	 */
	protected final void restartConnection() {
		final String METHOD = "restartConnection";
		
		closeConnection();
		reconnectToServerRefresh.callNotifyAll();
		
		Logger.exit( this, METHOD, traceServerString + " Connection restart has been issued" );
	}
		
	
	/**
	 * Code 4 is used for closes that have no more specific cause.
	 */
	private final void closeConnection() {
		closeConnection( 4 );
	}


	/**
	 * The timer is stopped without waiting for its thread, because the timer thread itself calls
	 * this method on expiry and cannot wait for its own exit. Under the object lock the method
	 * decides whether a connection-lost event is due and records the code. If a connection exists,
	 * it notifies the server, closes the connection, and either sends the event or completes
	 * pending commands as lost. It then wakes checkConnection waiters.
	 */
	public void closeConnection( int newConnetionCode ) {
		final String METHOD = "closeConnection";
		
		if ( getConnectionTimer() != null ) {
			getConnectionTimer().resetTimerNoWait();
		}
		
		Logger.entry( this, METHOD, traceServerString + " Closing the connection to the server: "
				+ "code=" + newConnetionCode
				+ ", connected=" + connectedToServer );

		// Worked case: connected and initialized with code 0, closing with 4. wasConnected makes
		// the event due, the code-1 rule does not apply, and the open connection leads to code 4,
		// the zero write and the event.
		synchronized (this) {
			boolean wasConnectedToServer = connectedToServer;
			boolean sendConnectionLostEvent = true;
			
			if ( !wasConnectedToServer ) {
				sendConnectionLostEvent = false;
			}
			
			// Before initialization completes, a close with a code different from the current one
			// still counts as a loss, so each new failure reason during startup is reported.
			if ( !isInitialized() && getConnectionCode() != newConnetionCode ) {
				sendConnectionLostEvent = true;
			}
			
			connectedToServer = false;
			
			final int initialConnectionCode = getConnectionCode();
			// Code 1 is the starting state; the first close from it always takes the new code and
			// marks the event as due, even when no connection was ever made.
			if (initialConnectionCode == 1) {
				setConnectionCode(newConnetionCode);
				sendConnectionLostEvent = true;
			}
			
			if ( theConnection != null ) {
				
				setConnectionCode(newConnetionCode);
				
				// A value of -1 left by a completed initialization is replaced by the current
				// time; an existing timestamp is kept.
				if (getLostConnectionToServer() < 0) {
					setLostConnectionToServer(System.currentTimeMillis());
				}
										
				// Only a fully connected session gets the zero-filled write; a half-open
				// connection during setup is closed without writing.
				if (wasConnectedToServer) {
					try {
						// Write 24 bytes to notify server:
						byte[] emptyBytes = new byte[24];
						output.write(emptyBytes);
						output.commitWrites();
					} catch (IOException ex) {
						Logger.exception( this, METHOD, ex );
					}
				}
				else {
					Logger.info( this, METHOD, traceServerString + " Not fully connected to the server; will just close the socket: "
							+ "code=" + newConnetionCode );					
				}
				
				Logger.info( this, METHOD, traceServerString + " Shutting down the socket: "
						+ "code=" + newConnetionCode );
						
				closeResources();

				// The lost event is suppressed in failover mode and for a planned disconnect;
				// pending commands are then completed as connection lost instead. The planned flag
				// is cleared after each close of a live connection, so it applies to one close
				// only.
				if (getCommunicationHandler().isFailoverModeEnabled())
					sendConnectionLostEvent = false;
				
				if (sendConnectionLostEvent && !getCommunicationHandler().isPlannedDisconnect())
					getCommunicationHandler().sendConnectionEvent( false );
				else // Safety feature for threads which are about to issue commands, their commands can no longer be guaranteed to run
					getCommunicationHandler().completeCommandsAsConnectionLost();
				
				getCommunicationHandler().setPlannedDisconnect(false);
			} else {
				
				Logger.info( this, METHOD, traceServerString + " Connection has already been shutdown: "
						+ "code=" + newConnetionCode
						+ ", initial_code=" + getConnectionCode()
						+ ", clt=" + getLostConnectionToServer() );
				
				// When the connection is already gone and the recorded code is the generic 4, a
				// later, more specific code replaces it and is reported. For example,
				// restartConnection closes with 4 and the timer then closes with 8, which leaves
				// 8.
				if ( getConnectionCode() == 4 && newConnetionCode != 4 ) {
					Logger.debug( this,  METHOD, "Using more specific error code" );
					setConnectionCode(newConnetionCode);
					
					if ( !getCommunicationHandler().isPlannedDisconnect() ) {
						getCommunicationHandler().sendConnectionEvent( false );
					}
				}
			}
			
			// Wakes checkConnection waiters so they see connectedToServer as false instead of
			// sleeping out their timeout.
			getConnectionEstablishedRefresh().callNotifyAll();	
			
			Logger.exit( this, METHOD, traceServerString + " Connection has been closed: "
					+ "code=" + newConnetionCode
					+ ", clt=" + getLostConnectionToServer() );
		}
	}

	/**
	 * Called only from closeConnection, while it holds this object's lock and theConnection is
	 * non-null. The stream fields are nulled under their own locks, so getInputStream and
	 * getOutputStream return null after a close.
	 */
	private void closeResources(){
		final String METHOD = "closeResources";

		try {
			theConnection.close();
		} catch (Exception ex) {
			Logger.exception( this, METHOD, ex );
		}

		theConnection = null;

		synchronized (inputStreamLock) {

			try {
				input.close();
			} catch (Exception ex) {
			}

			input = null;
		}

		synchronized (outputStreamLock) {

			try {
				output.close();
			} catch (Exception ex) {
			}

			output = null;
		}
	}
	
	/**
	 * Passes no latch, so nothing is counted down for the caller.
	 */
	public void stopConnectionMonitor() {
		stopConnectionMonitor(null);
	}
	
	/**
	 * Clears isRunning first so the timer and checkConnection loops stop. It then stops the
	 * monitor thread, handing it the latch or counting the latch down here when there is no
	 * monitor, and finally closes the connection with code 4.
	 */
	public void stopConnectionMonitor(CountDownLatch doneSignal){
		final String METHOD = "stopConnectionMonitor";
		
		isRunning = false;		
		
		if ( connectionMonitor != null ) {
			connectionMonitor.stopThread( doneSignal );
		} else if(null != doneSignal) { 
			doneSignal.countDown();
		}
		
		closeConnection();
		
		Logger.exit( this, METHOD, traceServerString + " Client connection has been stopped" );
	}


	protected final synchronized boolean isConnectedToServer() {
		return connectedToServer;
	}


	public final synchronized void setConnectedToServer( boolean connectedToServer ) {
		this.connectedToServer = connectedToServer;
	}


	/**
	 * Returns 0 after a successful LSS update or connection test; any other value is the code
	 * recorded by the last close.
	 */
	public final synchronized int checkConnectionCode() {
		return getConnectionCode();
	}


	protected final synchronized void setConnectionCode( int connectionCode ) {
		this.connectionCode = connectionCode;
	}


	public final String getServerHostname() {
		return serverHostname;
	}

	
	public String getSequenceNumber() {
		return mSequenceNumber;
	}
	
	protected SocketCommunicationHandler getSocketCommunicationHandler() {
		return getCommunicationHandler();
	}
	

	/**
	 * Returns null whenever no connection is open, because closeResources nulls the field.
	 */
	public final FccwInputStream getInputStream() {
		synchronized (inputStreamLock) {
			return input;
		}
	}


	public final FccwOutputStream getOutputStream() {
		synchronized (outputStreamLock) {
			return output;
		}
	}


	/**
	 * Starts at 2 and then holds the byte from the last successful authentication.
	 */
	public final byte getVersionCcwServer() {
		return versionCcwServer;
	}

	
	/**
	 * Any byte up to 16 is accepted, and because Java bytes are signed that includes the negative
	 * reply codes. Above 16 only the high nibble is compared: 0x12 masks to 0x10 (16) and is
	 * accepted, while 0x25 masks to 0x20 (32) and is rejected. The caller therefore tests 0 and -1
	 * first and -2 explicitly.
	 */
	protected static final boolean isServerVersionSupported( byte ccwServerVersion ) {
		
		if ( ccwServerVersion <= 16 ) {
			return true;
		} else  {
			final byte clientCompat = 16;
			final byte serverCompat = (byte)( ~0x0F & ccwServerVersion );
			return ( serverCompat <= clientCompat );
		}	
	}
	

	/**
	 * Returns the cached factory when there is one. Otherwise it builds an SSLContext from the
	 * ssl_protocol client property and the trust managers from getTrustManagers, and caches the
	 * result. Any failure is logged and the platform default is returned without caching.
	 */
	private static SSLSocketFactory getSSLSocketFactory() {
		
		if ( sslSocketFactory != null ) {
			return sslSocketFactory;
		}
		
		try {

			TrustManager[] tms = getTrustManagers();
			
			Properties prop = ESSAPIClient.getPropertiesFile();

			String ssl_protocol = prop.getProperty( "ssl_protocol", "SSL_TLSv2" );
			
			SSLContext context = SSLContext.getInstance(ssl_protocol);
			
			context.init(null, tms, null);
			sslSocketFactory = context.getSocketFactory();

		} catch (Exception e) {
			Logger.exception( SocketConnectionMonitor.class.getSimpleName(), "getSSLSocketFactory()", e );
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}

		return sslSocketFactory;
	}

	/**
	 * Reads essclient.properties from CSM_HOME/config when that variable is set, otherwise from
	 * PROPERTY_FILE_LOCATION, and falls back to the classpath resource if opening the file throws.
	 * The truststore property names a JKS file, resolved against the working directory when
	 * relative, which initialises a TrustManagerFactory of the platform's default algorithm.
	 */
	private static TrustManager[] getTrustManagers() throws IOException, GeneralSecurityException {
		InputStream in = null;
		Properties props = new Properties();

		try {
			System.out.println("<FCCW> getTrustManagers - looking up prop file");
			String tpcrHome = null;
			// Any Throwable from getenv leaves tpcrHome null, so the default directory is used.
			try {
				tpcrHome = System.getenv( "CSM_HOME" );
			} catch (Throwable t){}

			String propDir = PROPERTY_FILE_LOCATION;
			if (tpcrHome != null) {
				propDir = tpcrHome + File.separator + "config";
			}
			String filename = propDir+ "/essclient.properties";
			in = new FileInputStream(filename);
			System.out.println("<FCCW> getTrustManagers - found prop file through FileInputStream, using: "+filename);
		} catch (Exception e5) {
			in = Logger.class.getResourceAsStream( "/essclient.properties" );
			System.out.println("<FCCW> getTrustManagers - found prop file through getResourceAsStream");
		}

		// The stream is closed in finally even when load throws.
		try {
			props.load(in);
		} finally {
			in.close();
		}

		String truststore = props.getProperty( "truststore", "etc/essapitrust.jks" );
		
		String algorithm = TrustManagerFactory.getDefaultAlgorithm();
		
		TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
				
		InputStream inStream = new FileInputStream(truststore);
		
		KeyStore kstore;
		try {
			kstore = KeyStore.getInstance("jks");
			
			kstore.load(inStream, null);
		} finally {
			inStream.close();
		}
		
		factory.init(kstore);
		
		return factory.getTrustManagers();
	}
	
	
	/**
	 * Returns false without querying when failover mode is on and neither states nor failover mode
	 * are being updated. It snapshots the failover flags of both clusters, queries the LSS
	 * configuration, and applies the result only if neither flag changed meanwhile. With
	 * updateFailoverMode, owning both odd and even LSSes enables failover mode on the alternate
	 * cluster, and owning only one kind disables it on both clusters. A non-null config is
	 * recorded as ownership; with updateStates it also marks the monitor initialized, sends event
	 * 10, optionally sends the connection event, and sets code 0.
	 */
	protected final boolean updateLssConfig( boolean sendLssEvents, boolean updateStates, boolean updateFailoverMode ) {
		final String METHOD = "updateLssConfig";
		
		if ( !updateStates && getCommunicationHandler().isFailoverModeEnabled() && !updateFailoverMode ) {
			Logger.warn(this,  METHOD, traceServerString + " Cluster failover mode is enabled; "
					+ "will not query for LSS mappings");
			return false;
		}
		
		// Clearing isInitialized first makes closeConnection treat a code change during the query
		// as reportable.
		if ( updateStates ) {
			synchronized (this) {
				setInitialized(false);
			}
		}
		
		boolean thisClusterFailoverMode = getCommunicationHandler().isFailoverModeEnabled();
		
		boolean otherClusterFailoverMode = getCommunicationHandler().getApiClient()
				.getAlternateCluster(getCommunicationHandler()).isFailoverModeEnabled();

			// The query runs between the two reads of the failover flags; if either cluster
			// switched mode during it, the whole result is discarded below.
			SocketCommunicationHandler.LssConfigurationResult configResult = getCommunicationHandler().getLssConfiguration();
			if ( thisClusterFailoverMode == getCommunicationHandler().isFailoverModeEnabled() && otherClusterFailoverMode == 
				getCommunicationHandler().getApiClient().getAlternateCluster(getCommunicationHandler()).isFailoverModeEnabled() ) {
				
				if ( updateFailoverMode && doesClusterOwnAllLSSes(configResult) ) {
					Logger.info(this,  METHOD, "Enabling Failover Mode");
					getCommunicationHandler().enableFailoverMode(false, false);
					getCommunicationHandler().getApiClient().getAlternateCluster(getCommunicationHandler()).enableFailoverMode(true, false);
				} else if ( updateFailoverMode && doesClusterOwnAnyLSSes(configResult) ) {
					Logger.info(this,  METHOD, "Diabling Failover Mode");
					getCommunicationHandler().enableFailoverMode(false, false);
					getCommunicationHandler().getApiClient().getAlternateCluster(getCommunicationHandler()).enableFailoverMode(false, false);
				}
	
				// A null config means the query failed. Return codes 170, 93 and 130 leave the
				// connection code alone; any other code during a state update outside failover
				// mode sets code 6 and reports the connection as lost.
				if ( configResult.getLssConfig() != null ) {
	
					getCommunicationHandler().updateClusterLssOwnership(configResult.getLssConfig(), false );
	
					if ( updateStates ) {
						synchronized (this) {
							// Initialization, the cleared loss time, the events and code 0 are all
							// set under the lock that closeConnection also takes, so a concurrent
							// close runs either before or after the whole update.
							setInitialized(true);
							setLostConnectionToServer(-1);
							
							// Send the configuration event:
							eventHandler.eventOccured( 10, new byte[0], getCommunicationHandler());
							
							if (sendLssEvents)
								getCommunicationHandler().sendConnectionEvent( true );
							
							setConnectionCode(0);
						}
					}
					
					return true;
				} else {
					
					Logger.fatal( this, METHOD, traceServerString + " LSS configuration results were null; "
							+ "will not be able to updated LSS mappings" );
					
					if ( configResult.getReturnCode() != 170 
							&& configResult.getReturnCode() != 93 
							&& configResult.getReturnCode() != 130 ) {
						
						if ( updateStates && !getCommunicationHandler().isFailoverModeEnabled() ) {
							setConnectionCode( 6 );
							getCommunicationHandler().sendConnectionEvent( false );
						}
					}
					
					return false;
				}
			} else {
				Logger.warn( this, METHOD, traceServerString + " Cluster in failover mode did not match; will not update LSS Config." );
				return false;
			}
	}
	
	
	/**
	 * Requires return code 0 and a non-empty list; for example, [0x11] counts as owning some
	 * LSSes, and an empty list does not.
	 */
	private boolean doesClusterOwnAnyLSSes(SocketCommunicationHandler.LssConfigurationResult configResult) {
		
		if (configResult.getReturnCode() != 0)
			return false;
		
		return configResult.getLssConfig().length > 0;
	}
	
	
	private boolean isOdd( int value ) {
		return value % 2 != 0;
	}
	
	
	/**
	 * True only when the list holds at least one odd and one even LSS number. [0x10, 0x11] gives
	 * true, while [0x10, 0x12] or an empty list gives false. A non-zero return code gives false
	 * before the list is read.
	 */
	private boolean doesClusterOwnAllLSSes(SocketCommunicationHandler.LssConfigurationResult configResult) {
		
		if (configResult.getReturnCode() != 0)
			return false;
		
		boolean hasOdd = false;
		boolean hasEven = false;
		
		for ( int i=0; i < configResult.getLssConfig().length; i++ ) {
			
			if ( isOdd( configResult.getLssConfig()[i] ) ) {
				hasOdd |= true;
			} else {
				hasEven |= true;
			}
		}
		
		return hasOdd && hasEven;
	}
	
	/**
	 * Written by the monitor thread at startup, after a code-5 close, and on demand in
	 * setupFccwConnection; only setupFccwConnection reads it.
	 */
	private SocketFactory socketFactory = null;
    
	
	/**
	 * Runs the connect, authenticate, initialize and idle cycle until stopThread clears
	 * threadRunning. Each failure closes with its own code; outside test mode the thread then
	 * waits and retries, while in test mode the first failure or success ends the thread. The
	 * finally block counts down the latch that stopThread handed over.
	 */
	protected final class ConnectionMonitor extends Thread {

		private volatile boolean threadRunning = false;

		/**
		 * Set by stopThread while the thread is alive, and counted down in run's finally block on
		 * exit.
		 */
		private volatile CountDownLatch doneSignal = null;
		
		final SocketConnectionMonitor socketMonitor;
		
		ConnectionMonitor( SocketConnectionMonitor socketMonitor ) {
			this.socketMonitor = socketMonitor;
		}

		
		@Override
		public void run() {
			final String METHOD = "run";
			
			// Built once before the loop and rebuilt at the top of a pass when the current code is
			// 5, which only the SSL error path sets here.
			socketFactory = setupSocketFactory();
			
			threadRunning = true;
			// firstTimeStartup forces the code back to 1 once. firstTimeAfterConnected lets the
			// first successful authentication after startup, or after each ended session, choose
			// between code 0 and code 1.
			boolean firstTimeStartup = true;
			boolean firstTimeAfterConnected = true;
			
			try {

				while ( threadRunning ) {
					
					try {						
						// resetTimer waits for any previous timer thread to exit; startTimer needs
						// that, because it refuses to start while thisThread is still set.
						if ( getConnectionTimer() != null ) {
							getConnectionTimer().resetTimer();
							getConnectionTimer().startTimer();
						}
						
						// Recreate the socket factory after an SSL failure:
						if ( getConnectionCode() == 5 ) {
							socketFactory = setupSocketFactory();
						}
						
						if ( firstTimeStartup ) {
							setConnectionCode(1);
							firstTimeStartup = false;
						}
							
						// Drops any pending reconnect signal at the start of each attempt.
						reconnectToServerRefresh.clearCache();
						
						Logger.info( this, METHOD, traceServerString + " Client connecting to server..." );
						
						try {
							// IOException, ServerUnsupportedException and
							// ServerAuthenticationException each map to their own close code
							// below: 2, 10, and the exception's code (or 3 when that code is -1).
							theConnection = setupFccwConnection(serverHostname, serverPort, ESSNI_QUEUE_SIZE);
							
						} catch ( IOException ioe ) {
							Logger.error( this, METHOD, traceServerString + " Unable to create socket for server connection, will try again: " + ioe.getMessage() );
							Logger.exception( this, METHOD, ioe );
							closeConnection( 2 );
							
							// Test mode returns on the first failure with the code left set for
							// checkConnectionCode; normal mode backs off 15 seconds and retries.
							if ( testConnectionMode ) {
								Logger.info( this, METHOD, traceServerString + " Connection test failed with connection failure; connection code=" + getConnectionCode() );
								threadRunning = false; 
								return;
							} else {
								reconnectToServerRefresh.callWait( WAIT_TIME_CONNECTION_FAILURE_RESTART_SECS * 1000 );
								continue;
							}
						} catch ( ServerUnsupportedException ex ) {
							Logger.warn( this, METHOD, traceServerString + " Unsupported server error occured trying to connect to the FCCW server; "
									+ "will wait for a bit before trying again: "
									+ "msg=" + ex.getMessage()
									+ ", clientVersion=" + Integer.toHexString( 16 ) );
							
							closeConnection( 10 );
							
							if ( testConnectionMode ) {
								Logger.exit( this, METHOD, traceServerString + " Connection test failed with unsupported server version; connection code=" + getConnectionCode() );
								threadRunning = false; 
								return;
							} else {
								reconnectToServerRefresh.clearCache();
								reconnectToServerRefresh.callWait( WAIT_TIME_AUTHENTICATION_FAILURE_RESTART_SECS * 1000 );
								continue;								
							}							
						}  catch ( ServerAuthenticationException ex ) {
							Logger.warn( this, METHOD, traceServerString + " Authentication failure occured trying to connect to the FCCW server; "
									+ "will wait for a bit before trying again: "
									+ "msg=" + ex.getMessage()
									+ " cause: " + ex.getCause()
									+ ", clientVersion=" + Integer.toHexString( 16 ) );
							
							if ( ex.getCode() != -1 ) {
								closeConnection( ex.getCode() );
							} else {
								closeConnection(3);
							}

							if ( testConnectionMode ) {
								Logger.exit( this, METHOD, traceServerString + " Connection test failed with unsupported server version; connection code=" + getConnectionCode() );
								threadRunning = false; 
								return;
							} else {										
								// With the default retryAfterAuthFailure of true, the retry comes
								// after 120 seconds. A subclass returning false keeps waiting in
								// 240-second rounds, logging each round, until the refresh is
								// signalled or the thread is stopped.
								if(!retryAfterAuthFailure()){
									int waitTimeMs = 2 * WAIT_TIME_AUTHENTICATION_FAILURE_RESTART_SECS * 1000;
									int count = 0;
									
									reconnectToServerRefresh.clearCache();
									while(threadRunning && !reconnectToServerRefresh.callWait(waitTimeMs)){
										count += 1;			
										Logger.info(this, METHOD, "ESSNI authentication error occurred.  Have waited " + count + " times and authentication information hasn't changed");
									}
									
									continue;
								} else {					
									reconnectToServerRefresh.clearCache();
									reconnectToServerRefresh.callWait( WAIT_TIME_AUTHENTICATION_FAILURE_RESTART_SECS * 1000 );
									continue;
								}
							}
						}
	
						// A null connection is handled like a socket failure, with code 2; the
						// default setupFccwConnection always constructs a connection, so only an
						// override can return null.
						if ( theConnection == null ) {
							
							Logger.error( this, METHOD, traceServerString + " The connection is null, exiting client startup" );
							closeConnection( 2 );
							
							if ( testConnectionMode ) {
								Logger.exit( this, METHOD, traceServerString + " Connection test failed with connection failure; connection code=" + getConnectionCode() );
								threadRunning = false; 
								return;
							} else {
								reconnectToServerRefresh.callWait( WAIT_TIME_CONNECTION_FAILURE_RESTART_SECS * 1000 );
								continue;
							}					
							
						} else {
							
							try {							
								Logger.debug( this, METHOD, traceServerString + " Setting up command input" );
								
								synchronized ( inputStreamLock ) {
									input = theConnection.getInputStream();
								}
                                                                
                                synchronized ( outputStreamLock ) {
                                	output = theConnection.getOutputStream();
                                }
								
							} catch ( Throwable ioe ) {
								Logger.error( this, METHOD, traceServerString + " Unable to get input/output streams from connection: " + ioe.getMessage() );
								Logger.exception( this, METHOD, ioe );
								closeConnection( 2 );
								
								if ( testConnectionMode ) {
									Logger.exit( this, METHOD, traceServerString + " Connection test failed with connection failure; connection code=" + getConnectionCode() );
									threadRunning = false; 
									return;
								} else {
									reconnectToServerRefresh.callWait( WAIT_TIME_CONNECTION_FAILURE_RESTART_SECS * 1000 );
									continue;
								}								
							}
							
							// The handshake sends username, password, the four commFormatBytes and
							// then the client GUID, committed together; the server answers with a
							// single byte, read into authenticationCheck.
							byte[] commFormatBytes = { 1, 0, 0, 0 };
							byte[] authenticationCheck = new byte[1];
							
							try {
								
								Logger.info( this, METHOD, traceServerString + " Sending Authentication Data" );
								IOTools.writeStringToOutput(output, username);
								IOTools.writeStringToOutput(output, password);
								output.write( commFormatBytes );
								IOTools.writeStringToOutput(output, getCommunicationHandler().getClientGUID());
								output.commitWrites();
								
							} catch ( SSLException ex ) {
							
								Logger.error( this, METHOD, traceServerString + " javax.net.ssl.SSLException has occured when communicating"
										+ " with the server; make sure SSL is enabled and setup on both the client and server: "
										+ ex.getMessage() + " (" + ex.getClass().getName() + ")" );
								Logger.exception( this, METHOD, ex );
								if ( ex.getCause() != null ) {
									Logger.exception( this, METHOD, ex.getCause() );
								}
								
								// Code 5 makes the next pass rebuild the socket factory, and
								// nulling sslSocketFactory forces getSSLSocketFactory to build a
								// new SSL context instead of reusing the cached one.
								closeConnection( 5 );
								
								if ( testConnectionMode ) {
									Logger.exit( this, METHOD, traceServerString + " Connection test failed with SSL setup error; connection code=" + getConnectionCode() );
									threadRunning = false; 
									return;
								} else {
									// Cleared so that the SSL socket factory is created again:
									sslSocketFactory = null;
							
									reconnectToServerRefresh.clearCache();
									reconnectToServerRefresh.callWait( WAIT_TIME_CONNECTION_FAILURE_RESTART_SECS * 1000 );
									continue;
								}
							} catch ( SocketException ex ) {
								Logger.error( this, METHOD, traceServerString + "] java.net.SocketException has occured when communicating with"
										+ " the server; make sure SSL is enabled and setup on both the client and server; also check the max connections on the server: "
										+ ex.getMessage() );
								
								closeConnection( 4 );
								
								if ( testConnectionMode ) {
									Logger.info( this, METHOD, traceServerString + " Connection test failed with communications failure; connection code=" + getConnectionCode() );
									threadRunning = false; 
									return;
								} else {
									// Cleared so that the SSL socket factory is created again:
									sslSocketFactory = null;
							
									reconnectToServerRefresh.clearCache();
									reconnectToServerRefresh.callWait( WAIT_TIME_CONNECTION_FAILURE_RESTART_SECS * 1000 );
									continue;
								}
							} catch ( Exception ioe ) {	
								Logger.error( this, METHOD, traceServerString + " Failed sending authentication data to server: " + ioe.getMessage() );
								Logger.exception( this, METHOD, ioe );	

								// Any other send error falls back to the generic code 4 through
								// closeConnection().
								closeConnection();
								
								if ( testConnectionMode ) {
									Logger.exit( this, METHOD, traceServerString + " Connection test failed with communication error; connection code=" + getConnectionCode() );
									threadRunning = false; 
									return;
								} else {
									reconnectToServerRefresh.clearCache();
									reconnectToServerRefresh.callWait( WAIT_TIME_COMMUNICATION_FAILURE_RESTART_SECS * 1000 );
									continue;
								}
							}
							
							Logger.info( this, METHOD, traceServerString + " Authentication data sent, waiting for response..." );						
							
							try {
								// Blocks until the one reply byte arrives; an IOException or any
								// other error closes with code 4 and retries after 15 seconds.
								IOTools.readInputStreamWrapper( authenticationCheck.length, input, authenticationCheck );
							} catch ( IOException ioe ) {
								Logger.error( this, METHOD, traceServerString + " IOException while receiving authentication confirmation from server: " + ioe.getMessage() );
								Logger.exception( this, METHOD, ioe );
								
								closeConnection( 4 );
								
								if ( testConnectionMode ) {
									Logger.exit( this, METHOD, traceServerString + " Connection test failed with communication failure; connection code=" + getConnectionCode() );
									threadRunning = false; 
									return;
								} else {
									reconnectToServerRefresh.clearCache();
									reconnectToServerRefresh.callWait( WAIT_TIME_CONNECTION_FAILURE_RESTART_SECS * 1000 );
									continue;
								}							
							} catch ( Exception ioe ) {
								Logger.error( this, METHOD,  traceServerString + " Failed receiving authentication confirmation from server: " + ioe.getMessage() );
								Logger.exception( this, METHOD, ioe );
								
								closeConnection( 4 );
								
								if ( testConnectionMode ) {
									Logger.exit( this, METHOD, traceServerString + " Connection test failed with communication failure; connection code=" + getConnectionCode() );
									threadRunning = false; 
									return;
								} else {
									reconnectToServerRefresh.clearCache();
									reconnectToServerRefresh.callWait( WAIT_TIME_CONNECTION_FAILURE_RESTART_SECS * 1000 );
									continue;
								}
							}
		
							// The reply byte is handled as follows: 0 closes with code 3, -1 with
							// code 9, -2 or an unsupported version with code 10, and any other
							// value is taken as the server version. None of these failure branches
							// uses continue; the pass simply ends and the loop starts over.
							if ( authenticationCheck[0] == 0 ) {
								
								Logger.warn( this, METHOD, traceServerString + " Authentication failed on server with username " + username + "; will wait for a bit before trying again" );
								
								closeConnection( 3 );
								
								if ( testConnectionMode ) {
									Logger.info( this, METHOD, traceServerString + " Connection test failed with authentication failure; connection code=" + getConnectionCode() );
									threadRunning = false; 
									return;
								} else {									
									reconnectToServerRefresh.clearCache();
									reconnectToServerRefresh.callWait( WAIT_TIME_AUTHENTICATION_FAILURE_RESTART_SECS * 1000 );																		
								}

							} else if ( authenticationCheck[0] == -1 ) {

								Logger.warn( this, METHOD, traceServerString + " Max connections found on the FCCW server; will wait for a bit before trying again" );
								
								closeConnection( 9 );
								
								if ( testConnectionMode ) {
									Logger.info( this, METHOD, traceServerString + " Connection test failed with max server connections; connection code=" + getConnectionCode() );
									threadRunning = false; 
									return;
								} else {									
									reconnectToServerRefresh.clearCache();
									reconnectToServerRefresh.callWait( WAIT_TIME_AUTHENTICATION_FAILURE_RESTART_SECS * 1000 );
								}
								
							} else if ( !isServerVersionSupported( authenticationCheck[0] ) 
									|| authenticationCheck[0] == -2 ) {
								
								Logger.warn( this, METHOD, traceServerString + " Unsupported version found on the FCCW server; "
										+ "will wait for a bit before trying again: "
										+ "serverVersion=0x" + Integer.toHexString( authenticationCheck[0] )
										+ ", clientVersion=" + Integer.toHexString( 16 ) );
								
								closeConnection( 10 );									
										
								if ( testConnectionMode ) {
									Logger.info( this, METHOD, traceServerString + " Connection test failed with unsupported server version; connection code=" + getConnectionCode() );
									threadRunning = false; 
									return;
								} else {
									reconnectToServerRefresh.clearCache();
									reconnectToServerRefresh.callWait( WAIT_TIME_AUTHENTICATION_FAILURE_RESTART_SECS * 1000 );
								}
							
							} else {
								
								// Recorded before the timer check, so the version is kept even
								// when the timer has already expired.
								versionCcwServer = authenticationCheck[0];
								
								Logger.debug( this, METHOD, traceServerString + " Authentication was successful: "
										+ "serverVersion=0x" + Integer.toHexString( versionCcwServer ) );
								
								// endTimer returns true only while the timer is still armed, so
								// the connection is marked up only if the 120-second window has
								// not passed. The timer is ended here, so that limit covers
								// connecting and authenticating but not the config queries that
								// follow. A null timer skips the check.
								if ( getConnectionTimer() == null || getConnectionTimer().endTimer() ) {
								
									synchronized ( socketMonitor ) {										
										reconnectToServerRefresh.clearCache();
										connectedToServer = true;
									}
									
									// Codes 7 and 6, left by failed config queries, are kept;
									// otherwise the code becomes 0 in failover mode and 1
									// elsewhere until LSS configuration completes.
									if ( firstTimeAfterConnected ) {
										if ( getConnectionCode() != 7 && getConnectionCode() != 6 ) {
											if ( getCommunicationHandler().isFailoverModeEnabled() ) {
												setConnectionCode( 0 );
											} else {
												setConnectionCode( 1 );
											}
										}
										
										firstTimeAfterConnected = false;
									}
									
									Logger.info( this, METHOD, traceServerString + " Connection has been established; serverVersion=0x" + Integer.toHexString( versionCcwServer ) );
									getConnectionEstablishedRefresh().callNotifyAll();
									
									if ( testConnectionMode ) {
										// In test mode the cluster config is fetched once and
										// stored for testGetEssConfig, and the thread ends with
										// code 0 whether or not testConfig is null.
										SocketCommunicationHandler.EssConfigurationResult configResult = getCommunicationHandler().getClusterConfig();
										testConfig = configResult.getEssConfig();
										Logger.info( this, METHOD, traceServerString + " Connection test successful; connection parameters are correct: " + testConfig );
										setConnectionCode( 0 );
										threadRunning = false; 
										return;
									} else {
										
										if ( isSequenceNumberNeeded ) {
											
											// Up to 90 attempts; a non-null config ends the loop
											// at once. Otherwise return code 93 sets connection
											// code 1, 170 leaves it, and any other code sets 7. A
											// connection closed meanwhile ends the loop early, and
											// every other failed attempt is followed by a
											// 15-second wait.
											for ( int i=0; i < MAX_NUMBER_LSS_CONFIG_FAILURES_DURING_INIT; i++ ) {
												SocketCommunicationHandler.EssConfigurationResult configResult = getCommunicationHandler().getClusterConfig();
												testConfig = configResult.getEssConfig();
												
												if ( testConfig != null ) {
													break;
												} else {
													switch (configResult.getReturnCode()){
													case 100:
													case 101:
													case 255:
														Logger.warn( this, METHOD, traceServerString + "] No connection while trying to gather cluster config information.  Will reconnect." );
														break;
													default:
														break;
													}
													
													Logger.warn( this, METHOD, traceServerString + " ESS configuration failed to query; "
															+ "will wait for a bit before trying again" );
													
													if ( configResult.getReturnCode() != 93 && configResult.getReturnCode() != 170) {										
														setConnectionCode( 7 );
													} else if (configResult.getReturnCode() == 93) {
														setConnectionCode( 1 );													
													}
													
													synchronized ( socketMonitor ) {
														if ( !connectedToServer ) {
															break;
														} 
													}
												}
												
												reconnectToServerRefresh.clearCache();
												reconnectToServerRefresh.callWait( WAIT_TIME_COMMUNICATION_FAILURE_RESTART_SECS * 1000 );										
											}	
											
											// Failing after all attempts closes with code 7 and
											// starts a fresh cycle after 15 seconds.
											if ( testConfig != null ) {
												mSequenceNumber = testConfig.getSequenceNumber();
												Logger.info( this, METHOD, traceServerString + " ESS configuration was successful: mSequenceNumber=" + mSequenceNumber);
											} else {									
												Logger.error( this, METHOD, traceServerString + " ESS configuration failed to query; will close the connection and trying again" );								
												closeConnection( 7 );
											
												reconnectToServerRefresh.clearCache();
												reconnectToServerRefresh.callWait( WAIT_TIME_COMMUNICATION_FAILURE_RESTART_SECS * 1000 );
												continue;
											}
										}
									
										if ( versionCcwServer >= 2 ) {
											getCommunicationHandler().toggleServerSocketLogging();
										}
										
										// Follows the same retry pattern as the sequence-number
										// loop, driven by updateLssConfig(true, true, true); on
										// success that call also marks the monitor initialized and
										// sets code 0.
										boolean isLSSConfigComplete = false;
										for ( int i=0; i < MAX_NUMBER_LSS_CONFIG_FAILURES_DURING_INIT; i++ ) {
											if ( updateLssConfig( true, true, true ) ) {
												isLSSConfigComplete = true;
												break;
											} else {									
												Logger.warn( this, METHOD, traceServerString + " LSS configuration failed to query; "
														+ "will wait for a bit before trying again" );
											}

											reconnectToServerRefresh.clearCache();
											reconnectToServerRefresh.callWait( WAIT_TIME_COMMUNICATION_FAILURE_RESTART_SECS * 1000 );
											
											synchronized ( socketMonitor ) {
												if ( !connectedToServer ) {
													break;
												} 
											}
										}
										
										// A close during the LSS loop, for example by
										// restartConnection or stopConnectionMonitor, skips
										// straight to the next pass; the loop condition then
										// decides between reconnecting and exiting.
										synchronized ( socketMonitor ) {
											if ( !connectedToServer ) {
												Logger.warn( this, METHOD, traceServerString + " Connection was shutdown trying to query for the LSS configuration; will reconnect if not shutdown" );
												continue;
											}
										}
										
										// Exhausting all 90 attempts while still connected closes
										// with code 6 and retries after 15 seconds.
										if ( !isLSSConfigComplete ) {									
											Logger.error( this, METHOD, traceServerString + " LSS configuration failed to query; will close the connection and trying again" );
											closeConnection( 6 );
												
											reconnectToServerRefresh.clearCache();
											reconnectToServerRefresh.callWait( WAIT_TIME_COMMUNICATION_FAILURE_RESTART_SECS * 1000 );
											continue;
										}		
									}
										
									Logger.info( this, METHOD, traceServerString + " Client has been fully initialized" );
									// A second wakeup for checkConnection waiters, now that
									// initialization is complete.
									getConnectionEstablishedRefresh().callNotifyAll();
									
									// Wait for a reconnect or stop request, then close the connection:							
									int waitTimeMs = WAIT_TIME_CONNECTION_TIMEOUT_MS;
									// Loops in 120-second waits while callWait returns false; a
									// reconnect or stop signal ends the loop. Inside it, the
									// server is pinged only when no response has arrived for more
									// than 60 seconds.
									while ( threadRunning && !reconnectToServerRefresh.callWait( waitTimeMs ) ) {

										/////////////////////////////////////////////////////////////////////
										// Ping the server when idle to prove the connection is still up:										
										if ( connectionIsIdle() ) {
											// The ping goes through the normal command path with a
											// 60-second timeout. A failure while the connection is
											// still idle breaks out to close and reconnect; a
											// failure after fresh responses have arrived is
											// treated as the handler being busy.
											ESSAPIClient.PingQueryResult codeLevelResult = (ESSAPIClient.PingQueryResult) getCommunicationHandler().invokeCommand( new ESSAPIClient.PingQuery(), false, true, IDLE_TIMEOUT);
											
											if (isSuccessful( codeLevelResult )) {
												Logger.debug( this, METHOD, traceServerString + " Connection ping was successful" );
											} else if (connectionIsIdle()) {
												Logger.warn( this, METHOD, traceServerString + " Error occured pinging the connection status" );
												break;
											} else {
												Logger.debug( this, METHOD, traceServerString + " CommunicationHandler in use." );
											}
										} 
									}
									
									if ( threadRunning ) {
										Logger.warn( this, METHOD, traceServerString + " Reconnection to server requested" );
									}
									
									// Every exit from the idle loop, whether by signal, stop or
									// failed ping, closes with code 4 and re-arms
									// firstTimeAfterConnected for the next session.
									closeConnection();
									firstTimeAfterConnected = true;
								} else {
									// endTimer returned false because the timer had expired or
									// been reset; this closes with code 8, which the timer thread
									// may already have recorded.
									Logger.warn( this, METHOD, traceServerString + " Connection timer was already stopped or timed out" );
									closeConnection( 8 );								
									
									if ( testConnectionMode ) {
										Logger.info( this, METHOD, traceServerString + " Connection test failed with communication timeout error; connection code=" + getConnectionCode() );
										threadRunning = false; 
										return;
									} else {										
										reconnectToServerRefresh.clearCache();
										reconnectToServerRefresh.callWait( WAIT_TIME_COMMUNICATION_FAILURE_RESTART_SECS * 1000 );
										continue;
									}
								}					
							}
						}
					} catch ( Throwable tex ) {
						Logger.exception( this, METHOD, tex );
					}
				}
			} finally {
				
				// Runs on every exit from the loop, including the test-mode returns, so a latch
				// handed over by stopThread is counted down.
				if(null != doneSignal) {
					Logger.info(this, METHOD, "doneSignal coutndown.. " + doneSignal.getCount());
					doneSignal.countDown();
				}
			}
			
			Logger.exit( this, METHOD, traceServerString + " Connection monitor has been shut down" );
		}	
		
		/**
		 * With a last response at time t and IDLE_TIMEOUT of 60000, the connection counts as idle
		 * from t+60001 ms onward.
		 */
		private boolean connectionIsIdle() {
			return lastResponseTimestamp.longValue() + IDLE_TIMEOUT < System.currentTimeMillis();
		}
		
		private boolean isSuccessful( ESSAPIClient.PingQueryResult pingLevelResult ) {
			return (pingLevelResult.getReturnCode() == 0) ? true : false;
		}
		
		
		/**
		 * If the thread has already finished, the latch is counted down here; otherwise it is
		 * stored for run's finally block. Clearing threadRunning and signalling the refresh lets
		 * the loop end at its next check.
		 */
		public void stopThread(CountDownLatch doneSignal ) {
			
			// If thread is not running, countdown, if running, pass latch
			// to thread and countdown on termination:
			
			if(null != doneSignal && !isAlive()) {
				doneSignal.countDown();
			} else {
				this.doneSignal = doneSignal;
			}
			
			threadRunning = false;
			reconnectToServerRefresh.callNotifyAll();
		}
	}


	
	/**
	 * Puts a 120-second deadline on connecting and authenticating, tracked on its own thread.
	 * startTimer launches the thread; endTimer disarms it and reports whether it was still armed;
	 * resetTimer and resetTimerNoWait disarm it with or without waiting for the thread to exit. If
	 * the deadline passes while armed, the thread closes the connection with code 8. Flags change
	 * under the timer's own monitor, and the thread wakes on notifyAll from the disarming methods.
	 */
	protected final class ConnectionTimer implements Runnable {
		
		/**
		 * isThreadRunning and thisThread track the helper thread, while isTimerRunning means the
		 * deadline is armed; startTimer refuses to start while any of them is still set.
		 */
		private volatile boolean isThreadRunning = false;
		private volatile boolean isTimerRunning = false;
		private long timerStartTime = System.currentTimeMillis();
		private Thread thisThread = null;
		
		ConnectionTimer() {
			isTimerRunning = false;
			isThreadRunning = false;
		}
		
		
		/**
		 * Returns without starting when the monitor is stopping or a timer is already armed, and
		 * logs an error if the previous thread has not fully exited. If the thread cannot be
		 * started, the armed flag and thread reference are cleared again.
		 */
		public synchronized void startTimer() {
			final String METHOD = "startTimer";
			
			if ( !isRunning ) {
				return;
			}
			
			if ( isTimerRunning )  {
				return;
			}

			if ( isThreadRunning ) {
				Logger.error( this, METHOD, traceServerString + " The thread is already running" );
				return;
			}
			
			if ( thisThread != null ) {
				Logger.error( this, METHOD, traceServerString + " The thread was not set to null" );
				return;
			}
						
			isTimerRunning = true;
			
			try {	
				thisThread = new Thread( this );
				thisThread.setName( "DSConnTimer-" + connectionTimerThreadNumber.incrementAndGet() );
				thisThread.start();
				// Set after start, but the new thread must acquire this monitor, which is held
				// here, before it reads the start time, so it sees this value.
				timerStartTime = System.currentTimeMillis();
				isThreadRunning = true;
				
			} catch ( Throwable ex ) {
				Logger.exception( this, METHOD, ex );
				
				isTimerRunning = false;
				thisThread = null;
			}
			
			Logger.exit( this, METHOD, traceServerString + " Connection timer has been started" );
		}
		
		
		/**
		 * Returns false when the timer has already expired or been reset, which the monitor thread
		 * reads as a setup timeout; otherwise it disarms the timer, wakes the thread and waits for
		 * it to exit.
		 */
		public synchronized boolean endTimer() {
			
			if ( !isTimerRunning )  {
				return false;
			}
			
			isTimerRunning = false;
			notifyAll();
			
			waitForThreadTermination();
			
			Logger.exit( this, "endTimer", traceServerString + " Connection timer has been ended" );
			return true;
		}
		
		
		public synchronized boolean hasTimerExpired() {
			
			// True only while armed and when more than 120000 ms have passed since timerStartTime;
			// a disarmed timer never counts as expired.
			return (isTimerRunning)? (System.currentTimeMillis()-timerStartTime) > WAIT_TIME_CONNECTION_TIMEOUT_MS : false;
		}
		
		
		/**
		 * Disarms and waits for the thread to exit; it is used at the top of each monitor pass so
		 * that the next startTimer finds thisThread null.
		 */
		public synchronized void resetTimer() {
			
			isTimerRunning = false;
			notifyAll();		
			
			waitForThreadTermination();
			
			Logger.exit( this, "resetTimer", traceServerString + " Connection timer has been reset" );
		}
		
		
		/**
		 * Disarms without waiting; closeConnection uses this because the timer thread itself calls
		 * closeConnection on expiry and cannot wait for its own exit.
		 */
		public synchronized void resetTimerNoWait() {
		
			isTimerRunning = false;
			notifyAll();
			
			Logger.exit( this, "resetTimerNoWait", traceServerString + " Connection timer has been reset" );
		}

		
		/**
		 * wait(100) releases this monitor, letting the timer thread enter its final synchronized
		 * block and clear its flags. It re-checks every 100 ms, logs every 32nd round (about 3.2
		 * seconds), and gives up once the outer isRunning is false or the thread is interrupted.
		 */
		private synchronized void waitForThreadTermination() {
			final String METHOD = "waitForThreadTermination";
			
		    int count = 0;
		    
		    while ( isThreadRunning || isAlive() ) {
		    	if ( !isRunning ) {
		    		break;
		    	} else {
		    	
			    	count++;
			    	if ( count % 32 == 0 ) {
			    		Logger.info( this, METHOD, traceServerString + " Thread is currently running, will wait for termination" );
			    	}
			    	
			        try {
						wait( 100 );
					} catch (InterruptedException ex) {
						Logger.exception( this, METHOD, ex );
						// Restore the interrupt status:
						Thread.currentThread().interrupt();
						break;
					}
		    	}
		    }
		    
		    if ( count > 0 ) {
		    	Logger.info( this, METHOD, traceServerString + " Thread has now been terminated; isAlive=" + isAlive());
		    }
		}

		
		/**
		 * Reports only whether thisThread is set, which run clears in its last synchronized block;
		 * it is unrelated to Thread.isAlive.
		 */
		protected synchronized boolean isAlive() {
			return thisThread != null;
		}
		
		@Override
		public void run() {			
			final String METHOD = "run";
			boolean expired;
			
			synchronized (this) {
				isThreadRunning = true;
							
				Logger.info( this, METHOD, traceServerString + " Connection timer is now running" );
				
				// Sleeps for the rest of the 120-second window and re-checks after each wakeup;
				// woken 30 seconds in, it waits about 90000 ms more. A disarm by endTimer or a
				// reset ends the loop with expired false.
				while ( isTimerRunning && !hasTimerExpired() && isRunning ) {
					
					long waitTime = WAIT_TIME_CONNECTION_TIMEOUT_MS - (System.currentTimeMillis()-timerStartTime) ;
					 	
					if ( waitTime <= 0 ){ 
						break;
					}
					
					try {
						wait( waitTime);
					} catch ( Exception ex ) {
						Logger.exception( this, METHOD, ex );
					}
				}
				
				// If the loop ended while still armed, the deadline passed or isRunning was
				// cleared; disarming here makes a later endTimer return false.
				expired = isTimerRunning;
				isTimerRunning = false;
			}
			
			if ( expired ) {				
				Logger.warn( this, METHOD, traceServerString + " Connection timer has expired; closing connection" );
				// Called outside the timer lock, because closeConnection takes the monitor
				// object's lock and calls resetTimerNoWait on this timer.
				closeConnection( 8 );
			}
			
			synchronized (this) {
				Logger.debug( this, METHOD, traceServerString + " Connection timer is no longer running" );
				
				// Clearing both fields under the lock and notifying releases any
				// waitForThreadTermination caller.
				isThreadRunning = false;
				thisThread = null;
				notifyAll();
			}
		}
	}

	/**
	 * Returns true here; a subclass returning false turns an authentication failure into an
	 * open-ended wait for a restart or stop signal.
	 */
	protected boolean retryAfterAuthFailure(){
		return true;		
	}

	/**
	 * Stores the time that connectionIsIdle reads; without updates, the idle loop pings on every
	 * wait once 60 seconds have passed since construction.
	 */
	protected void setLastResponseTime( long timestamp ) {
		lastResponseTimestamp.set(timestamp);
	}
	
	protected ConnectionTimer getConnectionTimer() {
		return connectionTimer;
	}
	
	public void setServerString( String serverString ) {
		this.serverString = serverString;
	}


	public String getServerString() {
		return serverString;
	}
	
    
    public synchronized int getConnectionCode() {
        return connectionCode;
    }
    
    
    /**
     * An unsynchronized setter; updateLssConfig calls it inside synchronized blocks.
     */
    public void setInitialized( boolean isInitialized ) {
    	this.isInitialized = isInitialized;
    }
    
    
    public boolean isInitialized() {
    	return isInitialized;
    }
    
    
    /**
     * updateLssConfig sets -1 here after initialization; closeConnection replaces only negative
     * values, with the current time.
     */
    public void setLostConnectionToServer( long lostConnectionToServer ) {
    	this.lostConnectionToServer = lostConnectionToServer;
    }
    
    
    public long getLostConnectionToServer() {
    	return lostConnectionToServer;
    }


	public SocketCommunicationHandler getCommunicationHandler() {
		return communicationHandler;
	}
	
	
	/**
	 * Null here; a non-null name switches getServerTraceString to its ESS location forms.
	 */
	protected String getEssName() {
		return null;
	}
	
	
	public ConcurrentRefreshCache getConnectionEstablishedRefresh() {
		return connectionEstablishedRefresh;
	}
	
	
	/**
	 * Numbers timer threads across all instances, giving the names DSConnTimer-1, DSConnTimer-2
	 * and so on.
	 */
	private static final AtomicInteger connectionTimerThreadNumber = new AtomicInteger(0); 
	
	/**
	 * The SSL branch goes through getSSLSocketFactory, so a null sslSocketFactory is rebuilt here.
	 */
	private final SocketFactory setupSocketFactory() {
		final SocketFactory socketFactory;
		
		if ( useEncryption )
			socketFactory = getSSLSocketFactory();
		else
			socketFactory = SocketFactory.getDefault();
		
		return socketFactory;
	}
	
	
	/**
	 * Creates a plain or SSL socket from socketFactory and wraps it. The throws clause lets
	 * overrides report authentication or version problems, which run maps to close codes.
	 */
	protected FccwConnection setupFccwConnection( String serverHostname, int serverPort, int essniQueueSize ) throws IOException, ServerUnsupportedException, ServerAuthenticationException {
		
		if (socketFactory == null) {
			Logger.warn( this, "setupFccwConnection", traceServerString + " Socket Factory was null; will create a new one" );
			
			socketFactory = setupSocketFactory();
		}

		return new FccwSocketConnection( socketFactory.createSocket( serverHostname, serverPort ) );
	}
}
