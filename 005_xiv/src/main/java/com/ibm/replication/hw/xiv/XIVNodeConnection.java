/*
 * Manages one socket connection to a remote node at a fixed address. connect opens the socket,
 * starts an AsyncResponseDispatcher and a daemon InputStreamConsumer thread that feeds it, and
 * fetches the configuration before the state becomes Connected. Each command is turned into XML
 * tagged with an ID and written under connectionMutex; the caller then blocks on the dispatcher
 * until the response with that ID arrives. connectionMutex serializes connect, disconnect and
 * every write, while dispatcherRef is swapped atomically. State changes are logged, and when they
 * cross between connected and disconnected they are reported to the pool's listeners.
 */
package com.ibm.replication.hw.xiv;

import com.ibm.replication.hw.xiv.commands.NameValueOption;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.XMLCommand;
import com.ibm.replication.hw.xiv.io.AsyncResponseDispatcher;
import com.ibm.replication.hw.xiv.io.DisconnectedResponseDispatcher;
import com.ibm.replication.hw.xiv.io.InputStreamConsumer;
import com.ibm.replication.hw.xiv.io.Response;
import com.ibm.replication.hw.xiv.io.ResponseDispatcher;
import com.ibm.replication.hw.xiv.ssl.SSLFactory;
import com.ibm.replication.hw.xiv.system.ConfigGetCommand;
import com.ibm.replication.hw.xiv.system.Configuration;
import com.ibm.replication.hw.xiv.system.ValidateCredentials;
import com.ibm.replication.hw.xiv.utils.XIVLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class XIVNodeConnection implements XIV {
    
    private static final String USER = "user";

    private static final String PASSWORD = "password";

    private static final String PRINT_HEADER = "print-header";
    
    /**
     * Read once at class load and converted from seconds to milliseconds; it is the local wait for
     * each response and is carried in any XIVTimeoutException.
     */
    private static final long COMMAND_TIMEOUT = TimeUnit.SECONDS.toMillis(XIVProperties.readCachedXIVProperties().getCommandTimeoutSecs());
    
    /**
     * Sent in seconds as the timeout attribute of every command element, so the remote side
     * applies its own limit separate from the local wait.
     */
    private static final long TIMEOUT_BY_XIV_IN_SEC = (XIVProperties.readCachedXIVProperties()).getTimeoutByXIVInSecs();
    
	private InetSocketAddress address;

	/**
	 * Starts as Uninitialized and only setState writes it; executeCommand rejects commands unless
	 * it is Connected.
	 */
	private ConnectionState connectionState = ConnectionState.Uninitialized;
	
    private PrintWriter out;
    
    private Socket socket;
    
    private XIVClient client;
    
    /**
     * Held by connect, disconnect and each command write, so a command can never be written while
     * the stream is being opened, replaced or closed.
     */
    private Object connectionMutex = new Object();
    
    private InputStreamConsumer inStreamConsumer;
    
    private CommandIDGenerator idGenerator = new CommandIDGenerator();
    
    /**
     * Starts with a DisconnectedResponseDispatcher. connect swaps in a live dispatcher and
     * disconnect swaps the disconnected one back; getAndSet hands the old instance to whoever
     * replaced it, and that caller shuts it down.
     */
    private AtomicReference<ResponseDispatcher> dispatcherRef = 
        new AtomicReference<ResponseDispatcher>(new DisconnectedResponseDispatcher());
    
    private Configuration configuration = null;
    
    /** Indicates if the connection has not yet been connected */
    private boolean initialStateChange = true;
    
	/**
	 * May be null, in which case no listener is notified; setConnectionPool can replace it after
	 * construction.
	 */
	private volatile ConnectionPool pool;
    
	/**
	 * The address is checked first, so a null address throws IllegalArgumentException before the
	 * client or pool is stored.
	 */
	public XIVNodeConnection(XIVClient client, InetSocketAddress socketAddress, ConnectionPool pool) {
       
		this.setSocketAddress(socketAddress);
		this.client = client;
        this.pool = pool;
	}
	
	protected InetSocketAddress getAddress() {
	    return this.address;
	}
	    
	void setSocketAddress(InetSocketAddress socketAddress) {
	    if (null == socketAddress) {
            throw new IllegalArgumentException("socketAddress cannot be null");
        }
		this.address = socketAddress;
	}
    
	/**
	 * Connect to the remote system, create an input stream consumer
	 * and fetch the configuration.
	 */
	@Override
    public void connect() 
	        throws IOException, TimeoutException, AuthenticationException, XIVException {
	    
	    String METHOD = "connect";
	    
	    synchronized (connectionMutex) {
	        
	        // Captured before any change so that listeners hear Connected or Disconnected only
	        // when the state actually moves across that boundary.
	        final ConnectionState previousState = getConnectionState();
	        if (isConnectedState(previousState)) {
                XIVLogger.info(this, METHOD, "Already connected.");
                return;
	        }
	        
	        // inform connection we are trying to connect
	        setState(ConnectionState.Connecting);
	            
	        try {
	            
	        	// Create socket associated with address, connect now.
	        	// If socket already exists, but not connected, then connect.
                if (socket == null) {
                    // An existing but unconnected socket is reused. disconnect always nulls the
                    // socket, so a reconnect after it creates a fresh one.
                    socket = SSLFactory.getInstance().createSocket(address);
                }
                else if (!socket.isConnected()) {
                    socket.connect(address);
                }
	            	            	            
                // Open output stream for send commands to socket
				out = new PrintWriter(socket.getOutputStream());
				
				// Start up response dispatcher thread
				AsyncResponseDispatcher asyncDispatcher = new AsyncResponseDispatcher();
	            asyncDispatcher.start();
	            // The replaced dispatcher is usually the DisconnectedResponseDispatcher left by
	            // disconnect or by construction; it is shut down once the live one is in place.
	            ResponseDispatcher prevDispatcher = dispatcherRef.getAndSet(asyncDispatcher);
	            if (prevDispatcher != null) {
	                prevDispatcher.shutdown();
	            }
	            
				// Start up streaming thread
				inStreamConsumer = new InputStreamConsumer(socket.getInputStream(),
				        asyncDispatcher, socket.getInetAddress(), this);
				Thread t = new Thread(inStreamConsumer);
				// Daemon, so this reader thread does not keep the JVM alive; it passes incoming
				// responses to asyncDispatcher.
				t.setDaemon(true);
				t.start();
				
				// we connected successfully, now lets populate the configuration
				setState(ConnectionState.Authenticating);
				try {
				    // Goes through _executeCommand rather than executeCommand because the state is
				    // not yet Connected, and executeCommand would refuse the command.
				    fetchConfiguration();
				}
				catch (RuntimeException rte) {
				    XIVLogger.exception(this, METHOD, rte);
				    setState(ConnectionState.Disconnected);
				    if (pool != null && ! isDisconnectedState(previousState)) {
				        pool.notifyListeners(ConnectionState.Disconnected);
				    }
				    throw new AuthenticationException(rte);
				}
				catch (XIVException xe) {
				    XIVLogger.exception(this, METHOD, xe);
				    // Full teardown of the stream, threads and socket, using the state from before
				    // this attempt to decide whether to notify, then the original exception is
				    // rethrown.
				    disconnect(previousState);
				    throw xe;
				}
				
			}
	        catch (IOException ioe) {
                XIVLogger.exception(this, METHOD, ioe);
                // Socket setup failed part way, so whatever was opened is closed before the
                // exception is rethrown.
                disconnect(previousState);
                throw ioe;
	        }
			catch (TimeoutException te) {
	            XIVLogger.exception(this, METHOD, te);
	            disconnect(previousState);
	            throw te;
	        }
	        
	        setState(ConnectionState.Connected);
	        // connect returns early when already Connected, so this check always passes here, and
	        // listeners hear Connected whenever a pool is set.
	        if (pool != null && ! isConnectedState(previousState)) {
	            pool.notifyListeners(ConnectionState.Connected);
	        }
	        
	    }
	}
	
    protected boolean isConnectedState(ConnectionState state) {
        return (state == ConnectionState.Connected);
    }
    
    protected boolean isDisconnectedState(ConnectionState state) {
        // Uninitialized is neither connected nor disconnected, so a first failed connect from
        // Uninitialized still notifies Disconnected.
        return ((state == ConnectionState.Disconnected)
                || (state == ConnectionState.NotConnected));
    }

	protected boolean fetchConfiguration() 
	        throws IOException, TimeoutException, XIVException {
        // Always true; failures surface only as exceptions from _executeCommand.
        boolean rc = true;
        configuration = _executeCommand(new ConfigGetCommand());
        return rc;
    }
	
	public Configuration getConfiguration() {
	    return configuration;
	}

	/**
	 * Disconnect from the remote system and clear the response dispatcher.
	 */
	public void disconnect() {
	    // Passes the current state, so listeners are notified unless the connection is already
	    // Disconnected or NotConnected.
	    disconnect(getConnectionState());
	}

	protected void disconnect(ConnectionState prevState) {

	    String METHOD = "disconnect";
	    
	    synchronized( connectionMutex ) {
	        
	        setState(ConnectionState.Disconnecting);
	        
           // inform response dispatcher
            ResponseDispatcher prevDispatcher = 
                dispatcherRef.getAndSet(new DisconnectedResponseDispatcher());
            prevDispatcher.shutdown();
	        
	        // Stop streaming responses thread
	        if (inStreamConsumer != null) {
	            inStreamConsumer.shutdown();
	        }
	        
	         if (out != null) {
	             try {
	                 out.close();
	             }
	             catch (Throwable t) {
	                 XIVLogger.exception(this, METHOD, t);
	             }
	             finally {
	                 // A null writer is what _executeCommand checks to refuse sending, so it is
	                 // cleared even if close throws.
	                 out = null;
	             }
	         }
	        
	         // Close the socket
	         if (socket != null) {
	             try {
	                 socket.close();
	                 socket = null;
	             }
	             catch (Throwable t) {
	                 XIVLogger.exception(this, METHOD, t);
	             }
	             finally {
	                 // Cleared whether or not close succeeded, so the next connect always builds a
	                 // new socket.
	                 socket = null;
	             }
	         }
	         
	         setState(ConnectionState.Disconnected);
	         if (pool != null && ! isDisconnectedState(prevState)) {
	             pool.notifyListeners(ConnectionState.Disconnected);
	         }
	         
	    }
	}

	/**
	 * Connecting, Authenticating and Disconnecting are recorded only until the first Connected or
	 * Disconnected. For example, a first connect goes Uninitialized → Connecting → Authenticating
	 * → Connected. A later reconnect from Disconnected jumps straight to Connected, and the state
	 * stays Disconnected in between. Returns false for a suppressed state; otherwise returns
	 * whether the state differed, and no caller here uses the result.
	 */
	private boolean setState(ConnectionState newState) {
	    
	    // Do not report for intermediate states after initial change
	    if ( ( (newState == ConnectionState.Connecting) || 
	            (newState == ConnectionState.Authenticating) || 
	            (newState == ConnectionState.Disconnecting)) && !initialStateChange ) {
	        return false;
	    }
	    
	    // Once connected or disconnected, the initial state change is over
	    if (newState == ConnectionState.Connected || 
	            newState == ConnectionState.Disconnected) {
	        
	      this.initialStateChange = false;
	      
	    }
	    
	    XIVLogger.info(this, "setState", "[" + address + "] Changing states from " +
            connectionState + " -> " + newState);
	    boolean changed = (this.connectionState != newState);
	    this.connectionState = newState;
	    return changed;
	}
	
	public <T> T executeCommand(XMLCommand<T> command) throws XIVException {
	    // Unlocked check of the current state; commands before the first successful connect, or
	    // after a disconnect, fail with XIVIOException.
	    if (connectionState != ConnectionState.Connected) {
	        throw new XIVIOException("Not connected to " + address);
	    }
		return _executeCommand(command);
	}

	protected <T> T _executeCommand(XMLCommand<T> command) 
	        throws XIVException {
	    
	    final String METHOD = "_executeCommand [" + address + "]";
	    
		XIVLogger.entry(this, METHOD, "command = " + command.getCLIName());
		
        // The dispatcher matches the reply to this command through this ID.
        final String commandID = idGenerator.next();
		
		// Generate the header, begin building XML
        final String xml = this.generateCommandXML(command, commandID);		
	
	    // If debug enabled, time how long this takes, including processing	    
	    final long startTime = System.currentTimeMillis();
	    long sentTime = 0;
	    
	    ResponseDispatcher dispatcher = dispatcherRef.get();
	    // The ID is registered before the XML is written, so a fast reply still has a waiting
	    // slot. The same dispatcher instance is used for waitFor even if dispatcherRef is swapped
	    // in the meantime.
	    dispatcher.registerForResponse(commandID);
	    
	    // Send the XML to the remote system
	    synchronized (connectionMutex) {
	            // A null writer means a disconnect happened after registration, so nothing is
	            // sent.
	            if (out == null) {
	                throw new XIVIOException("Not connected to " + address);
	            }
	    	    // Output XML
                out.println(xml.toString());
                out.flush();
	    }
	    if (XIVLogger.isDebugEnabled()) {
	        sentTime = System.currentTimeMillis();
	    }
	    
	    
	    T type = null;
        try {
            // Blocks the calling thread for at most COMMAND_TIMEOUT milliseconds.
            final Response response = dispatcher.waitFor(commandID, COMMAND_TIMEOUT);
            type = command.processResponse(response);
        } catch (XIVException e) {
            // Of all XIVExceptions, only an authentication failure closes the connection; the
            // others leave it open for further commands.
            if (e instanceof XIVAuthenticationFailedException) {
                disconnect();
            }
            XIVLogger.exception(this, METHOD, e);
            throw e;
        } catch (TimeoutException toe) { 
            // A timed-out reply closes the whole connection, and the timeout becomes an
            // XIVTimeoutException carrying the limit in milliseconds.
            disconnect();
            XIVLogger.exception(this, METHOD, toe);
            throw new XIVTimeoutException(toe.getMessage(), COMMAND_TIMEOUT);
        } 
	    catch (RuntimeException r) {
            disconnect();
            XIVLogger.exception(this, METHOD, r);
	        throw r;
	    }
        finally {
          // If in debug mode, then output the time it took to process
            if (XIVLogger.isDebugEnabled()) {
                long endTime = System.currentTimeMillis();
                XIVLogger.debug(this, METHOD, "Time to send: " + (sentTime-startTime) + " ms, " +
                        "overall: " + (endTime-startTime) + " ms");

            }
        }
	    
        XIVLogger.exit(this, METHOD);
	    
	    return type;
	}

	/**
	 * Generate the command XML for a given command to send it to XIV.  Includes general configuration
	 * parameters of the command as well as the username and password supplied from the client.
	 * 
	 * @param command the command to be sent
	 * @param commandID The ID to assign for the command, used for inspecting the response
	 * 
	 * @return The command XML to be sent over a XIV connection.
	 */
    protected <T> String generateCommandXML(XMLCommand<T> command, String commandID) {
        
        final String METHOD = "generateCommandXML";
        
        // Print to get header info and then output params
        final StringBuilder xml = new StringBuilder("<command type=\"")
            .append(command.getCLIName()).append("\"")
            .append(" id=\"").append(commandID).append("\"")
            .append(" close_on_return=\"no\"")
            .append(" timeout=\"")
            .append(TIMEOUT_BY_XIV_IN_SEC)
            .append("\">");                    
        XIVLogger.info(this, METHOD, "Header: " + xml);
        
        PasswordCredentials creds = client.getPasswordCredentials();
        // A ValidateCredentials command carries its own credentials, which replace the client's;
        // its parameters are left out of the log.
        if (command instanceof ValidateCredentials) {
            final ValidateCredentials vcmd = (ValidateCredentials)command;
            creds = vcmd.getCredentials();
            XIVLogger.info(this, METHOD, "Credential validation command - " +
                    "parameters omitted");
        }
        else {
            XIVLogger.info(this, METHOD, "Parameters: " + command.getParameters());
        }
        
        // The user, password and print-header options come first, then the command's own
        // parameters, then the closing tag.
        addXMLOptions(xml, getMetaDataOptions(creds));
        addXMLOptions(xml, command.getParameters());
        xml.append("</command>");
        return xml.toString();                
    }
	
    protected void addXMLOptions(StringBuilder xml, Collection<? extends Option> options) {
        // A null collection adds nothing, and null elements inside it are skipped.
        if (options == null) {
            return;
        }
        
        for (Option option: options) {
            // Skip null options
            if (option == null) {
                continue;
            }
            xml.append(option.toXML());
        }
    }
    
    /**
     * credentials must not be null, because both of its getters are called here.
     */
    protected Collection<NameValueOption> getMetaDataOptions(PasswordCredentials credentials) {
        return Arrays.asList(
                new NameValueOption(USER, credentials.getUserName()),
                new NameValueOption(PASSWORD, credentials.getPassword()),
                new NameValueOption(PRINT_HEADER, "no")
        );       
    }
    
    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

	public NodeConnectionInfo getNodeConnectionInfo() {
	    // The user name always comes from the client's credentials, even after a command that
	    // supplied its own.
	    final String userName = client.getPasswordCredentials().getUserName();
		NodeConnectionInfo connInfo = new NodeConnectionInfo(address, userName);
		connInfo.setConnectionState(connectionState);
		return connInfo;
	}
	
    public boolean isConnected() {
	    return (connectionState == ConnectionState.Connected);
	}
	
	@Override
    public boolean equals(Object o) {
	    if (! (o instanceof XIVNodeConnection))
	        return false;
	    // Equality, like hashCode, depends only on the address, so two connections to the same
	    // address are equal whatever their state or client.
	    return address.equals(((XIVNodeConnection)o).address);	        
	}
	
	@Override
    public int hashCode() {
	    return address.hashCode();
	}

    public void setConnectionPool(ConnectionPool connections) {
        this.pool = connections;
    }
}
