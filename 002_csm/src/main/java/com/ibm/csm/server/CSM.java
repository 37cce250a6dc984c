package com.ibm.csm.server;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.iface.SystemStatusInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.version.CSMVersionFinder;
import com.ibm.csm.common.version.ComponentVersion;
import com.ibm.csm.server.communication.CommControl;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.connections.Connections;
import com.ibm.csm.server.db.DBService;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.pst.PSTCopierMgr;
import com.ibm.csm.server.hw.svc.SvcManager;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.ldap.LDAPRegistry;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.net.FirewallMgr;
import com.ibm.csm.server.security.CSMSecurityWrapper;
import com.ibm.csm.server.security.tpc.TPCUtils;
import com.ibm.csm.server.session.DualControlManager;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.TopologyManager;
import com.ibm.csm.server.session.ZOSFlashManager;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.notification.AlertNotification;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.server.session.polling.PollerPool;
import com.ibm.csm.server.session.polling.TopologyRefreshMonitor;
import com.ibm.csm.server.session.schedule.ScheduleManager;
import com.ibm.csm.server.system.SystemMgr;
import com.ibm.csm.server.user.RESTTokenMonitor;
import com.ibm.csm.server.user.UserMgr;
import com.ibm.csm.server.util.FileUtils;
import com.ibm.csm.util.NetworkHelper;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.replication.tpc.proxy.Environment;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;
import com.ibm.websphere.security.auth.SystemDefaultLoginModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.rmi.dgc.VMID;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This singleton class is the main entry point for the Replication Manager.
 */
public final class CSM{

    static final String COPYRIGHT = "Licensed Materials - Property of IBM" + '\n'
            + "5725-Z54, 5698-E01, 5698-E02" + '\n'
            + "(C)Copyright IBM Corp. 2006, 2020 All Rights Reserved." + '\n'
            + "US Government Users Restricted Rights - Use, duplication "  + '\n'
            + "or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Class name of this class to be used in the logging language.
     */
    private static final String CLASS_NAME = "CSM";  // java class name used in log messages

    /**
     * Default server version used when no version or build level is stored
     * in the property table.
     */
    private static final String CSM_VERSION = "1.0";

    /**
     * The key for the server version in the global property table.
     */
    public static final String CSM_VERSION_TXT = "CSM_SERVER_VERSION"; // version of this release

    /**
     * The key for the build level in the global property table.
     */
    public static final String CSM_BUILD_LEVEL_TXT = "CSM_SERVER_BUILD_LEVEL"; // build level of this release

    /**
     * The key used to store the unique ID of a CSM Server Instance.
     */
    public static final String CSM_LOCAL_SERVER_GUID = "CSM_LOCAL_SERVER_GUID"; // Unique Key of this CSM Server

    /** Thread Pool name <code>CSMSRV</code> for all General Tasks */
    public final static String CSM_SERVER_THREAD_POOL_NAME = "CSMSRV";

    /** Thread Pool name <code>CSMSRT</code> for all Startup Tasks */
    public final static String CSM_SERVER_STARTUP_THREAD_POOL_NAME = "CSMSRT";

    /** Thread Pool name <code>CSMTASK</code> for all Scheduled Task Tasks */
    public final static String CSM_SCHEDULED_TASK_POOL_NAME = "CSMTASK";

    /** Thread Pool name <code>CSMSEC</code> for all Secondary Tasks */
    public final static String CSM_SERVER_SECONDARY_THREAD_POOL_NAME = "CSMSEC";

    /** Thread Pool name <code>SVCTHR</code> for all SVC Tasks */
    public final static String CSM_SVC_THREAD_POOL_NAME = "SVCTHR";

    /** Thread Pool name <code>CSMCOMM</code> for all Communication Tasks */
    public final static String CSM_COMM_POOL = "CSMCOMM";

    /** Thread Pool name <code>CSMCMD</code> for all Command Tasks */
    public final static String CSM_CMD_POOL = "CSMCMD";

    /** Thread Pool name <code>CSMPOLL</code> for all Polling Tasks */
    public final static String CSM_POLLER_POOL = "CSMPOLL";

    /** Thread Pool name <code>CSMEVT</code> for all Event Process Tasks */
    public final static String CSM_SERVER_EVENT_THREAD_POOL_NAME = "CSMEVT";

    /** Thread Pool name <code>CSMSRT</code> for all Startup Tasks. */
    public final static String CSM_SRT_POOL     = "CSMSRT";

    /*
     * Timestamp of the startup of the Server so that we can determine how
     * long the server has been up.
     */
    public final static long CSM_SERVER_STARTUP_TIMESTAMP = System.currentTimeMillis();

    /*
     * Global property for ESSNI Log Trimming functionality
     */
    public static final String ESSNI_LOG_TRIMMING_FLAG = "SwapTrimming";
    public static final String ESSNI_LOG_TRIMMING_VALUE = "true";

    /*
     * The default number of Threads that Command Thread Pool will create upon
     * startup of server.
     */
    private static final int CSM_CMD_CORE_THREAD_COUNT = 0; // Allows the thread pool to shrink when not using all the threads.

    /*
     * The default number of Threads that Default Thread Pool will create upon
     * startup of server.
     */
    private static final int CORE_COUNT = 0; // Allows the thread pool to shrink when not using all the threads.

    /*
     * The default number of Threads that Command Thread Pool will allow to be
     * created by server.
     */
    private static final int CSM_CMD_MAX_THREAD_COUNT = 20; // CSMCMD will create at most this many threads

    /*
     * The default number of Threads that Startup Thread Pool will allow to be
     * created by server.
     */
    private static final int CSM_SRT_MAX_THREAD_COUNT = 40; // CSMSRT will create at most this many threads

    /*
     * The maximum number of threads that CSMPOLL pool will create
     */
    private static final int CSM_POLL_THREAD_COUNT = 4; // CSMPOLL will create at most this many threads

    /*
     * The amount of time to keep around unused threads in CSMPOLL
     */
    private static final long CSM_POLL_THREAD_KEEP_ALIVE =
            CSMConfiguration.get("csm.poll.pool.keep.alive", 90000l); // 90 seconds

    /*
     * Used to enable/disable the JVM dump operations. Due to the nature
     * of these operations, they might impact the server's performance.
     */
    private static final boolean DUMP_ENABLED =
            CSMConfiguration.get("com.ibm.csm.server.CSM.dumpEnabled", false);

    /**
     * Loads the singleton instance of CSM.
     *
     * @param args not used
     */
    public static void main(final String[] args) {
        // Only loads the singleton. The server starts when startup() is called.
        getCSM();
    }

    /* Singleton instance */
    private static CSM csmInstance = new CSM();

    /* State Flag for the Replication Manager */
    private AtomicBoolean isRepMgrRunning = new AtomicBoolean(false);

