package com.ibm.csm.server;

import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.PropertyException;
import com.ibm.csm.util.PropertyReader;
import com.ibm.csm.util.SystemUtils;
import com.ibm.csm.wlp.util.PropertiesUtility;

import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * Provides a centralized place to store configuration options for the application
 */
public final class CSMConfiguration
{
	/* =========================== */
	/* Property Keys */
	/* =========================== */
	public static final String className = CSMConfiguration.class.getName();

    /**
     * additional files to backup during an mkbackup
     */
    public static final String MKBACKUP_ADDITIONAL_FILES = "com.ibm.csm.server.backup.additionalfiles";
    
    /**
     * additional files to backup during an autobackup
     */
    public static final String AUTOBACKUP_ADDITIONAL_FILES = "com.ibm.csm.server.autobackup.additionalfiles";
    
    /**
     * specifies the maximum amount of time, in milliseconds, that a REST API token will be valid
     */
    public static final String TOKEN_EXPIRATION_TIME_MILLISECS = "com.ibm.csm.restapi.token.maxexpiretime";

    /**
     * Prefix of the options for automatically gathering logs when Scheduled Tasks complete
     */
    public static final String PACKAGE_LOGS_WHEN_SCHEDULED_TASK_COMPLETES = "csm.server.package_logs_when_task_completes.";
    
    /**
     * Option that allows larger target volumes
     */
    public static final String ALLOW_LARGER_TARGETS = "csm.server.allow_larger_target_vol";
    
    /**
     * Option to only thaw each LSS once for flash operations
     */
    public static final String ONLY_THAW_LSS_ONCE = "csm.server.flash.only_thaw_lss_once";

    /**
     * The communications manager section
     */
    public static final String COMMUNICATIONS_HOSTNAME = "communications.hostname";
    public static final String COMMUNICATIONS_PORT = "communications.port";
    public static final String COMMUNICATIONS_REMOTE_PORT = "communications.remote.port";
    public static final String COMMUNICATIONS_HA_PORT = "communications.haPort";
    public static final String COMMUNICATIONS_REMOTE_HA_PORT = "communications.remote.haPort";
    public static final String COMMUNICATIONS_AUTH_PORT = "communications.auth.port";
    public static final String COMMUNICATIONS_AUTH_HOST = "communications.auth.host";
    public static final String COMMUNICATION_ENABLE_DEBUG = "com.ibm.csm.auth.debug";

    /**
     * Time to wait in seconds prior to querying the master storage system for
     * session decisions.  During the wait time, work for the session can be still be scheduled.
     */
    public static final String MASTER_QUERY_INTERVAL_FOR_SESSION = "csm.session.master.query.interval.";

    /**
     * Time to wait in seconds prior to querying a master and active storage system
     * in the session for query information.  During the wait time, work for the
     * session can be still be scheduled.
     */
    public static final String LSSOOS_QUERY_INTERVAL_FOR_SESSION = "csm.session.lssoos.query.interval.";

    /**
     * Prefix of the option for the session state check done on a resume of Global Mirror
     */
    public static final String GM_RESUMEGM_STATECHECK = "csm.session.resumegm.statecheck.";
   
    /**
     * Indicates that we should default the "onFailure"/"onCompletion" actions to "operator",
     * rather than "help".
     */
    public static final String NEW_DEFAULT_OPERATOR_ACTIONS = "com.ibm.csm.new.operator.actions";
   
    /**
     * Percent complete threshold used for warnings
     */
    public static final String PERCENT_COMPLETE_WARNING_THRESHOLD = "csm.percent.complete.warning.threshold";

    /**
     * Check if a command is enabled by property
     */
    public static final String CHK_IF_COMMAND_ENABLED_BY_PROPERTY = "csm.enable.cmd.";

    /**
     * Check if MM mode is disabled for a session by property
     */
    public static final String CHK_IF_MM_MODE_DISABLED_FOR_SESSION_BY_PROPERTY = "csm.disable.mm.mode.";

    /**
     * Option that allows MM mode on a migration session.
     */
    public static final String ALLOW_MM_MODE_ON_MIGRATION_SESSION = "csm.server.allow_mm_on_migration";


    /**
     * Property to indicate whether the RM server should write output to the zConsole.
     * Possible values are STDOUT_NONE, STDOUT_ALL and STDOUT_WARNING_OR_ERROR.
     */
    public static final String STDOUT_LOGGING = "com.ibm.csm.zconsole.logging";
    /**
     * Default value for the zConsole logging option
     */
    public static final String STDOUT_NONE = "none";
    /**
     * Log all messages option for the zConsole logging
     */
    public static final String STDOUT_ALL = "all";
    /**
     * Log only warning and error messages option for the zConsole logging
     */
    public static final String STDOUT_WARNING_OR_ERROR = "error";
    
    /**
     * Property to indicate whether the zConsole logging should include children
     */
    public static final String STDOUT_LOGGING_CHILDREN = "com.ibm.csm.zconsole.logging.includechildren";
    
    /**
     * Messages excluded from the zConsole logging
    */
    public static final String STDOUT_LOGGING_EXCLUDED_MSGS = "com.ibm.csm.zconsole.logging.excludedmsgs";
    
    /**
     * Property to indicate to the RM server whether or not it should include
     * the sessions in the element query
     */
    public static final String ELEMENT_QUERY_SESSION_RETURN = "com.ibm.csm.enable.element.includedsessions";

    /**
     * Diagnostic property to print out volume relationship summary details
     */
    public static final String PRINT_VOL_RELATIONSHIP_SUMMARY_DETAILS = "diagnostics.volrel.details";


    /**
     * Property to tell the server to disable path related warnings
     */
    public static final String DISABLE_PATH_WARNING = "com.ibm.csm.server.disablePathWarning";
    
    /**
     * Property to disable the MT GM recover operations.
     */
    public static final String DISABLE_MT_GM_RECOVER = "disable.mt.gm.recover";
    
    
    
    /**
     * Option to wait for the FRR poll completion
     */
    public static final String WAITFOR_FRR_POLL_COMPLETION = "waitfor.frr.poll.completion";
    
	
	
	
	
    /************************
     * 
     * 
     * LDAP Related Options
     * 
     *
     *************************/
	/**
	 * Flag that enables LDAP on the server
	 */
    public static final String SERVER_LDAP_ENABLED = "csm.server.ldap.enabled";


    
	/**
	 * These SNMP keys use mixed case with no dotted prefix, and lookups match the text exactly.
	 */
	public static final String SNMP_TRAP_PORT         = "SnmpTrapPort";
	public static final String SNMP_FORWARD_PORT      = "SnmpForwardingPort";
	public static final String SNMP_ATTEMPT_BIND      = "SnmpBindToTrapPort";

