package com.ibm.csm.server.communication;

import com.ibm.csm.client.CSMClientConfig;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.ConnectionAcceptParcel;
import com.ibm.csm.common.net.FirewallDirection;
import com.ibm.csm.common.net.FirewallEntry;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.net.FirewallMgr;
import com.ibm.csm.server.user.UserMgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Accepts connections from remote clients and spawns ClientConnection objects to process requests 
 * from each client.
 *
 */
public final class CommControl implements CSMComponent {
	private final static String COMPONENT = "COMMCONTROL";

	/** HashMap that maps from a key store (e.g. "etc/csmKeyStore.jks:password") to a ServerSocketFactory */
	private final static Map<String,ServerSocketFactory> sslServerSocketMap = new Hashtable<String,ServerSocketFactory>(4);
	private static final String DEFAULT_KEY_STORE = "etc/csmKeyStore.jks";
	private static final String DEFAULT_KEY_STORE_PASSWORD = "password";
	
	/** Listening server socket for CSM comms */
	private ServerSocket serv;
	/** Flag indicating if the object streams to and from the clients are buffered. */
	private final static boolean useBuffer = 
		CSMConfiguration.get(CommControl.class.getName() + ".useBuffer", true);
	/** Classes a client or HA peer may send: the project's own and the JDK's (arrays go by their element type). */
	public static final ObjectInputFilter PEER_FILTER = ObjectInputFilter.Config.createFilter("com.ibm.**;java.**;!*");
	/** Milliseconds a client or HA peer gets to send each message of its handshake. */
	public static final int HANDSHAKE_TIMEOUT = 30000;

	/** This array manages references to each CSM Client (ClientConnection object) that is
	 * currently connected and communicating with the CSM Server.
	 */
	private final ArrayList<ClientConnection> clientConnectionList = new ArrayList<ClientConnection>(8);

	/** port number that the comm control protocol is used by */
	int port;

	private FirewallEntry firewallEntry;
	
	public CommControl() {
		String METHOD = "CommControl";
		RMLog.log.entry(this, "CommControl");

		port = CSMConfiguration.get("communications.port", 9560);
		firewallEntry = new FirewallEntry(port, FirewallDirection.INPUT);
		RMLog.log.trace(this, METHOD, firewallEntry.toString());
		
		RMLog.log.exit(this, "CommControl");
	}

	private int nextClientID = 1;

	/**
	 * Returns the next integer clientID to be used by a newly logged in user/client.
	 * The integer is only unique for the lifetime of this object/this execution.
	 * Integers will be reused when/if the counter exceeds Integer.MAX_VALUE.
	 * @return a unique integer clientID
	 */
	private Object CLIENT_ID_LOCK = new Object();
	public final int getNextClientID() {
		synchronized(CLIENT_ID_LOCK) {
			if (nextClientID + 1 >= Integer.MAX_VALUE) //safety net
				nextClientID = 0;
			return nextClientID++;
		}
	}


	@Override
	public final void startup() {
		//Start specific actions
		this.specificStartup();
	}
	
	public final boolean specificStartup(){
		String METHOD = "startup()";
		RMLog.log.entry(this, METHOD);


		ServerSocketFactory ssf;
		if (CSMConfiguration.get("communications.enableSSL", true)) {
			RMLog.log.info(this, "startup()", "SSL Enabled");
			ssf = getSSLServerSocketFactory();
		} else {
			RMLog.log.warning(this, "startup()", "SSL is NOT Enabled; Connection is NOT secure");
			ssf = ServerSocketFactory.getDefault();
		}

		try {
			CmdResult result = FirewallMgr.getFirewallMgr().addEntry(firewallEntry, COMPONENT);
			
			if (!result.isSuccessful()) {
				RMLog.log.trace(this, METHOD, "Problems adding firewall entry to list on communication port, will continue.");
			}

			serv = ssf.createServerSocket(port);
		} catch(Exception ioe) {
			RMLog.log.fatal(this, "startup()", "Error creating server socket; will not be able to start server: " 
				+ ioe.getMessage());
			RMLog.log.exception(this, "startup()", ioe);
			RMLog.log.exit(this, "startup()");
			return false;
		}

		new Thread(new ConnectionListener(serv, this), "ConnListener").start();
		RMLog.log.trace(this, "startup()", "Server listening on port " + serv.getLocalPort());
		RMLog.log.exit(this, "startup()");
		return true;
	}

	
	
