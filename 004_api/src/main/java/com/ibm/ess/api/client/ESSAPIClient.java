package com.ibm.ess.api.client;

import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.PPRCFreeze;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ConfigBuilder;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.DualCommandResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.events.EventConnection;
import com.ibm.ess.api.events.IEventListener;
import com.ibm.ess.api.query.ReadFeatureCodesCCW;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.CCWBufferTools;
import com.ibm.ess.api.tools.HeartbeatHelper;
import com.ibm.ess.api.tools.Logger;
import com.ibm.ess.api.tools.ParameterConstants;
import com.ibm.ess.api.tools.io.CommitIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * This class is the client for ESS. To use this client; instantiate this class
 * with the host names, port numbers, usernames, and passwords of the two
 * clusters of the box to connect with. To send CCW's to the server; send in a
 * CCWBuffer instance to the invokeCommand method. This method will return with
 * an instance of CCWReturn representing the result of the command.
 * 
 * <p>
 * Each logical subsystem is mapped to the cluster that owns it. When a cluster
 * is in failover mode the commands for its LSSs are redirected to the
 * alternate cluster, and commands that report that their LSS is not owned by
 * the cluster they were sent to are retried. Outstanding commands can still be
 * lost during a failover, therefore callers should always check the return
 * codes of their commands and rerun them if needed.
 * </p>
 */
public class ESSAPIClient implements ParameterConstants, ICCWCommand {

    // ********************************************************************************
    // *               * Static Constants * 
    // ********************************************************************************
    /**
     * The default port number that the server listens for client requests. This
     * is set as the default port value.
     */
    public final static int DEFAULT_SERVER_PORT_NUMBER = 2433;
    /**
     * This is the amount of time to wait for the connection statuses to be
     * checked during the test connection methods. If this value is not long
     * enough then the connection statuses of the clusters may erroneously be
     * returned.
     */
    private final static int CONNECTION_CODE_TEST_WAIT_TIME_MS = 200;
    /**
     * This connection code index refers to the first cluster of an ESS box for
     * selecting the proper ESS cluster. This is 0 for getting the connection
     * codes of method {@link #checkConnection()}.
     */
    public final static int CONNECTION_CODE_INDEX_CLUSTER_0 = 0;
    /**
     * This connection code index refers to the second cluster of an ESS box for
     * selecting the proper ESS cluster. This is 1 for getting the connection
     * codes of method {@link #checkConnection()}.
     */
    public final static int CONNECTION_CODE_INDEX_CLUSTER_1 = 1;
    /**
     * This result code is used when the client connection code to the server is
     * unknown. This is -1 for the results of the {@link #checkConnection()}
     * method.
     */
    public final static int CONNECTION_CODE_UNKNOWN = -1;
    /**
     * This result code specifies that the client connection was successfully
     * established. This is 0 for the results of the {@link #checkConnection()}
     * method.
     */
    public final static int CONNECTION_CODE_ESTABLISHED = 0;
    /**
     * This result code specifies that the client is in the process of
     * establishing its connection to the server. It is recommended that
     * application programmers retry the connection check in case it just needs
     * some more time to finish the connection and authentication process. This
     * is 1 for the results of the {@link #checkConnection()} method.
     */
    public final static int CONNECTION_CODE_ESTABLISHING = 1;
    /**
     * This result code specifies that the client was not able to connect with
     * the server. When this return code occurs the client should be closed
     * after the application gets this codes. This is 2 for the results of the
     * {@link #checkConnection()} method.
     */
    public final static int CONNECTION_CODE_CONNECTION_FAILURE = 2;
    /**
     * This result code specifies that there was a problem during authentication
     * with the server. When this return code occurs the client should be closed
     * after the application gets this code. This is 3 for the results of the
     * {@link #checkConnection()} method.
     */
    public final static int CONNECTION_CODE_AUTHENTICATION_FAILURE = 3;
    /**
     * This general purpose return code specifies that the password was not
     * correct during authentication with the server. When this return code
     * occurs the client should be closed after the application gets this code.
     * This is 31 for the results of the {@link #checkConnection()} method as
     * well as the connection test methods.
     */
    public final static int CONNECTION_CODE_AUTHENTICATION_FAILURE_WRONG_PW = 31;

    /**
     * This authentication failure notification specifies that the passed in
     * account does not exist.
     */
    public final static int CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_DOES_NOT_EXIST = 32;

    /**
     * This authentication failure notification specifies that the passed in
     * account has been locked.
     */
    public final static int CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_LOCKED = 33;

    /**
     * This general purpose return code specifies that the client was not able
     * to connect to the server due to a failure on the client during the
     * connection process. This is 30 for the results of the
     * {@link #checkConnection()} method as well as the connection test
     * methods.
     */
    public final static int CONNECTION_CODE_AUTHENTICATION_FAILURE_ = 30;

    /**
     * This general purpose return code specifies that the client was able to
     * connect with the server but during the open communications part of the
     * connection process there was a failure. When this return code occurs the
     * client should be closed after the application gets this code. This is 4
     * for the results of the {@link #checkConnection()} method.
     */
    public final static int CONNECTION_CODE_COMMUNICATION_FAILURE = 4;
    /**
     * This result code specifies that the client was not able to setup an SSL
     * connection with the server. This is 5 for the results of the
     * {@link #checkConnection()} method.
     */
    public final static int CONNECTION_CODE_SSL_SETUP_FAILURE = 5;
    /**
     * When the cluster has a problem during the mapping of Logical Subsystems
     * to clusters during the connect time. This usually means that the
     * connection was able to be established but the ESS CCW server did not
     * respond well to the configuration query command that is issued as part of
     * the mapping of logical subsystems to cluster currently available. This is
     * 6 for the results of the {@link #checkConnection()} method.
     */
    public final static int CONNECTION_CODE_LSS_CONFIG_FAILURE = 6;
    /**
     * ESS configuration error when the client can't get the configuration.
     * This is 7 for the results of the {@link #checkConnection()} method.
     */
    public final static int CONNECTION_CODE_ESS_CONFIG_FAILURE = 7;
    /**
     * The connection to the server timed out during the connection process.
     * This is 8 for the results of the {@link #checkConnection()} method.
     */
    public final static int CONNECTION_CODE_COMMUNICATION_TIMEOUT = 8;
    /**
     * The connection to the server is denied because the max number of
     * allowable connections have been reached already. When this occurs a retry
     * may be done later after some other clients have closed their
     * connections. The code for the {@link #checkConnection()} method is 9.
     */
    public final static int CONNECTION_CODE_MAX_SERVER_CONNECTIONS = 9;
    /**
     * The server version is not supported. This is 10 for the results of
     * {@link #checkConnection()} method.
     */
    public final static int CONNECTION_CODE_UNSUPPORTED_SERVER_VERSION = 10;
    /**
     * The connection is not used. This is 11 for the results of the
     * {@link #checkConnection()} method.
     */
    public final static int CONNECTION_CODE_CONNECTION_NOT_USED = 11;

    /**
     * This is the result code that is issued if the caller is not running on a
     * zOS operating system. This pertains to using the {@link ZOSID} object.
     */
    public final static int CONNECTION_CODE_NOT_ZOS = 16;

    /**
     * This is an internal result code that may be encountered for zOS client
     * connections.
     */
    public final static int CONNECTION_CODE_ZOS_NATIVE_LIBRARY = 17;

    /**
     * Specifies some number of seconds to be used when waiting for the CCW
     * server queue to free up for more work to be handled.
     */
    public final static int DEFAULT_WAIT_CCW_SERVER_RUNNER_QUEUE_FULL_SECS = 3;

    /**
     * The timeout for {@link HeartbeatAddMapping}.
     */
    private final static int HEARTBEAT_MAPPING_COMMAND_TIMEOUT_MS = 90 * 1000;

    /**
     * The timeout for {@link HeartbeatRequest}.
     */
    private final static int HEARTBEAT_COMMAND_TIMEOUT_MS = HeartbeatHelper.calcClientHeartbeatMs(60);

    /**
     * Specifies the number of seconds to wait for the command to return with
     * the information that is requested. If the command does not return with
     * the needed information then a command timeout return code will be
     * received.
     */
    public final static int SHORT_COMMAND_TIMEOUT_SECS = 120;
    /**
     * Specifies the default number of seconds to wait for the command to return
     * with the information that is requested. If the command does not return
     * with the needed information then a command timeout return code will be
     * received.
     */
    public final static int DEFAULT_COMMAND_TIMEOUT_SECS = 1200;

    /**
     * The number of seconds to wait for the command to return with the
     * information that is requested. If the command does not return with the
     * needed information then a command timeout return code will be received.
     */
    protected int COMMAND_TIMEOUT_SECS = DEFAULT_COMMAND_TIMEOUT_SECS;

    /**
     * 15 × 60 = 900 seconds.
     */
    protected static final int COMMAND_INTERNAL_CONFIGURATION_QUERY_TIMEOUT_SECS = 15 * 60;
    protected static final int COMMAND_INTERNAL_TIMEOUT_SECS = 90;

    /**
     * The default number of seconds to wait for a valid socket to be created to
     * communicate with the server before a connection exception occurs.
     */
    public final static int DEFAULT_COMMAND_CONNECTION_TIMEOUT_SECS = 5;
    /**
     * The number of seconds to wait for a valid socket to be created to
     * communicate with the server before a connection exception occurs.
     */
    protected int COMMAND_CONNECTION_TIMEOUT_SECS = DEFAULT_COMMAND_CONNECTION_TIMEOUT_SECS;
    /**
     * The default number of retries to do with LSS issues that the server is
     * advising to use the other cluster.
     */
    public final static int DEFAULT_LSS_FAILOVER_RETRIES = 6;
    /**
     * The maximum number of times the ESS configuration query is retried on a
     * temporary error.
     */
    private final static int MAX_NUMBER_ESS_CONFIG_FAILURES_DURING_INIT = 120;
    /**
     * The number of seconds to wait before retrying after a temporary failure.
     */
    private final static int WAIT_TIME_CONNECTION_FAILURE_RESTART_SECS = 15;

    /**
     * This specifies the maximum number of CCWs that should be sent on one
     * buffer to be processed. If there are more CCWs to be processed then
     * multiple chunks of this size should be processed accordingly.
     */
    private static final int MAX_CCW_CHUNK_SIZE = 256;

    /**
     * This is a hint to the retry algorithm to inform it how much time to wait
     * in between each failed commit and subsequent retry.
     * 
     */
    private static final long DEFAULT_FCCW_NI_OUTSTREAM_COMMIT_RETRY_BASE_TIME_MS = 500;

    /**
     * The time to wait in between each failed commit and subsequent retry.
     * 
     */
    public static long FCCW_NI_OUTSTREAM_COMMIT_RETRY_BASE_TIME_MS = DEFAULT_FCCW_NI_OUTSTREAM_COMMIT_RETRY_BASE_TIME_MS;

    /**
     * This is a hint to the retry algorithm to inform it how long to try before
     * giving up. This value is the max number of retry attempts that should be
     * made.
     * 
     */
    private static final int DEFAULT_FCCW_NI_OUTSTREAM_COMMIT_RETRY_MAX = 3;

    /**
     * The max number of commit retry attempts that should be made.
     * 
     */
    public static int FCCW_NI_OUTSTREAM_COMMIT_RETRY_MAX = DEFAULT_FCCW_NI_OUTSTREAM_COMMIT_RETRY_MAX;

    /**
     * Default for whether writes to the ESSNI Connection should always be
     * committed, even when they are sent asynchronously
     * 
     */
    private static final boolean DEFAULT_ALWAYS_COMMIT_WRITES = false;

    /**
     * Set by a call the configuration to indicate that writes to the ESSNI
     * Connection should always be committed, even when they are sent
     * asynchronously
     * 
     */
    private boolean ALWAYS_COMMIT_WRITES = DEFAULT_ALWAYS_COMMIT_WRITES;

    /**
     * The default queue size used for the ESSNI connections.
     * 
     */
    public static final int DEFAULT_ESSNI_QUEUE_SIZE = 1024;

    /**
     * The queue size used for the ESSNI connections.
     * 
     */
    private int ESSNI_QUEUE_SIZE = DEFAULT_ESSNI_QUEUE_SIZE;

    /**
     * The number of retries to make with LSS issues that the server is
     * advising to use the other cluster.
     */
    protected int LSS_FAILOVER_RETRIES = DEFAULT_LSS_FAILOVER_RETRIES;

    /**
     * Specifies that no server socket logging is enabled for the client. This
     * is -1.
     */
    protected final static int DISABLED_SERVER_SOCKET_LOGGING_PORT = -1;

    /**
     * Logging port for the server socket connections to receive logging
     * messages from the server or -1 to disable.
     */
    private int SERVER_SOCKET_LOGGING_PORT = DISABLED_SERVER_SOCKET_LOGGING_PORT;

    /**
     * The file path to write the FCCW no-copy indicator to.
     */
    public final static String DEFAULT_NO_COPY_FILE_PATH = "etc";

    /**
     * The file path to write the FCCW no-copy indicator to.
     */
    public static String NO_COPY_FILE_PATH = DEFAULT_NO_COPY_FILE_PATH;

    /**
     * The file name to write for the no-copy indicator.
     */
    public final static String DEFAULT_NO_COPY_FILE_NAME = "noCopy";

    /**
     * The file name to write for the no-copy indicator.
     */
    public static String NO_COPY_FILE_NAME = DEFAULT_NO_COPY_FILE_NAME;

    /**
     * The default file path to write the
     * {@link #PREVENT_READ_FROM_SECONDARY_FILE_NAME} indicator.
     */
    private final static String DEFAULT_PREVENT_READ_FROM_SECONDARY_FILE_PATH = "etc";

    /**
     * The file path to write the
     * {@link #PREVENT_READ_FROM_SECONDARY_FILE_NAME} indicator.
     */
    public static String PREVENT_READ_FROM_SECONDARY_FILE_PATH = DEFAULT_PREVENT_READ_FROM_SECONDARY_FILE_PATH;

    /**
     * The default file name to write the
     * {@link #PREVENT_READ_FROM_SECONDARY_FILE_PATH} indicator.
     */
    public final static String DEFAULT_PREVENT_READ_FROM_SECONDARY_FILE_NAME = "preventReadFromSecondary";

    /**
     * The file name to write the
     * {@link #PREVENT_READ_FROM_SECONDARY_FILE_PATH} indicator.
     */
    public static String PREVENT_READ_FROM_SECONDARY_FILE_NAME = DEFAULT_PREVENT_READ_FROM_SECONDARY_FILE_NAME;

    /**
     * The property file containing the default client information for
     * connecting to the server.
     */
    public final static String DEFAULT_PROP_FILE = "/essclient.properties";

    /**
     * Specifies the default trust store location that is to be used when SSL is
     * enabled.
     */
    public final static String DEFAULT_TRUST_STORE = "etc/essapitrust.jks";

    /**
     * Specifies whether encryption and authentication of the server is enabled
     * or not.
     */
    private boolean encryption = true;
    /**
     * Specifies whether the server should use authentication to assure that the
     * client running this code can be trusted to communicate with the server.
     */
    private boolean useAuthentication = true;
    /**
     * This value specifies the location of the trust store that this client
     * should use to store server certificates in.
     */
    private String truststore;
    /**
     * The property name for the SSLParameter protocol that is to be used for
     * the ESSAPI
     */
    public final static String SSL_PROTOCOL_PROPERTY_NAME = "ssl_protocol";
    /**
     * The default SSLParameter protocol that is to be used for the ESSAPI
     */
    public final static String DEFAULT_SSL_PROTOCOL = "SSL_TLSv2";
    /**
     * The SSLParameter protocol that is to be used for the ESSAPI
     */
    private String ssl_protocol = DEFAULT_SSL_PROTOCOL;
    /**
     * This is the heartbeat identifier that can be used to identify this
     * client in debugging or to determine if a client is still active.
     */
    private final String clientGUID;
    /**
     * This value specifies the cluster 0 client information that this server
     * client uses to communicate with the first cluster.
     */
    private SocketCommunicationHandler clientCluster0 = null;
    /**
     * This value specifies the cluster 1 client information that this server
     * client uses to communicate with the second cluster.
     */
    private final SocketCommunicationHandler clientCluster1;
    /**
     * This final object is used to synchronize the method
     * {@link #clusterConnectionEvent(SocketCommunicationHandler, boolean)} calls
     * since they are not thread safe. This object does not need to be
     * referenced anywhere else.
     */
    private final Object LOCK_METHOD_CLUSTER_CONNECTION_EVENT = new Object();
    /**
     * The last known connection state for each of the cluster clients of this
     * api client.
     */
    private final boolean[] checkCluster = { false, false };
    /**
     * This string has been filled in at construction time to represent a string
     * that is heavily used in the program to build trace messages to make it
     * easy to determine which box the messages are coming from. The
     * concatenation and string manipulation is only done once.
     */
    protected final String traceString;
    /**
     * The event handler for passing along event information to the client for
     * changes in the ESS appliance from either failover/failback, cluster
     * status change, or the clusters now notifying that a LSS status has
     * changed.
     */
    private final EventHandler eventHandler;
    /**
     * This map is used to keep track of what LSSs are being handled by what
     * physical cluster, The array contains SocketCommunicationHandler
     * references.
     */
    private final SocketCommunicationHandler[] lssClusterMapping;

    /**
     * This heartbeat monitor is for the current heartbeats that are added to
     * the PPRC comands through this client.
     */
    private static final HeartbeatMonitor pprcHeartbeatMon = new HeartbeatMonitor();

    /**
     * This specifies the default group size of PPRC commands to be taken up on
     * each throttle cycle across multiple LSSs. This is done because sending
     * too many PPRC commands at one time to the small ESS can cause heavy
     * strain on the ESS.
     */
    private static final int DEFAULT_PPRC_THROTTLE_GROUP_SIZE = 32;
    /**
     * This specifies the group size of PPRC commands to be taken up on each
     * throttle cycle across multiple LSSS. THis is done because sending too
     * many PPRC commands at one time to the small ESS can cause heavy strain on
     * the ESS.
     */
    private int PPRC_THROTTLE_GROUP_SIZE = DEFAULT_PPRC_THROTTLE_GROUP_SIZE;
    /**
     * This specifies the default time to sleep in between groups of PPRC
     * commands to reduce the heavy strain the PPRC commands can cause on the
     * ESS.
     */
    private static final long DEFAULT_PPRC_THROTTLE_SLEEP_TIME_MS = 3000;
    /**
     * This specifies the time to sleep in between groups of PPRC commands to
     * reduce the heavy strain the PPRC commands can cause on the ESS.
     */
    protected long PPRC_THROTTLE_SLEEP_TIME_MS = DEFAULT_PPRC_THROTTLE_SLEEP_TIME_MS;

    // ********************************************************************************
    // * Constants *
    // ********************************************************************************
    /**
     * This object is used to serialize the ESS configuration queries that are
     * sent to both clusters by {@link #getEssConfiguration()}.
     */
    private final Object essConfigLock = new Object();