	public static final String XIV_GM_RPO_MONITOR_INTERVAL = "com.ibm.csm.server.session.polling.XIVGMRPOMonitor.interval_secs";
	public static final String XIV_RC_MONITOR_INTERVAL = "com.ibm.csm.server.session.polling.XIVRemoteCopyMonitor.interval_secs";
	
	public static final String SVC_ADD_TO_CVCG_AUXCV_CHECK_NUM_RETRIES = "svc.add_to_cvcg.auxcv.check.num.retries";
	public static final String SVC_ADD_TO_CVCG_AUXCV_CHECK_DELAY_TIME = "svc.add_to_cvcg.auxcv.check.delay_time";	
	
	/**
	 * Specifies the default mirror initialization type for XIV.
	 */
	public static final String XIV_DEFAULT_MIRROR_INIT_TYPE = "com.ibm.csm.server.xiv.default.inittype";
	
	
	/** 
	 * Specifies the full path on disk for where CSM should place DB backup files
	 */
	public static final String DB_BACKUP_LOCATION = "db.backup.location";
	public static final String DB_AUTO_BACKUP_LOCATION = "db.autobackup.location";

	/** 
	 * Monitor interval of time in seconds for auto backup task.
	 *
	 */
	public static final String AUTO_BACKUP_MONITOR_INTERVAL = "server.autobackup.interval_secs";
        
	/**
	 * Monitor interval of time in seconds for the REST API token cleanup monitor
	 */
	public static final String REST_TOKEN_MONITOR_INTERVAL = "server.rest.token.interval_secs";



	/** 
	 * Auto backup  enabled parameter.
	 * Values:
	 * - true - enabled
	 * - false - disabled
	 */
	public static final String AUTO_BACKUP_MONITOR_ENABLED = "server.autobackup.enabled";

	/** 
	 * Auto backup max backups parameter.
	 */
	
	public static final String AUTO_BACKUP_MAX_BACKUPS = "server.autobackup.maxbackups";

	/** 
	 * Backup max backups parameter
	 */
	
	public static final String BACKUP_MAX_BACKUPS = "server.backup.maxbackups";
	
	
	/** 
	 * Log package max packages parameter
	 */
	
	public static final String LOG_MAX_PACKAGES = "server.logpackages.maxpackages";


	/** 
     * Monitor interval of time in seconds for topology refresh
     * task.
     */
	public static final String TOPOLOGY_REFRESH_MONITOR_INTERVAL = "server.topology.refresh.interval_secs";

	/** 
	 * Enhanced debug flags for SGC
	 * Values:
	 * - true  - enables debug
	 */	
	public static final String ENHANCED_DEBUG_FOR_SGC = "server.enhanced.sgc.debug.enabled";

	/**
	 * Override mode for the status of an MT GM session.
	 */
	public static final String PST_OVERIDE_MODE = "server.ethmt.override.mode";

	/**
	 * Max number of console msgs that RM will process (for elements)
	 */
	public static final String MAX_CONSOLE_MSGS = "server.max.console.msgs";
	
	
	/**
	 * Option to enable all CG path related warning messages when errors happen
	 */
	public static final String ENABLE_CG_PATH_WARN_MESSAGES = "csm.server.enable.cg.path.msgs";

	/**
	 * Option to enable CG path related trace
	 */
	public static final String ENABLE_CG_PATH_WARN_TRACE = "csm.server.enable.cg.path.trace";
	
	/**
	 * Option to reestablish paths on start even if there are no pairs to establish
	 */
	public static final String REESTABLISH_PATHS_EVEN_IF_NO_PAIRS_TO_ESTABLISH = "csm.server.force.paths.on.start";
	
	/**
	 * Option to specify the number of time to poll before a removing a missing GM Mirror
	 */
	public static final String GM_REMOVED_POLLING_MAX = "csm.server.gm.remove.polling.max";

	/**
	 * Option to force freeing the space of FC space efficient targets.
	 *
	 */
	public static final String FORCE_FC_SE_FREE_SPACE = "csm.server.fc.force_free_se_space";

         /**
          * Option to fail if the target is online.
          */  
	public static final String FAIL_IF_TGT_ONLINE_PROP = "csm.server.fail_if_tgt_online";

	/**
	 * Option to enable the site 4 suspended warning.
	 */
	public static final String ENABLE_SITE4_SUSPENDED_WARNING = "csm.server.enable.site4.suspendedwarning";
	
	/**
	 * Option to suspend the GC pairs on a GM pause.
	 */
	public static final String SUS_GC_PAIRS_ON_GM_PAUSE = "csm.server.sus_gc_pairs_on_gm_pause";
	/**
	 * Option to enable the assimilation of GM FC pairs from other sessions.
	 * This is used in conjuction with SUS_GC_PAIRS_ON_GM_PAUSE
	 */
	public static final String ASSIMILATE_GM_FC_PAIRS_FROM_OTHER_SESSIONS = "csm.server.assimilate_gm_fc_pairs";
	
	/**
	 * Defines a debug property to print out the initial pair states of the SGC
	 */
	public static final String DEBUG_SGC_INIT = "csm.server.sgc_init.debug";

	/**
	 * Adds an option to use the CCW query for FC on CKD volumes.
	 */
	public static final String FC_CKD_USE_CCW_QUERY = "csm.server.fc_ckd_use_ccw_query";

	/**
	 * Adds an option to enable the various query output for the FC query output
	 */
	public static final String FC_QUERY_DEBUG = "csm.server.fc_query_debug";

	/**
	 * Option to time out the pause with consistency on flash
	 */
	public static final String TIMEOUT_PAUSE_WITH_CONSISTENCY_ON_FLASH = "csm.server.timeout_pause_with_consistency_on_flash";	
	
   /**
    * Option to bypass the remote path establish
    */
	public static final String BYPASS_REMOTE_PATH_ESTABLSIH = "csm.server.bypass_remote_path_establish";

	/**
	 * Options that adds a wait initially prior to GM initial pause query.
	 */
	public static final String INIT_GM_PAUSE_WAIT_BEFORE_POLLING = "csm.server.init.gm.wait.before.pause.polling.millis";
    /**
     * Option used to set the number of loops of the initial GM pause query
     */
	public static final String INIT_GM_PAUSE_NUM_LOOPS = "csm.server.init.gm.pausequery.numloops";   
	/**
	 * This key ends with a dot, so it is a prefix that callers complete with a suffix. This
	 * differs from INIT_GM_PAUSE_NUM_LOOPS, which is a single server-wide key.
	 */
	public static final String INIT_GM_PAUSE_NUM_LOOPS_BY_SESS = "csm.session.init.gm.pausequery.numloops.";
	/**
	 * Default wait time between loops of the Initial GM Pause polling loop. 
	 */
	public static final String INIT_GM_PAUSE_WAIT_BETWEEN_LOOPS = "csm.server.init.gm.pausequery.waitbetweenloops.millis";
        