	/**
	 * Provides a ServerSocketFactory that provides SSL sockets to be used by the CSM Server
	 * @return a ServerSocketFactory that provides SSL sockets
	 */
	private final static ServerSocketFactory getSSLServerSocketFactory() {
		return getSSLServerSocketFactory("communications.keyStore", "communications.keyStorePwd");
	}

	/**
	 * Provides a ServerSocketFactory that provides SSL sockets to be used by the CSM Server
	 * @param keyStorePropKey String, the key to look up in the configuration properties file
	 * @param keyStorePwdPropKey String, the key to look up in the configuration properties file
	 * @return a ServerSocketFactory that provides SSL sockets
	 */
	public final static ServerSocketFactory getSSLServerSocketFactory(
	String keyStorePropKey, String keyStorePwdPropKey) {
		String keyStore = CSMConfiguration.get(keyStorePropKey, DEFAULT_KEY_STORE);
		String keyStorePwd = CSMConfiguration.get(keyStorePwdPropKey, DEFAULT_KEY_STORE_PASSWORD);
		
		//define the key for the hash table
		String hashKey = new StringBuffer(keyStore).append(":").append(keyStorePwd).toString();

		//does the ssf already exist in the map?
		if (sslServerSocketMap.containsKey(hashKey)) {
			ServerSocketFactory servSocketFactory = sslServerSocketMap.get(hashKey);
			if (servSocketFactory != null) {
				return servSocketFactory;
			}
			else {
				RMLog.log.error("CommControl", "getSSLServerSocketFactory()",
				"The ServerSocketFactory was null in the hashtable");
			}
		}

		//if we get to this point, then the keystore file and password pair are not in the
		//map, so we'll create an SSL socket factory to return below
		ServerSocketFactory sslServerSocketFactory = null;
        try {
        	KeyManager[] kmgrs = getKeyManagers(keyStore, keyStorePwd);
        	
            String ssl_protocol = CSMClientConfig.get("csmclient.ssl_protocol",
            		"TLSv1.2");
            SSLContext context = SSLContext.getInstance(ssl_protocol);
            context.init(kmgrs, null, null);
            sslServerSocketFactory = context.getServerSocketFactory();
            
            //save the ssf in the map
            sslServerSocketMap.put(hashKey, sslServerSocketFactory);
        } catch (Throwable e) {
        	RMLog.log.exception("CommControl", "getSSLServerSocketFactory()", e);
        	//use the default if there was an exception.
            sslServerSocketFactory = SSLServerSocketFactory.getDefault();
        }
        return sslServerSocketFactory;
	}

	
	/**
	 * Generates an array of KeyManager objects based on a keyStore file and its password
	 * @param keyStore String, the full path filename of the keyStore
	 * @param keyStorePwd String, the password to go with the keyStore file
	 * @return KeyManager[] an array of key managers
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	private final static KeyManager[] getKeyManagers(String keyStore, String keyStorePwd)
	throws IOException, GeneralSecurityException {
    	String algorithm = KeyManagerFactory.getDefaultAlgorithm(); 
    	KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);
		
    	RMLog.log.trace("CommControl", "getKeyManagers", "Attempting to create File object for " + keyStore);
		File f = new File(keyStore.trim());
		RMLog.log.trace("CommControl", "getKeyManagers", "original keyStore variable = " + keyStore);
		RMLog.log.trace("CommControl", "getKeyManagers", "File.getAbsolutePath = " + f.getAbsolutePath());
		RMLog.log.trace("CommControl", "getKeyManagers", "File.getCanonicalPath = " + f.getCanonicalPath());
		RMLog.log.trace("CommControl", "getKeyManagers", "File.getName = " + f.getName());
		RMLog.log.trace("CommControl", "getKeyManagers", "File.getPath = " + f.getPath());
		RMLog.log.trace("CommControl", "getKeyManagers", "File.exists = " + f.exists());
		RMLog.log.trace("CommControl", "getKeyManagers", "File.length = " + f.length());
		RMLog.log.trace("CommControl", "getKeyManagers", "File.getParent = " + f.getParent());
		
    	InputStream inStream = new FileInputStream(f);
		KeyStore kstore;
		char[] keyStorePwArr;
		try {
			kstore = KeyStore.getInstance("jks");
			keyStorePwArr = keyStorePwd.toCharArray();
			kstore.load(inStream, keyStorePwArr);
		} finally {
			inStream.close();
		}
    	factory.init(kstore, keyStorePwArr);
    	return factory.getKeyManagers();
	}



	private volatile boolean isListeningForNewClients = true;
	
	/**
	 * An instance of this class listens for new connections from the client and
	 * establishes new connection threads for each client.
	 *
	 */
	private final class ConnectionListener implements Runnable {