    // ********************************************************************************
    // * Constructor *
    // ********************************************************************************
    /**
     * This constructor sets up this client instance for future communication to
     * the server through socket communications. The client settings may be set
     * in the essclient.properties file; if that file is not present then the
     * default values are used.
     * 
     * @param hostnameCluster0
     *            the IP address of the first cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster0
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 0
     * @param hostnameCluster1
     *            the IP address of the second cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster1
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 1
     * @param username
     *            the username used for both clusters
     * @param password
     *            the password used for both clusters
     * @throws ClientCreationException
     *             thrown when the socket communication handlers for the
     *             clusters could not be created. When this exception is thrown
     *             the client will be shutdown so it can not be used again.
     */
    @Deprecated
    public ESSAPIClient(String hostnameCluster0, int portCluster0,
            String hostnameCluster1, int portCluster1, String username,
            String password) throws ClientCreationException {
        // The same account is used for both clusters and a GUID is generated here, so the private
        // constructor's fallback is not reached.
        this(hostnameCluster0, portCluster0, username, password,
                hostnameCluster1, portCluster1, username, password,
                createGUID(), null, null);
    }

    /**
     * This constructor sets up this client instance for future communication to
     * the server through socket communications. The client settings may be set
     * in the essclient.properties file; if that file is not present then the
     * default values are used.
     * 
     * @param hostnameCluster0
     *            the IP address of the first cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster0
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 0
     * @param usernameCluster0
     *            the username to authenticate in the server for cluster 0
     * @param passwordCluster0
     *            the password for the user to authenticate in the server for
     *            cluster 0
     * @param hostnameCluster1
     *            the IP address of the second cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster1
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 1
     * @param usernameCluster1
     *            the username to authenticate in the server for cluster 1
     * @param passwordCluster1
     *            the password for the user to authenticate in the server for
     *            cluster 1
     * @throws ClientCreationException
     *             thrown when the socket communication handlers for the
     *             clusters could not be created. When this exception is thrown
     *             the client will be shutdown so it can not be used again.
     */
    @Deprecated
    public ESSAPIClient(String hostnameCluster0, int portCluster0,
            String usernameCluster0, String passwordCluster0,
            String hostnameCluster1, int portCluster1,
            String usernameCluster1, String passwordCluster1)
            throws ClientCreationException {
        // A null GUID goes through the private constructor's fallback: it is logged as an
        // exception and replaced by createGUID().
        this(hostnameCluster0, portCluster0, usernameCluster0,
                passwordCluster0, hostnameCluster1, portCluster1,
                usernameCluster1, passwordCluster1, null, false, null, null,
                null); // Give it a client UUID of null since that way it will
                       // construct one for them
    }

    /**
     * This constructor sets up this client instance for future communication to
     * the server through socket communications. The client settings may be set
     * in the essclient.properties file; if that file is not present then the
     * default values are used.
     * 
     * @param hostnameCluster0
     *            the IP address of the first cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster0
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 0
     * @param usernameCluster0
     *            the username to authenticate in the server for cluster 0
     * @param passwordCluster0
     *            the password for the user to authenticate in the server for
     *            cluster 0
     * @param hostnameCluster1
     *            the IP address of the second cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster1
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 1
     * @param usernameCluster1
     *            the username to authenticate in the server for cluster 1
     * @param passwordCluster1
     *            the password for the user to authenticate in the server for
     *            cluster 1
     * @param clientHeartbeatGUID
     *            this string represents a unique identifier for this client, it
     *            can be used for a heartbeat type of function that notifies the
     *            server that this client is still active
     * @param uniqueName
     *            a unique name for this client
     * @throws ClientCreationException
     *             thrown when the socket communication handlers for the
     *             clusters could not be created. When this exception is thrown
     *             the client will be shutdown so it can not be used again.
     */
    public ESSAPIClient(String hostnameCluster0, int portCluster0,
            String usernameCluster0, String passwordCluster0,
            String hostnameCluster1, int portCluster1,
            String usernameCluster1, String passwordCluster1,
            String clientHeartbeatGUID, String uniqueName)
            throws ClientCreationException {
        this(hostnameCluster0, portCluster0, usernameCluster0,
                passwordCluster0, hostnameCluster1, portCluster1,
                usernameCluster1, passwordCluster1, null, false,
                clientHeartbeatGUID, uniqueName, null);
    }

    /**
     * This constructor sets up this client instance for future communication to
     * the server through socket communications. The client settings may be set
     * in the essclient.properties file; if that file is not present then the
     * default values are used.
     * 
     * @param hostnameCluster0
     *            the IP address of the first cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster0
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 0
     * @param usernameCluster0
     *            the username to authenticate in the server for cluster 0
     * @param passwordCluster0
     *            the password for the user to authenticate in the server for
     *            cluster 0
     * @param hostnameCluster1
     *            the IP address of the second cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster1
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 1
     * @param usernameCluster1
     *            the username to authenticate in the server for cluster 1
     * @param passwordCluster1
     *            the password for the user to authenticate in the server for
     *            cluster 1
     * @param clientHeartbeatGUID
     *            this string represents a unique identifier for this client, it
     *            can be used for a heartbeat type of function that notifies the
     *            server that this client is still active
     * @param uniqueName
     *            a unique name for this client
     * @param zosid
     *            the {@link ZOSID} object for zOS connections
     * @throws ClientCreationException
     *             thrown when the socket communication handlers for the
     *             clusters could not be created. When this exception is thrown
     *             the client will be shutdown so it can not be used again.
     */
    public ESSAPIClient(String hostnameCluster0, int portCluster0,
            String usernameCluster0, String passwordCluster0,
            String hostnameCluster1, int portCluster1,
            String usernameCluster1, String passwordCluster1,
            String clientHeartbeatGUID, String uniqueName, ZOSID zosid)
            throws ClientCreationException {
        this(hostnameCluster0, portCluster0, usernameCluster0,
                passwordCluster0, hostnameCluster1, portCluster1,
                usernameCluster1, passwordCluster1, null, false,
                clientHeartbeatGUID, uniqueName, zosid);
    }

    /**
     * This constructor sets up this client instance for future communication to
     * the server through socket communications. The client settings may be set
     * in the essclient.properties file; if that file is not present then the
     * default values are used.
     * 
     * @param hostnameCluster0
     *            the IP address of the first cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster0
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 0
     * @param usernameCluster0
     *            the username to authenticate in the server for cluster 0
     * @param passwordCluster0
     *            the password for the user to authenticate in the server for
     *            cluster 0
     * @param hostnameCluster1
     *            the IP address of the second cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster1
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 1
     * @param usernameCluster1
     *            the username to authenticate in the server for cluster 1
     * @param passwordCluster1
     *            the password for the user to authenticate in the server for
     *            cluster 1
     * @param eventListener
     *            the event listener instance that will get all the events that
     *            this client has for communication status; lss status changes;
     *            and general server events
     * @throws ClientCreationException
     *             thrown when the socket communication handlers for the
     *             clusters could not be created. When this exception is thrown
     *             the client will be shutdown so it can not be used again.
     */
    @Deprecated
    public ESSAPIClient(String hostnameCluster0, int portCluster0,
            String usernameCluster0, String passwordCluster0,
            String hostnameCluster1, int portCluster1,
            String usernameCluster1, String passwordCluster1,
            IEventListener eventListener) throws ClientCreationException {
        // The same null-GUID fallback applies; the listener is the only extra input.
        this(hostnameCluster0, portCluster0, usernameCluster0,
                passwordCluster0, hostnameCluster1, portCluster1,
                usernameCluster1, passwordCluster1, eventListener, false, null,
                null, null); // Set this client UUID as null so that way it will
                             // construct one for them
    }

    /**
     * This constructor sets up this client instance for future communication to
     * the server through socket communications. The client settings may be set
     * in the essclient.properties file; if that file is not present then the
     * default values are used.
     * 
     * @param hostnameCluster0
     *            the IP address of the first cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster0
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 0
     * @param usernameCluster0
     *            the username to authenticate in the server for cluster 0
     * @param passwordCluster0
     *            the password for the user to authenticate in the server for
     *            cluster 0
     * @param hostnameCluster1
     *            the IP address of the second cluster in an ESS appliance which
     *            this client will connect to and communicate with using sockets
     * @param portCluster1
     *            the socket port that the server is listening and waiting for
     *            client connections for cluster 1
     * @param usernameCluster1
     *            the username to authenticate in the server for cluster 1
     * @param passwordCluster1
     *            the password for the user to authenticate in the server for
     *            cluster 1
     * @param eventListener
     *            the event listener instance that will get all the events that
     *            this client has for communication status; lss status changes;
     *            and general server events
     * @param testConnectionMode
     *            true if this client is only created to test the connection
     * @param clientHeartbeatGUID
     *            this string represents a unique identifier for this client, it
     *            can be used for a heartbeat type of function that notifies the
     *            server that this client is still active
     * @param uniqueName
     *            a unique name for this client
     * @param zosid
     *            the {@link ZOSID} object for zOS connections
     * @throws ClientCreationException
     *             thrown when the socket communication handlers for the
     *             clusters could not be created. When this exception is thrown
     *             the client will be shutdown so it can not be used again.
     */
    private ESSAPIClient(String hostnameCluster0, int portCluster0,
            String usernameCluster0, String passwordCluster0,
            String hostnameCluster1, int portCluster1,
            String usernameCluster1, String passwordCluster1,
            IEventListener eventListener, boolean testConnectionMode,
            String clientHeartbeatGUID, String uniqueName, ZOSID zosid)
            throws ClientCreationException {
        // Build the trace String once
        traceString = buildSpecificTraceString(hostnameCluster0, portCluster0,
                usernameCluster0, hostnameCluster1);
        // Now set the heartbeat GUID
        if (clientHeartbeatGUID != null
                && clientHeartbeatGUID.trim().length() > 0) {
            this.clientGUID = clientHeartbeatGUID;
        } else {
            Logger.exception(
                    this,
                    "ESSAPIClient()",
                    new ClientCreationException(
                            "Invalid clientHeartbeatGUID passed in: "
                                    + clientHeartbeatGUID));
            // A null or blank GUID is logged as an exception and replaced, so every client has a
            // non-null GUID; equals and hashCode depend on it.
            this.clientGUID = createGUID(); // Fall back to a generated GUID
        }

        Logger.info(this, "ESSAPIClient()", "******************************************");
        Logger.info(this, "ESSAPIClient()", "* ESS API Client Starting...");
        Logger.info(this, "ESSAPIClient()", "* Client GUID: " + this.clientGUID);
        Logger.info(this, "ESSAPIClient()", "* Trace String: " + this.traceString);

        // Signify what type of connection that this is going to be creating
        if (testConnectionMode) {
            Logger.info(this, "ESSAPIClient()", "* " + "TEST CONNECTION MODE ENABLED");
        }
        // initialize() must run before the handlers are created, because
        // createSocketCommunicationHandler reads encryption, useAuthentication, the timeouts and
        // ESSNI_QUEUE_SIZE that it sets. It is overridable and runs inside this constructor, so an
        // override sees subclass fields before their initializers have run; the same holds for
        // buildSpecificTraceString and createSocketCommunicationHandler.
        initialize();
        // Now the cluster mapping for this api client to the two box locations
        lssClusterMapping = new SocketCommunicationHandler[0x100];
        // Create and start the event handler for this client instance
        eventHandler = new EventHandler(this, eventListener, traceString);
        // The mapping array and the running event handler exist before the handlers are created,
        // since each handler receives this client and this.eventHandler.
        eventHandler.start();
        // Now lock and create the socket communication handlers for the two
        // clusters we are going to communicate with
        synchronized (this) {
            // Both handlers are created while holding this client's monitor, the same lock the
            // synchronized LSS lookup methods use.
            try {
                clientCluster0 = createSocketCommunicationHandler(
                        hostnameCluster0, portCluster0, usernameCluster0,
                        passwordCluster0, testConnectionMode, uniqueName, zosid);
                clientCluster1 = createSocketCommunicationHandler(
                        hostnameCluster1, portCluster1, usernameCluster1,
                        passwordCluster1, testConnectionMode, uniqueName, zosid);
            } catch (ClientCreationException ex) {
                // If cluster 1 fails, cluster 0 may already be connecting and is closed here; a
                // failure of that close is only logged, so the original exception still
                // propagates. The event handler is shut down too, leaving the client unusable.
                try {
                    if (this.clientCluster0 != null) {
                        this.clientCluster0.closeClient();
                    }
                } catch (Throwable ext) {
                    Logger.exception(this, "ESSAPIClient()", ext);
                }
                eventHandler.shutdown();
                // fillInStackTrace resets the trace to this constructor; it returns Throwable,
                // hence the cast.
                throw (ClientCreationException) ex.fillInStackTrace();
            }
        }
        // Set the flag to always commit writes in current client instance. 
        this.clientCluster0.setAlwaysCommitWrites(ALWAYS_COMMIT_WRITES);
        // ALWAYS_COMMIT_WRITES is applied after creation through the setters, since the handler
        // constructor does not take it.
        this.clientCluster1.setAlwaysCommitWrites(ALWAYS_COMMIT_WRITES);
        // Report that the client is running
        Logger.info(this, "ESSAPIClient()", "* ESS API Client Has Successfully Started");
        Logger.info(this, "ESSAPIClient()", "******************************************");
    }

    /**
     * Builds the trace string for logging purposes. This should include all
     * the information that is message specific. This should only be called
     * once from the constructor.
     */
    protected String buildSpecificTraceString(String hostnameCluster0,
            int portCluster0, String usernameCluster0, String hostnameCluster1) {
        // A magic port value marks a client that talks to an ESSNI server
        if(portCluster0 == 0xdeadbeef){
            // 0xdeadbeef is a negative int, so it never equals a TCP port in 0 to 65535; only a
            // caller that passes exactly this value gets ESSNIClient's location string.
            return ESSNIClient.buildServerLocation(hostnameCluster0, usernameCluster0);
        }
        return buildServerLocation(hostnameCluster0, hostnameCluster1);
    }

    /**
     * This method will create a socket communications handler instance based on
     * the parameters that are passed in through the ESS API client.
     * 
     * @param hostnameCluster
     *            the IP address of the cluster in an ESS appliance which this
     *            client will connect to and communicate with using sockets
     * @param portCluster
     *            the socket port that the server is listening and waiting for
     *            client connections for this cluster
     * @param usernameCluster
     *            the username to authenticate in the server for this cluster
     * @param passwordCluster
     *            the password for the user to authenticate in the server for
     *            this cluster
     * @param testConnectionMode
     *            set true if this is an object being created to test the
     *            connection of the client for this cluster
     * @param uniqueName
     *            A unique name for this client
     * @param zosid
     *            not used by this implementation
     * @return the socket communications handler that was created specifically
     *         for ESS clients to communicate with this particular cluster
     * @throws ClientCreationException
     *             when the handler could not be created
     */
    protected SocketCommunicationHandler createSocketCommunicationHandler(
            String hostnameCluster, int portCluster, String usernameCluster,
            String passwordCluster, boolean testConnectionMode,
            String uniqueName, ZOSID zosid) throws ClientCreationException {
        return new SocketCommunicationHandler(hostnameCluster, portCluster,
                usernameCluster, passwordCluster, this.encryption,
                this.useAuthentication, this.eventHandler, this,
                this.COMMAND_TIMEOUT_SECS, this.COMMAND_CONNECTION_TIMEOUT_SECS,
                testConnectionMode, false, uniqueName, ESSNI_QUEUE_SIZE, null);
    }

    /**
     * Build the common trace string for the two clusters for the API Client
     * object. This is used as part of every log message to make it easier to
     * determine which box and which objects those messages are coming from.
     * 
     * @param hostnameCluster0
     *            the IP address of the first cluster in an ESS appliance
     * @param hostnameCluster1
     *            the IP address of the second cluster in an ESS appliance
     * @return the two host names joined by a colon
     */
    protected String buildServerLocation(String hostnameCluster0,
            String hostnameCluster1) {
        return new StringBuffer(hostnameCluster0).append(":")
                .append(hostnameCluster1).toString();
    }