	/**
	 * Option to time out the pause with consistency on suspend
	 */
	public static final String TIMEOUT_PAUSE_WITH_CONSISTENCY_ON_SUSPEND = "csm.server.timeout_pause_with_consistency_on_suspend";	
	
	/**
	 * Option used to prevent reads from the secondary
	 */
	public static final String PREVENT_READ_FROM_SECONDARY = "com.ibm.csm.server.preventReadFromSecondary";	


	/**
	 * Refresh intervals
	 */
	
	/**
	 * refresh ess config data in minutes - this also forces topology refresh from the box and rebuild in-memory object
	 */
	public static final String CONFIG_ESS_REFRESH_INTERVAL = "config.ess.refresh"; 

	/**
	 * refresh ess path data in minutes - this also forces path data refresh from the box and rebuild in-memory object
	 */
	public static final String CONFIG_ESS_PATH_REFRESH_INTERVAL = "config.ess.path.refresh"; 

	/**
	 * refresh svc config data in minutes - this also forces topology refresh from the box and rebuild in-memory object
	 */
	public static final String CONFIG_SVC_REFRESH_INTERVAL = "config.svc.refresh"; 

	/**
	 * refresh xiv config data in minutes - this also forces topology refresh from the box and rebuild in-memory object
	 */
	public static final String CONFIG_XIV_REFRESH_INTERVAL = "config.xiv.refresh"; 

	/**
	 * minimum amount of time that must elapse between refresh_rmresource requests.  Forced refreshes
	 * will override this setting.
	 */
	public static final String REFRESH_STATES_INTERVAL = "csm.server.refresh_states_min_interval"; 

	/**
	 * set the SNMP community string
	 */
	public static final String SNMP_COMMUNITY_STRING = "csm.server.snmp_community_string"; 
        
        
	/**
	 * Control for user registry synchronization
	 */
	public static final String TIP_USER_REGISTRY_SYNC = "tip.security.synchronizeUserRegistries"; 
        
        
	/**
	 * Control for LTPA key synchronization
	 */
	public static final String TIP_LTPA_KEY_SYNC = "tip.security.synchronizeLTPAKeys"; 

	/**
	 * used for remote tpc ip address - used during gui and advanced gui refresh events
	 */
	public static final String TPC_DATA_SERVER_ADDR = "csm.server.tpc_data_server.address";
	
	/**
	 * used for remote tpc server port - used during gui and advanced gui refresh events
	 */	
	public static final String TPC_DATA_SERVER_PORT = "csm.server.tpc_data_server.port"; 


	/**
	 * Name of the log handlers to configure.
	 */
	public final static String RM_LOG_HANDLER_NAME = "loghandler.name";

	public final static String RM_LOG_HANDLER_LEVEL = "loghandler.file.level";
	/* =========================== */
	/* Progress Query Related Times */
	/* =========================== */
	/**
	 * The initial amount of time in seconds to wait for initiating the first
	 * query to a host to check for progress on the job. If a job completes
	 * before the time interval expires, the querying to the host will be
	 * stopped.
	 */
	public static final String PROGRESS_INITIAL_PERIOD = "csm.server.progress.query.interval.initial";

    public static final String FIRST_DISCOVERY_RUN_WAIT_SECS = "csm.server.progress.first_discovery_run_wait_secs";

	/**
	 * The maximum amount of time in seconds to wait between progress queries on
	 * a host.
	 */
	public static final String PROGRESS_PERIOD_MAX = "csm.server.progress.query.interval.max";
	/**
	 * The minimum amount of time in seconds to wait between progress queries on
	 * a host.
	 */
	public static final String PROGRESS_PERIOD_MIN = "csm.server.progress.query.interval.min";
	/**
	 * The amount of time in seconds to add to the time interval between
	 * progress queries.
	 */
	public static final String PROGRESS_PERIOD_STEP = "csm.server.progress.query.interval.step";

	/**
	 * The amount of data in MB to transfer between progress query time
	 * adjustments
	 */
	public static final String PROGRESS_SIZE_STEP = "csm.server.progress.query.size.step";

	
	
	/* =========================== */
	/* Retry Related Times */
	/* =========================== */
	/**
	 * The amount of time in seconds to wait before attempting to retry a
	 * request
	 */
	public static final String RETRY_DELAY_SHORT = "csm.server.retry.delay.short";
	/**
	 * This goes with RETRY_DELAY_SHORT above; like it, the value is read as a number of seconds.
	 */
	public static final String RETRY_DELAY_LONG = "csm.server.retry.delay.long";
	public static final String RETRY_DELAY_NONE = "csm.server.retry.delay.none";
	
	
	/**
	 * Max number of concurrent refresh resource calls allowed for an individual swap command
	 */
	public static final String MAX_CONCURRENT_REFRESH_STATES = "csm.server.refresh_states_max_concurrent"; 

	/**
	 * Support a property that will allow the deletion of active sessions
	 */
	public static final String SUPPORT_DESTROYSESSION_DELETE_ACTIVE_SESSION = "csm.server.support.allow_active_session_deletion";

	/**
	 * Option to bypass the hardware on a PPRC terminate
	 */
	public static final String BYPASS_HW_ON_PPRC_TERMINATE = "csm.server.terminate.bypass";
	
	/**
     * Option that disables freespace checks on GM start
     */
    public static final String DISABLE_FREESPACE_ON_GM_START = "csm.server.gm.disable.freespace";
	
    /**
     * Option that allows extent space efficient (ESE) volumes to be used
     */
    public static final String ALLOW_EXTENT_SPACE_EFFICIENT_VOLUMES = "csm.server.support.allow_ese_volumes";
    
    /**
    * Specifies how long, in milliseconds, the connection monitor waits.
    */
    public static final String CONNECTION_MONITOR_WAIT = "csm.server.connection.monitor.wait";
    
    /**
     * The connection timeout.
     */
    public static final String CONNECTION_TIMEOUT = "csm.server.connection.timeout";
    
    /**
     * The timeout in milliseconds for writes to the socket.
     */
    public static final String CONNECTION_WRITE_TIMEOUT = "csm.server.connection.write.timeout";