		private final ServerSocket sock;
		private final CommControl commControl;
		private int clientNumber = 0;

		public ConnectionListener(ServerSocket sock, CommControl commControl){
			this.sock = sock;
			this.commControl = commControl;
			clientNumber = 0;
		}

		@Override
		public void run() {
			RMLog.log.entry(this, "run");

			
			while(isListeningForNewClients){
				RMLog.log.trace(this, "run", "Waiting for new client connection.");
				try {
					Socket newConn;
					try {
						newConn = sock.accept();
					} catch(IOException ioe) {
						if (isListeningForNewClients) {
							RMLog.log.exception(this, "run", ioe);
							loopToRestart();
						}
						break;    //exits the while() loop
					}
					RMLog.log.trace(this, "run()", "New client connection is being established from "
						 + newConn.getInetAddress().getHostName());
					ObjectInputStream ois;
					ObjectOutputStream oos;
					try {
					// a client gets 30 seconds to send its authentication, so one that sends nothing cannot hold up the others
					newConn.setSoTimeout(HANDSHAKE_TIMEOUT);
					if (CommControl.useBuffer) {
						ois	= new ObjectInputStream(
									new BufferedInputStream(
										newConn.getInputStream()
									)
							);
					} else {
						ois = new ObjectInputStream(newConn.getInputStream());
					}
					if (CommControl.useBuffer) {
						oos = new ObjectOutputStream(
								new BufferedOutputStream(
									newConn.getOutputStream()
								)
							);
						//push the buffered stream header out to the client
						oos.flush();
					} else {
						oos = new ObjectOutputStream(newConn.getOutputStream());
					}
					ois.setObjectInputFilter(PEER_FILTER);
					} catch(IOException ioe) {
						newConn.close();
						throw ioe;
					}

					AuthenticationParcel authRequest;
					AuthenticationResult aResult;

					try {
						Object obj = ois.readObject();
						authRequest = (AuthenticationParcel) obj;
						newConn.setSoTimeout(0);
						aResult = null;
					} catch(Exception e) {
						RMLog.log.exception(this, "run", e);
						ois.close();
						oos.close();
						newConn.close();
						continue; //wait for the next client
					}

					try {
						aResult = UserMgr.getUserMgr().authenticate(authRequest);
					} catch(Exception e) {
						RMLog.log.exception(this, "run", e);
					}

					// result type 0 means the client was authorized
					if (aResult != null && aResult.getResultType() == CmdResult.INFO) {
						clientNumber++;
						RMLog.log.trace(this, "run", "Client has the correct security clearance; Client-"
							+ Integer.toHexString(clientNumber));
						int clientID = commControl.getNextClientID();

						RMLog.log.trace(this, "run", "Sending Connection Accepted Parcel to client; Client-"
							+ Integer.toHexString(clientNumber));
						ConnectionAcceptParcel accept = new ConnectionAcceptParcel(clientID);
						oos.writeObject(accept);
						oos.flush();
						oos.reset();

						//Before creating another connection to the CSM client, 
						//clear the license cache so that it is refreshed.
						RMLog.log.trace(this, "run", "Clear license cache");
						LicenseChecker.clearLicCache();

						//now save the client connection
						synchronized(CommControl.this.clientConnectionList) {
							RMLog.log.trace(this, "run", "Creating a ClientConnection object for this connection; Client-"
									+ Integer.toHexString(clientNumber));
							ClientConnection cc = new ClientConnection(newConn, ois, oos, commControl, clientID, aResult.getPrincipal());
							CommControl.this.clientConnectionList.add(cc);

							Thread ct = new Thread(cc, "Client-" + Integer.toHexString(clientNumber));
							ct.start();
						}
					} else {
						//the client is not authorized - close the streams and this socket
						ois.close();
						oos.close();
						newConn.close();
					}
				} catch(IOException ioe) {
					if (isListeningForNewClients)  {
						RMLog.log.exception(this, "run", ioe);
					}
					//just in case the exception is in an infinite loop
					try {
						// sleep for 3 seconds
						Thread.sleep(3000L);
					} catch(InterruptedException ex) {
						//we're not going to do anything with this one; we just want to enter
						//the suspended state for 3 seconds
					}
				}
			}
			RMLog.log.exit(this, "run");
		}
		