    /** System Status Manager */
    private SystemStatusMgr systemStatusMgr = new SystemStatusMgr();

    /** Engine circumvention manager */
    private ECMgr ecMgr;

    /** ESS Hardware Manager */
    private ESSManager essHwMgr;

    /** SVC Hardware Manager */
    private SvcManager svcHwMgr;

    private XIVManager xivHwMgr;

    /** Session Manager */
    private SessionMgr sessionMgr;

    /** Locking for the Session manager */
    private ResourceLock sessionManagerLock = new ResourceLock();

    /** Topology Manager */
    private TopologyManager topologyMgr;

    /** Locking for the Topology Manager */
    private ResourceLock topologyManagerLock = new ResourceLock();

    /** SNMP Agent */
    private AlertNotification snmpAgent;

    /** High availibility manager */
    private HaManager haManager;

    /** User manager */
    private UserMgr userManager;

    /* Hyperswap Mangager(z/OS) */
    private ZOSHyperswapManager zoshm;

    /* Flash copy Manager(z/OS) */
    private ZOSFlashManager zosFlashMgr;

    private PSTCopierMgr pstCopierMgr;

    private SystemMgr systemManager;

    private FirewallMgr firewallMgr;

    private CommControl commControl = null;

    private Connections connectionService = new Connections();

    /**
     * Returns the single instance of CSM.
     *
     * @return the single instance of CSM
     */
    public static CSM getCSM() {
        return csmInstance;
    }

    /**
     * Constructor. This constructor is intentionally private, and is only
     * needed to prevent access to the default constructor.
     */
    private CSM() {}

    /**
     * This method is used to start up the replication manager.
     */
    public void startup() {
        // The flag is read without locking; initialize's compareAndSet settles concurrent calls.
        if (!csmInstance.isRepMgrRunning.get()) {
            csmInstance.performInit();
        }
    }

    private void performInit() {
        String METHOD_NAME = "performInit";
        Log.entry(this, METHOD_NAME);


        final Thread t = new Thread(Thread.currentThread().getThreadGroup(), new CSMInitialize(), "CSM.Init");
        t.start();

        // Wait for the initialization to finish
        try {
            // The caller blocks until initialization ends. If the join is interrupted it is only
            // logged, and the init thread keeps running.
            t.join();
        }
        catch(final InterruptedException e) {
            Log.exception(this, METHOD_NAME, e);
        }
        Log.exit(this, METHOD_NAME);
    }

    private class CSMInitialize implements Runnable{

        public CSMInitialize() {}


        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {

            try {
                // initialize runs inside a CSMSecurityWrapper on the new thread. Exceptions are
                // logged and printed, so startup() returns normally even when initialization
                // fails.
                final CSMSecurityWrapper repMgrInitSecWrapper = new CSMSecurityWrapper() {
                   @Override
                   public Object doWork() {
                      CSM.this.initialize();
                      return Boolean.TRUE;
                   }
                };

                repMgrInitSecWrapper.run();
            } catch (Exception e) {
                Log.exception(this, "performInit", e);
                e.printStackTrace();
            }
        }

    }

    private class ZOSInitialize implements Runnable{

        public ZOSInitialize() {}

        @Override
        public void run() {
               zoshm.determineWhetherIOSISRunning(true);
        }

    }
    /*
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // shutdown returns at once when the server is not running, so this does nothing for an
            // instance that was never started or is already stopped.
            shutdown();
        } finally {
            super.finalize();
        }
    }

    private void databaseReady() {

        final String methodName = "databaseReady";

        /*
         * Check to see if the database is ready. If a database is not set up
         * and ready, then we will wait and try again later. The wait time is
         * doubled on each retry; once it exceeds MAX_WAIT we throw an Error,
         * terminating the startup process.
         */
        Log.trace(this,
                  methodName,
                  "Checking to see if the database is ready for connections." );

        // The delay doubles before the first sleep, so retries wait 10, 20, 40 and 80 seconds. The
        // next doubling gives 160 seconds, which exceeds MAX_WAIT and throws, so the database gets
        // about 150 seconds of sleeping in total before startup is aborted.
        long sleepTime = 5000; // initial delay, doubled before each retry
        final long MAX_WAIT = 150000;  // 2.5 minutes for a single retry delay


        try {
            //Start up the database
            while (!DBService.isDatabaseReady()) {
                /* Database is not available, try again soon
                 * but increase the total wait time each attempt
                 */
                sleepTime *= 2;

                // The Error propagates out of initialize() while isRepMgrRunning is already true,
                // so a later startup() call will not retry initialization.
                if (sleepTime > MAX_WAIT) {
                   final String msg ="Replication Manager cannot connect to the database after more than 150 minutes.";
                   Log.fatal(this,methodName,msg);
                   final Error t = new Error(msg);
                   Log.exception(this,methodName,t);
                   throw t;
                }

                Log.trace(this,
                          methodName,
                          "The database is not ready for connections. Will retry in " + (sleepTime / 1000) +
                          " seconds.\n\n");
                try {
                    Thread.sleep(sleepTime);
                } catch (final InterruptedException e) {
                    // Not a big deal as its not like we are blocking another user thread
                    Log.exception(this, methodName, e);
                }


            } // end while
        } catch (final CSMDBException e) {
            Log.fatal(this, methodName, "Unexpected exception caught intializing the database.");
            final Error t = new Error("Unexpected exception caught intializing the database.");
            Log.exception(this, methodName, t);
            throw t;
        }