    /**
     * Specifies how often, in milliseconds, the RM will have authorized clients re-query all session data.
     */
    public static final String CONNECTION_SESSION_REQUERY = "csm.server.connection.session.requery";

    /**
     * Property to optionally delay the startup state checks (actions at the session level)
     */
    public static final String DELAY_STARTUP_STATECHECKS_KEY = "csm.server.startup.statechecks.DelayInSeconds";
    
    /**
     * Option to disable the FlashCopy consistency.
     */
        public static final String DISABLE_FLASHCOPY_CONSISTENCY = "csm.server.session.options.ESSFCDriver.disableFCConsistecy";

    /**
     * Prefix of the option to disable multiple incremental FlashCopy.
     */
        public static final String DISABLE_MULTI_INCREMENTAL_FC = "csm.server.session.options.ESSFCDriver.disableMultiIncremental.";
    
    /** 
     * Option that will be used to configure the ExecutorService of the backup driver
     * splitter threads
     */
    public static final String SESSION_BACKUP_DRIVER_THREADPOOL_MAX = "com.server.session.options.ESSBackupDriver.max_splitter_threadpool_size";
    /**
     * This is the companion to SESSION_BACKUP_DRIVER_THREADPOOL_MAX, for the query threads.
     */
    public static final String SESSION_BACKUP_DRIVER_QUERY_THREADPOOL_MAX = "com.server.session.options.ESSBackupDriver.max_splitter_query_threadpool_size";

    /** 
     * Property used to specify how long the backup driver will wait to exit the thread
     * if still waiting.
     */
    public static final String SESSION_BACKUP_DRIVER_THREADPOOL_TIMEOUT = "com.server.session.options.ESSBackupDriver.splitter.threadpool_timeout";
    
    /** 
     * Option used to specify the backup frequency
     */
    public static final String SESSION_BACKUP_FREQUENCY = "csm.server.session.options.backup.frequency.";

    /** 
     * Option used to specify the backup retention
     */
    public static final String SESSION_BACKUP_RETENTION = "csm.server.session.options.backup.retention.";
    
    /** 
     * Option used to turn off the post expire query for safeguarded sessions
     */
    public static final String DISABLE_QUERY_AFTER_EXPIRE = "csm.server.safeguarded.disable_query_after_expire";

    /** 
     * Option that will used to specify the max backups
     */
    public static final String SESSION_BACKUP_MAXBACKUPS = "csm.server.session.options.max.backups.";

    /**
     * Option that will be used to configure the ExecutorService of the OOS drained poller
     */
    public static final String OOSDRAINED_POLLER_THREADPOOL_MAX = "csm.session.ossdrainedpoller.max_threadpool_size";
    
    /** 
     * Property used to specify how long the OOS drained poller will wait to exit the thread
     * if still waiting.
     */
    public static final String OOSDRAINED_THREADPOOL_TIMEOUT = "csm.session.oosdrainedpoller.threadpool_timeout";
    
    /**
     * Option that will be used to configure the ExecutorService to abort once the checkforjoined
     * time has been exceeded
     */
    public static final String CHECKFORJOINED_THREADPOOL_MAX = "csm.server.checkforjoined.max_threadpool_size";
    
    /** 
     * Property used to specify how long the session to 'checkforjoined' will wait
     * before forcing the thread to exit
     */
    public static final String CHECKFORJOINED_THREADPOOL_TIMEOUT = "csm.server.checkforjoined.threadpool_timeout";
    
    /**
     * Option that will be used to configure the ExecutorService to abort once the session bitmap
     * monitor time has been exceeded
     */
    public static final String BITMAP_MONITOR_THREADPOOL_MAX = "csm.session.bitmapmonitor.max_threadpool_size";
    
    /** 
     * Property used to specify how long the session bitmap monitor will wait to exit the thread
     * if still waiting.
     */
    public static final String BITMAP_MONITOR_THREADPOOL_TIMEOUT = "csm.session.bitmapmonitor.threadpool_timeout";
    
    /**
     * Property used to specify how often, in seconds, the bitmap monitor thread should
     * query for bitmap usage data to determine when to start resetting the bitmap.
     */
    public static final String BITMAP_MONITOR_QUERY_INTERVAL_SECS = "csm.session.bitmapmonitor.query_interval.";
    
    /**
     * Property used to specify how often, in seconds, the bitmap reset task should be run.
     */
    public static final String BITMAP_MONITOR_RESET_INTERVAL_SECS = "csm.session.bitmapmonitor.reset_interval.";
    
    /** 
     * Server default for how often, in seconds, the bitmap monitor queries.
     */
    public static final String DEFAULT_BITMAP_MONITOR_QUERY_INTERVAL_SECS = "csm.server.bitmapmonitor.query_interval_secs";
    
    /**
     * Server default for how often, in seconds, the bitmap reset task runs.
     */
    public static final String DEFAULT_BITMAP_MONITOR_RESET_INTERVAL_SECS = "csm.server.bitmapmonitor.reset_interval_secs";
    
    /**
     * Option that will be used to configure the ExecutorService to abort once the remote copy progress query
     * (by box) time has been exceeded
     */
    public static final String REMOTECOPYPROGRESS_QUERYBYBOX_THREADPOOL_MAX = "csm.remotecopyprogressquery.bybox.max_threadpool_size";
    
    /**
     * Property to how long remote copy progress query by box polling thread will wait to exit if
     * still not completed.
     */
    public static final String REMOTECOPYPROGRESS_QUERYBYBOX_THREADPOOL_TIMEOUT = "csm.remotecopyprogressquery.bybox.threadpool_timeout";
    
    /**
     * Property used to thread the remote progress query by box.
     */    
    public static final String THREAD_RC_PROGRESS_POLLER_BY_BOX = "csm.remotecopyprogressquery.threadbybox";

    /**
     * Option that will be used to configure the ExecutorService to abort once the esspairstateprocessor progress query
     * (by lss) time has been exceeded
     */
    public static final String ESSPAIRSTATEPROCESSOR_QUERYBYLSS_THREADPOOL_MAX = "csm.esspairstateprocessor.bylss.max_threadpool_size";
    
    /**
     * Property to how long the esspairstateprocessor by lss polling thread will wait to exit if
     * still not completed.
     */
    public static final String ESSPAIRSTATEPROCESSOR_QUERYBYLSS_THREADPOOL_TIMEOUT = "csm.esspairstateprocessor.bylss.threadpool_timeout";

    /**
     * Property used to thread the esspairstateprocessor by lss.
     */    
    public static final String THREAD_PAIRSTATEPROCESSOR_PROGRESS_POLLER_BY_LSS = "csm.esspairstateprocessor.threadbylss";

