/*
 * Maintains one client connection to a host and port over a plain or TLS socket. The connection
 * logs in, sends an initialize packet, and then carries many commands at once. Settings come from
 * a zosclient.properties file read in the constructor, and connect must run before sendPacket.
 * Each BHIMYTIH command is registered under its user token in commandsInProgress before it is
 * written. markComplete fills in the matching entry and wakes the caller blocked in
 * waitForResponse. Writes are serialized through writerLock and a single-thread executor bounded
 * by socketTimeout. reason and canSendCommands hold the shared state, and status changes reach the
 * listener on new threads.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.EventHandler;
import com.ibm.ess.api.client.SocketConnectionMonitor;
import com.ibm.ess.api.client.ZOSSocketCommunicationHandler;
import com.ibm.ess.api.client.zos.ZOSSDMConstants;
import com.ibm.ess.api.client.zos.events.ZOSGetEventsResponse;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.events.EventConnection;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class ZOSSocketConnection
{
  private static final String CLASS = ZOSSocketConnection.class.getName();
  /**
   * Falls back from the server.root property to user.dir and then to "."; PROPERTY_FILE_LOCATION
   * is only searched when the CSM_HOME environment variable is not set.
   */
  private static final String WAS_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));
  private static final String DIRECTORY_SEPARATOR = System.getProperty("file.separator", "/");
  private static final String PROPERTY_FILE_DIRECTORY = "properties";
  private static final String PROPERTY_FILE_LOCATION = WAS_HOME + DIRECTORY_SEPARATOR + PROPERTY_FILE_DIRECTORY;
  
  /**
   * Layout of an authentication response's data: system name in bytes 0-7, sysplex name in bytes
   * 8-15, and a flag read from bit index 0 of byte 16.
   */
  private static final int SYSTEM_NAME_SIZE = 8;
  private static final int SYSPLEX_NAME_SIZE = 8;
  private static final int IS_SYSPLEX_LOCAL_BYTE = 16;
  private static final int IS_SYSPLEX_LOCAL_BIT = 0;
  
  /**
   * Milliseconds; bounds both the wait for writerLock and the wait for a write to finish, and
   * replaces a missing or non-positive socket.timeout property.
   */
  private static final long DEFAULT_SOCKET_TIMEOUT = 60000;
  
  /**
   * Cached factory, built only when useEncryption is set; rebuilt when the truststore file's
   * modification time passes trustStoreChangeTime.
   */
  private SocketFactory sslSocketFactory;

  private final boolean useEncryption;

  /**
   * Millisecond limits: INITIALIZE_WAIT_TIME bounds the login read timeout, the initialize wait
   * and sendPacket's startup wait, MAX_WAIT_TIME is the default response wait, and
   * SUS_MAX_WAIT_TIME applies to FC_HS_SUSPEND.
   */
  private final long INITIALIZE_WAIT_TIME;
  private final long MAX_WAIT_TIME;
  private final long SUS_MAX_WAIT_TIME;

  private final String hostname;
  private final int port;
  private final String username;
  private final String password;

  /**
   * Replaced on every connect; volatile so the reader, writer executor and callers see the current
   * socket.
   */
  private volatile Socket socket = null;
  private final Object SOCKET_LOCK = new Object();

  /**
   * Last error reason passed to connectionStatusChanged, used to log a repeated error only once;
   * CONNECTED sets it so the next error is logged again.
   */
  private ConnectionErrorReason lastReason = null;
  /**
   * Starts as CONNECTING and is set by connect, close and markComplete; isConnected reports true
   * only while it is CONNECTED.
   */
  private volatile ConnectionErrorReason reason = ConnectionErrorReason.CONNECTING;
  private final UserTokenGenerator generator = new UserTokenGenerator();

  private SocketReaderThread readerThread = null;
  /**
   * Pending commands keyed by token. waitForResponse removes them, as does a failed write in
   * sendPacket; close finishes all of them with null output. close iterates it while synchronized
   * on it.
   */
  private Map<UserToken, CommandResponse> commandsInProgress = new Hashtable<UserToken, CommandResponse>();

  private ConnectionStatusListener listener;

  private final ReentrantLock writerLock = new ReentrantLock();
  /**
   * Held by close while closing the input stream; other code reaches it through getReaderLock.
   */
  private final Object readerLock = new Object();
  
  private final ZOSSocketConnectionMonitor monitor;
  
  /**
   * Token of the most recent initialize packet; markComplete and shutdown compare against it.
   */
  private UserToken initializeUserToken = null;
  
  /**
   * Minimum data length before parseSysplexName is called; it reads up to byte 16, so 24 bytes
   * covers all reads.
   */
  private final int SYSPLEX_INFORMATION_LENGTH = 24;
  private String sysplexName = null;
  private String systemName = null;
  private boolean isSysplex = false;
  
  /**
   * Passed to SSLContext.getInstance; the protocol property can replace it.
   */
  private String protocol = "SSL_TLSv2";
  
  /**
   * False until connect's initialize step ends; while false, sendPacket holds back every BHIMYTIH
   * command whose function code is not initialize or login.
   */
  private AtomicBoolean canSendCommands = new AtomicBoolean(false);

 /**
  * Defaults that the constructor may replace from properties; a relative truststore path resolves
  * against the working directory.
  */
 private String truststore = "etc/zosTrust.jks";
 private String keyStoreType = "jks";
 private String truststorePassword = null;
 private long socketTimeout = DEFAULT_SOCKET_TIMEOUT;
 
 private File truststoreFile = null;
 /**
  * Modification time of the truststore file at its last successful load; 0 until trust managers
  * are first built.
  */
 private long trustStoreChangeTime = 0L;
 
 private ExecutorService writerExecutor = null;

  /**
   * Only stores settings and reads properties; no socket is opened until connect is called.
   */
  public ZOSSocketConnection(final String hostname,
                             final int port,
                             final String username,
                             final String password,
                             final ConnectionStatusListener listener,
                             final boolean useEncryption,
                             final long MAX_WAIT_TIME,
                             final long SUS_MAX_WAIT_TIME,
                             final long INITIALIZE_WAIT_TIME,
                             final ZOSSocketConnectionMonitor monitor)
  {
    super();
    final String METHOD = "ZOSSocketConnection";
    this.hostname = hostname;
    this.port = port;
    this.username = username;
    this.password = password;
    this.listener = listener;
    this.useEncryption = useEncryption;
    this.MAX_WAIT_TIME = MAX_WAIT_TIME;
    this.SUS_MAX_WAIT_TIME = SUS_MAX_WAIT_TIME;
    this.INITIALIZE_WAIT_TIME = INITIALIZE_WAIT_TIME;
    this.monitor = monitor;
    
    Properties props = new Properties();
    InputStream in = null;
    try
    {
    	try
    	{
    		Logger.debug(CLASS, METHOD, "looking up prop file");
    		// CSM_HOME's config directory is tried first; getenv can throw a SecurityException, so
    		// any Throwable is swallowed and the default location is kept.
    		String tpcrHome = null;
    		try
    		{
    			tpcrHome = System.getenv("CSM_HOME");
    		} catch (Throwable t) { /* ignore */ }
    		String propDir = PROPERTY_FILE_LOCATION;
    		if (tpcrHome != null)
    			propDir = tpcrHome + File.separator + "config";
    		String filename = propDir + "/zosclient.properties";
    		
    		in = new FileInputStream(filename);
    		Logger.debug(CLASS, METHOD, "found prop file through FileInputStream, using: " + filename);
    	}
    	catch (Exception ex)
    	{
    		// fall back to the properties file on the classpath
    		in = Logger.class.getResourceAsStream("/zosclient.properties");
    		Logger.debug(CLASS, METHOD, "found prop file through getResourceAsStream");
    	}
    	
    	// When neither the file nor the classpath resource exists, props stays empty and every
    	// setting below keeps its default.
    	if (in != null)
    		props.load(in);

      truststore = props.getProperty("truststore", "etc/zosTrust.jks");
      keyStoreType = props.getProperty("keystoretype", keyStoreType);
      truststorePassword = props.getProperty("password");
      protocol = props.getProperty("protocol", protocol);
      // Example: socket.timeout=0 logs an error and sets 60000; socket.timeout=abc throws
      // NumberFormatException, which is logged, and socketTimeout keeps its earlier value of
      // 60000.
      String socketTimeoutString = props.getProperty("socket.timeout", Long.toString(socketTimeout));
      try
      {
        socketTimeout = Long.parseLong(socketTimeoutString);
        if (socketTimeout <= 0)
        {
          Logger.error(this, METHOD, "Invalid socket timeout " + socketTimeout + " using default of " + DEFAULT_SOCKET_TIMEOUT);
          socketTimeout = DEFAULT_SOCKET_TIMEOUT;
        }
      }
      catch (Exception ex)
      {
        Logger.exception(this, METHOD, ex);
        Logger.error(this, METHOD, "Unable to parse socket timeout of " + socketTimeoutString);
      }

    }
    catch (Exception e)
    {
      Logger.exception(this, METHOD, e);
      Logger.error(this, METHOD, "Exception loading properties, using defaults");
    }

    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          Logger.exception(this, METHOD, e);
        }
      }
    }
    // Built once; getSSLSocketFactory polls its lastModified to decide whether to reload the trust
    // managers.
    truststoreFile = new File(truststore);
    // One thread, so writes run one at a time and can be timed out in writeLockAction. It is shut
    // down in close and finalize, and connect creates a new one after close.
    writerExecutor = Executors.newSingleThreadExecutor();
    Logger.info(CLASS, METHOD, "truststore = " + truststore + ", keystoretype = " + keyStoreType + 
        ", pw is null = " + (truststorePassword == null) + ", protocol is " + protocol);
        
  }

  /**
   * shutdownNow interrupts a write that may still be running on the executor thread.
   */
  @Override
  protected void finalize() throws Throwable
  {
    writerExecutor.shutdownNow();
    super.finalize();
  }

  /**
   * Returns true only if the initialize step leaves reason as CONNECTED; each failure path sets
   * reason, notifies the listener and returns false.
   */
  public boolean connect()
  {
    final String METHOD = "connect";
    // Cleared so sendPacket holds back ordinary commands while the new session logs in.
    canSendCommands.set(false);
    // close shuts the executor down, so a reconnect needs a fresh one before any packet is
    // written.
    if (writerExecutor.isShutdown())
      writerExecutor = Executors.newSingleThreadExecutor();
    try
    {
      Logger.info(this, "connect", getTracePrefix()+ "creating socket to "+hostname+" on port "+port+" with encryption "+useEncryption);
      socket = getSSLSocketFactory().createSocket(hostname, port);
    }
    catch (UnknownHostException e)
    {
      Logger.exception(this, "connect", e);
      reason = ConnectionErrorReason.UNKNOWN_HOST;
      connectionStatusChanged(reason);
      // The assignment above did not happen, so socket here is whatever the field held before this
      // call.
      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (IOException e1)
        {
          Logger.exception(this, "connect", e);
        }
      }
      return false;
    }
    catch (IOException ioe)
    {
      Logger.exception(this, "connect", ioe);
      reason = ConnectionErrorReason.CONNECTION_FAILED;
      connectionStatusChanged(reason);
      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (IOException e)
        {
          Logger.exception(this, "connect", ioe);
        }
      }
      return false;
    }

    try
    {
      synchronized (SOCKET_LOCK)
      {
        // The read timeout is INITIALIZE_WAIT_TIME while logging in. It is reset to 0, meaning no
        // limit, before the reader thread starts blocking on reads.
        socket.setSoTimeout((int) INITIALIZE_WAIT_TIME);
      }

      Logger.debug(this, "connect", getTracePrefix()+ "authenticating");
      // The token is registered before the reader thread starts, so the login reply always finds
      // its entry in commandsInProgress.
      UserToken userToken = writeAuthenticationInformation();
      Logger.debug(this, "connect", getTracePrefix() + "authentication information sent:"+userToken);
      
      synchronized(SOCKET_LOCK)
      {
        socket.setSoTimeout(0);
      }

      readerThread = new SocketReaderThread(socket, this);
      readerThread.start();

      // Waits up to MAX_WAIT_TIME and removes the entry; null means the wait timed out or close
      // finished the entry without output.
      BHIMYTOH response = waitForResponse(userToken);
      if (response == null)
      {
        reason = ConnectionErrorReason.AUTHENTICATION_ERROR;
        connectionStatusChanged(reason);
        return false;
      }
      if (response.getReturnCode() != 0)
      {
        reason = ConnectionErrorReason.fromInt(response.getReturnCode());
        Logger.info(this, "connect", getTracePrefix() + "Authentication failed with rc:"+response.getReturnCode());
        connectionStatusChanged(reason);
        return false;
      }
      
      // Shorter data, such as an empty array, leaves systemName, sysplexName and isSysplex
      // unchanged.
      if(response.getData().length >= SYSPLEX_INFORMATION_LENGTH)
      {
        parseSysplexName(response.getData());
      }
      
      Logger.info(this, "connect", getTracePrefix() + "sending initialize packet");
      // Registered before sending so markComplete can match the reply.
      UserToken token = generator.getNextToken();
      commandsInProgress.put(token, new CommandResponse(token));
      sendInitializePacket(token);
      
      // remove=false keeps the entry if no reply arrives in time, so a late reply is still
      // matched. A null result is treated as success, and a reply sets reason from its return
      // code.
      BHIMYTOH output = waitForResponse(token, INITIALIZE_WAIT_TIME, false);
      if (output == null)
      {
        reason = ConnectionErrorReason.CONNECTED; 
      }
      else
      {
        reason = ConnectionErrorReason.fromInt(output.getReturnCode());
      }

      // Set before the status notice and the client queries below, so commands are no longer held
      // back from this point.
      canSendCommands.set(true);
      connectionStatusChanged(reason);
      
      // Several clusters may share one ESSAPIClient. A client is recorded only after its events
      // are sent, so one whose query failed or lacked an event handler is retried for its next
      // cluster.
      HashSet<ESSAPIClient> processedClients = new HashSet< ESSAPIClient >();
      Collection< ZOSSocketCommunicationHandler > clusters = monitor.getClusters();
      // Copied under the collection's lock so the loop does not hold that lock while querying
      // clients.
      synchronized( clusters )
      {
        clusters = new ArrayList< ZOSSocketCommunicationHandler >( clusters );
      }
      Logger.debug( this, "connect", "Marking clusters connected:" + clusters.size() );
      for( ZOSSocketCommunicationHandler cluster : clusters )
      {
        ESSAPIClient client = cluster.getApiClient();
        if( client != null )
        {
          if( !processedClients.contains( client ) )
		  {
        	  Logger.debug(this, "connect", getTracePrefix() +" Marking Box Connected: " + cluster.getSequenceNumber());
          
		      ConfigQueryResult res = client.getEssConfiguration();
		      if (res.getReturnCode() == 0)
		      {
		        EventHandler eventHandler = cluster.getEventHandler();
		        if( eventHandler != null )
		        {
		          eventHandler.eventOccured(new EventConnection(100));
		          // LSS numbers from the configuration are gathered into an int array and turned
		          // into the byte payload of the second event.
		          Collection<LSSConfig> lssConfigs = res.getEssConfig().getAllLssConfigs();
		          int[] lsses = new int[lssConfigs.size()];
		          int i = 0;
		          for (LSSConfig lssConfig : lssConfigs)
		          {
		            lsses[i++] = lssConfig.getLssNumber();
		          }
		          EventConnection event = new EventConnection(110, ByteArrayConverter.buildByteArrayFromIntArray(lsses));
		          eventHandler.eventOccured(event);
		          processedClients.add( client );
		        }
		      }
		  }
          else
            Logger.debug( this, "connect", getTracePrefix() + "cluster for box already processed:" + cluster.getSequenceNumber());
        }
      }
      Logger.exit( this, "connect", "Done marking clusters connected" );
      
      // A non-zero initialize return code mapped by fromInt makes this false even though the
      // session stays open.
      return reason == ConnectionErrorReason.CONNECTED;
    }
    catch (UnknownHostException e)
    {
      Logger.exception(this, "connect", e);
      reason = ConnectionErrorReason.UNKNOWN_HOST;
      connectionStatusChanged(reason);
      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (IOException e1)
        {
          Logger.exception(this, "connect", e);
        }
      }
      return false;
    }
    catch (IOException e)
    {
      Logger.exception(this, "connect", e);
      reason = ConnectionErrorReason.IO_WRITE_EXCEPTION;
      connectionStatusChanged(reason);
      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (IOException e1)
        {
          Logger.exception(this, "connect", e);
        }
      }
      return false;
    }
  }
  
  /**
   * Decodes both 8-byte names with the Cp1047 charset, strips NUL characters and trims. isSysplex
   * is the negation of checkBitValue for bit index 0 of byte 16. If the charset is unsupported,
   * the exception is logged and all three fields keep their earlier values.
   */
  private void parseSysplexName(final byte[] data)
  {
    final String METHOD = "parseSysplexName";
    byte[] systemNameArr = new byte[SYSTEM_NAME_SIZE];
    byte[] sysplexNameArr = new byte[SYSPLEX_NAME_SIZE];
    System.arraycopy(data, 0, systemNameArr, 0, SYSTEM_NAME_SIZE);
    System.arraycopy(data, SYSPLEX_NAME_SIZE, sysplexNameArr, 0, SYSPLEX_NAME_SIZE);
    try
    {
      systemName = new String(systemNameArr, "Cp1047").replaceAll("\0", "").trim();
      sysplexName = new String(sysplexNameArr, "Cp1047").replaceAll("\0", "").trim();
      isSysplex = !ByteFunctions.checkBitValue(data[IS_SYSPLEX_LOCAL_BYTE], IS_SYSPLEX_LOCAL_BIT);
      Logger.info(this, METHOD, "Parsing Sysplex Name information - systemName: "+systemName+ " sysplexName: "+sysplexName+ " isSysplex: "+isSysplex);
    }
    catch (UnsupportedEncodingException e)
    {
      Logger.exception(this, METHOD, e);
    }
  }

  /**
   * Writes through writePacket rather than sendPacket, so the canSendCommands gate is skipped and
   * no entry is added; the caller must register the token first.
   */
  private void sendInitializePacket(UserToken token) throws IOException
  {
    initializeUserToken = token;
    BHIMYTIH packet = new BHIMYTIH(new byte[0], ZOSSDMConstants.FC_INITIALIZE, 64, 0, token.getByteArray());

    Logger.info(this, "sendInitializePacket", getTracePrefix() + packet.toString());
    writePacket(packet.getArray());
  }

  /**
   * The task returns its IOException instead of throwing it, and writeLockAction rethrows it.
   * socket is read when the task runs, not when it is submitted.
   */
  private void writePacket(final byte[] data) throws IOException
  {
    final String METHOD = "writePacket";

    writeLockAction(new Callable<IOException>()
    {
      @Override
      public IOException call()
      {
        try
        {
        	OutputStream output = socket.getOutputStream();
        	output.write(data);
        	output.flush();
          return null;
        } catch (IOException e)
        {
  		  return e;
        }
      }
    });
  }

  /**
   * Synchronized lock action
   * @param c The callable to be executed while the lock is held.
   * @throws IOException if an exception occurs in c or c doesn't complete within the socket timeout
   */
  private void writeLockAction(final Callable<IOException> c) throws IOException
  {
    // Writes run on the single-thread writerExecutor so that a socket write that blocks can be
    // abandoned after socketTimeout ms, while writerLock keeps callers to one at a time. A
    // timed-out task still holds the only executor thread, so later writes queue behind it. If the
    // lock is not obtained within socketTimeout, an error is logged and an IOException is thrown
    // without running c.
    final String METHOD = "writeLockAction";
    boolean retry = false;
    do
    {
      try
      {
        if( writerLock.tryLock( socketTimeout, TimeUnit.MILLISECONDS ) )
        {
          try
          {
            // Example with socketTimeout 60000: a write blocked for 60 s makes get throw
            // TimeoutException, reported as IOException "Timeout".
            Future< IOException > f = writerExecutor.submit( c );
            IOException io = f.get( socketTimeout, TimeUnit.MILLISECONDS );
            if ( io != null )
              throw io;
          }
          catch( IOException io )
          {
            throw io;
          }
          catch (TimeoutException t)
          {
            Logger.error( this, METHOD, "Socket write timed out" );
            throw new IOException( "Timeout", t );
          }
          catch (Exception e)
          {
            Logger.exception( this, METHOD, e );
            Logger.error( this, METHOD, "Error performing write action");
            throw new IOException( e );            
          }
          finally
          {
            writerLock.unlock();
          }
          return;
        }
        else
        {
          Logger.error( this, METHOD, "Timeout trying to acquire lock." );
          throw new IOException( "Timeout trying to acquire lock." );
        }
      }
      catch (InterruptedException e)
      { 
        if (writerLock.isHeldByCurrentThread())
          retry = true;
        else
        {
          Thread.currentThread().interrupt();
          throw new IOException( "Interrupted waiting for write lock", e );
        }
      }
    } while( retry );
  }

  /**
   * CLOSED and the transitional states are never logged. An error is logged only when it differs
   * from the previous error reason. Example: CONNECTION_FAILED twice in a row logs once, but
   * CONNECTED in between makes the second one log again.
   */
  private void connectionStatusChanged(final ConnectionErrorReason theReason)
  {
    final boolean logMessage;
    switch (theReason)
    {
      case UPDATING:
      case RECONNECTING:
      case CONNECTING:
      case CLOSED:
        logMessage = false;
        break;
      case CONNECTED:
        lastReason = theReason;
        logMessage = false;
        break;
      default:
        if (lastReason != null && lastReason == theReason)
        {
          logMessage = false;
        }
        else
        {
          logMessage = true;
        }
        lastReason = theReason;
        break;
    }
    // CLOSED never reaches the listener. Other reasons go out on a new thread each time, so the
    // caller does not wait on the listener and notices may arrive out of order.
    if (!theReason.equals(ConnectionErrorReason.CLOSED))
    {
      Thread thread = new Thread("ZOSSocketConnectionStatusChangeThread")
      {
        @Override
        public void run()
        {
          listener.connectionStatusChanged(theReason);
          if (logMessage)
          {
            listener.logConnectionStatusChanged(theReason);
          }
        }
      };
      thread.start();
    }
  }

  /**
   * Takes a fresh token, writes the login packet with the stored credentials, and only then
   * registers the token; connect relies on the reader not yet running.
   */
  private UserToken writeAuthenticationInformation() throws IOException
  {
    UserToken userToken = generator.getNextToken();
    LoginPacket packet = new LoginPacket(username, password, userToken);
    writePacket(packet.getArray());
    commandsInProgress.put(userToken, new CommandResponse(userToken));
    return userToken;
  }

  private SocketFactory getSSLSocketFactory()
  {
    final String METHOD = "getSSLSocketFactory";
    // Reuses the cached factory unless the truststore file was modified after it was loaded.
    if( sslSocketFactory != null )
    {
      if( truststoreFile.lastModified() <= trustStoreChangeTime )
        return sslSocketFactory;
      else
        Logger.info( this, METHOD, "Truststore file time has changed, reloading ssl socket factory" );
    }
    
    if (useEncryption)
    {
      try
      {
        TrustManager[] tms = getTrustManagers();
        SSLContext context = SSLContext.getInstance(protocol);
        // No key managers are supplied, so no client certificate is offered; the null SecureRandom
        // selects the default source.
        context.init(null, tms, null);
        sslSocketFactory = context.getSocketFactory();
      } catch (Exception e)
      {
        Logger.exception(this, METHOD, e);
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
      }
      return sslSocketFactory;
    } else
    {
      return SocketFactory.getDefault();
    }
  }

  /**
   * Loads the truststore file as a keyStoreType keystore, with a null password when none is
   * configured, and builds trust managers with the platform's default algorithm. A missing file
   * throws, and getSSLSocketFactory then falls back.
   */
  private TrustManager[] getTrustManagers() throws IOException, GeneralSecurityException
  {
    final String METHOD = "getTrustManagers";

    Logger.info(this, "getTrustManagers", "truststore = " + truststore + ", keystoretype = " + keyStoreType + 
      ", pw is null = " + (truststorePassword == null) + ", protocol is " + protocol);
    KeyStore kstore;

    // Initialize the truststore holding the trusted public certificates
    String algorithm = TrustManagerFactory.getDefaultAlgorithm();
    TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
    InputStream inStream = new FileInputStream(truststoreFile);
    Logger.debug(this, "getTrustManagers", "Openned inputstream");
    try
    {
      kstore = KeyStore.getInstance(keyStoreType);
      kstore.load(inStream, truststorePassword == null ? null : truststorePassword.toCharArray());
      Logger.debug(this, "getTrustManagers", "Loaded keystore");

      factory.init(kstore);
      Logger.debug(this, "getTrustManagers", "Initialized keystore");
    } finally
    {
      inStream.close();
    }

    // Recorded only after a successful load, so a failed load is tried again on the next call.
    trustStoreChangeTime = truststoreFile.lastModified();
    return factory.getTrustManagers();
  }

  /**
   * Both the logical state and the socket must agree; an open socket whose initialize returned an
   * error code reports false.
   */
  public boolean isConnected()
  {
    if (socket == null)
      return false;
    if (reason == ConnectionErrorReason.CONNECTED)
    {
      return socket.isConnected() && !socket.isClosed();
    }
    return false;
  }

  /**
   * Sends a shutdown packet through sendPacket, which fails when commands are not allowed. It then
   * waits up to INITIALIZE_WAIT_TIME on the initialize token's entry, which exists only if
   * connect's initialize wait timed out; otherwise IllegalArgumentException is thrown and logged.
   * close runs in every case.
   */
  public void shutdown()
  {
    final String METHOD = "shutdown";
    Logger.debug(this, "shutdown", getTracePrefix());
    if (socket != null && socket.isConnected() && !socket.isClosed())
    {
      try
      {
        sendPacket(new BHIMYTIH(new byte[0], ZOSSDMConstants.FC_SHUTDOWN, 64, 0, generator.getNextToken().getByteArray()));
        
        waitForResponse(initializeUserToken, INITIALIZE_WAIT_TIME, true);
      } catch (IOException ioe)
      {
        Logger.exception(this, "Shutdown", ioe);
      } catch (IllegalArgumentException iae)
      {
        Logger.exception(this, "Shutdown", iae);
      }
    }
    canSendCommands.set(false);
    close(ConnectionErrorReason.CLOSED);
  }

  /**
   * Synchronized so two closes do not interleave. The order is: stop the reader, close output
   * under the write lock so no write is mid-flight, close input under readerLock, close the
   * socket, stop the writer, then update state and release waiters.
   */
  public synchronized void close(ConnectionErrorReason reason)
  {
	final String METHOD = "close";
	Logger.info(this, "close", getTracePrefix() + ":" + reason);

	if (readerThread != null)
	{
		readerThread.shutdown();
	}

	// Example: a read failure before the initialize step finished is reported as
	// AUTHENTICATION_ERROR, since the session never became usable.
	if (reason == ConnectionErrorReason.IO_READ_EXCEPTION && !canSendCommands.get())
	{
		reason = ConnectionErrorReason.AUTHENTICATION_ERROR;
	}

	if (socket != null)
	{
		try
		{
		    writeLockAction( new Callable<IOException>()
		    {
		          @Override
		          public IOException call()
		          {
		            try
		            {
		              socket.getOutputStream().close();
		              return null;
		            } catch (IOException e)
		            {
		              return e;
		            }
		          }
		    });
		}
		catch (IOException e)
		{
			Logger.exception(this, "close", e);
		}
		try
		{
			synchronized (readerLock)
			{
				socket.getInputStream().close();
			}
		}
		catch (IOException e)
		{
			Logger.exception(this, "close", e);
		}
		try
		{
      synchronized (SOCKET_LOCK)
      {
        socket.close();
      }
		} 
		catch (IOException e)
		{
			Logger.exception(this, "close", e);
		}
	}
	writerExecutor.shutdownNow();
	
	// A null reason skips both the state update and the listener notice.
	if (reason != null)
	{
	  if( shouldSetReason( reason ))
      this.reason = reason;
	  connectionStatusChanged(reason);
	}
	
	// Waiters wake with null output and isFinished set, so waitForResponse returns null and
	// removes their entries.
	synchronized( commandsInProgress )
	{
		// tell any commands waiting for this connection to come back that it won't
	    for( CommandResponse commandResponse : commandsInProgress.values() )
	    {	    	
	    	CommandResponse response = commandsInProgress.get(commandResponse.getUserToken());
	    	synchronized (response)
	    	{
	    		response.output = null;
	    		response.isFinished = true;
	    		response.notifyAll();
	    	}
	    }
	}
	
	Collection<ZOSSocketCommunicationHandler> clusters = monitor.getClusters();
	synchronized (clusters)
	{
		clusters = new ArrayList<ZOSSocketCommunicationHandler>(clusters);
	}
	
	// Every cluster handler's monitor is told of the close, whichever connection it uses.
	for (ZOSSocketCommunicationHandler cluster : clusters)
	{
		SocketConnectionMonitor monitor = cluster.getSocketConnectionMonitor();
		
		if (monitor != null)
		{
			//tell the monitor threads that there has been a socket connection close
			monitor.closeConnection(4);
		}
	}
	
	Logger.exit(this, "close", getTracePrefix() + "exitting");
  }

  /**
   * A read or write failure replaces reason only when the current value is CLOSED, CONNECTED or a
   * transitional state. Example: after AUTHENTICATION_ERROR, a following IO_READ_EXCEPTION leaves
   * AUTHENTICATION_ERROR in place; any other reason always replaces it.
   */
  private boolean shouldSetReason(ConnectionErrorReason inReason)
{
    if (inReason == ConnectionErrorReason.IO_READ_EXCEPTION ||
        inReason == ConnectionErrorReason.IO_WRITE_EXCEPTION)
    {
      if (reason == ConnectionErrorReason.CLOSED ||
          reason == ConnectionErrorReason.CONNECTED ||
          reason == ConnectionErrorReason.CONNECTING || 
          reason == ConnectionErrorReason.UPDATING ||
          reason == ConnectionErrorReason.RECONNECTING)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    return true;
}

public ConnectionErrorReason getReason()
{
    return reason;
}

  /**
   * Any command that isn't 0 (log in) or 200 cannot be sent until the initialize has happened.
   */
  private boolean isNonStartupFC(final int functionCode)
  {
    return functionCode != ZOSSDMConstants.FC_INITIALIZE && functionCode != ZOSSDMConstants.FC_LOGIN_REQUEST;
  }

  /**
   * Throws IOException if connect has never set a socket. Only BHIMYTIH packets are gated and
   * registered; other InputPacket types are written with no pending entry.
   */
  public void sendPacket(final InputPacket packet) throws IOException
  {
    final String METHOD = "sendPacket";
    Logger.debug(this, METHOD, getTracePrefix() + packet.toString());

    if (socket == null)
    {
      throw new IOException(getTracePrefix() + "Not Connected");
    }

    if (packet instanceof BHIMYTIH)
    {
      BHIMYTIH input = (BHIMYTIH) packet;
      
      long startTime = System.currentTimeMillis();
      // The loop sleeps the whole INITIALIZE_WAIT_TIME at once. Example: with 30000, a command
      // sent during login waits 30 s and then is checked once more. An interrupt restores the flag
      // and ends the wait.
      while (isNonStartupFC(input.getFunctionCode()) && canSendCommands.get() == false && System.currentTimeMillis() < startTime + INITIALIZE_WAIT_TIME)
      {
        try
        {
          Thread.sleep(INITIALIZE_WAIT_TIME);
        } catch (InterruptedException ie)
        {
          Logger.exception(this, "sendPacket", ie);
          Thread.currentThread().interrupt();
          break;
        }
      }

      if (isNonStartupFC(input.getFunctionCode()) && canSendCommands.get() == false)
      {
        Logger.error(this, "sendPacket", "Unable to send command:" + input);
        throw new IOException("Unable to send commands");
      }

      // Registered before writing so a fast reply finds its entry; a blocking command makes
      // waitForResponse wait with no time limit.
      CommandResponse response = new CommandResponse(input.getUserToken());
      if (input.isBlocking())
      {
        response.setBlocking(true);
      }
      commandsInProgress.put(input.getUserToken(), response);
    }
    try
    {
      writePacket(packet.getArray());
    } catch (Throwable t)
    {
      Logger.exception(this, METHOD, t);
      if (packet instanceof BHIMYTIH)
      {
        BHIMYTIH input = (BHIMYTIH) packet;
        commandsInProgress.remove(input.getUserToken());
      }
      throw new IOException(t);
    }
  }

  /**
   * Each call returns a new token from the shared generator; callers put it in the packet and
   * later pass it to waitForResponse.
   */
  public UserToken getUserToken()
  {
    return generator.getNextToken();
  }

  /**
   * Throws IllegalArgumentException when the token has no entry. Blocking commands wait until
   * finished and ignore maxWaitTime. Others wait until endTime, recomputing the remainder after
   * each wake-up, so early notifies do not shorten the wait. An interrupt is logged and ends the
   * wait.
   */
  private BHIMYTOH waitForResponse(UserToken userToken, long maxWaitTime, boolean remove)
  {
    final String METHOD = "waitForResponse";
    CommandResponse response = commandsInProgress.get(userToken);
    if (response == null)
    {
      throw new IllegalArgumentException(getTracePrefix() + "Waiting for Response which doesn't exist");
    }

    long endTime = System.currentTimeMillis() + maxWaitTime;

    synchronized (response)
    {
      if (response.isBlockingCommand())
      {
    	while (!response.isFinished)
        {
          try
          {
            response.wait(0);
          } catch (InterruptedException e)
          {
            Logger.exception(this, "waitForResponse", e);
            break;
          }
        }
      }
      else
      {
        long waitTime = endTime - System.currentTimeMillis();

        while (!response.isFinished && waitTime > 0)
        {
          try
          {
            response.wait(waitTime);
          } catch (InterruptedException e)
          {
            Logger.exception(this, "waitForResponse", e);
            break;
          }
          waitTime = endTime - System.currentTimeMillis();
        }
      }
    }
    // With remove false, an unfinished entry stays registered so a late reply can still be stored.
    if (remove || response.isFinished)
    {
      commandsInProgress.remove(userToken);
    }
    return response.output;
  }

  public BHIMYTOH waitForResponse(UserToken userToken, long functionCode)
  {
	// check for the suspend command, if it is suspend it could take awhile 
	  long maxWait = MAX_WAIT_TIME;
	  if (functionCode == ZOSSDMConstants.FC_HS_SUSPEND)
	    maxWait = SUS_MAX_WAIT_TIME;
	  return waitForResponse(userToken, maxWait, true);
  }

  /**
   * Both public overloads remove the entry, so each token can be waited on once.
   */
  public BHIMYTOH waitForResponse(UserToken userToken)
  {
	  return waitForResponse(userToken, MAX_WAIT_TIME, true);
  }

  /**
   * Shared by a waiting caller, markComplete and close. Updates happen under the object's monitor
   * followed by notifyAll, and volatile fields let the result be read after the lock is released.
   */
  private class CommandResponse
  {
    private final UserToken token;
    private volatile BHIMYTOH output = null;
    private volatile boolean isFinished = false;
    private volatile boolean isBlocking = false;

    private CommandResponse(UserToken token)
    {
      super();
      this.token = token;
    }

    public void setBlocking(boolean b)
    {
      isBlocking = b;
    }

    public boolean isBlockingCommand()
    {
      return isBlocking;
    }

    private UserToken getUserToken()
    {
      return token;
    }

    @Override
    public String toString()
    {
      return token + ", isFinished:" + isFinished + ", isBlocking:" + isBlocking;
    }
  }

  /**
   * FC_GET_EVENTS replies are not matched to tokens: with return code 0 their data is parsed and
   * passed to the event manager, and other codes are dropped. Every other reply completes the
   * matching entry. An unknown token is warned about, unless it is the initialize token, whose
   * error code updates reason.
   */
  public void markComplete(BHIMYTOH output)
  {
    final String METHOD = "markComplete";
    UserToken userToken = output.getUserToken();
    Logger.entry(this, METHOD, " user token " + userToken);
    if (output.getFunctionCode() == ZOSSDMConstants.FC_GET_EVENTS)
    {
      try
      {
        if (output.getReturnCode() == 0)
        {
          monitor.getEventManager().handleEvents( new ZOSGetEventsResponse(output.getData()));
        }
      } catch (UnsupportedEncodingException e)
      {
        Logger.exception(this, METHOD, e);
      }
    }
    else
    {
      CommandResponse response = commandsInProgress.get(userToken);
      if (response == null)
      {
        if (userToken.equals(initializeUserToken))
        {
          Logger.info(this, METHOD, getTracePrefix() + "Initialize completed with rc:" + output.getReturnCode());
          if (output.getReturnCode() > 0)
          {
            reason = ConnectionErrorReason.fromInt(output.getReturnCode());
            connectionStatusChanged(reason);
            return;
          }

        } else
        {
          Logger.warn(this, METHOD, getTracePrefix() + "User Token: " + userToken + " was not waiting for completion");
        }
        return;
      }

      synchronized (response)
      {
        response.output = output;
        response.isFinished = true;
        response.notifyAll();
      }
      // Covers an initialize reply arriving after connect stopped waiting and enabled commands; a
      // positive return code then replaces reason and notifies the listener.
      if (userToken.equals(initializeUserToken) && canSendCommands.get() && output.getReturnCode() > 0)
      {
        reason = ConnectionErrorReason.fromInt(output.getReturnCode());
        connectionStatusChanged(reason);
      }
    }
    Logger.exit(this, METHOD, " user token " + userToken);
  }

  protected Object getReaderLock()
  {
    return readerLock;
  }
  
  /**
   * Example: host zhost on port 1234 gives "<zhost:1234>".
   */
  protected String getTracePrefix()
  {
    return "<" + hostname + ":" + port +">";
  }
  
  /**
   * systemName, sysplexName and isSysplex are set by parseSysplexName after a login whose reply
   * carried enough data; until then they are null, null and false.
   */
  public String getSystemName()
  {
    return systemName;
  }
  
  public String getSysplexName()
  {
    return sysplexName;
  }
  
  public boolean isSysplex()
  {
    return isSysplex;
  }
}