        final String dbType = DBService.getDataSourceType();  // for logging
        Log.trace(this, methodName, "The database is ready to go. Type: " + dbType);
    }

    /**
     * Initializes the Replication Manager.
     */
    private synchronized boolean initialize() {

        // The flag is set before any work is done and is not reset if a later step throws, so at
        // most one initialization runs until shutdown() clears it. startup() reads the same flag
        // without the lock; this compareAndSet is what decides between concurrent callers.
        if (!isRepMgrRunning.compareAndSet(false, true)) {
            return false; // Already started
        }

        // The server is starting.

        final String METHOD = "initialize";

        Log.keyEvent(this, METHOD, "+*************************************************************+", null);
        Log.keyEvent(this, METHOD, "Starting the Replication Manager...", null);

        //  Clean up the temp directory
        FileUtils.cleanTemp();

        //Let's make sure the database is ready to go before proceeding
         databaseReady();

        // Startup the Thread Pools
        startupThreadPools();

        // Start Event Service
        EventService.startup();
        final String encryptionLevelValue = "1.0";
        haManager = new HaManager();
        haManager.startup();


        // Must run before initializeGUID. When the build level changed, checkServerBuildLevel
        // writes a fresh GUID, and initializeGUID then finds it and keeps it. Otherwise
        // initializeGUID creates one only when none is stored.
        checkVersions();  // sets the CSM version number and build level
        initializeGUID(); // Will only create new GUID if one does not already exist

        // Set the default heartbeat, encryption level and dual control properties
        SessionDBCmdHandler dbh = null;
        String heartbeat = SessionDBCmdHandler.findPropertySetting("heartbeat");
        String encryptionLevel = SessionDBCmdHandler.findPropertySetting("encryptionLevel");
        // equals is case-sensitive, so any stored level other than exactly "1.0" counts as
        // outdated and triggers migration.
        boolean encryptionLevelCurrent = encryptionLevelValue.equals(encryptionLevel);
        final String dualControl = SessionDBCmdHandler.findPropertySetting("dual_control");
        if (heartbeat == null || encryptionLevel == null || !encryptionLevelCurrent || dualControl == null) {
            try {
                dbh = new SessionDBCmdHandler();
                if (heartbeat == null) {
                    dbh.insertPropertySetting("heartbeat", "off");
                }
                // The new level is stored before migrateEncryptionLevel runs, so migration is
                // attempted once per level change. A failure reported as IWNR1910E does not make
                // the next start run it again.
                if (encryptionLevel == null) {
                    dbh.insertPropertySetting("encryptionLevel", encryptionLevelValue);
                    migrateEncryptionLevel(dbh);
                } else if (!encryptionLevelCurrent) {
                    dbh.updatePropertySetting("encryptionLevel" , encryptionLevelValue);
                    migrateEncryptionLevel(dbh);
                }
                if (dualControl == null) {
                    dbh.insertPropertySetting("dual_control", "disabled");
                }
            }
            catch(final CSMDBException e) {
                Log.exception(this, METHOD+": exception setting heartbeat or encryptionLevel property", e);
            }
            finally {
                if (dbh !=null)
                    try {
                        dbh.close();
                    } catch (final CSMDBException e) {
                        Log.exception(this, METHOD + ": exception closing connection", e);
                    }
            }
        }

       
        firewallMgr = FirewallMgr.getFirewallMgr();

        // load the engine circumvention mechanism
        ecMgr = ECMgr.getInstance();

        // Start the connection manager
        connectionService.startup();
        // Lets shutdown and restartHWConnectionServices tell whether the connection service is
        // running.
        isConnectionServiceRunning.set(true);

        // Create the ESS hardware manager
        essHwMgr = new ESSManager();

        // Create the SVC hardware manager
        svcHwMgr = new SvcManager();

        xivHwMgr = new XIVManager();
        xivHwMgr.startup();

        // Create session manager
        final SessionMgr sessionManager = getSessionManager();

        // Create new hyperswapmanager(z/OS)
        zoshm = ZOSHyperswapManager.getInstance();
        zosFlashMgr = ZOSFlashManager.getInstance();

        // Start the session manager if this server can process updates
        if(haManager.canLocalProcessUpdates()) {
            sessionManager.startup();
        }
        // setup the PST copier thread(s)
        setupPSTCopier();
        if(haManager.canLocalProcessUpdates()) {
            pstCopierMgr.startup();
        }

        // Start the schedule manager
        ScheduleManager.getScheduleManager().startup();

        startAutoBackupMonitor();

        startTopologyRefreshMonitor();

        startRESTTokenMonitor();

        // the container's login (system.DEFAULT) that the users of the basic registry log in with
        SystemDefaultLoginModule.install();

        //Activate Communication
        commControl = new CommControl();
        commControl.startup();

        // Start the SNMP agent
        setupAlertNotification();

        // Start the user manager
        userManager = UserMgr.getUserMgr();

        LDAPRegistry.init();

        try
        {
            // A failure reading the LDAP configuration is only logged; startup continues.
            userManager.getLDAPConfiguration();
        }
        catch(final CSMException e)
        {
            Log.exception(this, METHOD+": exception getting the ldap configuration", e);
        }

        //initialize the dual control manager
        final DualControlManager dualControlManager = DualControlManager.getDualControlManager();
        dualControlManager.startup();

        // Create the SystemMgr
        systemManager = SystemMgr.getSystemMgr();

        // initialize the zOS hyperswap manager
        zoshm.startup();

        zosFlashMgr.startup();

        // MemTotal in /proc/meminfo is reported in kB, so the threshold of 15,000,000 is about 15
        // GB. Non-HMC installations get 0 and never change the JVM options.
        if( getServerInstalledMemory() > (15 * 1000 * 1000) ){

            Log.message( this, "initialize()", "updating jvm.options:" );
            VMOptionConfiguration.setValue( "-X", "mx", "4G" );
            VMOptionConfiguration.removeOption( "-Xgcpolicy:optavgpause" );
            VMOptionConfiguration.setValue( "-X", "gcpolicy:", "balanced" );
        }

        Log.keyEvent(this, METHOD, "Replication Manager has completed initialization successfully", null);
        Log.keyEvent(this, METHOD, "+*************************************************************+", null);

        Log.message( this, "initialize()",
                new CmdResult("IWNR1900I", new String[] {CSMVersionFinder.getComponentVersion("csmserver").getVersion()}));

        return true;
    }

    private float getServerInstalledMemory() {

        String METHOD = "getServerInstalledMemory";
            /*
         * Use this command from the command line so that we don't have to
         * do any fuzzy parsing of the /proc/meminfo file
         */

        if( LicenseChecker.isHMCLicense() ){

            final String DEFAULT_MEM_FILE = "/proc/meminfo ";
            final String memFile = CSMConfiguration.get("com.ibm.csm.server.CSM.MEMFILE", DEFAULT_MEM_FILE);

            // The pipeline runs through /bin/sh so that the pipe to awk is interpreted. awk prints
            // only the number on the MemTotal line.
            final String[] command = {"/bin/sh", "-c", "cat " + memFile + " | awk '/MemTotal:/ {print $2}'" };

            Log.debug(this, METHOD, "attempting command: " + Arrays.toString(command) );

            final String output = runSystemCommand( command );

            // Each output line is preceded by a line separator, so a reading arrives as, for
            // example, "\n16384000". Float.valueOf trims surrounding whitespace and parses it as
            // 16384000.
            if (null != output && !output.isEmpty() )
                return Float.valueOf(output);
        }
        else
            Log.error( this, METHOD, "this method only works on HMC return 0" );

        return 0;
    }

    private String runSystemCommand(final String[] command) {

        final String METHOD = "runCommand()";
        // Output collects stdout followed by stderr. On an I/O failure or interrupt the exception
        // is logged and whatever was read so far is returned.
        String output = "";

        // run the unix command then parse the result using awk
        try {
            final Process p = Runtime.getRuntime().exec(command);

            try (final BufferedReader in =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            final BufferedReader err =
                        new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
            String line = "";
            while ((line = in.readLine()) != null)
                output += System.lineSeparator() + line;

            while ((line = err.readLine()) != null)
                output += System.lineSeparator() + line;

            Log.debug(this, METHOD, "output: " + output);

            final int exitVal = p.waitFor();

            Log.debug(this, METHOD, "Command executed with return code " + exitVal + " and out: " + output);
            } finally {
                p.destroy();
            }
        } catch (IOException | InterruptedException | NumberFormatException e) {
            Log.exception(this, METHOD, e);
        }

        return output;
    }

    /**
     * Starts the Auto Backup Monitor
     */
    private void startAutoBackupMonitor() {
        final String METHOD = "startAutoBackupMonitor";
        Log.entry(this, METHOD);

        try {
            AutoBackupMonitor.getAutoBackupMonitor().schedule();
        } catch (final Exception e) {
            Log.exception(this, METHOD, e);
        }
    }

    private void startRESTTokenMonitor() {
        final String METHOD = "startRESTTokenMonitor";
        Log.entry(this, METHOD);

        try {
            RESTTokenMonitor.getRESTTokenMonitor().schedule();
        } catch (final Exception e) {
            Log.exception(this, METHOD, e);
        }
    }

    /**
     * Starts the Topology refresh Monitor.
     */
    private void startTopologyRefreshMonitor() {
        final String METHOD = "startTopologyRefreshMonitor";
        Log.entry(this, METHOD);

        try {
            Log.debug(this, METHOD, "schedule topology refresh check");
            TopologyRefreshMonitor.getTopologyRefreshMonitor().schedule();
        } catch (final Exception e) {
            Log.exception(this, METHOD, e);
        }
    }


    /**
     * This method will migrate the encrypted data from the old key to the
     * new key.
     *
     * @param db
     */
    private void migrateEncryptionLevel(final SessionDBCmdHandler db) {
        final String METHOD = "migrateEncyrptionLevel";

        Schryption schOld = null;
        Schryption schNew = null;

        Log.entry(this, METHOD);
        try {

            // If either key cannot be set up, nothing is migrated, but the caller has already
            // stored the new encryption level.
            schOld = new Schryption(RBPK.rbpkOldStr);
            schNew = new Schryption(RBPK.rbpkStr);
        }
        catch (SchryptionException ex) {
            Log.exception(this, METHOD + " (IWNH1300E) Error setting up encryption mechanism for the " +
                                        "ESS migration", ex);
            Log.message( this, METHOD, "IWNH1300E");
            Log.message(this, METHOD, "IWNR1910E");
            return;
        }
        boolean sem_failed = false;
        // The non-short-circuit |= runs all three migrations even when an earlier one reports
        // failure. sem_failed ends up true if any of them returned false.
        sem_failed |= !MigrateEssDb.initiate(db, schOld, schNew);
        sem_failed |= !MigrateSvcDb.initiate(db, schOld, schNew);
        sem_failed |= !MigrateConnectionsDb.initiate(db, schOld, schNew);

        if(sem_failed) {
            Log.message(this, METHOD, "IWNR1910E");
        }

        Log.exit(this, METHOD);

    }


    /**
     * Starts the SNMP Agent
     */
    private void setupAlertNotification() {
        final String METHOD = "setupAlertNotification";

        try {
            // Start the SNMP agent
            String tpcDataServerAddr = null;
            int tpcDataServerPort = 9549;
            // When no alert address is configured, the agent is built with a null host and port
            // 9549.
            final InetSocketAddress dataServerAddress = TPCUtils.getUnresolvedSocketAddressForAlerts();
            if (dataServerAddress != null) {
                tpcDataServerAddr = dataServerAddress.getHostName();
                tpcDataServerPort = dataServerAddress.getPort();
            }

            // The environment property is set before AlertNotification is constructed.
            System.setProperty(Environment.getEnvProperty(), Environment.getEnvReplicationServer());

            Log.trace(this,
                      METHOD,
                      Environment.getEnvProperty() + " is now set to " +
                              System.getProperty(Environment.getEnvProperty()));

            Log.trace(this,
                      METHOD,
                      "*************** About to instantiate SNMP agent with " +
                               tpcDataServerAddr + ":" + tpcDataServerPort);
            // Throwable is caught below so an alert agent failure does not stop startup. If
            // construction fails, snmpAgent stays null.
            snmpAgent = new AlertNotification(tpcDataServerAddr, tpcDataServerPort);
            snmpAgent.startup();
            Log.trace(this, METHOD, "*************** Instantiated SNMP agent");
        }
        catch(final Throwable t) {
            System.err.println("Failed to setup SNMP & AlertNotification");
            t.printStackTrace();
            Log.exception(this, METHOD, t);
        }
    }

    /**
     * initialized pst copier based on what is stored in the
     * property table, for 'enabled, mode'
     * If it is not in the DB then default is disabled, manual
     */
    private void setupPSTCopier() {
        String PSTEnabled = SessionDBCmdHandler.findPropertySetting("pst_copier");
        String PSTMode = SessionDBCmdHandler.findPropertySetting("pst_mode");
        // Missing settings default to disabled and manual and are written to the property table.
        // PSTEnabled is otherwise only logged in this method.
        if (PSTEnabled == null) {
            PSTEnabled = "disabled";
            final SessionDBCmdHandler sessionDBCmdHandler = new SessionDBCmdHandler();
            try {
                sessionDBCmdHandler.insertPropertySetting("pst_copier", "disabled");
            }
            catch(final CSMDBException e) {
                Log.exception(this, "setupPSTCopier", e);
            }
            finally {
                try {
                    sessionDBCmdHandler.close();
                } catch (final CSMDBException e) {
                    Log.exception(this, "setupPSTCopier", e);
                }
            }
        }
        if (PSTMode == null) {
            PSTMode = "manual";
            final SessionDBCmdHandler sessionDBCmdHandler = new SessionDBCmdHandler();
            try {
                sessionDBCmdHandler.insertPropertySetting("pst_mode", PSTMode);
            }
            catch(final CSMDBException e) {
                Log.exception(this, "setupPSTCopier", e);
            }
            finally {
                try {
                    sessionDBCmdHandler.close();
                } catch (final CSMDBException e) {
                    Log.exception(this, "setupPSTCopier", e);
                }
            }
        }
        try {
            // Check for an override of the PST mode in the configuration
            boolean modeChanged = false;

            // Only "manual" or "auto", in any letter case, overrides the stored mode, and the
            // override is written back to the property table. Any other value is ignored.
            final String pstOverRideMode =
                    CSMConfiguration.get("server.ethmt.override.mode");

            if (pstOverRideMode != null) {

                if (pstOverRideMode.toLowerCase().equals("manual")) {

                    PSTMode = "manual";
                    modeChanged = true;
                } else if (pstOverRideMode.toLowerCase().equals("auto")) {

                    PSTMode = "auto";
                    modeChanged = true;
                }
            }

            if (modeChanged) {
                final SessionDBCmdHandler sessionDBCmdHandler = new SessionDBCmdHandler();
                try {
                    sessionDBCmdHandler.updatePropertySetting("pst_mode", PSTMode);
                }
                catch(final CSMDBException e) {
                    Log.exception(this, "setupPSTCopier", e);
                }
                finally {
                    try {
                        sessionDBCmdHandler.close();
                    } catch (final CSMDBException e) {
                        Log.exception(this, "setupPSTCopier", e);
                    }
                }
            }

        } catch (final Exception e1) {

            Log.exception(this, "setupPSTCopier", e1);
        }
        try {
            Log.trace(this, "setupPSTCopier", "enabled: " + PSTEnabled + " mode: " + PSTMode);
            pstCopierMgr = new PSTCopierMgr();
        }
        catch(final ThreadServiceNotFoundException e) {
            Log.exception(this, "setupPSTCopier", e);
        }
        catch(final CSMException e) {
            Log.exception(this, "setupPSTCopier", e);
        }
    }

    /**
     * This method starts up any thread pools that will be used by
     * the server.
     */
    private void startupThreadPools() {

        // These five pools use ThreadService default sizes. The startup, command, polling and
        // secondary pools are created below with explicit sizes.
        final String[] defaultThreadServices = {CSM_SERVER_THREAD_POOL_NAME,
                                                CSM_SVC_THREAD_POOL_NAME,
                                                CSM_COMM_POOL,
                                                CSM_SERVER_EVENT_THREAD_POOL_NAME,
                                                CSM_SCHEDULED_TASK_POOL_NAME}; // intentionally leave out CSMCMD & CSMPOLL

        for (int i = 0; i < defaultThreadServices.length; i++) {

            final String threadServiceName = defaultThreadServices[i];

            final ThreadService threadService =
                    ThreadService.createThreadService(threadServiceName,
                                                      RMLog.log);

            final SchedulerService schedulerService =
                    SchedulerService.createScheduler(threadServiceName,
                                                     threadService,
                                                     RMLog.log);
            schedulerService.startScheduler();

        }

        // A core count of 0 lets idle startup threads exit after the keep-alive time, and at most
        // 40 run at once. CSM_SRT_POOL names this same "CSMSRT" pool.
        final ThreadService startupThreadService =
                ThreadService.createThreadService(CSM_SERVER_STARTUP_THREAD_POOL_NAME,
                                                  CORE_COUNT,
                                                  CSM_SRT_MAX_THREAD_COUNT,
                                                  ThreadService.DEFAULT_KEEP_ALIVE_TIME_MS,
                                                  RMLog.log);

        final SchedulerService startupSchedulerService = SchedulerService.createScheduler(CSM_SERVER_STARTUP_THREAD_POOL_NAME,
                                                                                    startupThreadService,
                                                                                    RMLog.log);

        startupSchedulerService.startScheduler();


        final ThreadService cmdThreadService =
                ThreadService.createThreadService(CSM_CMD_POOL,
                                                  CSM_CMD_CORE_THREAD_COUNT,
                                                  CSM_CMD_MAX_THREAD_COUNT,
                                                  ThreadService.DEFAULT_KEEP_ALIVE_TIME_MS,
                                                  RMLog.log);

        final SchedulerService cmdSchedulerService = SchedulerService.createScheduler(CSM_CMD_POOL,
                                                                                 cmdThreadService,
                                                                                 RMLog.log);

        cmdSchedulerService.startScheduler();

        // Up to 4 polling threads run at once. Idle ones are kept for 90000 ms unless
        // "csm.poll.pool.keep.alive" overrides it.
        final ThreadService pollingThreadService =
                ThreadService.createThreadService(CSM_POLLER_POOL,
                                                  CORE_COUNT,
                                                  CSM_POLL_THREAD_COUNT,
                                                  CSM_POLL_THREAD_KEEP_ALIVE,
                                                  RMLog.log);

        final SchedulerService pollingSchedulerService = SchedulerService.createScheduler(CSM_POLLER_POOL,
                                                                                     pollingThreadService,
                                                                                     RMLog.log);
        pollingSchedulerService.startScheduler();

        // CSMSEC allows three times the ThreadService default maximum.
        final ThreadService secondaryThreadService =
                ThreadService.createThreadService(CSM_SERVER_SECONDARY_THREAD_POOL_NAME,
                                                  ThreadService.DEFAULT_CORE_THREAD_COUNT,
                                                  ThreadService.DEFAULT_MAX_THREAD_COUNT * 3,
                                                  ThreadService.DEFAULT_KEEP_ALIVE_TIME_MS,
                                                  RMLog.log);

        final SchedulerService secondarySchedulerService = SchedulerService.createScheduler(CSM_SERVER_SECONDARY_THREAD_POOL_NAME,
                                                                                      secondaryThreadService,
                                                                                      RMLog.log);
        secondarySchedulerService.startScheduler();

    }


    /**
     * Both GUID accessors lock on CSM.class, which is a different monitor from the synchronized
     * instance methods.
     */
    public synchronized static String getLocalServerGUID() {
        return getPropertyFromDB(CSM_LOCAL_SERVER_GUID);
    }

    public synchronized static void setLocalServerGUID(final String guid) {
        setPropertyInDB(CSM_LOCAL_SERVER_GUID, guid);
    }

    private static void initializeGUID() {

        String guid = getLocalServerGUID();

        // An empty stored GUID is treated the same as a missing one.
        if (null == guid || guid.length() == 0) {
            // The property is not set, so create a unique GUID now...
            guid = createGUID();

            setLocalServerGUID(guid);
        }
        // GUID was found - no work to do.

    }

    /**
     * This method checks the versions upon startup to see if any of the versions have
     * changed.
     **/
    private static void checkVersions() {

        checkServerVersion();

        checkServerBuildLevel();
    }

    /**
     * Return back the data associated the given type.  Data is return as a string value.
     *
     * @param versionType
     * @return String
     */
    private static String getPropertyFromDB(final String versionType) {

        final String version = SessionDBCmdHandler.findPropertySetting(versionType);

        return version;
    }

    /**
     * Stores the given name,value pair in the database.
     *
     * @param propertyName
     * @param propertyValue
     */
    private static void setPropertyInDB(final String propertyName, final String propertyValue) {

        SessionDBCmdHandler dbh = null;
        try {
            dbh = new SessionDBCmdHandler();

            // Insert or update is chosen by whether findPropertySetting returns null, so an empty
            // stored value is updated rather than inserted again.
            if (getPropertyFromDB(propertyName) == null) {
                dbh.insertPropertySetting(propertyName, propertyValue);
            } else {
                dbh.updatePropertySetting(propertyName, propertyValue);
            }
        } catch (final CSMDBException e) {
            Log.exception(CLASS_NAME, "initialize: exception setting property", e);
        }
        finally {
            if (dbh !=null)
                try {
                    dbh.close();
                } catch (final CSMDBException e) {
                    Log.exception(CLASS_NAME, "initialize: exception closing connection", e);
                }
        }

    }


    private static void checkServerVersion() {

        String csm_server_version;

        csm_server_version = getPropertyFromDB(CSM_VERSION_TXT);
        final ComponentVersion version = CSMVersionFinder.getComponentVersion("csmserver");
        final String new_csm_server_version = version.getVersion();

        if (csm_server_version == null) {
            /* No server version stored yet, so default to 1.0 */
            csm_server_version = CSM_VERSION;
        }

        // serverVersionUpgraded has no body, so a version change only updates the stored value.
        if (!csm_server_version.equalsIgnoreCase(new_csm_server_version)) {
            /*
             * Server Version is different.
             */
            serverVersionUpgraded();
        }

        setPropertyInDB(CSM_VERSION_TXT, new_csm_server_version);

    }

    private static void checkServerBuildLevel() {

        String csm_server_build_level;

        csm_server_build_level = getPropertyFromDB(CSM_BUILD_LEVEL_TXT);
        final ComponentVersion version = CSMVersionFinder.getComponentVersion("csmserver");
        final String new_csm_server_build_level = version.getBuildLevel();

        if (csm_server_build_level == null) {
            /* No server build level stored yet, so default to 1.0 */
            csm_server_build_level = CSM_VERSION;
        }

        // A missing stored build level compares as "1.0". Any case-insensitive difference replaces
        // the local server GUID. The new build level is then always stored, so the replacement
        // happens once per build change.
        if (!csm_server_build_level.equalsIgnoreCase(new_csm_server_build_level)) {
            /*
             * Server build level is different, so create a new GUID now.
             */
            serverBuildLevelUpgraded();
        }

        setPropertyInDB(CSM_BUILD_LEVEL_TXT, new_csm_server_build_level);

    }



    private static void serverVersionUpgraded() {

    }

    private static void serverBuildLevelUpgraded() {
        // do upgrade work

        /*
         * Create a new unique server instance key.
         */
        final String guid = createGUID();
        setPropertyInDB(CSM_LOCAL_SERVER_GUID, guid);

    }

    /**
     * Create a new unique GUID for internal use so servers can determine if there
     * is more than 1 of them running in the same enviromnent and which one is the
     * local server.
     *
     */
    private final static String createGUID() {

        String hostName = "localhost";

        try {
            final InetAddress thisMachine = NetworkHelper.getLocalHost();
            hostName = thisMachine.getHostAddress();
        } catch (final Exception e) {
            /* This is a problem, so use the default */
        }

        return (new StringBuffer(hostName)).append(':').append((new VMID()
                                                                       .toString().replace(':',
                                                                                             'S')))
                                                                   .toString();
    }

    /**
     * This method is used to shutdown the server.
     */
    public synchronized void shutdown() {
        final String METHOD = "shutdown";

        // Because the flag is cleared in the finally block, finalize() and repeated calls return
        // here once shutdown has run.
        if (!isRepMgrRunning.get()) {
            Log.trace(this, METHOD, "Replication Manager already shutdown.");
            return; // Already shutdown
        }

        // A Throwable not caught inside a step skips every later step, including
        // shutdownThreadPools and DBService.shutdown. The finally block still clears
        // isRepMgrRunning.
        try {

            Log.keyEvent(this, METHOD, "+*************************************************************+", null);

            Log.keyEvent(this, METHOD, "Shutting down the Replication Manager...", null);

            // Thread dumps are taken at three points: at the start, after the hardware managers
            // stop and after the database shuts down. This happens only when dumpEnabled is set.
            iniateJVMDump();

            // end scheduling
            ScheduleManager.getScheduleManager().shutdown();

            // Both helpers catch Throwable themselves, so a failure in communication or session
            // shutdown never stops the sequence.
            shutdownCommunication();
            shutdownSessionManager();

            EventService.shutdown();

            // shutdown the ESS hardware monitor
            essHwMgr.shutdown();
            essHwMgr = null;

            // shutdown the SVC hardware monitor
            svcHwMgr.shutdown();
            svcHwMgr = null;

            xivHwMgr.shutdown();
            xivHwMgr = null;

            iniateJVMDump();
            // Shutdown the ECMgr
            ecMgr = null;

            haManager.shutdown();
            haManager = null;


            // shutdown the z/OS hyperswap manager
            if (zoshm != null) {
                zoshm.shutdown();
                zoshm = null;
            }

            if (zosFlashMgr != null) {
                zosFlashMgr.shutdown();
                zosFlashMgr = null;
            }

            // Pairs with the set(true) in initialize and in the HA restart paths, so the
            // connection service is shut down at most once per start.
            if (isConnectionServiceRunning.compareAndSet(true, false)) {
                connectionService.shutdown();
            }

            try {
                snmpAgent.shutdown();
            } catch (final Throwable ex) {
                Log.exception(this, METHOD, ex);
            }

            snmpAgent = null;

            // Thread pools and the database are stopped last, after every manager started during
            // initialize.
            shutdownThreadPools();

            DBService.shutdown();

            iniateJVMDump();

            Log.keyEvent(this, METHOD, "Replication Manager has shutdown", null);
            Log.keyEvent(this, METHOD, "+*************************************************************+", null);

            Log.message( this, METHOD, new CmdResult("IWNR1901I",new String[]{}));

        } catch (final Throwable t) {
            Log.exception(this, METHOD, t);

        } finally {
            isRepMgrRunning.set(false);
        }
    }

    /**
     * Dump main threads if dump has been enabled.
     */
    private void iniateJVMDump() {

        final String METHOD = "iniateJVMDump";

        final boolean dumpEnabled = DUMP_ENABLED;

        if (dumpEnabled) {
            try {

                // If we have issues with a thread loop, take a dump so that we
                // can see the serious problem happening now.

                Log.trace(this, METHOD, "Taking a dump of the Java threads..");

                // Loaded by reflection so this class still loads on JVMs without com.ibm.jvm.Dump.
                // On such JVMs the ClassNotFoundException is only logged.
                final Class<?> dumpClazz = Class.forName("com.ibm.jvm.Dump");
                final Method javaDump = dumpClazz.getDeclaredMethod("JavaDump");
                javaDump.setAccessible(true);
                javaDump.invoke(null);
            } catch (final Throwable t) {
                Log.exception(this, METHOD, t);
            }
        }

    }

    /**
     * Provides graceful shutdown steps for the thread pools.
     *
     */
    private void shutdownThreadPools() {

        ThreadService.shutdownAll();

        SchedulerService.stopAllSchedulers();

        PollerPool.shutdown();

    }

    /**
     * Returns the singleton instance of the ECMgr
     *
     * @return the singleton instance of the ECMgr
     */
    public static ECMgr getECMgr() {
        return CSM.getCSM().ecMgr;
    }

    /**
     * Returns the singleton instance of the ESSManager
     *
     * @return the singleton instance of the ESSManager
     */
    public static ESSManager getEssHwMgr() {
        return getCSM().essHwMgr;
    }

    /**
     * Returns the singleton instance of the SvcManager
     *
     * @return the singleton instance of the SvcManager
     */
    public static SvcManager getSvcHwMgr() {
        return getCSM().svcHwMgr;
    }

    public static XIVManager getXivHwMgr() {
        return getCSM().xivHwMgr;
    }

    /**
     * Returns the singleton instance of the SessionMgr
     * @deprecated we should not be using this method without checking if we should be in this code for a failover status.
     *
     * @return the singleton instance of the SessionMgr
     */
    @Deprecated
    public static SessionMgr getSessionMgr() {
        return getCSM().getSessionManager();
    }

    /**
     * Returns the singleton instance of the SessionMgr
     * @return new Session manager
     */
    public SessionMgr getSessionManager() {
        try {
            // On a 600-second timeout the exception is logged and the current field is returned,
            // which is null if no manager was created yet. The lock is a plain semaphore, so a
            // thread that already holds it and calls this again waits out the full timeout.
            sessionManagerLock.acquireWithTimeout();
            try {
                if (sessionMgr == null) {
                    Log.keyEvent(CLASS_NAME, "getSessionMgr", "Creating new SessionManager", null);
                    sessionMgr = new SessionMgr();
                }
            } finally {
                sessionManagerLock.release();
            }
        } catch (final TimeoutException timeEx) {
            Log.exception(this, "getSessionManager", timeEx);
        }
        return sessionMgr;
    }

    /**
     * Returns the single instance of the TopologyManager
     *
     * @return Returns TopologyManager
     */
    public TopologyManager getTopologyManager() {
        try {
            topologyManagerLock.acquireWithTimeout();
            try {
                if (topologyMgr == null) {
                    Log.keyEvent(CLASS_NAME, "getTopologyMgr", "Creating new TopologyManager", null);
                    topologyMgr = new TopologyManager();
                }
            } finally {
                topologyManagerLock.release();
            }
        } catch (final TimeoutException timeEx) {
            Log.exception(this, "getTopologyManager", timeEx);
        }
        return topologyMgr;
    }

    /**
     * PST Copier Manager
     *
     * @return PST Manager
     */
    public static PSTCopierMgr getPSTCopierManager() {
        return getCSM().pstCopierMgr;
    }

    /**
     * Set the SessionManager for testing.
     * @param sessionManager
     */
    public void setSessionManager(final SessionMgr sessionManager) {
        // This assignment bypasses sessionManagerLock.
        sessionMgr = sessionManager;
    }

    private void shutdownSessionManager() {
        shutdownSessionManager(true);
    }

    /**
     * Standby sync passes false to keep the pair repository; full shutdown passes true.
     */
    private void shutdownSessionManager(final boolean shutDownPairRepository) {
        try {
            final SessionMgr sessionManager = getSessionManager();
            sessionManager.shutdown(shutDownPairRepository);
        } catch (final Throwable t) {
            Log.exception(this, "shutdownSessionManager", t);
        }
    }

    private void shutdownCommunication() {

        try{
            commControl.shutdown();
        } catch (final Throwable t) {
            Log.exception(this, "shutdownCommunication", t);
        }
    }


    /**
     * Gets the reference to the Alert Notification used by the Replication Manager.
     *
     * @return the AlertNotification of the server
     */
    public static AlertNotification getSnmpAgent() {
        return getCSM().snmpAgent;
    }

    /**
     * Gets the reference to the Alert Notification used by the Replication Manager.
     *
     * @return the AlertNotification of the server
     */
    public static AlertNotification getAlertAgent() {
        return getCSM().snmpAgent;
    }

    /**
     * Gets the reference to the System Manager used by the Replication Manager.
     *
     * @return SystemMgr of the server
     */
    public static SystemMgr getSystemManager() {
        return getCSM().systemManager;
    }

    /**
     * This method gets the singleton instance of the high availibility manager.
     *
     * @return the singleton instance of the high availibility manager
     */
    public static HaManager getHaManager() {
        return getCSM().haManager;
    }

    /**
     * Gets the User Manager
     */
    public static UserMgr getUserManager() {
        return getCSM().userManager;
    }

    public static SystemStatusInterface getSystemStatusManager() {
        return getCSM().systemStatusMgr;
    }

    /**
     * Gets the ZOSHyperswapManager
     * @return ZOSHyperswapManager
     */
    public static ZOSHyperswapManager getZoshm() {
        return getCSM().zoshm;
    }

    /**
     * Gets the ZOSFlashManager
     * @return ZOSFlashManager
     */
    public static ZOSFlashManager getZosFlashMgr(){
        return getCSM().zosFlashMgr;
    }

    /**
     * This method is used to return a reference to the connection service
     *
     * @return the connectionService
     */
    public static Connections getConnectionService() {
        return getCSM().connectionService;
    }

    private boolean isHardwareManagerRunning = true;
    private AtomicBoolean isConnectionServiceRunning = new AtomicBoolean(false);

    /**
     * This method is used to shutdown all HWL services, when server is
     * running in standby mode.
     * This will shutdown all running tasks, in preparation to clear the database and start standby sync.
     */
    public void haStartStandbySync() {
        // Shutdown the scheduler
        ScheduleManager.getScheduleManager().shutdown();

        // Shutdown the sessionManager
        shutdownSessionManager(false);

        // Locking on getCSM() takes the same monitor as the synchronized instance methods. This
        // block therefore cannot interleave with initialize, shutdown or the HA restart methods.
        Log.trace(CLASS_NAME, "haStartStandbySync", "Shutdown for HWL managers");
        // Shut down the PSTCopierMgr
        synchronized (getCSM()) {

            if(getCSM().pstCopierMgr!= null)
                getCSM().pstCopierMgr.shutdown();

            // shutdown the ESS hardware monitor
            if (getCSM().essHwMgr!=null) {
                getCSM().essHwMgr.shutdown();
                // The managers are stopped but their fields are kept. The false flag tells
                // haStandbySyncCompleted and restartHWConnectionServices to replace them with new
                // instances.
                isHardwareManagerRunning = false;
            }

            if (getCSM().svcHwMgr!=null) {
                getCSM().svcHwMgr.shutdown();
                isHardwareManagerRunning = false;
            }

            if (getCSM().xivHwMgr!=null) {
                getCSM().xivHwMgr.shutdown();
                isHardwareManagerRunning = false;
            }

        }

        Log.trace(CLASS_NAME, "haStartStandbySync", "Standby setup completed");
    }

    /**
     * This method will restart all known services when the server is being used for standby
     * and after the database has been synchronized.
     *
     */
    public synchronized void haStandbySyncCompleted() {

        // Start up all connection adapters.
        connectionService.shutdown();
        // The service was stopped on the previous line whether or not it was running, so startup
        // always begins from a stopped service.
        connectionService.startup();
        isConnectionServiceRunning.set(true);

        // The ESS and SVC managers are only constructed here; their startup happens in
        // startHwServices during takeover.
        if(!isHardwareManagerRunning) {
            // Always create new instances of the HW services.
            essHwMgr = new ESSManager();
            svcHwMgr = new SvcManager();
            xivHwMgr = new XIVManager();
            xivHwMgr.startup();
            isHardwareManagerRunning =true;
        }
        
        // Start the schedule manager
        ScheduleManager.getScheduleManager().startup(true);
        
        // Start the Dual Control Manager
        DualControlManager.getDualControlManager().startup(true);
    }

    public synchronized void restartHWConnectionServices()
    {
       // The service is restarted only when it was marked stopped, and the flag is set in the same
       // step. When it is already running, only the native z/OS connection is checked.
       if (this.isConnectionServiceRunning.compareAndSet(false, true))
       {
            connectionService.shutdown();
            connectionService.startup();
                
        }
        else
        {
        	connectionService.checkForNativeZOSConnection();
        }
        if(!isHardwareManagerRunning) {
            // Always create new instances of the HW services.
            essHwMgr = new ESSManager();
            svcHwMgr = new SvcManager();
            xivHwMgr = new XIVManager();
            xivHwMgr.startup();
            isHardwareManagerRunning =true;
        }
        
    }
    
    /**
     * This will restart hardware connections and restart the session manager
     * and the PST copier manager.
     */
    public void haStandbyTakeoverInitialize() {
        Log.entry(this, "haStandbyTakeoverInitialize");

        // restartHWConnectionServices and startHwServices are synchronized as well. The monitor is
        // reentrant, so holding it here keeps the three steps together without deadlocking.
        synchronized (getCSM()) {

            restartHWConnectionServices();

            startHwServices();

            startTopologyRefreshMonitor();
        }

        try {
            // Restart the session manager as we still have the data in cache.
            Log.keyEvent(CLASS_NAME, "haStandbyTakeoverInitialize", "Restarting SessionMgr", null);

            // Session manager startup runs outside the lock. A failure here or in the PST copier
            // startup is logged, and the method still exits normally.
            final SessionMgr sessionManager = getSessionManager();

            // start the sessionManager with pre-initialization.
            sessionManager.startup();

            pstCopierMgr.startup();
        } catch (final Throwable e) {
            Log.exception(CLASS_NAME, "haStandbyTakeoverInitialize: exception", e);
        }

        Log.exit(this, "haStandbyTakeoverInitialize");
    }

    /**
     * This method is used to start the HWL service. If called after {link haStandbyTakeoverInitialize}
     * will start the initialize process for all devices so that they can be accessed.
     */
    public void haStandbyTakeover() {
        Log.entry(this, "haStandbyTakeover");

        // The scheduler is stopped only after the hardware services start, and is restarted once
        // the drivers are initialized. No scheduled task runs while the drivers initialize.
        startHwServices();

        try {
            // shutdown the scheduler so that no tasks will run while we initialize
            // the session manager.
            ScheduleManager.getScheduleManager().shutdown();

            final SessionMgr sessionManager = getSessionManager();

            Log.keyEvent(CLASS_NAME, "haStandbyTakeover", "Initializing SessionMgr drivers", null);

            sessionManager.initializeDrivers();

            // restart the scheduling service
            ScheduleManager.getScheduleManager().startup();

            // Start the Dual Control Manager
            DualControlManager.getDualControlManager().startup();

            startTopologyRefreshMonitor();

            checkForDisconnectedHw();

            // The z/OS check runs on its own thread and is not joined, so takeover returns without
            // waiting for it.
            final Thread t = new Thread(Thread.currentThread().getThreadGroup(), new ZOSInitialize(), "ZOS.Init");
            t.start();

        } catch (final Throwable e) {
            Log.exception(CLASS_NAME, "haStandbyTakeover: exception", e);
        }

        Log.exit(this, "haStandbyTakeover");
    }

    private synchronized void startHwServices()
    {
        // Does nothing after haStartStandbySync until a restart method has created new managers
        // and set the flag again.
        if (isHardwareManagerRunning) {
            essHwMgr.startup();
            svcHwMgr.startup();
            xivHwMgr.startup();

            // Force a refresh of all devices for the connected clients.
            EventService.postEvent(new DeviceBoxBulkEvent(new DeviceBoxEvent[0]));
        }
    }
    private void checkForDisconnectedHw()
    {
        if (isHardwareManagerRunning) {
            essHwMgr.checkForDisconnectedHw(true);
            svcHwMgr.checkForDisconnectedHw(true);
            xivHwMgr.checkForDisconnectedHw(true);
        }        
    }

    /**
     * A resource lock with a single permit that waits up to a timeout
     * (600 seconds by default) to acquire the permit. A TimeoutException is
     * thrown if the permit could not be acquired in time, and a
     * RuntimeException if the wait is interrupted.
     */
     private static class ResourceLock extends Semaphore {

        /**
         * Constructor.
         */
        public ResourceLock() {
            // One permit makes this a mutual-exclusion lock with no owner tracking. Any thread can
            // release it, and the holder cannot acquire it a second time.
            super(1);
        }

        /**
         * Blocks until the semaphore is released or a 600 second timeout has been exceeded.
         *
         * @throws TimeoutException
         *             Thrown if the wait period has elapsed.
         */
        public void acquireWithTimeout() throws TimeoutException {
            acquireWithTimeout(600, TimeUnit.SECONDS);
        }

        /**
         * Blocks until the semaphore is released or a timeout has been exceeded.
         *
         * @param timeout
         *            the timeout value
         * @param units
         *            the units in which the timeout value is expressed
         * @throws TimeoutException
         *             Thrown if the wait period has elapsed when attempting to block.
         */
        public void acquireWithTimeout(final long timeout, final TimeUnit units) throws TimeoutException{
            boolean acquired = false;
            try {
                // Interruption becomes an unchecked RuntimeException, so callers that catch only
                // TimeoutException let it propagate.
                acquired = tryAcquire(timeout, units);
            } catch (final InterruptedException ie) {
                throw new RuntimeException("Unable to acquire permit - interrupted when acquiring", ie);
            }

            if (!acquired) {
                throw new TimeoutException("Timed out attempting to acquire a permit to the semaphore before the timeout.");
            }
        }

        /**
         * The serialization identifier for classes implementing the Serializable interface.
         */
        private static final long serialVersionUID = 1L;
    }
}