    public static final String DEFAULT_QUERYINTERVAL_ACTION_WAITFOR_ROLEPAIR_PERCENTCOMPLETE = "com.csm.queryinterval.action.waitfor.rolepair.percentcomplete";

    /**
     * Option that will be used to configure the ExecutorService to abort if
     * the zos Flash lssoos requests take too long
     */
    public static final String ZOSFLASH_THREADPOOL_MAX = "csm.session.zosflash.max_threadpool_size";
    
    /** 
     * Property used to specify how long the zos flash threadpool manager will
     * wait to exit before aborting the service.
     */
    public static final String ZOSFLASH_THREADPOOL_TIMEOUT = "csm.session.zosflash.threadpool_timeout";
    
    /**
     * Property used to thread the check if joined operation for GM.
     */
    
    public static final String THREAD_CHECK_FOR_JOINED = "csm.server.gm.thread_check_if_joined";
        
    /**
     * For long busy conditions that end up retrying multiple times, allows 
     * end users to cap the amount of times the driver retries the action
     */
    public static final String MAX_LONG_BUSY_RETRY_ATTEMPTS = "csm.server.ess.longbusy.retry.attempts";
    
    /**
     * Specifies the max retry limit for a given HA operation on the XIV
     */
    public static final String MAX_XIV_HA_RETRY_ATTEMPTS = "csm.server.xiv.ha.retry.attempts";
    
    /** 
     * Option used to specify the time in seconds to wait for scans during a backup
     */
    public static final String SESSION_BACKUP_WAIT_FOR_SCANS = "csm.server.session.options.backup.waitInSeconds.";

    /**
     * Option used to disable the cache scan query before checkin
     */
    public static final String DISABLE_CACHE_SCAN_QUERY_BEFORE_CHECKIN = "csm.server.options.backup.disableCacheScanQuery";

    /**
     * Option used to specify the maximum wait time for the cache scan query
     */
    public static final String MAX_CACHE_SCAN_QUERY_WAIT_TIME = "csm.server.options.backup.maxWaitForCacheScanQuery";

    /**
     * Option used to specify the default server delay before checkin
     */
    public static final String SESSION_BACKUP_DEFAULT_SERVER_DELAY_BEFORE_CHECKIN = "csm.server.session.options.backup.default_cg_create_delay";
    
    /**
     * Option that will be used to configure the session to expire if autoroll occurs
     */
    public static final String SESSION_BACKUP_EXPIRE_IF_AUTOROLL = "csm.session.options.backup.expire_if_autoroll";
    
    /**
     * Option that will terminate a recovery session if the backup expires
     */
    public static final String SESSION_BACKUP_TERMRECOVERY_IF_AUTOEXPIRE = "csm.server.session.options.backup.term_recovery_if_expire";
    
    /** 
     * Option used to disable the asynchronous hardware query for backups
     */
    public static final String SESSION_BACKUP_DISABLE_ASYNC_HWQUERY = "csm.server.session.options.backup.disable_async_query";
    
    /** 
     * Option used to disable the post backup query for safeguarded sessions
     */
    public static final String SESSION_BACKUP_DISABLE_QUERY_AFTER_BACKUP = "csm.server.safeguarded.disable_query_after_backup";    
    
    /** 
     * Option used to set the load factor of the backup session cache.
     */
    public static final String SESSION_BACKUP_CACHE_LOADFACTOR = "csm.server.session.backup.cache.loadfactor";

    /**
     * Option used to force the backup driver to wait in seconds for the thaw.
     */
    public static final String SESSION_BACKUP_WAIT_FOR_THAW = "csm.server.session.options.backupThaw.waitInSeconds.";
    
    /**
     * Option used to disable the use of the z/OS cache scan query.
     */
    public static final String DISABLE_ZOS_CACHE_SCAN_QUERY = "csm.server.session.options.backup.disableZOSCacheScanQuery";

    /**
     * Option used to disable the auto log package functionality that will collect
     * diagnostic information when a backup failure occurs.
     */
    public static final String DISABLE_AUTO_LOG_PACKAGE_ON_FAILURE = "csm.server.session.options.backup.disableLogPackageOnFailure";

    /**
     * Option used to wait before starting the EHMT
     */
    public static final String EHMT_WAIT_BEFORE_STARTUP = "csm.server.ehmt.wait.before.startup";
    
    /**
     * Option used to check the code level for the MT feature
     */
    public static final String CHECK_CODE_LEVEL_FOR_MT_FEATURE = "csm.server.check_code_level_for_mt_feature";

    /** 
     * Monitor interval of time for the ESS Safeguarded Backup Monitor
     */
    public static final String ESS_SGC_BACKUP_MONITOR_INTERVAL = "com.ibm.csm.server.session.polling.ESSBackupStateMonitor.interval";
    
    /**
     * Option used to check OOS on the first pass complete polling
     */
    public static final String CHECK_OOS_ON_FIRST_PASS_COMPLETE_CHECK = "csm.server.check_oos_on_first_pass_complete_polling";
    
    /**
     * Property to check the value of the ESS Element WarnAlias option
     */
    public static final String ENABLE_ALIAS_WARNING = "com.ibm.csm.server.hw.ess.ccw.ESSElementCatalogPopulator.WarnAlias";
    
    /**
     * Prefix of options that are enabled by property.
     */
    public static final String ENABLE_OPTION = "csm.server.enable.option.";
    public static final String SET_SVC_GRAIN_SIZE_OPTION = "com.server.svc.fc.grain_size";
    public static final String SET_SVC_CLEAN_RATE_OPTION = "com.server.svc.fc.cleanrate";

    /**
	 * HA queue depth
	 */
	public static final String SET_HA_MAX_QUEUE_SIZE = "com.ibm.csm.server.ha.queueSize";
	/**
	 * HA queue retry timer
	 */
	public static final String SET_HA_QUEUE_TIMEOUT = "com.ibm.csm.server.ha.queueTimeout";
	/**
	 * HA queue thread retry delay
	 */
	public static final String SET_HA_ENQUE_RETRY_WAIT = "com.ibm.csm.server.ha.enqueueRetryWait";

    /** Defines a user defined master LSS option for GM.
     */
    public static String GM_USER_DEFINED_MASTER_LSS = "gm.master.lss.";

    /**
     * Option to ignore keep on hardware
     */
    public static String IGNORE_KEEP_ON_HW = "ignore.keeponhw";