		private void loopToRestart() {
			boolean startupSuceeded = false;
			
			while (!startupSuceeded) {
				try {
					// sleep for 15 seconds
					Thread.sleep(15000L);
				} catch(InterruptedException ex) {
					//we're not going to do anything with this one; we just want to enter
					//the suspended state for 15 seconds
				}
			
				RMLog.log.info(this, "loopToRestart", "Attempting to restart");
				shutdown();
				isListeningForNewClients = true;
				startupSuceeded = specificStartup();				
			}
			
		}
		
	}

	protected final void removeClientConnection(ClientConnection cc) {
		RMLog.log.trace(this, "removeClientConnection", "Removing connection "
			+ cc.getConnectionName() + " from list of connections.");
		synchronized (clientConnectionList) {
			clientConnectionList.remove(cc);
		}
	}

	@Override
	public final synchronized void shutdown(){
		
		String METHOD = "shutdown";
		RMLog.log.entry(this, METHOD, "CSM Communications shutdown in progress.");
		isListeningForNewClients=false;
		
		//close the server socket
		if (serv != null) {
			RMLog.log.trace(this, METHOD, "CSM Communications: closing sever socket on port "
				+ serv.getLocalPort());
			try {
				serv.close();
			} catch(Exception se) {
				RMLog.log.exception(this, METHOD, se);
			}
			RMLog.log.trace(this, METHOD, "CSM Communications: server socket now closed.");
		}

		//close all available client connections
		try {
			if (clientConnectionList.size() > 0) {
				RMLog.log.trace(this, METHOD, "CSM Communications: closing connections with clients.");
				synchronized (clientConnectionList) {
					for(ClientConnection cc : clientConnectionList) {
						cc.shutdown();
					}
					
					clientConnectionList.clear();
				}
				RMLog.log.trace(this, METHOD, "CSM Communications: all client connections now closed.");
			}
		} catch(Exception e) {
			RMLog.log.exception(this, METHOD, e);
		}
		
		RMLog.log.trace(this, METHOD, "Removing firewall entry.");
		FirewallMgr.getFirewallMgr().removeEntry(firewallEntry, COMPONENT);
		RMLog.log.exit(this, "shutdown", "CSM Communications shutdown complete.");
	}


}