    /**
     * The method that is needed to retrieve all the properties that are needed
     * for this particular client instance. If the properties file can not be
     * loaded an empty set of properties is returned.
     * 
     * Exposed so that testcase code can check properties settings.
     */
    public static Properties getPropertiesFile() {
        Properties props = new Properties();
        InputStream in = null;
        try {
            try {
                String tpcrHome = null;
                try {
                    // The classpath resource DEFAULT_PROP_FILE is tried only when user.dir is null
                    // or cannot be read; a missing file under the working directory does not fall
                    // back to it.
                    tpcrHome = System.getProperty("user.dir");
                } catch (Throwable t) {
                    // do nothing
                }
                if (tpcrHome != null) {
                    String propFile = tpcrHome + File.separator + "properties" + File.separator + "essclient.properties";
                    in = new FileInputStream(propFile);
                } else {
                    in = Logger.class.getResourceAsStream(DEFAULT_PROP_FILE);
                }
                // Properties.load throws on a null stream, so a missing classpath resource also
                // ends in the empty-properties branch.
                props.load(in);
            } catch (Exception ex) {
                Logger.warn(ESSAPIClient.class, "initialize()",
                        "Can't find essclient.properties; using default values: "
                        + ex.getMessage());
                // Any failure discards partly loaded values and returns an empty set, so every
                // setting takes its default unless a system property supplies it.
                props = new Properties();
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Logger.exception(ESSAPIClient.class, "initialize()", ex);
                }
            }
        }
        return props;
    }

    /**
     * The method that is needed to retrieve all the properties that are needed
     * for this particular client instance.
     */
    protected void initialize() {
        // Load the properties; system properties override the file
        Properties props = getPropertiesFile();
        // System properties are copied over the file values, so a -D setting wins over
        // essclient.properties for every key read below.
        props.putAll(System.getProperties());

        encryption = Boolean.valueOf(
                props.getProperty("encryption", "true").trim()).booleanValue();
        boolean auth = Boolean.valueOf(
                props.getProperty("authentication", "true").trim())
                .booleanValue();
        // You have to have encryption to have authentication
        if (auth && encryption) {
            useAuthentication = true;
        } else {
            useAuthentication = false;
        }
        truststore = props.getProperty("truststore", DEFAULT_TRUST_STORE)
                .trim();
        // These are static fields assigned from an instance method, so every client constructed
        // overwrites them for all clients in the JVM and the last one constructed wins. The same
        // applies to the FCCW_NI_OUTSTREAM_COMMIT_* values below.
        NO_COPY_FILE_PATH = props.getProperty("noCopy.file.fileDir",
                DEFAULT_NO_COPY_FILE_PATH).trim();
        NO_COPY_FILE_NAME = props.getProperty("noCopy.file.fileName",
                DEFAULT_NO_COPY_FILE_NAME).trim();
        PREVENT_READ_FROM_SECONDARY_FILE_PATH = props.getProperty(
                "preventReadFromSecondary.file.fileDir",
                DEFAULT_PREVENT_READ_FROM_SECONDARY_FILE_PATH).trim();
        PREVENT_READ_FROM_SECONDARY_FILE_NAME = props.getProperty(
                "preventReadFromSecondary.file.fileName",
                DEFAULT_PREVENT_READ_FROM_SECONDARY_FILE_NAME).trim();
        //get ssl_protocol property
        ssl_protocol = props.getProperty("ssl_protocol", DEFAULT_SSL_PROTOCOL);
        // Grab the command timeout value; it has to be positive
        try {
            // Only negative values are replaced below; 0 passes the check and is kept.
            COMMAND_TIMEOUT_SECS = Integer.parseInt(props.getProperty(
                    "COMMAND_TIMEOUT_SECONDS", Integer
                            .toString(DEFAULT_COMMAND_TIMEOUT_SECS)).trim());
        } catch (Exception ex) {
            // Nevermind...just use the default
            COMMAND_TIMEOUT_SECS = DEFAULT_COMMAND_TIMEOUT_SECS;
        }
        if (COMMAND_TIMEOUT_SECS < 0) {
            COMMAND_TIMEOUT_SECS = DEFAULT_COMMAND_TIMEOUT_SECS;
        }
        // Grab the connection timeout value
        try {
            COMMAND_CONNECTION_TIMEOUT_SECS = Integer.parseInt(props
                    .getProperty("COMMAND_CONNECTION_TIMEOUT_SECS", Integer
                            .toString(DEFAULT_COMMAND_CONNECTION_TIMEOUT_SECS))
                    .trim());
        } catch (Exception ex) {
            COMMAND_CONNECTION_TIMEOUT_SECS = DEFAULT_COMMAND_CONNECTION_TIMEOUT_SECS;
        }
        if (COMMAND_CONNECTION_TIMEOUT_SECS < 0) {
            COMMAND_CONNECTION_TIMEOUT_SECS = DEFAULT_COMMAND_CONNECTION_TIMEOUT_SECS;
        }
        // PPRC commad sleep time
        try {
            // A sleep of 0 is accepted and makes sleepForPPRCThrottling skip the sleep entirely.
            PPRC_THROTTLE_SLEEP_TIME_MS = Long.parseLong(props.getProperty(
                    "PPRC_THROTTLE_SLEEP_TIME_MS", Long
                            .toString(DEFAULT_PPRC_THROTTLE_SLEEP_TIME_MS))
                    .trim());
        } catch (Exception ex) {
            PPRC_THROTTLE_SLEEP_TIME_MS = DEFAULT_PPRC_THROTTLE_SLEEP_TIME_MS;
        }
        if (PPRC_THROTTLE_SLEEP_TIME_MS < 0) {
            PPRC_THROTTLE_SLEEP_TIME_MS = DEFAULT_PPRC_THROTTLE_SLEEP_TIME_MS;
        }
        try {
            PPRC_THROTTLE_GROUP_SIZE = Integer.parseInt(props.getProperty(
                    "PPRC_THROTTLE_GROUP_SIZE", Integer
                            .toString(DEFAULT_PPRC_THROTTLE_GROUP_SIZE))
                    .trim());
        } catch (Exception ex) {
            PPRC_THROTTLE_GROUP_SIZE = DEFAULT_PPRC_THROTTLE_GROUP_SIZE;
        }
        // A group size of 0 passes this check and is handed to the CCWBufferTools split methods as
        // is.
        if (PPRC_THROTTLE_GROUP_SIZE < 0) {
            PPRC_THROTTLE_GROUP_SIZE = DEFAULT_PPRC_THROTTLE_GROUP_SIZE;
        }
        // Server socket logging port number
        try {
            SERVER_SOCKET_LOGGING_PORT = Integer.parseInt(props.getProperty(
                    "SERVER_SOCKET_LOGGING_PORT", Integer
                            .toString(DISABLED_SERVER_SOCKET_LOGGING_PORT))
                    .trim());
        } catch (Exception ex) {
            SERVER_SOCKET_LOGGING_PORT = DISABLED_SERVER_SOCKET_LOGGING_PORT;
        }
        // Zero and negative ports both mean disabled and are normalized to -1.
        if (SERVER_SOCKET_LOGGING_PORT <= 0) {
            SERVER_SOCKET_LOGGING_PORT = DISABLED_SERVER_SOCKET_LOGGING_PORT;
        }
        try {
            // A missing key makes getProperty return null and parseInt throw, which lands in the
            // default. Unlike the timeouts above, 0 is rejected here too.
            FCCW_NI_OUTSTREAM_COMMIT_RETRY_BASE_TIME_MS = Integer
                    .parseInt(props
                            .getProperty("FCCW_NI_OUTSTREAM_COMMIT_RETRY_BASE_TIME_MS"));
            if (FCCW_NI_OUTSTREAM_COMMIT_RETRY_BASE_TIME_MS <= 0) {
                FCCW_NI_OUTSTREAM_COMMIT_RETRY_BASE_TIME_MS = DEFAULT_FCCW_NI_OUTSTREAM_COMMIT_RETRY_BASE_TIME_MS;
            }
        } catch (Throwable t) {
            FCCW_NI_OUTSTREAM_COMMIT_RETRY_BASE_TIME_MS = DEFAULT_FCCW_NI_OUTSTREAM_COMMIT_RETRY_BASE_TIME_MS;
        }
        try {
            FCCW_NI_OUTSTREAM_COMMIT_RETRY_MAX = Integer.parseInt(props
                    .getProperty("FCCW_NI_OUTSTREAM_COMMIT_RETRY_MAX"));
            if (FCCW_NI_OUTSTREAM_COMMIT_RETRY_MAX <= 0) {
                FCCW_NI_OUTSTREAM_COMMIT_RETRY_MAX = DEFAULT_FCCW_NI_OUTSTREAM_COMMIT_RETRY_MAX;
            }
        } catch (Throwable t) {
            FCCW_NI_OUTSTREAM_COMMIT_RETRY_MAX = DEFAULT_FCCW_NI_OUTSTREAM_COMMIT_RETRY_MAX;
        }

        try {
            // Only a case-insensitive "true" enables it; a missing or any other value means false.
            ALWAYS_COMMIT_WRITES = "true"
                    .equalsIgnoreCase(props.getProperty("ALWAYS_COMMIT_WRITES"));
        } catch (Throwable t) {
            ALWAYS_COMMIT_WRITES = DEFAULT_ALWAYS_COMMIT_WRITES;
        }

        // Values below 1, and missing or unparsable values, fall back to 1024.
        try {
            String strEssniQueueSize = props.getProperty("ESSNI_QUEUE_SIZE");
            ESSNI_QUEUE_SIZE = Integer.parseInt(strEssniQueueSize);
            if (ESSNI_QUEUE_SIZE<1) {
                ESSNI_QUEUE_SIZE = DEFAULT_ESSNI_QUEUE_SIZE;
            }
        } catch (Throwable t) {
            ESSNI_QUEUE_SIZE = DEFAULT_ESSNI_QUEUE_SIZE;
        }


        Logger.info(this, "initialize()", "  * Encryption Enabled: " + encryption);
        Logger.info(this, "initialize()", "  * Authentication Enabled: " + useAuthentication);
        Logger.info(this, "initialize()", "  * Truststore: " + truststore);
        Logger.info(this, "initialize()", "  * Command Timeout Value (secs): " + COMMAND_TIMEOUT_SECS);
        Logger.info(this, "initialize()", "  * Command Connection Timeout Value (secs): " + COMMAND_CONNECTION_TIMEOUT_SECS);
        if (SERVER_SOCKET_LOGGING_PORT != DISABLED_SERVER_SOCKET_LOGGING_PORT) {
            Logger.info(this, "initialize()", "  * Server socket logging port: " + SERVER_SOCKET_LOGGING_PORT);
        }
    }

    // ********************************************************************************
    // * ess-api connection interface *
    // ********************************************************************************
    /**
     * This method updates the connection information of the two cluster
     * handlers to the connection information specified.
     * 
     * @param serverHostname0
     *            the hostname or IP address of the first cluster
     * @param portCluster0
     *            this is the port number that the server listens for connections
     *            on for the first cluster of this client
     * @param usernameCluster0
     *            the userName account information for authentication with the
     *            server for the first cluster
     * @param passwordCluster0
     *            the password account information for authentication with the
     *            server for the first cluster
     * @param serverHostname1
     *            the hostname or IP address of the second cluster
     * @param portCluster1
     *            this is the port number that the server listens for connections
     *            on for the second cluster of this client
     * @param usernameCluster1
     *            the userName account information for authentication with the
     *            server for the second cluster
     * @param passwordCluster1
     *            the password account information for authentication with the
     *            server for the second cluster
     * @return the update results of the first and second cluster
     */
    public final boolean[] updateConnectionSettings(String serverHostname0,
            int portCluster0, String usernameCluster0,
            String passwordCluster0, String serverHostname1,
            int portCluster1, String usernameCluster1, String passwordCluster1) {
        Logger.info(this, "updateConnectionSettings()",
                "[" + this.traceString
                        + "] Connection settings have been updated: "
                        + "serverHostname0=" + serverHostname0
                        + ", serverHostname1=" + serverHostname1
                        + ", serverPort0=" + portCluster0 + ", serverPort1="
                        + portCluster1 + ", username0=" + usernameCluster0
                        + ", username1=" + usernameCluster1);
        // Cluster 0 is updated before cluster 1, without a lock; a false result for one does not
        // stop the other, and index 0 and 1 of the result match the clusters.
        final boolean[] results = new boolean[2];

        // Now update the connection information for the handlers of both
        // clusters
        results[0] = this.clientCluster0.updateConnectionSettings(
                serverHostname0, portCluster0, usernameCluster0,
                passwordCluster0);
        results[1] = this.clientCluster1.updateConnectionSettings(
                serverHostname1, portCluster1, usernameCluster1,
                passwordCluster1);
        Logger.info(this, "updateConnectionSettings()", "["
                + this.traceString
                + "] Connection settings have been successfully updated; exiting: "
                + "serverHostname0=" + serverHostname0
                + ", serverHostname1=" + serverHostname1);
        return results;
    }

    /**
     * Sets the event listener that will get the events of this client.
     * 
     * @param eventListener
     *            the event listener instance that will get all the events that
     *            this client has for communication status; lss status changes;
     *            and general server events
     */
    public final void setEventListener(IEventListener eventListener) {
        eventHandler.setEventListener(eventListener);
    }

    /**
     * This method gives access to the version information of the ESS CCW
     * servers that this client instance is communicating with. If both
     * clusters report a version the lower one is returned.
     * 
     * @return the version code for the ESS CCW server associated with this
     *         client
     */
    protected final byte getVersionCcwServer() {
        final byte serverVersion = clientCluster0.getVersionCcwServer();
        // Two clusters, get lowest supported version
        final byte serverVersion_c1 = clientCluster1.getVersionCcwServer();
        // A zero from cluster 1 is ignored, a zero from cluster 0 is not. Examples: 4 and 3 give
        // 3, 4 and 0 give 4, 0 and 3 give 0. The heartbeat methods compare this value with 3.
        if(serverVersion_c1 != 0){
            if(serverVersion_c1 < serverVersion){
                return serverVersion_c1;
            }
        }
        return serverVersion;
    }

    /**
     * This method is used to check the current connection information for this
     * client and whether it can be considered active in communicating with the
     * server or not. If one cluster is in failover mode it reports the
     * connection code of the other cluster.
     * 
     * @return an array of integers that hold the connection state to the first
     *         server cluster ([0]) and the connection state to the second
     *         server cluster ([1]); each is one of the CONNECTION_CODE_*
     *         values of this class.
     */
    public int[] checkConnection() {
        final int[] connCodes = new int[2];
        connCodes[0] = this.clientCluster0.checkConnectionCode();
        connCodes[1] = this.clientCluster1.checkConnectionCode();
        // Now let's see if one of them is in a failover mode
        if (clientCluster0.isFailoverModeEnabled()) {
            // Cluster 0 is tested first, so when both are in failover index 0 takes cluster 1's
            // code and index 1 keeps its own.
            connCodes[0] = connCodes[1]; // Use the second cluster connection
                                         // code so it is the same.
        } else if (clientCluster1.isFailoverModeEnabled()) {
            connCodes[1] = connCodes[0]; // Use the first cluster connection code
                                         // so it is the same.
        }

        return connCodes;
    }

    /**
     * This method is called when the connection state of one of the clusters
     * changes and raises the matching connection events.
     */
    final protected void clusterConnectionEvent(
            SocketCommunicationHandler cluster, boolean isConnected) {
        // checkCluster holds the last state reported for each cluster and is read and written in
        // this class only under this lock, so the transition test and the update below see one
        // consistent state. Events: 100 when a cluster connects while neither was connected, 101
        // when the only connected cluster is lost, 102 when one of two connected clusters is lost.
        // A second cluster connecting while the other is up, or a repeated report of the same
        // state, raises nothing.
        synchronized (LOCK_METHOD_CLUSTER_CONNECTION_EVENT) {
            // Any handler other than clientCluster1 is treated as cluster 0.
            int clusterNumber = 0, altClusterNumber = 1;
            if (cluster == clientCluster1) {
                clusterNumber = 1;
                altClusterNumber = 0;
            }
            int eventType = -1;
            if (isConnected
                    && (checkCluster[clusterNumber] == false && checkCluster[altClusterNumber] == false)) {
                // Neither was connected and now this one is
                eventType = 100;
            } else if (!isConnected
                    && (checkCluster[clusterNumber] == true && checkCluster[altClusterNumber] == false)) {
                // This one was the last connected cluster
                eventType = 101;
                // Also remove the failover mode at this point since there are
                // not active clusters associated with this client.
                if (clientCluster0.isFailoverModeEnabled()) {
                    Logger.warn(
                            this,
                            "clusterConnectionEvent()",
                            "["
                                    + this.traceString
                                    + "] Cluster 0 was in a failover mode when the connection to the box was lost; will disable");
                    clientCluster0.enableFailoverMode(false, false);
                }
                if (clientCluster1.isFailoverModeEnabled()) {
                    Logger.warn(
                            this,
                            "clusterConnectionEvent()",
                            "["
                                    + this.traceString
                                    + "] Cluster 1 was in a failover mode when the connection to the box was lost; will disable");
                    clientCluster1.enableFailoverMode(false, false);
                }
            } else if (!isConnected
                    && (checkCluster[clusterNumber] == true && checkCluster[altClusterNumber] == true)) {
                // Only one of the two connected clusters was lost
                eventType = 102;
            }
            // Finally set the connection status for this cluster
            checkCluster[clusterNumber] = isConnected;
            // Now if there was something that we need to let the client know
            // about, then we should send that event code now.
            if (eventType != -1) {
                final EventConnection event = new EventConnection(eventType);
                eventHandler.eventOccured(event);
            }

            // Let the heartbeat monitor know that the box is connected again
            if (eventType == 100) {
                // Only the none-to-one transition (100) tells the shared heartbeat monitor about a
                // reconnect; a second cluster coming up does not.
                heartbeatReconnectEvent();
            }
        }

    }

    /**
     * This method notifies the heartbeat monitor that a connection to the box
     * was re-established.
     */
    protected void heartbeatReconnectEvent() {
        // pprcHeartbeatMon is static, so one monitor serves every client in the JVM; each call
        // passes this to say which client it concerns.
        pprcHeartbeatMon.reconnectEvent(this);
    }

    /**
     * This method is used to reset the ESS server LSS cluster ownership to the
     * default logic. The default logic would include assigning all the even LSS
     * to the even cluster and then all the odd LSS to the odd cluster, unless
     * that cluster is in failover mode.
     */
    final protected void resetClusterLssOwnershipToDefault() {
        // A cluster in failover hands its parity to the other one. If both are in failover, each
        // parity goes to the other cluster: evens to cluster 1 and odds to cluster 0.
        final SocketCommunicationHandler evenLSSOwner = clientCluster0
                .isFailoverModeEnabled() ? clientCluster1 : clientCluster0;
        final SocketCommunicationHandler oddLSSOwner = clientCluster1
                .isFailoverModeEnabled() ? clientCluster0 : clientCluster1;
        for (int i = 0; i < 0x100; i++) {
            // Only slots that are already mapped are rewritten; unmapped LSSs stay null.
            if (lssClusterMapping[i] != null) {
                lssClusterMapping[i] = (i % 2 == 0) ? evenLSSOwner
                        : oddLSSOwner;
            }
        }
    }

    /**
     * This method will be used to set up the ownership of specific logical
     * subsystems to the individual ESS clusters.
     * 
     * @param owningCluster
     *            the client instance that this client will be talking to when
     *            needing to communicate with these LSSs
     * @param lssInfo
     *            the logical subsystems that are owned by the owning cluster
     * @param sendEvents
     *            flag indicating whether events can be sent to the client on
     *            LSS failover
     */
    final protected void setClusterLssOwnership(
            SocketCommunicationHandler owningCluster, int[] lssInfo,
            boolean sendEvents) {
        final String lssTraceStr = ByteArrayConverter
                .buildStringFromArray(lssInfo);
        // A null owner or list is logged as fatal and nothing is changed.
        if (owningCluster == null || lssInfo == null) {
            Logger.fatal(this, "setClusterLssOwnership()", "["
                    + this.traceString + "] Invalid parameters: owningCluster="
                    + owningCluster + ", lssInfo=" + lssTraceStr);
        } else {
            Logger.entry(this, "setClusterLssOwnership()", "["
                    + this.traceString + "] Updating cluster ownership for "
                    + owningCluster.getServerHostname() + ": " + lssTraceStr);
            SocketCommunicationHandler alternateCluster;
            // Any handler that is not clientCluster0, including an unknown one, gets
            // clientCluster0 as its alternate.
            if (owningCluster != clientCluster0) {
                alternateCluster = clientCluster0;
            } else {
                alternateCluster = clientCluster1;
            }
            // Connection codes are read before taking the lock, so they can be older than the
            // failover flags read inside it.
            final boolean isAltClusterConnected = (alternateCluster
                    .checkConnectionCode() == 0);
            final boolean isClusterConnected = (owningCluster
                    .checkConnectionCode() == 0);

            // This block holds this client's monitor and may call clusterConnectionEvent, which
            // then takes LOCK_METHOD_CLUSTER_CONNECTION_EVENT. Code that takes both locks has to
            // take them in this order, this client first.
            synchronized (this) {
                final boolean isAltInFailoverMode = alternateCluster
                        .isFailoverModeEnabled();
                final boolean isClusterInFailoverMode = owningCluster
                        .isFailoverModeEnabled();
                if (isAltInFailoverMode) {
                    Logger.warn(this, "setClusterLssOwnership()", "["
                            + this.traceString + "] The alternate cluster "
                            + alternateCluster.getServerHostname() + ":"
                            + getClusterNumber(alternateCluster)
                            + " is in failover mode; assigning all LSSs to "
                            + owningCluster.getServerHostname() + ":"
                            + getClusterNumber(owningCluster));
                }
                // Let's keep track of what the owner was before
                boolean raiseEvent = false;
                // Every LSS that is already mapped is first moved away from owningCluster: to the
                // alternate cluster, or to owningCluster itself when the alternate is in failover.
                // LSSs that were never mapped stay null. The listed LSSs are then given to
                // owningCluster below, so an LSS missing from lssInfo ends up on the alternate
                // cluster. Example: with 0x00 to 0x03 mapped and lssInfo = {0, 2}, LSSs 0 and 2 go
                // to owningCluster and 1 and 3 to the alternate.
                final SocketCommunicationHandler[] oldClusterMapping = new SocketCommunicationHandler[0x100];
                for (int i = 0; i < 0x100; i++) {
                    oldClusterMapping[i] = lssClusterMapping[i];
                    if (lssClusterMapping[i] != null) {
                        lssClusterMapping[i] = (isAltInFailoverMode) ? owningCluster
                                : alternateCluster;
                    }
                }

                // Only set up the information for the LSS that are assigned if
                // the current cluster is not in failover mode.
                if (isClusterInFailoverMode) {
                    Logger.warn(this, "setClusterLssOwnership()", "["
                            + this.traceString + "] The current cluster "
                            + owningCluster.getServerHostname() + ":"
                            + getClusterNumber(owningCluster)
                            + " is in failover mode; not assigning any LSSs");
                    // It will raise the event though so we know that the
                    // cluster in failover mode should not be used
                    raiseEvent = true;
                } else {
                    // An LSS number outside 0 to 255 raises ArrayIndexOutOfBoundsException, which
                    // is logged and skipped; the remaining numbers are still assigned. A duplicate
                    // number just assigns the same slot again.
                    for (int i = 0, arrLen = lssInfo.length; i < arrLen; i++) {
                        try {
                            lssClusterMapping[lssInfo[i]] = owningCluster;
                            Logger.warn(this, "setClusterLssOwnership()", "["
                                    + this.traceString + "] LSS "
                                    + lssInfo[i]
                                    + " has set cluster ownership for the cluster "
                                    + owningCluster.getServerHostname() + ":"
                                    + getClusterNumber(owningCluster));
                            // Raise the event for a newly assigned LSS, or when
                            // the owner changed while the alternate cluster is
                            // not connected or is in failover mode.
                            if (oldClusterMapping[lssInfo[i]] == null
                                    || (owningCluster != oldClusterMapping[lssInfo[i]]
                                            && (!isAltClusterConnected || isAltInFailoverMode))) {
                                // An event is due when an LSS is mapped for the first time, or
                                // when it changed owner while the alternate cluster is down or in
                                // failover. A change of owner while the alternate is connected and
                                // not in failover raises none.
                                raiseEvent = true;
                            }
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            Logger.error(
                                    this,
                                    "setClusterLssOwnership()",
                                    "["
                                            + traceString
                                            + "] There was an array out of bounds exception when trying to change LSS owners for the "
                                            + i + " LSS index which is the "
                                            + lssInfo[i]
                                            + " LSS for the cluster "
                                            + owningCluster.getServerHostname()
                                            + ":"
                                            + getClusterNumber(owningCluster));
                            Logger.exception(this, "setClusterLssOwnership()",
                                    ex);
                        }
                    }
                }
                // Now update both clients so that they reference their LSSs
                // properly
                this.clientCluster0
                        .setClusterLssOwnership(getClusterLssOwnership(this.clientCluster0));
                // Both handlers get their full recomputed list after every change, including the
                // one that just lost LSSs.
                this.clientCluster1
                        .setClusterLssOwnership(getClusterLssOwnership(this.clientCluster1));
                // Send the events back to the user if allowed
                if (sendEvents) {
                    // Event 110 or 111 follows the connection state of the cluster whose LSS list
                    // is sent: owningCluster normally, the alternate when owningCluster is in
                    // failover and was given no LSSs. The byte array lists that cluster's LSS
                    // numbers.
                    if (raiseEvent) {
                        if (!isClusterInFailoverMode) {
                            this.eventHandler
                                    .eventOccured(new EventConnection(
                                            isClusterConnected ? 110 : 111,
                                            ByteArrayConverter
                                                    .buildByteArrayFromIntArray(getClusterLssOwnership(owningCluster))));
                        } else {
                            this.eventHandler
                                    .eventOccured(new EventConnection(
                                            isAltClusterConnected ? 110 : 111,
                                            ByteArrayConverter
                                                    .buildByteArrayFromIntArray(getClusterLssOwnership(alternateCluster))));
                        }
                        // Now call the event so we can keep track of if the
                        // connections are both running or not
                        clusterConnectionEvent(owningCluster,
                                isClusterConnected);
                    }
                }
            }
            Logger.exit(this, "setClusterLssOwnership()", "["
                    + this.traceString + "] Finished updating cluster ownership for "
                    + owningCluster.getServerHostname() + ": " + lssTraceStr);
        }
    }

    /**
     * This method is in place to notify alive or dead LSS statuses to the
     * HeartbeatMonitor
     * 
     * @param isAlive
     *            the flag indicating if the LSS'es are existent and alive
     * @param lssArr
     *            the array for the subsystems that are either existent and alive
     *            or non-existent and presumed dead
     */
    final protected void lssAvailabilityEvent(boolean isAlive, int[] lssArr) {
        pprcHeartbeatMon.lssAvailabilityEvent(this, isAlive, lssArr);
    }

    /**
     * This method will return the alternate cluster for the cluster that is
     * specified
     * 
     * @param cluster
     *            the methods will choose the alternate cluster for this cluster
     *            that is passed in
     * @return the alternate cluster
     */
    synchronized protected SocketCommunicationHandler getAlternateCluster(
            SocketCommunicationHandler cluster) {
        if (cluster != clientCluster0) {
            return clientCluster0;
        } else {
            return clientCluster1;
        }
    }

    /**
     * Returns the numbers of the LSSs that are mapped to the passed in cluster.
     * 
     * @param owningCluster
     *            the cluster to get the LSSs for
     * @return the LSS numbers owned by the cluster; empty if the cluster is
     *         null
     */
    protected final synchronized int[] getClusterLssOwnership(
            final SocketCommunicationHandler owningCluster) {
        if (owningCluster == null) {
            return new int[0];
        }
        // Compares handlers by identity. Example: slots 0, 2 and 4 holding clientCluster0 give {0,
        // 2, 4}; an unknown handler gives an empty array.
        final int[] lssNumbers = new int[lssClusterMapping.length];
        int lssNumbersSize = 0;
        for (int i = 0, arrLen = lssNumbers.length; i < arrLen; i++) {
            if (lssClusterMapping[i] == owningCluster) {
                lssNumbers[lssNumbersSize++] = i;
            }
        }
        // Copy the found LSS numbers into an array of the exact size
        final int[] lssOwnerResult = new int[lssNumbersSize];
        System.arraycopy(lssNumbers, 0, lssOwnerResult, 0, lssNumbersSize);
        return lssOwnerResult;
    }

    /**
     * Checks to verify that the current cluster owns the specified LSS. The
     * configuration LSS value -94 is always owned by any cluster.
     * 
     * @param cluster
     *            verifies that this cluster handler owns the LSS
     * @param lssNumber
     *            the logical subsystem number to check to see if the cluster is
     *            actually assigned to it
     * @return flag to indicate whether the passed in cluster is the one that
     *         handles the passed in LSS number
     */
    protected final synchronized boolean checkClusterLssOwnership(
            SocketCommunicationHandler cluster, int lssNumber) {
        if (cluster == null) {
            return false;
        }
        // -94 is the LSS number of the configuration, ping and heartbeat queries, and any non-null
        // cluster owns it. Other numbers go through getAvailableCluster, so an unmapped LSS
        // triggers that method's fallback and refresh.
        if (lssNumber == LSS_FOR_NO_FAILOVER_FAILBACK_CHECKING) {
            return true;
        } else {
            return (getAvailableCluster(lssNumber) == cluster);
        }
    }

    /**
     * This method will get the cluster of this api client that is available
     * for command processing for the given LSS.
     * 
     * @param lssNumber
     *            the logical subsystem number that will have a ESS cluster that
     *            is available for command processing to
     * @return the available cluster, or null if the LSS number is out of range
     */
    protected synchronized SocketCommunicationHandler getAvailableCluster(
            int lssNumber) {
        // Valid LSS numbers are 0 to 255 (0x100 slots); anything else, including -94, returns null
        // without logging. The failover check below runs only for unmapped LSSs; a mapped LSS is
        // returned as stored.
        if (lssNumber >= 0 && lssNumber < 0x100) {
            SocketCommunicationHandler commHandler = lssClusterMapping[lssNumber];
            // The fallback choice below is not written into lssClusterMapping, so every lookup of
            // an unmapped LSS repeats the search, the warnings and the refresh of both handlers'
            // LSS configuration.
            if (commHandler == null) {
                Logger.warn(
                        this,
                        "getAvailableCluster(int)",
                        "["
                                + this.traceString
                                + "|lssNumber="
                                + lssNumber
                                + "] LSS was not assigned to a cluster; will use the default");
                final boolean isEven = (lssNumber % 2 == 0);
                // Use the cluster of the first assigned LSS with the same
                // even/odd parity
                for (int i = 0; i < 0x100; i++) {
                    // Borrows the owner of the lowest-numbered mapped LSS with the same parity.
                    // Example: for LSS 0x07 with 0x01 mapped to cluster 1, cluster 1 is used.
                    if (lssClusterMapping[i] != null
                            && ((isEven && (i % 2 == 0)) || (!isEven && (i % 2 != 0)))) {
                        commHandler = lssClusterMapping[i];
                        Logger.warn(
                                this,
                                "getAvailableCluster(int)",
                                "["
                                        + this.traceString
                                        + "|lssNumber="
                                        + lssNumber
                                        + "] Cluster was found for a matching LSS "
                                        + i + " on the cluster "
                                        + commHandler.toString());
                        break;
                    }
                }
                // No matching LSS; use the default even/odd setup
                if (commHandler == null) {
                    Logger.error(
                            this,
                            "getAvailableCluster(int)",
                            "["
                                    + this.traceString
                                    + "|lssNumber="
                                    + lssNumber
                                    + "] Cluster was NOT found to have a matching LSS; will use the default cluster setup: isEven="
                                    + isEven);
                    // With no LSS of that parity mapped, the default split applies: even LSSs on
                    // cluster 0, odd ones on cluster 1.
                    if (isEven) {
                        commHandler = clientCluster0;
                    } else {
                        commHandler = clientCluster1;
                    }
                }

                // Don't use the current cluster if it is in a failover
                // situation; use the other one
                if (commHandler.isFailoverModeEnabled()) {
                    Logger.warn(
                            this,
                            "getAvailableCluster(int)",
                            "["
                                    + this.traceString
                                    + "|lssNumber="
                                    + lssNumber
                                    + "] Cluster "
                                    + commHandler.toString()
                                    + " was in failover mode; will use the alternate cluster");
                    commHandler = getAlternateCluster(commHandler);
                }
                // Finally run the cluster lss config again on both clusters
                clientCluster0.clusterLssConfig(true);
                clientCluster1.clusterLssConfig(true);
            }
            return commHandler;
        }
        return null;
    }

    /**
     * Allow cluster's Lss config to be refreshed
     */
    public void runClusterLSSConfig() {
        clientCluster0.forceClusterLssConfig();
        clientCluster1.forceClusterLssConfig();
    }

    /**
     * This method is used to confirm whether or not the LSS is currently
     * connected or not for the matching logical subsystem number. It does this
     * by determining which cluster that the logical subsystem is being accessed
     * from and then retrieves the connection status on that cluster for
     * returning the result of it.
     * 
     * @param lssNumber
     *            the logical subsystem number that is to be searched for the
     *            correct cluster handler
     * @return true if the cluster handling the LSS is connected
     */
    public boolean isDeviceLssConnected(int lssNumber) {
        SocketCommunicationHandler commHandler = getAvailableCluster(lssNumber);
        if (commHandler == null) {
            Logger.warn(
                    this,
                    "isDeviceLssConnected(int)",
                    "["
                            + this.traceString
                            + "|lssNumber="
                            + lssNumber
                            + "] Cluster communications handler was not found");
            return false;
        } else {
            // Connected means connection code 0 on the cluster that serves the LSS; establishing
            // (1) counts as not connected.
            return commHandler.checkConnectionCode() == 0;
        }
    }

    /**
     * This method is to be used internally only to disable the failover mode
     * of both clusters.
     */
    final protected void disableFailoverMode() {
        this.clientCluster0.enableFailoverMode(false, false);
        this.clientCluster1.enableFailoverMode(false, false);
    }

    // ********************************************************************************
    // * Getters/Setters *
    // ********************************************************************************
    /**
     * The client is going to be taken out of use and therefore should not cause
     * any alarms when it is disconnected.
     */
    public void setPlannedDisconnect() {
        this.clientCluster0.setPlannedDisconnect(true);
        this.clientCluster1.setPlannedDisconnect(true);
    }

    /**
     * this is the unique identifier for the client, useful when watching the
     * heartbeats
     */
    public String getClientGUID() {
        return this.clientGUID;
    }

    // ********************************************************************************
    // * CCW Command Method(s) *
    // ********************************************************************************
    /**
     * @return the number of milliseconds to sleep in between groups of PPRC
     *         commands that need throttling.
     */
    private long getPPRCThrottleSleepTimeInMS() {
        return PPRC_THROTTLE_SLEEP_TIME_MS;
    }

    /**
     * This function is created to throttle PPRC commands.
     */
    private void sleepForPPRCThrottling() {
        final long sleepTime = getPPRCThrottleSleepTimeInMS();
        Logger.debug(this, "sleepForPPRCThrottling", "Sleeping for "
                + sleepTime + " ms.");
        // An interrupt ends the sleep early and is only logged; the interrupted status is already
        // cleared by then, so the next group is sent right away.
        if (sleepTime != 0) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
                Logger.exception(this, "sleepForPPRCThrottling", ex);
            }
        }
    }

    /**
     * @param ccwReturns
     *            a list of arrays containing invokeCommand results
     * @return the CCWReturns merged into one array across all sublists
     */
    private CCWReturn[] mergeCCWReturns(final List<CCWReturn[]> ccwReturns) {
        final String METHOD_NAME = "mergeCCWReturns";

        if (null == ccwReturns) {
            Logger.error(this, METHOD_NAME, "ccwReturns was null");
            return new CCWReturn[0];
        }

        final List<CCWReturn> ccwReturnConsolidatedList = new ArrayList<CCWReturn>();
        // Flattens the arrays in list order; an inner array of length n adds n entries, and a null
        // inner array makes Arrays.asList throw.
        for (int i = 0; i < ccwReturns.size(); i++) {
            CCWReturn[] ccwReturnGroup = ccwReturns.get(i);
            ccwReturnConsolidatedList.addAll(Arrays.asList(ccwReturnGroup));
        }
        CCWReturn[] results = ccwReturnConsolidatedList
                .toArray(new CCWReturn[ccwReturnConsolidatedList.size()]);
        Logger.debug(this, METHOD_NAME, "results length: " + results.length);
        return results;
    }

    /**
     * This method merges the responses of each group of split PPRC buffer
     * commands into one return.
     * 
     * @param ccwReturns
     *            a list of arrays containing invokeCommand results
     * @return one return per group with the max return code of the group and
     *         the OR of the response data of the failed returns of the group.
     */
    private CCWReturn[] mergeCCWReturnsPPRCBuffer(
            final List<CCWReturn[]> ccwReturns) {
        final String METHOD_NAME = "mergeCCWReturnsPPRCBuffer";

        if (null == ccwReturns) {
            Logger.error(this, METHOD_NAME, "ccwReturns was null");
            return new CCWReturn[0];
        }

        // Nothing to merge
        if (ccwReturns.isEmpty()) {
            return new CCWReturn[0];
        }

        // One merged return per inner array, in list order. The first return of each array is
        // reused and overwritten, so the caller's CCWReturn object is changed in place. Example:
        // codes 0, 4 and 8 in one group give one return with code 8 whose response data is the OR
        // of the data of the two failed returns.
        final List<CCWReturn> ccwReturnConsolidatedList = new ArrayList<CCWReturn>();
        for (int i = 0; i < ccwReturns.size(); i++) {
            int maxRc = 0;
            CCWReturn mergedReturn = null;
            byte[] responseData = null;

            CCWReturn[] ccwReturnGroup = ccwReturns.get(i);
            for (int j = 0; j < ccwReturnGroup.length; j++) {
                if (mergedReturn == null) {
                    mergedReturn = ccwReturnGroup[j];
                }
                final int rc = ccwReturnGroup[j].getReturnCode();
                maxRc = Math.max(rc, maxRc);
                // with PPRCBuffer, we need to OR all the cellResults
                if (rc != 0) {
                    // Accumulation starts from a zero-filled 8192-byte array, and only returns
                    // with a nonzero code are ORed in through ByteArrayConverter.arrayOr, so data
                    // from successful returns never reaches the merged result.
                    if (responseData == null) {
                        responseData = new byte[8192];
                    }
                    responseData = ByteArrayConverter.arrayOr(responseData,
                            ccwReturnGroup[j].getResponseData());
                }
            }

            // When every return in the group succeeded, the merged response data is empty rather
            // than the data of the first return.
            if (responseData == null) {
                responseData = new byte[0];
            }

            if (mergedReturn != null) {
                mergedReturn.setReturnCode(maxRc);
                mergedReturn.setResponseData(responseData);
            }

            // An empty inner array adds a null entry.
            ccwReturnConsolidatedList.add(mergedReturn);
        }

        CCWReturn[] results = ccwReturnConsolidatedList
                .toArray(new CCWReturn[ccwReturnConsolidatedList.size()]);
        Logger.debug(this, METHOD_NAME, "results length: " + results.length);
        return results;
    }

    /**
     * This method will invoke the specific command on the cluster that owns its
     * LSS. PPRC commands that should be throttled are split into groups and
     * sent with a sleep in between the groups.
     * 
     * @param ccwCommand
     *            the CCW buffer command object that is to be sent to the server
     * @return the CCWReturn instance that the CCWBuffer has built to hold the
     *         result information, or null if the command is null
     * 
     * @INTERFACE ALLOWED
     * 
     */
    @Override
    public CCWReturn invokeCommand(final CCWBuffer ccwCommand) {
        final String METHOD = "invokeCommand";

        if (ccwCommand == null) {
            // Don't do anything; not valid specifc command
            Logger.exit(this, "invokeCommand", "null ccwCommand");
            return null;
        }
        // If it is a PPRC command then we want to throttle it since the full
        // force of all the PPRC commands that run through the client at one
        // time can strain the ESS
        List<CCWReturn[]> returnGroups = new ArrayList<CCWReturn[]>();
        List<CCWBuffer[]> groups = new ArrayList<CCWBuffer[]>();
        CCWReturn[] result = null;

        boolean isPPRCBuffer = false;
        // Routing depends only on the throttle flag and the command kind. A throttled PPRC buffer
        // command is split by CCWBufferTools using PPRC_THROTTLE_GROUP_SIZE, a throttled single
        // PPRC command forms one group, and anything else skips grouping, merging and validation
        // entirely.
        if (ccwCommand.shouldThrottle()
                && CCWBufferTools.isPPRCBufferCommand(ccwCommand)) {
            // Create a flag for PPRCBuffer
            isPPRCBuffer = true;
            groups.addAll(CCWBufferTools.splitPPRCLSSCCW(ccwCommand,
                    PPRC_THROTTLE_GROUP_SIZE));
        } else if (ccwCommand.shouldThrottle()
                && CCWBufferTools.isPPRCCommand(ccwCommand)) {
            // Single PPRC command
            isPPRCBuffer = false;
            groups.add(new CCWBuffer[] { ccwCommand });
        } else {
            // No throttle needed
            return invokeCommandInternal(ccwCommand);
        }

        // Set groups
        CCWReturn[] results = new CCWReturn[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            CCWBuffer[] ccwBuffer = groups.get(i);
            // Each group is sent through the single-buffer retry path with the first element of
            // the group.
            CCWReturn groupReturn = invokeCommandInternal(ccwBuffer[0]);
            results[i] = groupReturn;
            // The throttle sleep runs between groups, never after the last one: 4 groups with the
            // default 3000 ms add 3 × 3000 = 9000 ms.
            if (i != groups.size() - 1) {
                sleepForPPRCThrottling();
            }
        }
        // All group results go in as one array, so the PPRC-buffer merge yields exactly one
        // combined return and the plain merge yields the one return of the single group; result[0]
        // below depends on that.
        returnGroups.add(results);

        if (isPPRCBuffer) {
            result = mergeCCWReturnsPPRCBuffer(returnGroups);
        } else {
            result = mergeCCWReturns(returnGroups);
        }

        validateCCWReturns(result);

        return result[0];
    }

    /**
     * Throws only on a null array; a length other than 1 is logged as fatal, and the caller still
     * returns the array.
     */
    private void validateCCWReturns(final CCWReturn[] result) {
        if (result == null) {
            throw new NullPointerException(
                    "Result of merging CCWReturns was null.  This is not supported.");
        }

        if (result.length != 1) {
            Logger.fatal(this, "validateCCWReturns",
                    "Incorrect # of results:"
                            + Integer.toString(result.length));
        }
    }

    /**
     * Sends the command to the cluster that owns its LSS and retries when the
     * LSS is not owned by that cluster or the CCW server queue is full.
     */
    protected CCWReturn invokeCommandInternal(final CCWBuffer ccwCommand) {
        if (ccwCommand == null) {
            // Don't do anything; not valid specifc command
            return null;
        }
        CCWReturn theResult = null;
        // Up to LSS_FAILOVER_RETRIES (6) tries. The owner of the CCW's LSS is looked up on every
        // try, so a 141 is retried at once against whatever cluster the mapping names now, while a
        // 222 waits 3000 ms first. Any other code ends the loop. After the last try the last
        // result is returned even if it is still 141 or 222.
        for (int failover = 0; failover < this.LSS_FAILOVER_RETRIES; failover++) {
            final SocketCommunicationHandler cluster = getAvailableCluster(ccwCommand
                    .getLSSNumber());
            // getAvailableCluster returns null only for LSS numbers outside 0 to 255; this
            // includes -94, which therefore also gets 150 on this path.
            if (cluster == null) {
                // Can't access this LSS number
                return ccwCommand
                        .buildResultData(150);
            }

            // getTimeout() is read on each try, so a cluster entering failover between tries
            // raises the timeout for the next one from 1200 to 1800 s with the defaults.
            theResult = cluster.invokeCommand(ccwCommand, false, true,
                    getTimeout());

            int returnCode = theResult.getReturnCode();
            if (returnCode != 141
                    && returnCode != 222) {
                break;
            } else if (returnCode == 222) {
                Logger.warn(
                        this,
                        "invokeCommand(CCWBuffer)",
                        "["
                                + this.traceString
                                + "|lss="
                                + ccwCommand.getLSSNumber()
                                + "] CCW server queue is full; wait and try again: rc="
                                + returnCode);
                // We were not able to add this work to the list of tasks to be
                // run; wait and try again
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    // Try to add the work again regardless
                }
            }
        }
        return theResult;
    }

    /**
     * Runs the CCWs against the cluster that owns the passed in LSS number.
     * PPRC commands that should be throttled are split into groups and sent
     * with a sleep in between the groups.
     * 
     * @param lssNumber
     *            the LSS number used to choose the cluster
     * @param ccwCommand
     *            the CCW buffer command objects that are to be executed
     * @return the CCWReturn instances for the commands
     */
    @Override
    public final CCWReturn[] invokeCommand(int lssNumber,
            CCWBuffer[] ccwCommand) {
        if (ccwCommand == null || ccwCommand.length < 1) {
            return new CCWReturn[0];
        }

        List<CCWReturn[]> returnGroups = new ArrayList<CCWReturn[]>();
        List<CCWBuffer[]> groups = new ArrayList<CCWBuffer[]>();
        CCWReturn[] ccwReturn = null;
        // THROTTLE

        // To check if we need to split command out
        boolean isPPRCBuffer = false;

        // Only the first element decides the path; later elements are handled the same way
        // whatever their own type or flag. A null first element skips throttling.
        if (null != ccwCommand[0] && ccwCommand[0].shouldThrottle()
                && CCWBufferTools.isPPRCBufferCommand(ccwCommand[0])) {
            isPPRCBuffer = true;
            for (int i = 0; i < ccwCommand.length; i++) {
                groups.addAll(CCWBufferTools.splitPPRCLSSCCW(ccwCommand[i],
                        PPRC_THROTTLE_GROUP_SIZE));
            }
        } else if (null != ccwCommand[0] && ccwCommand[0].shouldThrottle()
                && CCWBufferTools.isPPRCCommand(ccwCommand[0])) {
            isPPRCBuffer = false;
            // Single PPRC commands are split as one array; for PPRC buffer commands above, each
            // element is split on its own and the groups are queued in element order.
            groups.addAll(CCWBufferTools.splitCCWs(ccwCommand,
                    PPRC_THROTTLE_GROUP_SIZE));
        } else {
            return invokeCommandInternal(lssNumber, ccwCommand);
        }

        // Every group goes to the cluster chosen for lssNumber, one after another, with the
        // throttle sleep between them.
        for (int i = 0; i < groups.size(); i++) {
            // execute the results one by one
            CCWBuffer[] ccwBuffer = groups.get(i);
            CCWReturn[] groupReturn = invokeCommandInternal(lssNumber,
                    ccwBuffer);
            returnGroups.add(groupReturn);
            if (i != groups.size() - 1) {
                sleepForPPRCThrottling();
            }
        }

        if (isPPRCBuffer) {
            ccwReturn = mergeCCWReturnsPPRCBuffer(returnGroups);
        } else {
            ccwReturn = mergeCCWReturns(returnGroups);
        }

        validateCCWReturns(ccwReturn);
        return ccwReturn;
    }
    

    private CCWReturn[] invokeCommandInternal(int lssNumber,
            CCWBuffer[] ccwCommand) {
        if (ccwCommand == null || ccwCommand.length < 1) {
            // Don't do anything; not valid specifc command
            return new CCWReturn[0];
        }
        final int arrLen = ccwCommand.length;
        final CCWBuffer[] ccwCmdBuffer = new CCWBuffer[arrLen];
        // Make a local copy because finished commands are removed from it
        // between the retries
        System.arraycopy(ccwCommand, 0, ccwCmdBuffer, 0, arrLen);
        final CCWReturn[] theResult = new CCWReturn[arrLen];
        // Same retry rule as the per-CCW variant below, but the whole array goes to the single
        // cluster chosen for lssNumber; the CCWs' own LSS numbers only appear in log messages.
        // Finished CCWs are nulled in ccwCmdBuffer so only the 141 and 222 ones are sent again,
        // and theResult keeps earlier results across passes.
        for (int failover = 0; failover < this.LSS_FAILOVER_RETRIES; failover++) {
            final SocketCommunicationHandler cluster = getAvailableCluster(lssNumber);
            if (cluster == null) {
                // Can't access this LSS number
                final CCWReturn[] theInnerResults = new CCWReturn[arrLen];
                for (int i = 0; i < arrLen; i++) {
                    if (ccwCmdBuffer[i] != null) {
                        theInnerResults[i] = ccwCommand[i]
                                .buildResultData(150);
                    }
                }
                return theInnerResults;
            }
            final CCWReturn[] cmdResult = cluster.invokeCommand(lssNumber,
                    ccwCmdBuffer);
            boolean hadFailover = false, hadCcwQueueFull = false;
            // A slot for which the cluster returned null keeps its earlier result and stays in
            // ccwCmdBuffer, but on its own does not cause another pass.
            for (int i = 0; i < arrLen; i++) {
                if (cmdResult[i] != null) {
                    theResult[i] = cmdResult[i];
                    int returnCode = cmdResult[i].getReturnCode();
                    if (returnCode == 141) {
                        // The LSS does not belong to this cluster; retry
                        hadFailover = true;
                        Logger.warn(
                                this,
                                "invokeCommand(int,CCWBuffer[])",
                                "["
                                        + this.traceString
                                        + "|lss="
                                        + ccwCommand[i].getLSSNumber()
                                        + "|index="
                                        + i
                                        + "] Internal failover has occured with the return code "
                                        + returnCode);
                    } else if (returnCode == 222) {
                        hadCcwQueueFull = true;
                        Logger.warn(
                                this,
                                "invokeCommand(int,CCWBuffer[])",
                                "["
                                        + this.traceString
                                        + "|lss="
                                        + ccwCommand[i].getLSSNumber()
                                        + "|index="
                                        + i
                                        + "] CCW server queue is full; wait and try again: rc="
                                        + returnCode);
                    } else {
                        // This CCW doesn't need to be retried
                        ccwCmdBuffer[i] = null;
                    }
                }
            }
            // Check if we don't need to go through this loop again
            if (!hadFailover && !hadCcwQueueFull) {
                break;
            } else {
                // A 141 alone retries at once after a new getAvailableCluster lookup; only a full
                // server queue waits DEFAULT_WAIT_CCW_SERVER_RUNNER_QUEUE_FULL_SECS × 1000 = 3000
                // ms. An interrupt ends the wait early and is swallowed, and Thread.sleep has
                // cleared the interrupted status when it throws.
                if (hadCcwQueueFull) {
                    try {
                        // Wait before trying again
                        Thread.sleep((DEFAULT_WAIT_CCW_SERVER_RUNNER_QUEUE_FULL_SECS * 1000));
                    } catch (InterruptedException ex) {
                        // Retry regardless
                    }
                }
            }
        }
        return theResult;
    }

    /**
     * Sends all the commands to the servers first and then waits for the
     * results of those commands or until the command timeout.
     * 
     * @param ccwCommand
     *            the array of CCW's that are to be ran against the server
     * @return the array of CCWReturn's for the commands
     * 
     * @INTERFACE ALLOWED
     */
    public CCWReturn[] invokeCommand(final CCWBuffer[] ccwCommand) {
        return invokeCommand(ccwCommand, getTimeout(), true);
    }

    public CCWReturn[] invokeSyncCommand(final int function,
            final CCWBuffer[] ccwCmdGroups, final String[] boxNames,
            final int timeout) {
        return new CCWReturn[0];
    }

    /**
     * Runs the commands with the given timeout, throttling PPRC commands by
     * splitting them into groups and sleeping in between the groups.
     */
    private final CCWReturn[] invokeCommand(final CCWBuffer[] ccwCommand,
            final int commandTimeoutSecs, final boolean verifyLss) {
        if (ccwCommand == null || ccwCommand.length <= 0) {
            // Don't do anything; not valid specifc command
            return new CCWReturn[0];
        }

        List<CCWBuffer[]> groups = new ArrayList<CCWBuffer[]>();
        List<CCWReturn[]> returnGroups = new ArrayList<CCWReturn[]>();

        // THROTTLE

        // To check if we need to split command out
        boolean isPPRCBuffer = false;

        // The first element must be non-null here, since its flag is read directly.
        if (ccwCommand[0].shouldThrottle()
                && CCWBufferTools.isPPRCBufferCommand(ccwCommand[0])) {
            isPPRCBuffer = true;
            for (int i = 0; i < ccwCommand.length; i++) {
                groups.addAll(CCWBufferTools.splitPPRCLSSCCW(ccwCommand[i],
                        PPRC_THROTTLE_GROUP_SIZE));
            }
        } else if (ccwCommand[0].shouldThrottle()
                && CCWBufferTools.isPPRCCommand(ccwCommand[0])) {
            isPPRCBuffer = false;
            groups.addAll(CCWBufferTools.splitCCWs(ccwCommand,
                    PPRC_THROTTLE_GROUP_SIZE));
        } else {
            // Unthrottled and non-PPRC commands go straight to chunking without merge or
            // validation, so the result has one entry per input CCW.
            return invokeCommandInternalChunked(ccwCommand, commandTimeoutSecs,
                    verifyLss);
        }
        for (int i = 0; i < groups.size(); i++) {
            // execute the results one by one
            CCWBuffer[] ccwBuffer = groups.get(i);
            CCWReturn[] groupReturn = invokeCommandInternalChunked(ccwBuffer,
                    commandTimeoutSecs, verifyLss);
            returnGroups.add(groupReturn);
            if (i != groups.size() - 1) {
                sleepForPPRCThrottling();
            }
        }

        // Now merge results
        CCWReturn[] ccwReturn = null;
        if (isPPRCBuffer) {
            ccwReturn = mergeCCWReturnsPPRCBuffer(returnGroups);
        } else {
            ccwReturn = mergeCCWReturns(returnGroups);
        }

        validateCCWReturns(ccwReturn);
        return ccwReturn;
    }

    /**
     * helper function to break up command chunks into bit size chunks to handle
     * at one time
     * 
     * @param ccwCommand
     *            array to be chunked
     * @param commandTimeoutSecs
     *            timeout value
     * @param verifyLss
     *            flag to indicate existence check on subsystem
     * @return array of results
     */
    private final CCWReturn[] invokeCommandInternalChunked(
            final CCWBuffer[] ccwCommand, final int commandTimeoutSecs,
            final boolean verifyLss) {
        // A null array gives an empty result, and so does an empty array, since the chunk loop
        // does not run.
        if (ccwCommand == null) {
            // Don't do anything; not valid specifc command
            return new CCWReturn[0];
        }

        // Break up the command buffer
        final int arrLen = ccwCommand.length;

        // And set the return values
        final CCWReturn[] ccwReturnValues = new CCWReturn[arrLen];

        // Splits the array into runs of at most MAX_CCW_CHUNK_SIZE (256), runs them one after
        // another and copies each result back to the CCW's original index. For 600 CCWs the chunks
        // start at 0, 256 and 512 with sizes 256, 256 and 88. Each chunk gets its own retry passes
        // and deadlines, so total time grows with the number of chunks.
        for (int i = 0; i < arrLen; i += MAX_CCW_CHUNK_SIZE) {
            final CCWBuffer[] buffer = new CCWBuffer[Math.min(
                    MAX_CCW_CHUNK_SIZE, arrLen - i)];

            for (int j = 0; i + j < arrLen && j < MAX_CCW_CHUNK_SIZE; j++) {
                buffer[j] = ccwCommand[i + j];
            }

            final CCWReturn[] ccwReturn = invokeCommandInternal(buffer,
                    commandTimeoutSecs, verifyLss);

            for (int j = 0; i + j < arrLen && j < MAX_CCW_CHUNK_SIZE; j++) {
                ccwReturnValues[i + j] = ccwReturn[j];
            }
        }

        return ccwReturnValues;
    }

    /**
     * Helper function to invoke all of the commands. This will send the
     * commands and then wait for the result from all of the CCWs.
     * 
     * @param ccwCommand
     *            the array of CCW's that are to be ran against the server
     * @param commandTimeoutSecs
     *            the command timeout that is to be used when waiting for the
     *            results of the command
     * @param verifyLss
     *            the flag to indicate if the LSS is verified to have a cluster
     * @return the array of CCWReturn's for the commands
     */
    private final CCWReturn[] invokeCommandInternal(CCWBuffer[] ccwCommand,
            int commandTimeoutSecs, boolean verifyLss) {
        final int arrLen = ccwCommand.length;
        Logger.entry(this, "invokeCommand(CCWBuffer[])", "["
                + this.traceString + "] Command starting for " + arrLen
                + " CCWs");
        long timeStamp1 = System.currentTimeMillis();
        final CCWReturn[] theResults = new CCWReturn[arrLen];
        // Make a local copy because finished commands are removed from it
        // between the retries
        final CCWBuffer[] ccwCmdBuffer = new CCWBuffer[arrLen];
        System.arraycopy(ccwCommand, 0, ccwCmdBuffer, 0, arrLen);
        // Each pass sends only the CCWs still left in ccwCmdBuffer and gets a fresh deadline of
        // commandTimeoutSecs from its own start. With the default 6 passes and 1200 s the waits
        // alone can add up to 6 × 1200 = 7200 s. theResults keeps the result of a CCW from the
        // pass in which it finished; a later pass overwrites only entries that were sent again. If
        // the last pass still sees 141 or 222, those results are returned as they are.
        for (int failover = 0; failover < this.LSS_FAILOVER_RETRIES; failover++) {
            final CommandInformation[] commandInfo = new CommandInformation[arrLen];
            final SocketCommunicationHandler[] cluster = new SocketCommunicationHandler[arrLen];
            // Set a max waittime for each internal block
            final long finalWaitTime = System.currentTimeMillis()
                    + commandTimeoutSecs * 1000;

            HashSet<SocketCommunicationHandler> clusters = new HashSet<SocketCommunicationHandler>();

            // First send all the messages; the writes are committed per
            // cluster afterwards so they are sent in a group.
            for (int i = 0; i < arrLen; i++) {
                if (ccwCmdBuffer[i] != null) {
                    // The owner is looked up again for every CCW on every pass, so after a 141 the
                    // retry goes to whatever cluster the mapping names now, and CCWs of one call
                    // may go to different clusters.
                    cluster[i] = getAvailableCluster(ccwCmdBuffer[i]
                            .getLSSNumber());
                    if (verifyLss && cluster[i] == null) {
                        // Can't access this LSS number
                        theResults[i] = ccwCmdBuffer[i]
                                .buildResultData(150);
                    } else {
                        commandInfo[i] = cluster[i].invokeCommandSendOnly(
                                ccwCmdBuffer[i], true, i == 0, false );
                        // capture all of the clusters we used to invoke commands
                        clusters.add(cluster[i]);
                    }
                }
            }

            // Now we're commiting the writes for each cluster used
            for (SocketCommunicationHandler handler : clusters) {
                // The sends above are only buffered; each distinct handler is committed once here,
                // after every CCW for it has been handed over. A CommitIOException is passed back
                // to the handler. Any other IOException marks every CCW this pass sent through
                // that handler with result 122 and drops its command bookkeeping in the handler.
                try {
                    handler.conditionalCommitWrites(); // Commit to the waiting data buffers
                } catch (CommitIOException cioe) {
                    Logger.exception(this, "invokeCommandInternal", cioe);
                    handler.handleCommitIOException(cioe);
                } catch (IOException ioe) {
                    Logger.exception(this, "invokeCommandInternal", ioe);
                    // Fail all commands that were sent on this cluster
                    for (int i = 0; i < arrLen; i++) {
                        if (cluster[i] == handler) {
                            cluster[i].cleanupCommandInfo(commandInfo[i].getCommandID());
                            commandInfo[i].setResultData(122, new byte[0]);
                        }
                    }
                }
            }

            // Now process the results one at a time
            boolean hadFailover = false, hadCcwQueueFull = false;
            // This runs only after every send and commit of the pass, so each wait below overlaps
            // with work the servers already have. A code of 141 (LSS not owned by that cluster) or
            // 222 (server queue full) keeps the CCW in ccwCmdBuffer for the next pass; any other
            // code clears its slot so it is not sent again. Results are built from ccwCommand, not
            // ccwCmdBuffer, because the slot in the working copy may already be null at that
            // point.
            for (int i = 0; i < arrLen; i++) {
                if (commandInfo[i] != null) {
                    // Wait for the result of the command until the final wait
                    // time
                    byte[] resultByteData;
                    // Each CCW waits only for what remains of the pass deadline; once it has
                    // passed, later CCWs are checked without waiting.
                    if (!commandInfo[i].isCommandCompleted()) {
                        int waitTime = (int) (finalWaitTime - System
                                .currentTimeMillis());
                        if (waitTime > 0) {
                            commandInfo[i].callWait(waitTime);
                        }
                    }
                    int returnCode = commandInfo[i].getReturnCode();
                    if (returnCode == 141) {
                        hadFailover = true;
                        Logger.warn(
                                this,
                                "invokeCommand(CCWBuffer[])",
                                "["
                                        + this.traceString
                                        + "|lss="
                                        + ccwCommand[i].getLSSNumber()
                                        + "|cmdID="
                                        + commandInfo[i].getCommandID()
                                        + "|index="
                                        + i
                                        + "] Internal failover has occured with the return code "
                                        + commandInfo[i].getReturnCode());
                    } else if (returnCode == 222) {
                        hadCcwQueueFull = true;
                        Logger.warn(
                                this,
                                "invokeCommand(int,CCWBuffer[])",
                                "["
                                        + this.traceString
                                        + "|lss="
                                        + ccwCommand[i].getLSSNumber()
                                        + "|index="
                                        + i
                                        + "] CCW server queue is full; wait and try again: rc="
                                        + returnCode);
                    } else {
                        // This CCW doesn't need to be retried
                        ccwCmdBuffer[i] = null;
                    }
                    // A CCW still incomplete at the pass deadline is first removed from its
                    // handler and then classified in a fixed order: 140 when
                    // checkClusterLssOwnership no longer maps its LSS to the handler it was sent
                    // on, 101 when that handler's connection code is neither 0 (established) nor 1
                    // (establishing), and 130 otherwise. Ownership is tested first, so a failover
                    // during the wait reports 140 even when the connection was also lost. The
                    // retry decision for this index was taken from the code read after the wait,
                    // which is still -1 here; the code built here only sets the returned result.
                    if (!commandInfo[i].isCommandCompleted()) {
                        // The command timed out; remove it from the handler
                        cluster[i].completeCommandAsFailure(commandInfo[i]
                                .getCommandID());
                        // Check whether a failover moved the LSS to the other
                        // cluster while waiting, whether the connection was
                        // lost, or whether the command just timed out
                        if (!checkClusterLssOwnership(cluster[i], ccwCommand[i]
                                .getLSSNumber())) {
                            Logger.info(
                                    this,
                                    "invokeCommand(CCWBuffer[])",
                                    "["
                                            + this.traceString
                                            + "|lss="
                                            + ccwCommand[i].getLSSNumber()
                                            + "|cmdID="
                                            + commandInfo[i].getCommandID()
                                            + "] A LSS failover has occured while waiting for the results of the command: returnCode="
                                            + 140);
                            theResults[i] = ccwCommand[i]
                                    .buildResultData(140,
                                            commandInfo[i].getResponseData());
                        } else if ((cluster[i].checkConnectionCode() != 0)
                                && (cluster[i].checkConnectionCode() != 1)) {
                            Logger.info(
                                    this,
                                    "invokeCommand(CCWBuffer[])",
                                    "["
                                            + this.traceString
                                            + "|lss="
                                            + ccwCommand[i].getLSSNumber()
                                            + "|cmdID="
                                            + commandInfo[i].getCommandID()
                                            + "] Connection with server has been lost after command has been sent; no response has ever been received: returnCode="
                                            + 101);
                            theResults[i] = ccwCommand[i].buildResultData(
                                    101,
                                    commandInfo[i].getResponseData());
                        } else {
                            Logger.info(
                                    this,
                                    "invokeCommand(CCWBuffer[])",
                                    "["
                                            + this.traceString
                                            + "|lss="
                                            + ccwCommand[i].getLSSNumber()
                                            + "|cmdID="
                                            + commandInfo[i].getCommandID()
                                            + "] Command has timed out from the server; no response has ever been received: returnCode="
                                            + 130);
                            theResults[i] = ccwCommand[i].buildResultData(
                                    130,
                                    commandInfo[i].getResponseData());
                        }
                    } else {
                        resultByteData = commandInfo[i].getResponseData();
                        // If debug is enabled print the command and response
                        if (Logger.debugEnabled()) {
                            final int[] responseData = ByteArrayConverter
                                    .buildIntArrayFromByteArray(resultByteData);
                            Logger.debug(
                                    this,
                                    "invokeCommand(CCWBuffer[])",
                                    "["
                                            + this.traceString
                                            + "|lss="
                                            + ccwCommand[i].getLSSNumber()
                                            + "|cmdID="
                                            + commandInfo[i].getCommandID()
                                            + "] Command returned with return code "
                                            + commandInfo[i].getReturnCode()
                                            + ": Response: "
                                            + ByteArrayConverter
                                                    .buildStringFromArray(responseData));
                        }
                        // Build the return data object
                        theResults[i] = ccwCommand[i].buildResultData(
                                commandInfo[i].getReturnCode(), resultByteData);
                    }
                }
            }
            // Check if we don't need to go through this loop again
            if (!hadFailover && !hadCcwQueueFull) {
                break;
            } else {
                if (hadCcwQueueFull) {
                    try {
                        // Wait before trying again
                        Thread.sleep((DEFAULT_WAIT_CCW_SERVER_RUNNER_QUEUE_FULL_SECS * 1000));
                    } catch (InterruptedException ex) {
                        // Retry regardless
                    }
                }
            }
        }
        long timeStamp2 = System.currentTimeMillis();
        Logger.exit(this, "invokeCommand(CCWBuffer[])", "["
                + this.traceString + "] Command Completed for " + arrLen
                + " CCWs; runtime=" + (timeStamp2 - timeStamp1));
        return theResults;
    }

    // ********************************************************************************
    // * onExit Event Management Method(s) *
    // ********************************************************************************
    /**
     * Closes the connections of this client to the servers without a done
     * signal.
     */
    public final void closeClient() {
        closeClient(null); // Do it without a "true" countdownlatch
    }

    /**
     * Closes the connections of this client to the servers and shuts down the
     * event handler.
     * 
     * @param doneSignal
     *            the signal to give when the clients have completed closing,
     *            this is typically only used when the {@link EventHandler}
     *            thread will not close before the client is closed.
     */
    public final void closeClient(final CountDownLatch doneSignal) {
        Logger.warn(this, "closeClient()", "[" + this.traceString
                + "] ESS API Client is now shutting down...");
        // The client is removed from the shared static heartbeat monitor before the handlers
        // close. The same latch goes to both handlers and the event handler, and it is null when
        // called through closeClient().
        pprcHeartbeatMon.removeHeartbeatClient(this);
        clientCluster0.closeClient(doneSignal);
        clientCluster1.closeClient(doneSignal);
        eventHandler.shutdown(doneSignal);
        Logger.warn(this, "closeClient()", "[" + this.traceString
                + "] ESS API Client has been closed");
    }

    /**
     * Sends the PingQuery to either of the connected ESS clusters and returns
     * the response or the error code for the ping
     */
    public final String pingEss() {
        SocketCommunicationHandler theCluster = clientCluster0;

        // Falls back to cluster 1 whenever cluster 0 is not established, without checking cluster
        // 1's own state; the result then carries whatever code cluster 1 gives.
        if (theCluster.checkConnectionCode() != 0) {
            theCluster = clientCluster1;
        }
        PingQueryResult codeLevelResult = (PingQueryResult) theCluster
                .invokeCommand(new PingQuery(), false, true, getTimeout());

        if (codeLevelResult.getReturnCode() != 0) {
            return "ErrorCode=" + codeLevelResult.getReturnCode();
        }
        // The response bytes are decoded with the platform default charset.
        return new String(codeLevelResult.getResponseData());
    }

    /**
     * Reads the code level of the ESS by sending a read feature codes command
     * to the first volume found in the configuration.
     * 
     * @param essConfig
     *            the essConfig we will be referencing in order to send the
     *            CodeLevel Query
     * 
     * @return the ESS Code Level, or an "ErrorCode=" string on failure
     */
    public final String getEssCodeLevel(final ESSConfig essConfig) {

        final String METHOD_NAME = "getEssCodeLevel";
        Logger.entry(this, METHOD_NAME, "");

        if (essConfig == null) {
            Logger.error(this, METHOD_NAME, "No ESS Config");
            return "ErrorCode=" + 1;
        }

        // A missing configuration, no LSSs and no volume all give "ErrorCode=1"; other error
        // strings carry the server's return code.
        final Collection<LSSConfig> lsses = essConfig.getAllLssConfigs();
        int lss = -1;
        int cca = -1;
        int ccwDeviceType = -1;
        if (lsses.isEmpty()) {
            Logger.error(this, METHOD_NAME, "No LSS Configs");
            return "ErrorCode=" + 1;
        }
        final Iterator<LSSConfig> itr = lsses.iterator();
        while (itr.hasNext()) {
            final LSSConfig lssConfig = itr.next();
            // LSSs whose first volume number is negative are skipped; the first LSS in the
            // collection's iteration order that has a volume is used.
            int firstVol = lssConfig.getFirstVolumeNumber();
            if (firstVol < 0) {
                continue;
            }
            lss = lssConfig.getLssNumber();
            cca = firstVol;
            int deviceType = lssConfig.getDeviceType();
            // The read feature codes CCW is built with 1 for fixed block device types and 0 for
            // all others.
            ccwDeviceType = 0;
            if (VolumeConfig.isDeviceTypeFixedBlock(deviceType)) {
                ccwDeviceType = 1;
            }
            break;
        }

        if (lss < 0 || cca < 0) {
            Logger.error(this, METHOD_NAME, "No Volumes found");
            return "ErrorCode=" + 1;
        }

        SocketCommunicationHandler theCluster = clientCluster0;

        // Cluster 1 is used when cluster 0 is not established or its handler does not claim the
        // LSS; cluster 1 is not checked in turn.
        if (theCluster.checkConnectionCode() != 0
                || !theCluster.checkClusterLssOwnership(lss)) {
            theCluster = clientCluster1;
        }
        
        ReadFeatureCodesCCW readFeatureCodesCCW = new ReadFeatureCodesCCW(new int[0], ccwDeviceType, lss, cca);
        ReadFeatureCodesQueryResult codeLevelResult = (ReadFeatureCodesQueryResult) theCluster
                .invokeCommand(readFeatureCodesCCW, false, true, getTimeout());

        if (codeLevelResult.getReturnCode() != 0) {
            return "ErrorCode=" + codeLevelResult.getReturnCode();
        }

        final String codeLevel = codeLevelResult.getVersionString();
        Logger.exit(this, METHOD_NAME, "codeLevel = " + codeLevel);
        return codeLevel;
    }

    /**
     * Reads the code level of the ESS using the current ESS configuration.
     * 
     * @return the ESS Code Level, or an "ErrorCode=" string on failure
     */
    public final String getEssCodeLevel() {
        ESSConfig essConfig = getEssConfiguration().getEssConfig();
        return getEssCodeLevel(essConfig);
    }

    /**
     * Runs the configuration query on both clusters and combines the
     * configurations that were returned into one ESSConfig. The query is
     * retried while either cluster returns a temporary error.
     * 
     * @return the configuration query result with the combined configuration
     *         and the return codes of both clusters
     */
    public ConfigQueryResult getEssConfiguration() {
        DualCommandResult[] result = null;
        // Retry the query while either cluster returns a temporary error
        for (int i = 0; i < MAX_NUMBER_ESS_CONFIG_FAILURES_DURING_INIT; i++) {
            // Only the query itself is serialized on essConfigLock; the retry sleep runs outside
            // it, so other callers can query in the meantime. The timeout is passed in
            // milliseconds: getTimeout() × 1000, which is 1,200,000 ms by default or 1,800,000 ms
            // while a cluster is in failover.
            synchronized (essConfigLock) {
                result = runDualClusterCommands(new CCWBuffer[] { new ConfigurationQuery() }, getTimeout() * 1000, true);
            }
            // Check to see if we have temp errors, otherwise break
            if (result[0].getReturnCodeCluster0() == 93
                    || result[0].getReturnCodeCluster0() == 170
                    || result[0].getReturnCodeCluster0() == 130
                    || result[0].getReturnCodeCluster1() == 93
                    || result[0].getReturnCodeCluster1() == 170
                    || result[0].getReturnCodeCluster1() == 130) {
                // 93, 170 and 130 on either cluster count as temporary and are retried up to
                // MAX_NUMBER_ESS_CONFIG_FAILURES_DURING_INIT (120) times, 15 s apart, so the
                // sleeps alone can reach 120 × 15 = 1800 s. The sleep also follows the last
                // attempt, after which the temporary codes are returned as they are.
                Logger.warn(
                        this,
                        "getEssConfiguration",
                        "["
                                + traceString
                                + "] ESSConfiguration got rc "
                                + result[0].getReturnCodeCluster0()
                                + " on cluster 0 and rc "
                                + result[0].getReturnCodeCluster1()
                                + " on cluster 1 on try #"
                                + i
                                + ".  Going to wait and try again.");
                // Wait before we retry
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException ie) {
                    // retry even if interrupted
                }
            }
            else {
                break;
            }
        }
        int returnCode = 0;
        int returnCodeCluster0 = 0;
        int returnCodeCluster1 = 0;
        ESSConfig configCluster0 = null;
        ESSConfig configCluster1 = null;
        ESSConfig essConfig = null;

        if (result == null) {
            throw new NullPointerException("Result is null");
        }

        // Each cluster is parsed only if its own query returned 0. A parse failure becomes 91 and
        // a name with characters other than letters, digits and dots becomes 151; in both cases
        // that cluster's configuration is dropped.
        if (result[0].getReturnCodeCluster0() == 0) {
            // we only care about their data if they succeeded
            try {
                configCluster0 = ConfigBuilder
                        .buildESSConfiguration(result[0]
                                .getCcwResult()[CONNECTION_CODE_INDEX_CLUSTER_0]
                                .getResponseData());
            } catch (ConfigBuildException ex) {
                Logger.error(this, "run()", "[" + traceString
                        + "] Error occured in config building: "
                        + ex.getMessage());
                returnCodeCluster0 = 91;
            }
            if (configCluster0 != null
                    && !isValidEssName(configCluster0.getEssName())) {
                Logger.error(
                        this,
                        "run()",
                        "["
                                + traceString
                                + "]-("
                                + clientCluster0.getServerHostname()
                                + ") Invalid ESS name returned from ESS configuration query: essName="
                                + configCluster0.getEssName());
                returnCodeCluster0 = 151;
                configCluster0 = null;
            }
        } else {
            returnCodeCluster0 = result[0].getReturnCodeCluster0();
        }
        if (result[0].getReturnCodeCluster1() == 0) {
            try {
                configCluster1 = ConfigBuilder
                        .buildESSConfiguration(result[0]
                                .getCcwResult()[CONNECTION_CODE_INDEX_CLUSTER_1]
                                .getResponseData());
            } catch (ConfigBuildException ex) {
                Logger.error(this, "run()", "[" + traceString
                        + "] Error occured in config building: "
                        + ex.getMessage());
                returnCodeCluster1 = 91;
            }
            if (configCluster1 != null
                    && !isValidEssName(configCluster1.getEssName())) {
                Logger.error(
                        this,
                        "run()",
                        "["
                                + traceString
                                + "]-("
                                + clientCluster1.getServerHostname()
                                + ") Invalid ESS name returned from ESS configuration query: essName="
                                + configCluster1.getEssName());
                returnCodeCluster1 = 151;
                configCluster1 = null;
            }

        } else {
            returnCodeCluster1 = result[0].getReturnCodeCluster1();
        }
        // returnCode is 1 when either cluster failed, even if the other one delivered a usable
        // configuration.
        if (returnCodeCluster0 != 0 || returnCodeCluster1 != 0) {
            returnCode = 1;
        }

        // Build the ConfigQueryResult
        if (configCluster0 != null && configCluster1 != null) {
            // two ESSConfigurations; use cluster0's configuration as the
            // master and add the LSS configurations from cluster1's
            // configuration
            essConfig = configCluster0;
            // Cluster 0's configuration becomes the result and cluster 1's LSS configurations are
            // added to it with setLss, so the returned object is the one built from cluster 0's
            // data. With only one usable cluster its configuration is returned alone; with none,
            // essConfig stays null.
            final Collection<LSSConfig> cluster1Container = configCluster1
                    .getAllLssConfigs();
            final Iterator<LSSConfig> iterator = cluster1Container.iterator();
            while (iterator.hasNext()) {
                essConfig.setLss(iterator.next());
            }
        } else if (configCluster0 != null) {
            // if one fails use the ESSConfiguration that succeeded
            essConfig = configCluster0;
        } else if (configCluster1 != null) {
            // if one fails use the ESSConfiguration that succeeded
            essConfig = configCluster1;
        }

        return new ConfigQueryResult(essConfig, returnCode,
                returnCodeCluster0, returnCodeCluster1);
    }

    /**
     * Default validation of the name of the ESS object as returned by the query
     * for the {@link ConfigurationQuery}.
     * 
     * @param essName
     *            the value that we want to validate
     * @return true if the name only contains letters, digits and dots
     */
    protected final static boolean isValidEssName(final String essName) {
        if (essName == null) {
            return false;
        }
        final int length = essName.length();
        for (int i = 0; i < length; i++) {
            final char c = essName.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits. Example:
            // "ESS.01" passes, "ESS-01" and null do not.
            if (c != '.' && !Character.isLetterOrDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is the server socket port for server side logging that is being
     * enabled for this client, or -1 if it is disabled.
     * 
     * @return the port that the server should send the logging messages to
     */
    protected final int getServerSocketLoggingPort() {
        return this.SERVER_SOCKET_LOGGING_PORT;
    }

    /**
     * Creates a new GUID for the client from the local host address and a VMID
     */
    private final static String createGUID() {
        // The format is <local host address>:<VMID>, with the colons inside the VMID replaced by
        // 'S'. If the local address cannot be resolved "localhost" is used, and clients then
        // differ only in their VMID.
        String hostName = "localhost";
        try { // Get the address of the machine that the client is running on
            InetAddress thisMachine;
            thisMachine = InetAddress.getLocalHost();
            hostName = thisMachine.getHostAddress().toString();
        } catch (Exception ex) {
            // don't do anything if there is an exception
        }
        // hostname:uniqueIdentifier
        return new StringBuffer(hostName).append(':')
                .append(new VMID().toString().replace(':', 'S')).toString();
    }

    /**
     * utility method to determine the cluster's number as called from various
     * spots where this information is needed on the client.
     * 
     * @param cluster
     *            the SocketCommnunicationHandler to get the cluster from
     * @return -1 if the wrong instance of the cluster is passed in; 0 if the
     *         first cluster of the {@link ESSAPIClient}; 1 if the second
     *         cluster
     */
    private final int getClusterNumber(
            final SocketCommunicationHandler cluster) {
        if (cluster == this.clientCluster0) {
            return CONNECTION_CODE_INDEX_CLUSTER_0;
        } else if (cluster == this.clientCluster1) {
            return CONNECTION_CODE_INDEX_CLUSTER_1;
        }
        return -1;
    }

    // ********************************************************************************
    // * Public Method(s) *
    // ********************************************************************************
    /**
     * This is basically a struct to return the connection states of the two
     * clusters ([0] for the first cluster, [1] for the second cluster; each
     * one of the CONNECTION_CODE_* values of this class) together with the
     * ESS configuration, if any.
     */
    public final static class TestConnectionResult {
        private int[] connectionStates;
        private ESSConfig essConfig;

        public TestConnectionResult(final int[] connectionStates, final ESSConfig essConfig) {
            this.connectionStates = connectionStates;
            this.essConfig = essConfig;
        }

        public TestConnectionResult(final int[] connectionStates) {
            this(connectionStates, null);
        }

        /**
         * The index is CONNECTION_CODE_INDEX_CLUSTER_0 or CONNECTION_CODE_INDEX_CLUSTER_1; the
         * array is kept as passed, not copied.
         */
        public int getConnectionState(final int index) {
            return connectionStates[index];
        }

        public ESSConfig getConfig() {
            return essConfig;
        }
    }

    /**
     * This method creates a test client, waits for the connections of both
     * clusters to be established or to fail, closes the client and returns the
     * connection codes. If both clusters are connected it also checks that
     * both clusters report the same ESS name.
     * 
     * @param serverHostname0
     *            the hostname or IP address of the first cluster
     * @param portCluster0
     *            this is the port number that the server listens for connections
     *            on for the first cluster of this client
     * @param usernameCluster0
     *            the userName account information for authentication with the
     *            server for the first cluster
     * @param passwordCluster0
     *            the password account information for authentication with the
     *            server for the first cluster
     * @param serverHostname1
     *            the hostname or IP address of the second cluster
     * @param portCluster1
     *            this is the port number that the server listens for connections
     *            on for the second cluster of this client
     * @param usernameCluster1
     *            the userName account information for authentication with the
     *            server for the second cluster
     * @param passwordCluster1
     *            the password account information for authentication with the
     *            server for the second cluster
     * @return the TestConnectionResult that has the test connection codes, as
     *         well as a valid (or null) ESSConfig
     * @throws ClientCreationException
     *             if the test client could not be created; a
     *             ClusterMismatchException if the clusters report different
     *             ESS names
     */
    public final static TestConnectionResult testConnectionSettings(
            final String serverHostname0, final int portCluster0,
            final String usernameCluster0, final String passwordCluster0,
            final String serverHostname1, final int portCluster1,
            final String usernameCluster1, final String passwordCluster1)
            throws ClientCreationException {
        // The 120400 ms limit is measured from here, so the time spent constructing the test
        // client counts against it.
        final long startTime = System.currentTimeMillis();

        // Create a temporary client with its own GUID that is only used to
        // test the connections and is closed right afterwards.
        final String tempGUID = createGUID();
        final long maxWaitTime = 120400L;
        // Uses the private constructor in test mode with no event listener and a GUID of its own.
        final ESSAPIClient apiClient = new ESSAPIClient(serverHostname0,
                portCluster0, usernameCluster0, passwordCluster0,
                serverHostname1, portCluster1, usernameCluster1,
                passwordCluster1, null, true, tempGUID, null, null);
        try {
            // An interrupt here restores the flag and the test continues; in the polling loop an
            // interrupt ends the wait instead and leaves the codes as last read.
            Thread.sleep(CONNECTION_CODE_TEST_WAIT_TIME_MS);
        } catch (final InterruptedException ex) {
            // Reset the interrupted state and continue with the test
            Thread.currentThread().interrupt();
        }
        // Now check the connection states of the clusters
        int[] connectionCodes = apiClient.checkConnection();
        ESSConfig essConfig = null;
        // Polls every CONNECTION_CODE_TEST_WAIT_TIME_MS (200 ms) while either cluster reports
        // ESTABLISHING. Past 120400 ms, any cluster still establishing is reported as
        // COMMUNICATION_TIMEOUT (8).
        while (connectionCodes[CONNECTION_CODE_INDEX_CLUSTER_0] == CONNECTION_CODE_ESTABLISHING
                || connectionCodes[CONNECTION_CODE_INDEX_CLUSTER_1] == CONNECTION_CODE_ESTABLISHING) {
            try {
                // Sleep while they're still trying to connect
                Thread.sleep(CONNECTION_CODE_TEST_WAIT_TIME_MS);
            } catch (final InterruptedException e) {
                // Reset the interrupted state and end the wait
                Thread.currentThread().interrupt();
                break;
            }
            connectionCodes = apiClient.checkConnection();
            // Make sure that we don't wait too long for the connection test
            if ((System.currentTimeMillis() - startTime) > maxWaitTime) {
                Logger.error("ESSAPIClient", "testConnectionSettings()",
                        "The test connection took longer than " + maxWaitTime
                                + "ms, ending test: hostnameCluster0="
                                + serverHostname0 + ", hostnameCluster1="
                                + serverHostname1);
                if (connectionCodes[CONNECTION_CODE_INDEX_CLUSTER_0] == CONNECTION_CODE_ESTABLISHING) {
                    Logger.error(
                            "ESSAPIClient",
                            "testConnectionSettings()",
                            "Cluster 0 was found to be still trying to connect; timing out: hostnameCluster0="
                                    + serverHostname0);
                    connectionCodes[CONNECTION_CODE_INDEX_CLUSTER_0] = CONNECTION_CODE_COMMUNICATION_TIMEOUT;
                }
                if (connectionCodes[CONNECTION_CODE_INDEX_CLUSTER_1] == CONNECTION_CODE_ESTABLISHING) {
                    Logger.error(
                            "ESSAPIClient",
                            "testConnectionSettings()",
                            "Cluster 1 was found to be still trying to connect; timing out: hostnameCluster1="
                                    + serverHostname1);
                    connectionCodes[CONNECTION_CODE_INDEX_CLUSTER_1] = CONNECTION_CODE_COMMUNICATION_TIMEOUT;
                }
                break;
            }
        }
        // The client is closed before the ESS names are checked; testGetEssConfig only reads the
        // configurations the handlers kept from connecting.
        apiClient.closeClient();

        // Now we need to verify that they have the same ESSConfiguration name at
        // least!
        if (connectionCodes[CONNECTION_CODE_INDEX_CLUSTER_0] == CONNECTION_CODE_ESTABLISHED
                && connectionCodes[CONNECTION_CODE_INDEX_CLUSTER_1] == CONNECTION_CODE_ESTABLISHED) {
            boolean isConfigValid = true;
            boolean areClustersValid = false;
            // Names are compared only when both clusters are established. A missing configuration
            // or ESS name sets that cluster to ESS_CONFIG_FAILURE (7) and returns without a
            // configuration. Different names throw ClusterMismatchException; matching names return
            // cluster 0's configuration.
            final ESSConfig[] configArr = apiClient.testGetEssConfig();
            if (configArr[CONNECTION_CODE_INDEX_CLUSTER_0] == null
                    || configArr[CONNECTION_CODE_INDEX_CLUSTER_0].getEssName() == null) {
                isConfigValid = false;
                connectionCodes[CONNECTION_CODE_INDEX_CLUSTER_0] = CONNECTION_CODE_ESS_CONFIG_FAILURE;
            }
            if (configArr[CONNECTION_CODE_INDEX_CLUSTER_1] == null
                    || configArr[CONNECTION_CODE_INDEX_CLUSTER_1].getEssName() == null) {
                isConfigValid = false;
                connectionCodes[CONNECTION_CODE_INDEX_CLUSTER_1] = CONNECTION_CODE_ESS_CONFIG_FAILURE;
            }
            if (!isConfigValid) {
                return new TestConnectionResult(connectionCodes);
            }
            if (isConfigValid
                    && configArr[CONNECTION_CODE_INDEX_CLUSTER_0].getEssName()
                            .equals(configArr[CONNECTION_CODE_INDEX_CLUSTER_1]
                                    .getEssName())) {
                areClustersValid = true;
            }
            essConfig = configArr[CONNECTION_CODE_INDEX_CLUSTER_0];
            if (!areClustersValid) {
                throw new ClusterMismatchException("Cluster mismatch between "
                        + serverHostname0 + " and " + serverHostname1
                        + ": " + configArr[CONNECTION_CODE_INDEX_CLUSTER_0]
                        + ", " + configArr[CONNECTION_CODE_INDEX_CLUSTER_1],
                        configArr[CONNECTION_CODE_INDEX_CLUSTER_0].getEssName(),
                        configArr[CONNECTION_CODE_INDEX_CLUSTER_1].getEssName());
            }
        }
        // Pass in the connectionCodes as part of the connection test response.
        final TestConnectionResult res = new TestConnectionResult(
                connectionCodes, essConfig);
        return res;
    }

    /**
     * Returns the configs that were loaded by each of the clusters.
     * 
     * @return the ESSConfig loaded for each of the clusters
     */
    private final ESSConfig[] testGetEssConfig() {
        return new ESSConfig[] { clientCluster0.testGetEssConfig(),
                clientCluster1.testGetEssConfig(), };
    }

    public final DualCommandResult addHeartbeatMapping(
            final String mappingSessionName, final int[] options,
            final String sourceBoxName, final int sourceLogicalSubsystem,
            final int sourceSSID, final String targetBoxName,
            final int targetLogicalSubsystem, final int targetSSID,
            final int deviceAddress) throws CommandCreationException {
        return this.addHeartbeatMapping(new String[] { mappingSessionName },
                new int[][] { options }, new String[] { sourceBoxName },
                new int[] { sourceLogicalSubsystem }, new int[] { sourceSSID },
                new String[] { targetBoxName },
                new int[] { targetLogicalSubsystem }, new int[] { targetSSID },
                new int[] { deviceAddress })[0];
    }

    /**
     * Adds heartbeat mappings that all use the same mapping session name.
     * 
     * @return the results of the add mapping commands on both clusters
     */
    public final DualCommandResult[] addHeartbeatMapping(
            final String mappingSessionName, final int[][] options,
            final String[] sourceBoxName, final int[] sourceLogicalSubsystem,
            final int[] sourceSSID, final String[] targetBoxName,
            final int[] targetLogicalSubsystem, final int[] targetSSID,
            final int[] deviceAddress) throws CommandCreationException {
        final int arrLen = sourceBoxName.length;
        final String[] sessionNameArr = new String[arrLen];
        for (int i = 0; i < arrLen; i++) {
            sessionNameArr[i] = mappingSessionName;
        }
        return this.addHeartbeatMapping(sessionNameArr, options,
                sourceBoxName, sourceLogicalSubsystem, sourceSSID,
                targetBoxName, targetLogicalSubsystem, targetSSID,
                deviceAddress);
    }

    /**
     * This method sends heartbeat add mapping commands, each carrying a PPRC
     * freeze command, to both clusters and registers the mappings with the
     * heartbeat monitor. Mappings that could not be set up are removed again.
     * 
     * @param mappingSessionName
     *            the names of the mapping sessions
     * @param options
     *            the PPRC options for each mapping
     * @param sourceBoxName
     *            the names of the source storage servers
     * @param sourceLogicalSubsystem
     *            the source logical subsystem numbers
     * @param sourceSSID
     *            the source SSIDs
     * @param targetBoxName
     *            the names of the target storage servers
     * @param targetLogicalSubsystem
     *            the target logical subsystem numbers
     * @param targetSSID
     *            the target SSIDs
     * @param deviceAddress
     *            the device addresses used for monitoring
     * @return the results of the add mapping commands on both clusters; every
     *         result has the return code 181 if the CCW server version is
     *         lower than 3
     * 
     * 
     * @see CCWBuffer
     * @see CCWReturn
     */
    protected final DualCommandResult[] addHeartbeatMapping(
            final String[] mappingSessionName, final int[][] options,
            final String[] sourceBoxName, final int[] sourceLogicalSubsystem,
            final int[] sourceSSID, final String[] targetBoxName,
            final int[] targetLogicalSubsystem, final int[] targetSSID,
            final int[] deviceAddress) throws CommandCreationException {
        // Below server version 3 nothing is sent and the monitor is not touched; every entry gets
        // 181.
        if (getVersionCcwServer() < 3) {
            final int arrLen = sourceBoxName.length;
            final DualCommandResult[] results = new DualCommandResult[arrLen];
            for (int i = 0; i < arrLen; i++) {
                results[i] = new DualCommandResult(181,
                        181,
                        181, new CCWReturn[0]);
            }
            return results;
        }
        // All arrays are indexed in parallel up to sourceBoxName.length, so each must be at least
        // that long.
        final int arrLen = sourceBoxName.length;

        // initialize the commands
        final CCWBuffer[] commands = new CCWBuffer[arrLen];

        // The freeze timeout comes from the shared heartbeat monitor once per call and is the same
        // for every mapping in it.
        final int lowFreezeTimeout = pprcHeartbeatMon
                .getLowFreezeTimeoutSecs(this);
        for (int i = 0; i < arrLen; i++) {
            final PPRCFreeze freezeCcw = new PPRCFreeze(options[i],
                    sourceBoxName[i], sourceLogicalSubsystem[i],
                    sourceSSID[i], targetBoxName[i],
                    targetLogicalSubsystem[i], targetSSID[i],
                    deviceAddress[i], false);
            
            commands[i] = new HeartbeatAddMapping(freezeCcw,
                    sourceLogicalSubsystem[i], targetBoxName[i],
                    targetLogicalSubsystem[i], deviceAddress[i],
                    lowFreezeTimeout);

        }

        // Sent to both clusters with a 90 000 ms deadline, waiting for the connection.
        final DualCommandResult[] result = runDualClusterCommands(commands,
                HEARTBEAT_MAPPING_COMMAND_TIMEOUT_MS, true);
        for (int i = 0; i < arrLen; i++) {
            final boolean wasSuccessful;
            if (result[i].getReturnCodeCluster0() == 0
                    && result[i].getReturnCodeCluster1() == 0) {

                // The freeze timeout to register is read from cluster 0's response data only;
                // cluster 1's reply is not used for it.
                final int freezeTimeout = ByteArrayConverter
                        .buildIntegerFromByteArray(result[i].getCcwResult()[0]
                                .getResponseData());

                wasSuccessful = pprcHeartbeatMon.addHeartbeatMapping(this,
                        mappingSessionName[i], freezeTimeout, options[i],
                        sourceBoxName[i], sourceLogicalSubsystem[i],
                        sourceSSID[i], targetBoxName[i],
                        targetLogicalSubsystem[i], targetSSID[i],
                        deviceAddress[i]);
            }
            else {
                Logger.info(
                        this,
                        "addHeartbeatMapping()",
                        "["
                                + this.traceString
                                + "] The add HB mapping failed with the following return codes: c0="
                                + result[i].getReturnCodeCluster0() + ", c1="
                                + result[i].getReturnCodeCluster1());

                wasSuccessful = false;
            }

            // remove the mapping if there was an issue setting it up
            if (!wasSuccessful) {
                // A mapping that failed on either cluster, or that the monitor did not accept, is
                // removed again with a remove command to both clusters and from the monitor. The
                // add result is still returned unchanged.
                this.removeHeartbeatMapping(mappingSessionName[i],
                        sourceBoxName[i], sourceLogicalSubsystem[i],
                        targetBoxName[i], targetLogicalSubsystem[i],
                        deviceAddress[i]);
            }
        }

        return result;
    }

    /**
     * This method sends a heartbeat remove mapping command to both clusters
     * and removes the mapping from the heartbeat monitor.
     * 
     * @param mappingSessionName
     *            the name of the mapping session
     * @param sourceBoxName
     *            the name of the source storage server
     * @param sourceLogicalSubsystem
     *            the source logical subsystem number
     * @param targetBoxName
     *            the name of the target storage server
     * @param targetLogicalSubsystem
     *            the target logical subsystem number
     * @param deviceAddress
     *            the device address used for monitoring
     * @return the result of the remove mapping command on both clusters; the
     *         return code is 181 if the CCW server version is lower than 3
     * 
     * 
     * @see CCWBuffer
     * @see CCWReturn
     */
    public final DualCommandResult removeHeartbeatMapping(
            final String mappingSessionName, final String sourceBoxName,
            final int sourceLogicalSubsystem, final String targetBoxName,
            final int targetLogicalSubsystem, final int deviceAddress) {
        if (getVersionCcwServer() < 3) {
            return new DualCommandResult(181,
                    181,
                    181,
                    new CCWReturn[0]);
        }

        // Modify command
        final CCWBuffer hbRemove = new HeartbeatRemoveMapping(
                sourceLogicalSubsystem, targetBoxName,
                targetLogicalSubsystem, deviceAddress);
        // The monitor entry is removed whatever the clusters return, so a failed remove command
        // still ends local tracking of the mapping.
        final DualCommandResult result = this.runDualClusterCommands(
                new CCWBuffer[] { hbRemove }, HEARTBEAT_MAPPING_COMMAND_TIMEOUT_MS,
                true)[0];

        // remove the PPRC Mapping
        pprcHeartbeatMon.removeHeartbeatMapping(this, mappingSessionName,
                sourceBoxName, sourceLogicalSubsystem, targetBoxName,
                targetLogicalSubsystem, deviceAddress);

        return result;
    }

    /**
     * Sends the heartbeat request to both clusters.
     * 
     * @return the heartbeat result
     */
    protected final DualCommandResult invokeHeartbeat() {
        if (getVersionCcwServer() < 3) {
            return new DualCommandResult(181,
                    181,
                    181,
                    new CCWReturn[0]);
        }

        final HeartbeatRequest hbRequest = new HeartbeatRequest();

        // waitForConn is false here, unlike the mapping and timeout-update commands.
        final DualCommandResult result = this.runDualClusterCommands(
                new CCWBuffer[] { hbRequest }, HEARTBEAT_COMMAND_TIMEOUT_MS,
                false)[0];

        return result;
    }

    /**
     * updateHeartbeatFreezeTimeout This method sends a heartbeat update
     * command with the passed in freezeTimeout value
     * 
     * @param freezeTimeout
     *            the timeout value to be set for a PPRC heartbeating command
     * @return the result of the update command on both clusters
     */
    protected final DualCommandResult updateHeartbeatFreezeTimeout(
            int freezeTimeout) {
        if (getVersionCcwServer() < 3) {
            return new DualCommandResult(181,
                    181,
                    181,
                    new CCWReturn[0]);
        }

        // Goes to both clusters with the same deadline as the heartbeat request, waiting for the
        // connection.
        final HeartbeatUpdateTimeout hbRequest = new HeartbeatUpdateTimeout(
                freezeTimeout);
        final DualCommandResult result = this.runDualClusterCommands(
                new CCWBuffer[] { hbRequest }, HEARTBEAT_COMMAND_TIMEOUT_MS, true)[0];

        return result;
    }

    /**
     * Runs a ccw on both clusters: c0 and c1
     * 
     * @param ccwBuffer
     *            the ccws to be sent
     * @param timeoutMs
     *            the time limit before timeout failure
     * @param waitForConn
     *            flag true will wait for connection
     * @return dual results
     */
    private final DualCommandResult[] runDualClusterCommands(
            final CCWBuffer[] ccwBuffer, final long timeoutMs,
            final boolean waitForConn) {

        final int arrLen = ccwBuffer.length;
        final CommandInformation[] commandInfo_c0 = new CommandInformation[arrLen];
        final CommandInformation[] commandInfo_c1 = new CommandInformation[arrLen];
        // Failover flags are read once, so a change during the call does not move commands between
        // clusters.
        final boolean isC0Failover = clientCluster0.isFailoverModeEnabled();
        final boolean isC1Failover = clientCluster1.isFailoverModeEnabled();

        // One deadline, in milliseconds, for all commands on both clusters: every wait below only
        // gets the time still left, so later commands may get little or none. The remaining time
        // is cast to int for callWait.
        final long finalWaitTime = System.currentTimeMillis() + timeoutMs;

        // start with the send only before response check
        for (int i = 0; i < arrLen; i++) {
            // Every command is sent to both clusters before any result is awaited.
            if (!isC0Failover) {
                commandInfo_c0[i] = this.clientCluster0.invokeCommandSendOnly(
                        ccwBuffer[i], false, waitForConn, true);
            }

            if (!isC1Failover) {
                commandInfo_c1[i] = this.clientCluster1.invokeCommandSendOnly(
                        ccwBuffer[i], false, waitForConn, true);
            }

            // A cluster in failover mode uses the result of the other cluster
            if (isC0Failover) {
                // A cluster in failover shares the other cluster's CommandInformation, so both
                // result slots come from the same reply and the second wait returns at once.
                commandInfo_c0[i] = commandInfo_c1[i];
            }

            if (isC1Failover) {
                commandInfo_c1[i] = commandInfo_c0[i];
            }
        }

        final DualCommandResult[] theResult = new DualCommandResult[arrLen];
        for (int i = 0; i < arrLen; i++) {
            // A null CCW gives 160 for both clusters and for the overall code.
            if (ccwBuffer[i] == null) {
                theResult[i] = new DualCommandResult(
                        160,
                        160,
                        160, new CCWReturn[0]);
            }
            else {
                int returnCode = 0;
                int returnCodeCluster0 = 0, returnCodeCluster1 = 0;
                CCWReturn resultCluster0, resultCluster1;

                resultCluster0 = ccwBuffer[i]
                        .buildResultData(130);
                resultCluster1 = ccwBuffer[i]
                        .buildResultData(130);

                if (!commandInfo_c0[i].isCommandCompleted()) {
                    final int waitTime = (int) (finalWaitTime - System
                            .currentTimeMillis());
                    if (waitTime > 0) {
                        commandInfo_c0[i].callWait(waitTime);
                    }
                }

                // A command that missed the deadline becomes 130 for that cluster and is removed
                // from that cluster's handler.
                if (!commandInfo_c0[i].isCommandCompleted()) {
                    Logger.error(
                            this,
                            "runDualClusterCommand()",
                            "["
                                    + this.traceString
                                    + "] A command timeout has occured issuing the ccw command to cluster 0");
                    resultCluster0 = ccwBuffer[i].buildResultData(
                            130,
                            commandInfo_c0[i].getResponseData());
                    clientCluster0.completeCommandAsFailure(commandInfo_c0[i]
                            .getCommandID());
                }
                else {
                    resultCluster0 = ccwBuffer[i].buildResultData(
                            commandInfo_c0[i].getReturnCode(),
                            commandInfo_c0[i].getResponseData());
                }

                returnCodeCluster0 = resultCluster0.getReturnCode();

                if (!commandInfo_c1[i].isCommandCompleted()) {
                    final int waitTime = (int) (finalWaitTime - System
                            .currentTimeMillis());
                    if (waitTime > 0) {
                        commandInfo_c1[i].callWait(waitTime);
                    }
                }

                if (!commandInfo_c1[i].isCommandCompleted()) {
                    Logger.error(
                            this,
                            "runDualClusterCommand()",
                            "["
                                    + this.traceString
                                    + "] A command timeout has occured issuing the ccw command to cluster 1");
                    resultCluster1 = ccwBuffer[i].buildResultData(
                            130,
                            commandInfo_c1[i].getResponseData());
                    clientCluster1.completeCommandAsFailure(commandInfo_c1[i]
                            .getCommandID());
                }
                else {
                    resultCluster1 = ccwBuffer[i].buildResultData(
                            commandInfo_c1[i].getReturnCode(),
                            commandInfo_c1[i].getResponseData());
                }

                returnCodeCluster1 = resultCluster1.getReturnCode();
                // The overall code is 1 when either cluster's code is nonzero and 0 otherwise; the
                // per-cluster codes and both CCWReturns are kept in cluster order.
                if (returnCodeCluster0 != 0 || returnCodeCluster1 != 0) {
                    returnCode = 1;
                }

                theResult[i] = new DualCommandResult(returnCode,
                        returnCodeCluster0, returnCodeCluster1,
                        new CCWReturn[] { resultCluster0, resultCluster1 });
            }
        }

        return theResult;
    }

    // ********************************************************************************
    // * Object Overriden Method(s) *
    // ********************************************************************************
    /**
     * Returns the string representation of the object which is a join of the
     * strings of the two cluster handlers.
     * 
     * @return string copy of the representation of the objects
     */
    @Override
    public String toString() {
        return new StringBuffer(clientCluster0.toString()).append("-").append(clientCluster1.toString()).toString();
    }

    /**
     * @return the hash code of the string representation plus the hash code of
     *         the client GUID
     */
    @Override
    public int hashCode() {
        // Follows the handlers' toString, so it changes whenever either handler's string changes;
        // a client must not change that way while stored in a hash-based collection.
        return toString().hashCode() + clientGUID.hashCode();
    }

    /**
     * Two clients are equal if they have the same string representation and
     * the same client GUID.
     * 
     * @param obj
     *            the object to compare with
     * @return true if the objects represent the same client
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ESSAPIClient)) {
            return false;
        }
        // Matches hashCode: equal clients have the same string and GUID, so their hash codes
        // agree.
        return (this.toString().equals(obj.toString()))
                && isGUIDEqual((ESSAPIClient) obj);
    }

    private boolean isGUIDEqual(ESSAPIClient otherClient) {
        return (this.clientGUID == null && otherClient.clientGUID == null)
                || (this.clientGUID != null && this.clientGUID
                        .equals(otherClient.clientGUID));
    }

    // ********************************************************************************
    // * Ancillary Class(es) *
    // ********************************************************************************
    /**
     * Definition of a configuration query for the server. The response is the
     * byte array for the configuration information.
     */
    public final static class ConfigurationQuery extends CCWBuffer {
        /**
         * Creates a ConfigurationQuery object to run a single ccw on the
         * server.
         */
        public ConfigurationQuery() {
            super(FUNCTION_CONFIGURATION, (byte) 0, new int[0],
                    new byte[0]);
        }

        /**
         * The number of the LSS for this CCW's definition
         * 
         * @return this always returns a value of -94
         */
        @Override
        public int getLSSNumber() {
            return LSS_FOR_NO_FAILOVER_FAILBACK_CHECKING;
        }

        // ********************************************************************************
        // * CCWReturn Generation Method(s) *
        // ********************************************************************************
        /**
         * Builds the result of the configuration query.
         * 
         * @param returnCode
         *            the result code from the command that was sent to the
         *            server
         * @param responseData
         *            the response data that came back from the server
         * @return the instance of the CCWReturn object that holds the result
         */
        @Override
        public CCWReturn buildResultData(int returnCode, byte[] responseData) {
            return new ConfigurationQueryResult(returnCode, responseData);
        }
    }

    /**
     * Version of the CCWReturn object for the specific ESS Configuration
     * Query.
     */
    public final static class ConfigurationQueryResult extends CCWReturn {
        private static final long serialVersionUID = 1L;

        /**
         * @param returnCode
         *            the result code that is given back from the command that
         *            was sent to the server
         * @param responseData
         *            the response data that came back from the server
         */
        public ConfigurationQueryResult(int returnCode, byte[] responseData) {
            super(returnCode, responseData);
        }
    }

    /**
     * Definition for the ping query of the server application. The response is
     * a raw byte array.
     */
    protected final static class PingQuery extends CCWBuffer {
        /**
         * Creates an instance of the CCW command object for server pings.
         */
        public PingQuery() {
            super(FUNCTION_PING, (byte) 0, new int[0],
                    new byte[0]);
        }

        /**
         * This command is not specific to any LSS.
         * 
         * @return this always returns a value of -94
         */
        @Override
        public int getLSSNumber() {
            return LSS_FOR_NO_FAILOVER_FAILBACK_CHECKING;
        }

        // ********************************************************************************
        // * CCWReturn Generation Method(s) *
        // ********************************************************************************
        /**
         * Builds the result of the ping query.
         * 
         * @param returnCode
         *            the result code from the command that was sent to the
         *            server
         * @param responseData
         *            the response data that came back from the server
         * @return the instance of the CCWReturn object that holds the result
         */
        @Override
        public CCWReturn buildResultData(int returnCode, byte[] responseData) {
            return new PingQueryResult(returnCode, responseData);
        }
    }

    /**
     * Version of the CCWReturn object for the specific response from the
     * {@link PingQuery}.
     */
    protected final static class PingQueryResult extends CCWReturn {
        private static final long serialVersionUID = 1L;

        /**
         * @param returnCode
         *            the result code that is given back from the command that
         *            was sent to the server
         * @param responseData
         *            the response data that came back from the server
         */
        public PingQueryResult(int returnCode, byte[] responseData) {
            super(returnCode, responseData);
        }
    }

    /**
     * CCWBuffer for sending heartbeats to the server.
     */
    private static final class HeartbeatRequest extends CCWBuffer {
        /**
         * Creates a heartbeat request.
         */
        public HeartbeatRequest() {
            super(FUNCTION_HEARTBEAT_ISSUE, new byte[0], 0, new int[0],
                    new byte[0]);
        }

        /**
         * The heartbeat request is not specific to any LSS.
         * 
         * @return this always returns a value of -94
         */
        @Override
        public final int getLSSNumber() {
            return LSS_FOR_NO_FAILOVER_FAILBACK_CHECKING;
        }

        /**
         * @return HeartbeatResult instance.
         */
        @Override
        public CCWReturn buildResultData(int returnCode, byte[] responseData) {
            return new HeartbeatResult(returnCode, responseData);
        }
    }

    /**
     * Update freeze timeout
     */
    private final class HeartbeatUpdateTimeout extends HeartbeatModifyMapping {

        public HeartbeatUpdateTimeout(final int freezeTimeout) {
            // Not tied to a path: LSS 0, no target name bytes, device 0 and no freeze CCW; only
            // the timeout is carried. getLSSNumber therefore returns 0 for this command.
            super(FUNCTION_HEARTBEAT_UPDATE_HB_TIME,
                    0, "", 0, 0, new byte[0], 0, freezeTimeout);
        }
    }

    /**
     * Add a heartbeat mapping.
     */
    private final class HeartbeatAddMapping extends HeartbeatModifyMapping {
        public HeartbeatAddMapping(final PPRCFreeze freezeCcw,
                final int sourceLogicalSubsystem, final String targetBoxName,
                final int targetLogicalSubsystem, final int deviceAddress,
                final int lowestFreezeTimeout) {
            // The freeze CCW's buffer and its actual size are embedded as the command buffer of
            // the mapping, so the server receives the freeze command together with the mapping.
            super(FUNCTION_HEARTBEAT_ADD_MAPPING,
                    sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem,
                    deviceAddress, freezeCcw.getCCWCommandBuffer(),
                    freezeCcw.getCCWBufferActualSize(), lowestFreezeTimeout);
        }
    }

    /**
     * Remove a heartbeat mapping.
     */
    private final class HeartbeatRemoveMapping extends HeartbeatModifyMapping {
        public HeartbeatRemoveMapping(final int sourceLogicalSubsystem,
                final String targetBoxName, final int targetLogicalSubsystem,
                final int deviceAddress) {
            // Carries no freeze CCW and passes -1 as the freeze timeout.
            super(FUNCTION_HEARTBEAT_REMOVE_MAPPING,
                    sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem,
                    deviceAddress, new byte[0], 0, -1);
        }
    }

    /**
     * This is the modify mapping instances of the PPRC heartbeat. Use this to
     * add or remove mappings for a specifc path.
     */
    private abstract class HeartbeatModifyMapping extends CCWBuffer {
        final int sourceLogicalSubsystem, lengthIdentifier;

        /**
         * Provide information needed to describe a path (source &amp; target)
         * and the mapping associated with it (deviceAddress).
         * 
         * @param FUNCTION_TYPE
         *            the op-code value of the function
         * @param sourceLogicalSubsystem
         *            LSS for current cluster
         * @param targetBoxName
         *            target (remote) cluster
         * @param targetLogicalSubsystem
         *            LSS for target cluster
         * @param deviceAddress
         *            device number for hb
         * @param ccwBuffer
         *            ccw for a PPRC add
         * @param actualFreezeCcwSize
         *            the size of ccw buffer
         * @param lowestFreezeTimeout
         *            the calculated smallest timeout for freeze
         */
        public HeartbeatModifyMapping(int FUNCTION_TYPE,
                int sourceLogicalSubsystem, String targetBoxName,
                int targetLogicalSubsystem, int deviceAddress,
                byte[] ccwBuffer, int actualFreezeCcwSize, int lowestFreezeTimeout) {

            // The identifier buffer holds 16 bytes for four ints plus one byte per character of
            // targetBoxName, and getNumberCCWs reports that same length. Example: a target name of
            // 8 characters gives 24 bytes.
            super(FUNCTION_TYPE, ccwBuffer, actualFreezeCcwSize,
                    new int[0], new byte[16 + targetBoxName.length()]);

            this.sourceLogicalSubsystem = sourceLogicalSubsystem;
            this.lengthIdentifier = 16 + targetBoxName.length();

            // Add to the ccw data space
            final int[] hbIntArr = new int[4];
            // Identifier layout: deviceAddress, targetLogicalSubsystem, lowestFreezeTimeout and
            // the name length, followed right after the converted ints by the name bytes.
            hbIntArr[0] = deviceAddress;
            hbIntArr[1] = targetLogicalSubsystem;
            hbIntArr[2] = lowestFreezeTimeout;
            hbIntArr[3] = targetBoxName.length();

            final byte[] integerBytes = ByteArrayConverter
                    .buildByteArrayFromIntArray(hbIntArr);
            final byte[] identifierBuffer = this.getCCWIdentifierBuffer();
            System.arraycopy(integerBytes, 0, identifierBuffer, 0,
                    integerBytes.length);
            // The number of bytes copied is the character count of targetBoxName, taken from its
            // default-charset encoding.
            System.arraycopy(targetBoxName.getBytes(), 0, identifierBuffer,
                    integerBytes.length, targetBoxName.length());
        }

        /**
         * The Logical subsystem specific for this path mapping.
         */
        @Override
        public final int getLSSNumber() {
            return this.sourceLogicalSubsystem;
        }

        /**
         * Number of bytes in command data parameter.
         */
        @Override
        public int getNumberCCWs() {
            return this.lengthIdentifier;
        }

        /**
         * @return HeartbeatResult instance.
         */
        @Override
        public final CCWReturn buildResultData(int returnCode,
                byte[] responseData) {
            return new HeartbeatResult(returnCode, responseData);
        }
    }

    /**
     * Result of the heartbeat commands.
     */
    private static final class HeartbeatResult extends CCWReturn {
        private static final long serialVersionUID = 1L;

        /**
         * @param returnCode
         *            the result code that is given back from the command that
         *            was sent to the server
         * @param responseData
         *            the response data that came back from the server
         */
        public HeartbeatResult(int returnCode, byte[] responseData) {
            super(returnCode, responseData);
        }
    }
    
    //=========================================================================
    //  ACCESSORS                                                              |
    //=========================================================================
    
    protected SocketCommunicationHandler getClientCluster0() {
        return clientCluster0;
    }

    protected SocketCommunicationHandler getClientCluster1() {
        return clientCluster1;
    }

    protected boolean getEncryption() {
        return encryption;
    }

    protected boolean getUseAuthentication() {
        return useAuthentication;
    }

    protected EventHandler getEventHandler() {
        return eventHandler;
    }

    protected int getEssniQueueSize() {
        return ESSNI_QUEUE_SIZE;
    }
    
    public boolean isOwnedByCluster0(LSSConfig lssConfig) {
        // Goes through checkClusterLssOwnership, so an unmapped LSS triggers the fallback lookup
        // and refresh of getAvailableCluster.
        return checkClusterLssOwnership(clientCluster0, lssConfig.getLssNumber());
    }
    
    public boolean isOwnedByCluster1(LSSConfig lssConfig) {
        return checkClusterLssOwnership(clientCluster1, lssConfig.getLssNumber());
    }

    // If one of the clusters is failed over, use the increased timeout
    protected int getTimeout() {
    	// With one cluster in failover the timeout is 1.5 times the base, using integer division:
    	// 1200 gives 1200 + 600 = 1800 s, and 25 gives 25 + 12 = 37 s.
    	if (isOneClusterFailedOver()) {
    		return COMMAND_TIMEOUT_SECS+COMMAND_TIMEOUT_SECS/2;
    	}
    	return COMMAND_TIMEOUT_SECS;
    }
    
    private boolean isOneClusterFailedOver() {
    	return clientCluster0.isFailoverModeEnabled() || clientCluster1.isFailoverModeEnabled(); 
    }

	public long getLastFailoverFailbackTime() {
		return eventHandler.getLastFailoverFailbackTime();
	}
}