    /**
     * Constants representing SVC properties
     */
    public static String SVC_AUTO_RESTART_CONSISTGRP = "svc.auto.restart.consistgrp.";
    /**
     * This is a prefix key, like SVC_AUTO_RESTART_CONSISTGRP above. These SVC keys are public
     * static but not final, so they can be reassigned at run time.
     */
    public static String SVC_AUTO_RESTART_RETRY_LIMIT = "svc.auto.restart.consistgrp.retrynum.";
    public static String SVC_AUTO_RESTART_TIME_LIMIT = "svc.auto.restart.consistgrp.retrytime.";
    public static String SVC_MAX_AUTO_RESTART_TIME_DELAY = "svc.auto.restart.max.delay";
    public static String SVC_AUTO_RESTART_TIME_ADJUST = "svc.auto.restart.adjust.filter.time";
    public static String SVC_AUTO_RESTART_CHECK_FOR_ONLINE_VOLS = "svc.auto.restart.onlinevolcheck";

    /**
     * This is not final and can be reassigned at run time.
     */
    public static String AUTO_RESTART_AFTER_SWAP = "csm.auto.restart.after.swap";
    public static String AUTO_RESTART_AFTER_SWAP_TIME_CHECK = "csm.auto.restart.after.swap.suspend.check";

    /**
     * This is not final and can be reassigned at run time.
     */
    public static String OVERRIDE_CONFIG_DATA_LOAD_FAILED_OPTION = "csm.hyperswap.load.failed.partitionout";
    public static String HYPERSWAP_HARDWARE_RESERVE_SUPPORT = "csm.hyperswap.hardware.reserve.supported";

    /**
     * This is not final and can be reassigned at run time.
     */
    public static String GM_SESSIONMEMBER_MT_FORMAT = "gm.sessionmember.multitarget.format";

    /**
     * The wait time for the path ping activity in the ZOSHyperswapManager class.
     */
    public final static String PATH_PING_WAIT_TIME_STR = "com.ibm.csm.server.session.ZOSHyperswapManager.zOSFiconChannelPathPoller.interval";
    /**
     * This default is in milliseconds; 300000 ms is five minutes.
     */
    public final static int DEFAULT_PATH_PING_WAIT_TIME = 300000; // 5min * 60sec/min * 1000ms/sec

    /**
     * Property to indicate whether the path poller of the ZOSHyperswapManager should be disabled or not.
     */
     public final static String PATH_PINGER_DISABLED_STR = "com.ibm.csm.server.session.ZOSHyperswapManager.zOSFiconChannelPathPoller.disabled";

    /**
     * Property to indicate whether to force the use of the bulk path ping.
     */
    public final static String PATH_PING_USE_BULK_FLAG = "com.ibm.csm.server.session.ZOSHyperswapManager.path.forceUseBulk";
    /**
     * This is the default when PATH_PING_USE_BULK_FLAG is not set: bulk path ping is used.
     */
    public final static boolean DEFAULT_USE_BULK_FLAG = true;

    /**
     * Property to indicate whether to query all attached systems during path ping query.
     */
    public final static String PATH_PING_VIEW_ALL_ATTACHED_FLAG = "com.ibm.csm.server.session.ZOSHyperswapManager.path.queryAllAttached";
    /**
     * This is the default when PATH_PING_VIEW_ALL_ATTACHED_FLAG is not set: attached systems are
     * not all queried.
     */
    public final static boolean DEFAULT_PING_VIEW_ALL_ATTACHED_FLAG = false;
    public final static String DISABLE_ASYNC_DRIVER_PAIR_EVENT_PROCESSING = "com.ibm.csm.disable.async.event.processing";

    public static final String HMC_INSTALL_PROPERTY = "csm.install.hmc";

    /**
     * Timeout for system commands.
     */
    public static final String SYSTEM_COMMAND_TIMEOUT = "csm.server.system.command.timeout";
    /**
     * 60000 ms is one minute, the default for SYSTEM_COMMAND_TIMEOUT.
     */
    public static final int DEFAULT_SYSTEM_COMMAND_TIMEOUT = 60000; //60 seconds

    /**
     * Timeout for HMC system commands.
     */
    public static final String HMC_SYSTEM_COMMAND_TIMEOUT = "csm.server.system.hmccommand.timeout";

    /**
     * Property used to impose a timeout the scheduled action driver wait for actions.  
     */
    public static final String SCHEDULED_ACTION_WAITFOR_TIMEOUT = "com.server.system.schedule.action.waitfor.timeout";
    /**
     * 3600000 ms is 60 × 60 × 1000, one hour.
     */
    public static final long DEFAULT_SCHEDULED_ACTION_WAITFOR_TIMEOUT = 3600000l; //1hour

    /**
     * Property used to impose a timeout for the scheduled action wait for role pair.
     */
    public static final String SCHEDULED_ACTION_WAITFOR_ROLEPAIR_TIMEOUT = "com.server.system.schedule.action.waitfor.rolepair.timeout";
    /**
     * 7200000 ms is 2 × 60 × 60 × 1000, two hours.
     */
    public static final long DEFAULT_SCHEDULED_ACTION_WAITFOR_ROLEPAIR_TIMEOUT = 7200000l; //2hours

    /**
     * Property for the percent complete used by the scheduled action wait for role pair.
     */
    public static final String SCHEDULED_ACTION_WAITFOR_ROLEPAIR_PERCENTCOMPLETE = "com.server.system.schedule.action.waitfor.rolepair.percentcomplete";
    /**
     * This is a percentage, so 100 means wait for full completion.
     */
    public static final long DEFAULT_SCHEDULED_ACTION_WAITFOR_ROLEPAIR_PRECENTCOMPLETE = 100l;

    /**
     * Interval of the HardwareLayer memory monitor thread
     */
     public final static String MEMORY_MONITOR_SLEEP_PROP = "com.ibm.csm.server.hw.HardwareLayer.MemoryMonitor.interval.secs";
     /**
      * 60000 ms is one minute.
      */
     public final static int DEFAULT_MEMORY_MONITOR_SLEEP_MS = 60000;

	/**
	 * Encryption level property and the current encryption level
	 */
	    public final static String ENCRYPTION_LEVEL_PROP = "encryptionLevel" ;
		public final static String CURRENT_ENCRYPTION_LEVEL = "1.0" ;

    
    /*
     * 
     *  This is the section for options that support the refreshable property file.
     * 
     */
    
    private static final String REFRESH_RATE_KEY = "CSMConfiguration.refresh.rate";
    
    /**
     * This is the base name handed to PropertyReader for both the on-disk and the fallback reader.
     */
    private static final String PROPERTY_FILE_NAME = "rmserver";

    /**
     * The four default ports are consecutive, from 9559 to 9562.
     */
    public static final int DEFAULT_GUI_PORT = 9559; 
    
	public static final int DEFAULT_JAVA_PORT = 9560; 
	
	public static final int DEFAULT_HA_PORT = 9561; 
	
	public static final int DEFAULT_AUTH_PORT = 9562; 
	
	public static final String DEFAULT_AUTH_HOST = "localhost"; 
    
    /**
     * SGC style property used for backup command decisions, i.e.
     * should we be using a bitmap
     */
    public static final String SGC_ENABLE_BITMAP_OPTION = "com.ibm.csm.client.CSMClientConfig.ESSBackupCmdFlagOption.ENABLE_BITMAP";

    /**
     * Option that enables dual control
     */
    public static final String DUAL_CONTROL_ENABLED = "csm.server.DualControl.Enabled";
 
	/* =========================== */
	/* Private Attributes */
	/* =========================== */
	private volatile static PropertyReader pReader = null;
    /**
     * This serializes reloading, forced updates and persist, so that pReader and the file are
     * never changed by two threads at once.
     */
    private static Object update_lock = new Object();
    /**
     * Starting at 0 makes the first isTimeUp() call true.
     */
    private static long lastTimeRead = 0L;
    /**
     * 120000 ms is two minutes. This is used until the file supplies a value above
     * MIN_REFRESH_RATE.
     */
    private static long refreshRate = 120000L;
    /**
     * 60000 ms is one minute. A configured rate must be strictly greater than this to be accepted.
     */
    private static final long MIN_REFRESH_RATE = 60000L;
    /**
     * These values take precedence over the file. Hashtable synchronizes each call, but it does
     * not lock together with update_lock.
     */
    private static Hashtable<String, String> overrides = new Hashtable<String,String>();

	/**
	 * This loads the file when the class is first used. A failure leaves pReader null and
	 * lastTimeRead at 0, so every getter returns its default until a later refresh() succeeds.
	 */
	static
    {
        try
        {
            update();            
        }
        catch (Exception e)
        {
          // Boolean.getBoolean reads a JVM system property, not the rmserver file. The stack trace
          // is printed only when that property is "true"; otherwise the load failure is silent.
          if (Boolean.getBoolean("CSMConfiguration.errorToConsole")==true){    
        	  e.printStackTrace();
          }//end if (Boolean.getBoolean("CSMConfiguration.errorToConsole")==true)
        }
    }
    
    /**
     * This runs the nested lock on update_lock, which is safe because Java monitors are reentrant.
     * Any failure reading the on-disk file is logged and replaced by the two-argument reader. That
     * fallback runs outside the lock, and a PropertyException from it propagates to the caller.
     */
    public static PropertyReader getUpdatedCSMProperties() throws PropertyException {
        PropertyReader propReader = null;
        try
        {
            synchronized (update_lock)
            {
                propReader =  new PropertyReader(PROPERTY_FILE_NAME);
            }
        }
        catch (Exception e)
        {
            Log.exception("CSMConfiguration", "getUpdatedCSMProperties()", e);
            // Default to package version
            propReader = new PropertyReader(PROPERTY_FILE_NAME, "properties");
        }
        
        return propReader;
    }		
	
	/**
	 * This is double-checked: the first isTimeUp() avoids taking the lock on every read. The
	 * second, inside the lock, stops threads that queued up behind a reload from reloading again.
	 * If the reload fails, the exception is only logged, and the previous reader stays in place.
	 */
	private static void refresh()
	{   
	    if (isTimeUp())
	    {
	        try
            {
                synchronized (update_lock)
                {
                    if (isTimeUp())
                    {	                        
                        update();
                    }
                }    	            
            }
            catch(PropertyException pe)
            {
                Log.exception("CSMConfiguration", "update", pe);
            }   
	    }    
       
	}
	
    /**
     * This reloads whatever the elapsed time and restarts the refresh interval. On failure, the
     * old reader and timestamp are kept.
     */
    public static void forceUpdate()
    {
        synchronized (update_lock)
        {
            try
            {
                update();
            }
            catch (PropertyException pe)
            {
                Log.exception("CSMConfiguration", "forceUpdate", pe);
            }
        }
    }
	
    /**
     * The caller must hold update_lock; only the static initializer calls this without it. The
     * steps run in order: pReader is swapped first, the timestamp is stamped only after a
     * successful read, and then the refresh rate is taken from the new reader. If
     * getUpdatedCSMProperties throws, pReader and lastTimeRead are left untouched, so the very
     * next read tries again.
     */
    private static void update() throws PropertyException {
        pReader = getUpdatedCSMProperties();
        
        // The timestamp is taken after the read, so the next reload is measured from when this
        // load finished.
        lastTimeRead = System.currentTimeMillis();
        updatedRefreshRate();
    }
	
	/**
	 * Only a value strictly greater than MIN_REFRESH_RATE is taken. For example, "300000" sets a
	 * five-minute interval, while "60000" or "abc" is ignored. A missing key also leaves the rate
	 * as it is. So the rate never falls back to the 120000 default after a larger value has been
	 * loaded once.
	 */
	private static void updatedRefreshRate()
	{
		if (pReader == null)
			return;
		
		String value = pReader.getPropertyValue(REFRESH_RATE_KEY);

		if (value == null)
			return;
		
		value = value.trim();
		
		try
		{
			// On a NumberFormatException, the current refreshRate stays as it is.
			long newValue = Long.parseLong(value);
			if (newValue > MIN_REFRESH_RATE)
			{
				refreshRate = newValue;
			}
		}
		catch(NumberFormatException nfe)
		{
			// Trap the exception, leave old value alone.
		}
	}
	
	private static boolean isTimeUp()
	{
	    // This is a strict comparison in milliseconds. With the default 120000 and lastTimeRead 0,
	    // the first call is always due. After a read, a reload happens only once more than two
	    // minutes have passed.
	    return (System.currentTimeMillis() - lastTimeRead) > refreshRate;
	}
	
	/**
	 * Retrieves a configuration string item
	 * @param name	property identifier
	 * @return	property value
	 */
	public static String get(String name)
	{	    
		// This returns null when the key is absent and there is no override, or when no file has
		// loaded yet.
		return _get(name, null);
	}
	
	/**
	 * Every typed getter goes through here, and the order matters. Overrides are checked first and
	 * return without calling refresh(), so reading an overridden key never triggers a reload of
	 * the file. Hashtable rejects a null key, so a null name throws NullPointerException here.
	 */
	private static String _get(String key, String defaultValue)
	{
        //Look in the set options first
        String override = overrides.get(key);
        if (override != null)
        {
            return override;
        }
        
		// This may block while another thread holds update_lock for a reload or persist.
		refresh();
		
		// pReader is null only while no load has ever succeeded. It is only ever replaced by a
		// newly constructed reader, so once set, it never returns to null.
		if (pReader == null)
			return defaultValue;
		
		return pReader.getPropertyValue(key,defaultValue);	
	}
    
    /**
     * The default is returned when the key is absent or no file has loaded. It is not returned for
     * an empty value.
     */
    public static String get(String name, String valueDefault)
    {        
        return _get(name, valueDefault);
    }
	
	/**
	 * Retrieve a configuration integer item
	 * @param name						property identifier
	 * @param defaultIntValue			value default
	 * @return	property value 			if valid value
	 * 			default int value	 	other wise
	 */
	public static int get(String name, int defaultIntValue)
	{
		try
		{	
			// Get the property value
			String value = _get(name,null);
            
			// Preform checks, return the default if any values are not valid 
			if (value == null)
				return defaultIntValue;
			
			// Trim any whitespace on either side
			value = value.trim();
			
			// The default is returned for anything Integer.parseInt rejects. " 42 " gives 42 after
			// the trim, but "4.2", "" or "3000000000" (beyond int range) give the default.
			return Integer.parseInt(value);
		}
		catch(NumberFormatException nfe)
		{
			// Trap the exception and return the default value
			return defaultIntValue;
		}
	}
	
	/**
	 * Retrieve a configuration integer item
	 * @param key						property identifier
	 * @param defaultIntValue			value default
	 * @param maxValue					the max value 
	 * @return	property value 			if valid value
	 * 			default int value	 	other wise
	 */
	public static int get(String key, int defaultIntValue, int maxValue)
	{
	    // The default is returned for any value above maxValue, not maxValue itself. With a max of
	    // 10, "15" gives the default and "10" gives 10. There is no lower bound, so negative
	    // values pass. The default itself is not checked against maxValue.
	    int value = get(key,defaultIntValue);
	    
	    if (value <= maxValue)
	    {
	        return value;
	    }
        
	    return defaultIntValue;
	        
	}
	
	
	/**
	 * Retrieve a configuration long item
	 * @param name						property identifier
	 * @param defaultLongValue			value default
	 * @return	property value 			if valid value
	 * 			default long value	 	other wise
	 */
	public static long get(String name, long defaultLongValue)
	{	
		// Get the property value
		String value = _get(name,null);
				
		try
		{
			// Preform checks, return the default if any values are not valid 
			if (value == null)
				return defaultLongValue;
			
			// Trim any whitespace on either side
			value = value.trim();
			
			// The same rule applies as for the int getter, within long range. "3000000000" parses
			// here, but "1e9" and "" give the default.
			return Long.parseLong(value);
		}
		catch(NumberFormatException nfe)
		{
			// Trap the exception and return the default value
			return defaultLongValue;
		}
	}
	
	/**
	 * This is true for any value present, including an empty string or an override. Unlike the
	 * typed getters, it does not check whether the value parses.
	 */
	public static boolean isSet(String name)
	{
		String value = _get(name, null);
		
		if (value == null) {return false;} 
		else // it was set to something 
		{ return true; }

	}
	
	/**
	 * Retrieve a configuration integer item
	 * @param name						property identifier
	 * @param defaultIntValue			value default
	 * @return	property value 			if valid value
	 * 			default value		 	other wise
	 */
	public static int forceGet(String name, int defaultIntValue)
	{
	    // This goes through the normal get path. It neither bypasses the overrides nor forces a
	    // reload.
	    return get(name, defaultIntValue);
	}
	
	
	/**
	 * Retrieve a configuration boolean item
	 * @param name						property identifier
	 * @param defaultBooleanValue		value default
	 * @return	property value 			if valid value
	 * 			default value		 	other wise
	 */
	public static boolean get(String name, boolean defaultBooleanValue)
	{	
		// Get the property value
		String value = _get(name,null);
				
		// Preform checks, return the default if any values are not valid 
		if (value == null)
			return defaultBooleanValue;
		
		// Boolean.valueOf gives true only for "true", in any letter case. Any other non-null text,
		// such as "yes", "1" or an empty value, yields false rather than the default.
		return Boolean.valueOf(value.trim());
	}
	
	
	/**
	 * Retrieve a configuration boolean item
	 * @param name						property identifier
	 * @param defaultBoolValue			value default
	 * @return	property value 			if valid value
	 * 			default value		 	other wise
	 */
	public static boolean forceGet(String name, boolean defaultBoolValue)
	{
	    // This is identical to get(String, boolean): there is no forced reload and no bypass of
	    // the overrides.
	    return get(name, defaultBoolValue);
	}
	
	/**
	 * Overrides the property value for the lifetime of this process.
	 * @param key
	 * @param value
	 */
	public static void set(String key, String value)
	{
	    // Overrides last for the life of the process and are never cleared by a reload. Hashtable
	    // throws NullPointerException for a null key or value, so a key cannot be unset through
	    // this method.
	    overrides.put(key, value);
	}
	
    /**
     * This stores the text "true" or "false", which get(String, boolean) reads back unchanged.
     */
    public static void set(String key, boolean value)
    {
        set(key,Boolean.toString(value));
    }
	
	/**
	 * Sets the property permanently within CSM to disk. 
	 * @param name
	 * @param value
	 */
	public static void persist(String name, String value)
	{
        // The charset is chosen outside the lock because it depends only on the platform. z/OS
        // writes the file with PropertiesUtility.ZOS_CHARSET, and every other system uses
        // PropertiesUtility.DEFAULT_CHARSET.
        Charset charset;
        if (SystemUtils.isZOS())
        {
            charset = PropertiesUtility.ZOS_CHARSET;
        }
        else
        {
            charset = PropertiesUtility.DEFAULT_CHARSET;
        }

	    // The in-memory reader, the override and the file write are done under one lock, so a
	    // concurrent reload cannot slip in between them. The value also goes into overrides, so it
	    // wins over whatever a later reload reads from the file.
	    synchronized (update_lock)
        {
            // Set the property in memory
            if (pReader != null)
            {
                pReader.setPropertyValue(name, value);
            }

            // Set the property
            set(name, value);

            try
            {
                // This writes to the same file the current reader was loaded from. A write failure
                // is only logged: the in-memory value and the override stay set for the rest of
                // the process.
                if (pReader != null)
                {
                    PropertiesUtility.setProperty(name, value, pReader.getPropertyFile(), charset);
                }
            }
            catch (Exception e)
            {
                // This is logged under the method name "set", not "persist".
                Log.exception(className, "set", e);
            }
        }
	}
    

}
