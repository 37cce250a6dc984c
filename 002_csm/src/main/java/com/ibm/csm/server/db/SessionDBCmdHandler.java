/*
 * Builds SQL statements against the REPMGR tables (CSMPROPERTIES, SESSION1, SNMP_MGRS, SEQUENCE,
 * SITELOCATIONS) and runs them through the inherited update methods. Most caller values go in as
 * '?' placeholders with a matching parameter array, while ints, booleans and fixed constants are
 * written straight into the SQL text. Property settings have a set order: a row is inserted once
 * under its PROP_NAME, then changed by UPDATE statements that match on that name. The static redo
 * methods read the stored value and write it back, using a handler they create and always close
 * themselves. The many public constants name the tables, columns and stored values that these
 * statements and their callers rely on.
 */
package com.ibm.csm.server.db;
import java.util.ArrayList;
import java.util.List;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.ECLog;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import com.ibm.csm.common.RMUtil;
import java.util.Date;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import java.util.Locale;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.util.EncodingUtils;
import java.sql.Blob;
import java.util.Collection;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.policy.Sequence;
import java.util.Enumeration;
import java.util.Hashtable;
import java.sql.Connection;
import com.ibm.csm.server.db.exception.UnsupportedDatabaseException;
import java.util.LinkedHashSet;
import java.util.Set;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.common.results.query.SystemRole;
import com.ibm.csm.server.db.objects.AsyncSourceInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.SessionSiteLocation;
import com.ibm.csm.server.db.objects.SiteLocation;
import java.util.HashSet;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.results.query.SessionVolumeSequenceInfo;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.server.session.notification.AlertAddressAndCategory;
import com.ibm.csm.server.session.schedule.ScheduledTask;
import java.io.IOException;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.events.TaskActionDCEvent;
import com.ibm.csm.common.results.query.BackupInfo;
import com.ibm.csm.common.results.query.BackupResult;
import com.ibm.csm.common.results.query.BackupVolume;
import com.ibm.csm.common.schedule.ScheduledActionOptionFactory;
import com.ibm.csm.common.schedule.TaskScheduleFactory;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.LogDB;
import com.ibm.csm.common.events.DualControlEvent;
import com.ibm.csm.server.CSMConfiguration;

/**
 * Adds no instance state of its own; every field is a static final String. Statement execution,
 * findPropertySetting, updateDriverCGInfo and close come from DBCmdHandler.
 */
public class SessionDBCmdHandler extends DBCmdHandler {
    /** The name of this class */
    public static final String CLASSNAME = SessionDBCmdHandler.class.getName();

    /**
     * In a SQL LIKE pattern, '%' matches any run of characters, including none.
     */
    public static final String WILDCARD = "%";

    // General heartbeat constants for REPMGR.CSMPROPERTIES table
    public static final String HEARTBEAT_SETTING = "heartbeat";

    /**
     * Stored under HEARTBEAT_SETTING when enabled; updateHeartbeatSetting and
     * insertHeartbeatSetting map true to this value.
     */
    public static final String HEARTBEAT_ON = "on";

    /**
     * Stored under HEARTBEAT_SETTING when the boolean argument is false.
     */
    public static final String HEARTBEAT_OFF = "off";

    // Constants for PST copier setting
    public static final String PST_COPIER_SETTING = "pst_copier";

    /**
     * Written under PST_COPIER_SETTING by disablePSTCopier. That call leaves the PST_COPIER_MODE
     * row unchanged.
     */
    public static final String PST_COPIER_DISABLED = "disabled";

    /**
     * Written under PST_COPIER_SETTING by enablePSTCopier before the mode row is updated.
     */
    public static final String PST_COPIER_ENABLED = "enabled";

    /**
     * A separate CSMPROPERTIES row from PST_COPIER_SETTING, so the on/off state and the mode are
     * stored and updated independently.
     */
    public static final String PST_COPIER_MODE = "pst_mode";

    /**
     * enablePSTCopier passes its mode argument through unchecked, so nothing here forces the
     * stored mode to be this value or PST_COPIER_MANUAL.
     */
    public static final String PST_COPIER_AUTO = "auto";

    public static final String PST_COPIER_MANUAL = "manual";

    // Constants for dual_control setting
    public static final String DUAL_CONTROL_SETTING = "dual_control";

    /**
     * Value meant for the DUAL_CONTROL_SETTING row; no method here writes it.
     */
    public static final String SETTING_DISABLED = "disabled";

    public static final String SETTING_ENABLED = "enabled";

    // CSMProperties table fields
    public static final String FIELD_CSM_PROPERTIES_PROPNAME = "PROP_NAME";

    /**
     * Holds the value as text, so booleans such as heartbeat are stored as the
     * HEARTBEAT_ON/HEARTBEAT_OFF strings.
     */
    public static final String FIELD_CSM_PROPERTIES_PROPVALUE = "PROP_VALUE";

    // General columns in REPMGR.SESSION1 table
    public static final String FIELD_SESSION_SESSIONNAME = "SESSIONNAME";

    /**
     * insertSession binds a CopyRules object, not a string, to this column.
     */
    public static final String FIELD_SESSION_COPYRULES = "COPYRULES";

    public static final String FIELD_SESSION_CMDBEINGPROCESSED = "CMDBEINGPROCESSED";

    public static final String FIELD_SESSION_STATE = "STATE";

    public static final String FIELD_SESSION_DESCRIPTION = "DESCRIPTION";

    public static final String FIELD_SESSION_PRODUCTIONROLE = "PRODUCTIONROLE";

    /**
     * insertSession always writes the literal 0 here for a new session.
     */
    public static final String FIELD_SESSION_NUMACTIVEDRIVERS = "NUMACTIVEDRIVERS";

    /**
     * insertSession also writes the literal 0 here.
     */
    public static final String FIELD_SESSION_INUSE = "INUSE";

    public static final String FIELD_SESSION_INGENERATE = "INGENERATE";

    /**
     * Not in insertSession's column list, so a new row gets whatever the table assigns to omitted
     * columns.
     */
    public static final String FIELD_SESSION_GROUPNAME = "GROUPNAME";

    // General columns in the driver table
    public static final String FIELD_DRIVER_DRIVERID = "DRIVERID";

    public static final String FIELD_DRIVER_TYPE1 = "TYPE1";

    public static final String FIELD_DRIVER_ISSHADOWING = "ISSHADOWING";

    public static final String FIELD_DRIVER_CONTROLCLASS = "CONTROLCLASS";

    public static final String FIELD_DRIVER_NUMBEROFPAIRS = "NUMBEROFPAIRS";

    public static final String FIELD_DRIVER_CGINFO = "CGINFO";

    public static final String FIELD_DRIVER_SEQUENCENAME = "SEQUENCENAME";

    public static final String FIELD_DRIVER_SESSIONNAME = "SESSIONNAME";

    public static final String FIELD_DRIVER_ISDEFINED = "ISDEFINED";

    public static final String FIELD_DRIVER_TIMESTAMP1 = "TIMESTAMP1";

    public static final String FIELD_DRIVER_INUSE = "INUSE";

    public static final String FIELD_DRIVER_HWCONSISTENCYGROUPNAME = "HWCONSISTENCYGROUPNAME";

    public static final String FIELD_DRIVER_SECONDARYCGNAME = "SECONDARYCGNAME";

    public static final String FIELD_DRIVER_ISNEW = "ISNEW";

    // General columns in the pair table
    public static final String FIELD_PAIR_SOURCEID = "SOURCEID";

    public static final String FIELD_PAIR_TARGETID = "TARGETID";

    public static final String FIELD_PAIR_STATE1 = "STATE1";

    public static final String FIELD_PAIR_DRIVERID = "DRIVERID";

    public static final String FIELD_PAIR_PENDINGSTATE = "PENDINGSTATE";

    public static final String FIELD_PAIR_SESSIONNAME = "SESSIONNAME";

    public static final String FIELD_PAIR_SEQUENCENAME = "SEQUENCENAME";

    public static final String FIELD_PAIR_ISNEW = "ISNEW";

    public static final String FIELD_PAIR_TIMESTAMP1 = "TIMESTAMP1";

    public static final String FIELD_PAIR_ISSHADOWING = "ISSHADOWING";

    public static final String FIELD_PAIR_ISCONSISTENT = "ISCONSISTENT";

    public static final String FIELD_PAIR_LASTRESULTTYPE = "LASTRESULTTYPE";

    public static final String FIELD_PAIR_LASTRESULTMSGKEY = "LASTRESULTMSGKEY";

    public static final String FIELD_PAIR_LASTRESULTINSERTS = "LASTRESULTINSERTS";

    public static final String FIELD_PAIR_LASTRESULTTIME = "LASTRESULTTIME";

    public static final String FIELD_PAIR_PENDINGREASONCODE = "PENDINGREASONCODE";

    public static final String FIELD_PAIR_ISINHWCONSISTENCYGROUP = "ISINHWCONSISTENCYGROUP";

    public static final String FIELD_PAIR_DIRECTION = "DIRECTION";

    public static final String FIELD_PAIR_COPYSETID = "COPYSETID";

    public static final String FIELD_PAIR_SOURCE_NICKNAME = "SOURCENICKNAME";

    public static final String FIELD_PAIR_TARGET_NICKNAME = "TARGETNICKNAME";

    public static final String FIELD_PAIR_SOURCE_KEY = "SOURCEKEY";

    public static final String FIELD_PAIR_TARGET_KEY = "TARGETKEY";

    // General columns in the copy set table
    public static final String FIELD_COPYSET_COPYSETID = "COPYSETID";

    public static final String FIELD_COPYSET_CONSISTENCYLEVEL = "CONSISTENCYLEVEL";

    public static final String FIELD_COPYSET_SESSIONNAME = "SESSIONNAME";

    public static final String FIELD_COPYSET_INGAME = "INGAME";

    public static final String FIELD_COPYSET_ISVALID = "ISVALID";

    public static final String FIELD_COPYSET_ISVERIFIED = "ISVERIFIED";

    // General column in REPMGR.SEQUENCE table
    public static final String FIELD_SEQUENCE_SEQUENCENAME = "SEQUENCENAME";

    public static final String FIELD_SEQUENCE_SESSIONNAME = "SESSIONNAME";

    public static final String FIELD_SEQUENCE_DIRECTION = "DIRECTION";

    public static final String FIELD_SEQUENCE_IOSSTATE = "IOSSTATE";

    public static final String FIELD_SEQUENCE_COPYTYPE = "COPYTYPE";

    /**
     * The constant name says CGNAME, but the column it names is USERDEFINEDCGNAME.
     */
    public static final String FIELD_SEQUENCE_CGNAME = "USERDEFINEDCGNAME";

    public static final String FIELD_SEQUENCE_GCMODEONLY = "GCMODEONLY";

    public static final String FIELD_SEQUENCE_GMLEGSUSPENDED = "GMLEGSUSPENDED";

    public static final String FIELD_SEQUENCE_PREVENTFLASH = "PREVENTFLASH";

    // General columns in the point table
    public static final String FIELD_POINT_POINTID = "POINTID";

    public static final String FIELD_POINT_POINTNUMBER = "POINTNUMBER";

    public static final String FIELD_POINT_SESSIONID = "SESSIONID";

    public static final String FIELD_POINT_COPYSETID = "COPYSETID";

    // General columns for REPMGR.SNMP_MGRS table
    public static final String FIELD_SNMP_MGRS_MGRNAME = "MGRNAME";

    public static final String FIELD_SNMP_MGRS_PORT = "PORT";

    // General column in REPMGR.SITELOCATIONS table
    public static final String FIELD_SITELOCATION_LOCATIONID = "SITELOCATIONID";

    public static final String FIELD_SITELOCATION_SESSIONNAME = "SESSIONNAME";

    public static final String FIELD_SITELOCATION_SITENAME = "SITENAME";

    public static final String FIELD_SITELOCATION_LOCATIONNAME = "LOCATIONNAME";

    // SMTP properties table
    public static final String TABLE_SMTP_PROPERTIES = "REPMGR.SMTP_PROPERTIES";

    public static final String FIELD_SMTP_PROPNAME = "PROP_NAME";

    public static final String FIELD_SMTP_PROPVALUE = "PROP_VALUE";

    public static final String KEY_SMTP_ADDRESS = "ADDRESS";

    public static final String KEY_SMTP_PORT = "PORT";

    public static final String KEY_SMTP_REPLYTO = "REPLYTO";

    // Alert addresses table
    public static final String TABLE_ALERT_ADDRESSES = "REPMGR.ALERT_ADDRESSES";

    public static final String FIELD_ALERT_ADDRESSES = "ADDRESS";

    public static final String FIELD_ALERT_CATEGORY = "CATEGORY";

    // Scheduled task table
    public static final String TABLE_SCHEDULEDTASK = "REPMGR.SCHEDULEDTASK";

    public static final String FIELD_SCHEDULEDTASK_ID = "ID";

    public static final String FIELD_SCHEDULEDTASK_NAME = "NAME";

    public static final String FIELD_SCHEDULEDTASK_DESCRIPTION = "DESCRIPTION";

    public static final String FIELD_SCHEDULEDTASK_SCHEDULE = "SCHEDULE";

    public static final String FIELD_SCHEDULEDTASK_LASTRUN = "LASTRUN";

    /**
     * The constant name says NEXTTIME, but the column it names is NEXTRUN.
     */
    public static final String FIELD_SCHEDULEDTASK_NEXTTIME = "NEXTRUN";

    public static final String FIELD_SCHEDULEDTASK_TAKELOG = "TAKELOG";

    public static final String FIELD_SCHEDULEDTASK_ENABLED = "ENABLED";

    public static final String FIELD_SCHEDULEDTASK_OFFSET = "OFFSET";

    public static final String FIELD_SCHEDULEDTASK_PENDINGAPPROVAL = "PENDINGAPPROVAL";

    public static final String FIELD_SCHEDULEDTASK_RUNTASKONSUCCESS = "RUNTASKONSUCCESS";

    public static final String FIELD_SCHEDULEDTASK_RUNTASKONFAILURE = "RUNTASKONFAILURE";

    // Scheduled action table
    public static final String TABLE_SCHEDULEDACTION = "REPMGR.SCHEDULEDACTION";

    public static final String FIELD_SCHEDULEDACTION_TASKID = "TASKID";

    public static final String FIELD_SCHEDULEDACTION_SEQUENCE = "SEQUENCE";

    public static final String FIELD_SCHEDULEDACTION_SESSION = "SESSION";

    public static final String FIELD_SCHEDULEDACTION_TYPE = "TYPE";

    public static final String FIELD_SCHEDULEDACTION_OPTIONS = "OPTIONS";

    // Backup info table
    public static final String TABLE_BACKUPINFO = "REPMGR.BACKUPINFO";

    public static final String FIELD_BACKUPINFO_SESSION = "SESSION";

    /**
     * The constant name says SEQUENCE, but the column it names is BACKUPSEQUENCE.
     */
    public static final String FIELD_BACKUPINFO_SEQUENCE = "BACKUPSEQUENCE";

    public static final String FIELD_BACKUPINFO_RECOVERYSEQUENCE = "RECOVERYSEQUENCE";

    public static final String FIELD_BACKUPINFO_LASTBACKUPID = "LASTBACKUPID";

    public static final String FIELD_BACKUPINFO_LASTBACKUPTIME = "LASTBACKUPTIME";

    public static final String FIELD_BACKUPINFO_LASTRECOVEREDBACKUP = "LASTRECOVEREDBACKUP";

    public static final String FIELD_BACKUPINFO_LASTRECOVEREDBACKUPID = "LASTRECOVEREDBACKUPID";

    public static final String FIELD_BACKUPINFO_SCHEDULEDTASKID = "SCHEDULEDTASKID";

    // Backup result table
    public static final String TABLE_BACKUPRESULT = "REPMGR.BACKUPRESULT";

    public static final String FIELD_BACKUPRESULT_BACKUPID = "BACKUPID";

    public static final String FIELD_BACKUPRESULT_BACKUPTIME = "BACKUPTIME";

    public static final String FIELD_BACKUPRESULT_LASTRESULTMSGKEY = "LASTRESULTMSGKEY";

    public static final String FIELD_BACKUPRESULT_LASTRESULTINSERTS = "LASTRESULTINSERTS";

    public static final String FIELD_BACKUPRESULT_LASTRESULTTIME = "LASTRESULTTIME";

    public static final String FIELD_BACKUPRESULT_ALLVOLSBACKEDUP = "ALLVOLSBACKEDUP";

    // Backup volume table
    public static final String TABLE_BACKUPVOLUME = "REPMGR.BACKUPVOLUME";

    public static final String FIELD_BACKUPVOLUME_BACKUPID = "BACKUPID";

    public static final String FIELD_BACKUPVOLUME_VOLID = "VOLID";

    public static final String FIELD_BACKUPVOLUME_LASTRESULTMSGKEY = "LASTRESULTMSGKEY";

    public static final String FIELD_BACKUPVOLUME_LASTRESULTINSERTS = "LASTRESULTINSERTS";

    public static final String FIELD_BACKUPVOLUME_LASTRESULTTIME = "LASTRESULTTIME";

    public static final String FIELD_BACKUPVOLUME_CHECKINSUCCESS = "CHECKINSUCCESS";

    // Dual control event table
    public static final String TABLE_DCEVENT = "REPMGR.DCEVENT";

    public static final String FIELD_DCEVENT_ID = "ID";

    public static final String FIELD_DCEVENT_TYPE = "TYPE";

    public static final String FIELD_DCEVENT_REQ_USER = "REQ_USER";

    public static final String FIELD_DCEVENT_TIMESTAMP = "TIMESTAMP";

    /**
     * Adds a new CSM Server version to the database.
     * 
     * @param serverVersion
     *            The version of the CSM Server.
     * @throws CSMDBException
     */
    public void insertCSMServerVersion(String serverVersion) throws CSMDBException {
        // Writes the property name 'CSM_SERVER_VERSION' into the SQL as a fixed literal and binds
        // only the version. The statement is an INSERT, so it adds a new row rather than changing
        // an existing one.
        StringBuffer insert = new StringBuffer();

        insert.append("INSERT INTO REPMGR.CSMPROPERTIES (");
        insert.append(FIELD_CSM_PROPERTIES_PROPNAME).append(", ");
        insert.append(FIELD_CSM_PROPERTIES_PROPVALUE).append(") values('");
        insert.append("CSM_SERVER_VERSION").append("', ");
        insert.append("? ");
        insert.append(")");

        String iStr = insert.toString();
        RMLog.log.debug(this, "insertCSMServerVersion", iStr);
        // Uses the two-argument update, which passes no explicit third flag, unlike the calls in
        // insertSnmpManager and updatePropertySetting.
        update(iStr, new Object[] { serverVersion });
    }

    /**
     * Adds a new heart beat setting to the database.
     * 
     * @param enableHB
     *            true if hb is on, false if hb is off
     * @throws CSMDBException
     */
    public void insertHeartbeatSetting(boolean enableHB) throws CSMDBException {
        // Maps true to "on" and false to "off". No null case is possible because the parameter is
        // a primitive boolean.
        String strValue = (enableHB ? HEARTBEAT_ON : HEARTBEAT_OFF);

        StringBuffer insert = new StringBuffer();

        insert.append("INSERT INTO REPMGR.CSMPROPERTIES (");
        insert.append(FIELD_CSM_PROPERTIES_PROPNAME).append(", ");
        insert.append(FIELD_CSM_PROPERTIES_PROPVALUE).append(") values('");
        // Both name and value are embedded as quoted literals because they can only be these
        // constants. For example, true gives "INSERT INTO REPMGR.CSMPROPERTIES (PROP_NAME,
        // PROP_VALUE) values('heartbeat', 'on' )".
        insert.append(HEARTBEAT_SETTING).append("', '");
        insert.append(strValue).append("' ");
        insert.append(")");

        String iStr = insert.toString();
        RMLog.log.debug(this, "insertHeartbeatSetting", iStr);
        // The statement has no placeholders, so the single-argument update is used with no
        // parameter array.
        update(iStr);
    }

    /**
     * Method to insert property settings into REPMGR.CSMPROPERTIES table. Used
     * by CSM to insert all property settings like heartbeat etc.
     * 
     * @param propertyName
     *            property name
     * @param propertyValue
     *            property value
     * @throws CSMDBException
     */
    public void insertPropertySetting(String propertyName, String propertyValue) throws CSMDBException {
        // A null or empty name, or a null value, returns quietly with no row written and no
        // exception. An empty value "" is still inserted. Unlike updatePropertySetting, a
        // whitespace-only name such as "  " is not trimmed, so it passes this check.
        if (propertyName == null || propertyName.equals("") || propertyValue == null) {
            return;
        }

        StringBuffer insert = new StringBuffer();

        insert.append("INSERT INTO REPMGR.CSMPROPERTIES (");
        insert.append(FIELD_CSM_PROPERTIES_PROPNAME).append(", ");
        insert.append(FIELD_CSM_PROPERTIES_PROPVALUE).append(") values(");
        insert.append("?, ");
        insert.append("? ");
        insert.append(")");

        String iStr = insert.toString();
        RMLog.log.debug(this, "insertPropertySetting", iStr);
        // Passes false as the third flag, the opposite of the property updates made through
        // updateHeartbeatSetting, the PST copier methods and redoPropertySetting.
        update(iStr, new Object[] { propertyName, propertyValue }, false); // don't send to HA
    }

    /**
     * Adds a new CSM Session to the database with specified values.
     * 
     * @param sessionName
     *            The name of the session to add.
     * @param copyRules
     *            The copy rules specifying the policy to be used within the
     *            session.
     * @param cmdBeingProcessed
     *            The command being processed when the session is inserted into
     *            the database.
     * @param state
     *            The state of the session when added to the database.
     * @param description
     *            The description of the replication session.
     * @param inGenerate
     *            Whether or not creating the session is part of a generate.
     * @param productionRole
     *            The production role of the replication session.
     * @throws CSMDBException
     */
    public void insertSession(String sessionName, CopyRules copyRules,
            String cmdBeingProcessed, String state, String description,
            String inGenerate, String productionRole) throws CSMDBException {
        // Builds the column list and a params list in step, so the Nth '?' in the SQL always binds
        // params[N-1].
        StringBuffer insert = new StringBuffer();
        insert.append("INSERT INTO REPMGR.SESSION1 (");
        insert.append(FIELD_SESSION_SESSIONNAME).append(", ");
        insert.append(FIELD_SESSION_COPYRULES).append(", ");
        insert.append(FIELD_SESSION_CMDBEINGPROCESSED).append(", ");
        insert.append(FIELD_SESSION_STATE).append(", ");
        insert.append(FIELD_SESSION_DESCRIPTION).append(", ");
        insert.append(FIELD_SESSION_NUMACTIVEDRIVERS).append(", ");
        insert.append(FIELD_SESSION_INUSE).append(", ");
        insert.append(FIELD_SESSION_INGENERATE).append(", ");
        insert.append(FIELD_SESSION_PRODUCTIONROLE).append(") values(");
        // Every '?' appended below must add exactly one entry here, in the same order; otherwise
        // the values bind to the wrong columns.
        List<Object> params = new ArrayList<Object>();
        insert.append(" ?").append(", ");
        insert.append("?").append(", ");
        insert.append("?").append(", ");
        insert.append("?").append(", ");
        params.add(sessionName);
        params.add(copyRules);
        params.add(cmdBeingProcessed);
        params.add(state);
        // A null description is written as the SQL literal NULL instead of a bound null, so no
        // placeholder or param is added and the list stays aligned.
        if (description != null) {
            insert.append(" ? ");
            params.add(description);
        } else {
            insert.append("NULL");
        }
        // NUMACTIVEDRIVERS starts at the literal 0.
        insert.append(", ").append(" 0");
        // Writes the literal 0 for INUSE, then a placeholder for INGENERATE. Example with
        // description null and productionRole "R": the values part is "( ?, ?, ?, ?, NULL,  0, 0,
        // ?, ?)" with params [sessionName, copyRules, cmdBeingProcessed, state, inGenerate, "R"],
        // giving six placeholders for six params.
        insert.append(", 0, ?, ");
        params.add(inGenerate);
        // Handled like description: a null role becomes the NULL literal rather than a bound
        // parameter.
        if (productionRole != null) {
            insert.append("?");
            params.add(productionRole);
        } else {
            insert.append("NULL");
        }
        insert.append(")");

        String iStr = insert.toString();
        RMLog.log.debug(this, "insertSession", iStr);
        // The list order must match the placeholder order built above.
        update(iStr, params.toArray());
    }

    /**
     * Adds a new SNMP manager to the database with specified values.
     * 
     * @param mgrName
     *            The hostname of the SNMP manager
     * @param port
     *            The port number of the SNMP manager
     * @throws CSMDBException
     */
    public void insertSnmpManager(String mgrName, int port) throws CSMDBException {
        // Only the manager name is bound. The int port is written into the text, so port 162 gives
        // "values(?, 162 )".
        StringBuffer insert = new StringBuffer();
        insert.append("INSERT INTO REPMGR.SNMP_MGRS (");
        insert.append(FIELD_SNMP_MGRS_MGRNAME).append(", ");
        insert.append(FIELD_SNMP_MGRS_PORT).append(") values(");
        insert.append("?, ");
        insert.append(port);
        insert.append(" )");

        String iStr = insert.toString();
        RMLog.log.debug(this, "insertSnmpManager", iStr);
        // Passes true as the third flag, unlike insertSession and insertSequence, which use the
        // two-argument update.
        update(iStr, new Object[] { mgrName }, true);
    }

    /**
     * Adds a new sequence to the session in the database with the specified
     * direction.
     * 
     * @param sessionName
     *            The name of the session to which the sequence is to be added.
     * @param sequenceName
     *            The name of the sequence being added to the session.
     * @param direction
     *            The direction of the sequence.
     * @throws CSMDBException
     */
    public void insertSequence(String sessionName, String sequenceName,
            boolean direction) throws CSMDBException {
        /*
         * Convert direction from boolean to integer mapping true to 1 and false
         * to 0.
         */
        int intDirection = (direction ? 1 : 0);

        // Column order is session, sequence, direction, and the parameter array below follows the
        // same order for the two placeholders.
        StringBuffer insert = new StringBuffer();
        insert.append("INSERT INTO REPMGR.SEQUENCE (");
        insert.append(FIELD_SEQUENCE_SESSIONNAME).append(", ");
        insert.append(FIELD_SEQUENCE_SEQUENCENAME).append(", ");
        insert.append(FIELD_SEQUENCE_DIRECTION).append(") values( ");
        insert.append(" ? ").append(", ");
        insert.append("?").append(", ");
        // Writes the 1/0 int straight into the SQL, so the statement has only two placeholders.
        insert.append(intDirection).append(")");

        String iStr = insert.toString();
        RMLog.log.debug(this, "insertSequence", iStr);
        update(iStr, new Object[] { sessionName, sequenceName });
    }

    /**
     * Adds a new site location to the session with the specified values.
     * 
     * @param sessionName
     *            Name of the session
     * @param siteName
     *            The name of the site being added.
     * @param locationID
     *            The location ID of the site.
     * @throws CSMDBException
     */
    public void insertSiteLocation(final String sessionName, final String siteName,
            final int locationID) throws CSMDBException {
        // The int locationID is written into the SQL text, while the session and site names are
        // bound in column order.
        StringBuffer insert = new StringBuffer();
        insert.append("INSERT INTO REPMGR.SITELOCATIONS (");
        insert.append(FIELD_SITELOCATION_SESSIONNAME).append(", ");
        insert.append(FIELD_SITELOCATION_SITENAME).append(", ");
        insert.append(FIELD_SITELOCATION_LOCATIONID).append(") values( ");
        insert.append(" ? ").append(", ?, ");
        insert.append(locationID).append(")");

        final String iStr = insert.toString();
        RMLog.log.debug(this, "insertSiteLocation", iStr);
        update(iStr, new Object[] { sessionName, siteName });
    }

    /**
     * Deletes a sequence from the replication session from the database.
     * 
     * @param sessionName
     *            The name of the session to which the sequence belongs.
     * @param sequenceName
     *            The name of the sequence being removed from the session.
     * @throws CSMDBException
     */
    public void deleteSequence(final String sessionName, final String sequenceName)
            throws CSMDBException {
        // Matches on both session and sequence name, so a sequence with the same name in another
        // session is left untouched.
        StringBuffer remove = new StringBuffer();
        remove.append("DELETE FROM REPMGR.SEQUENCE WHERE ");
        remove.append(FIELD_SEQUENCE_SESSIONNAME).append("=").append(" ? ");
        remove.append(" AND ").append(FIELD_SEQUENCE_SEQUENCENAME).append(
                " = ?");

        // Unlike the insert methods, this one does not log the statement before running it.
        update(remove.toString(), new Object[] { sessionName, sequenceName });
    }

    /**
     * Turns the heartbeat on or off globally.
     * 
     * @param enableHB
     *            boolean Value true to enable heart beat.
     * @throws CSMDBException
     */
    public void updateHeartbeatSetting(boolean enableHB) throws CSMDBException {
        // This is an UPDATE, so it changes only an existing heartbeat row; insertHeartbeatSetting
        // must have created that row or no row is affected.
        String strValue = (enableHB ? HEARTBEAT_ON : HEARTBEAT_OFF);
        updatePropertySetting(HEARTBEAT_SETTING, strValue, true);
    }

    /**
     * Enable PST copying
     * 
     * @param mode
     *            String indicating the mode; either 'auto' or 'manual'
     * @throws CSMDBException
     */
    public void enablePSTCopier(String mode) throws CSMDBException {
        // To enable the service we need to register the running state and mode
        updatePropertySetting(PST_COPIER_SETTING, PST_COPIER_ENABLED, true);
        // Runs after the state update. If the state update throws, the mode is never written. If
        // mode is null, updatePropertySetting returns without writing, so only the enabled state
        // changes.
        updatePropertySetting(PST_COPIER_MODE, mode, true);
    }

    /**
     * Disable PST copying
     * 
     * @throws CSMDBException
     */
    public void disablePSTCopier() throws CSMDBException {
        // Changes only the on/off row; the last PST_COPIER_MODE value stays stored.
        updatePropertySetting(PST_COPIER_SETTING, PST_COPIER_DISABLED, true);
    }

    /**
     * Redoes the current property 'PST_COPIER_SETTING' setting by reading the
     * setting from the REPMGR.CSMPROPERTIES table and issues the update
     * statement.
     */
    public static boolean redoPSTCopierSetting() {
        // Delegates to redoPropertySetting and returns its result: false if the row is missing or
        // the update fails.
        return redoPropertySetting(PST_COPIER_SETTING);
    }

    /**
     * Redoes the current property 'HEARTBEAT_SETTING' setting by reading the
     * setting from the REPMGR.CSMPROPERTIES table and issues the update
     * statement.
     */
    public static boolean redoHeartbeatSetting() {
        // Same as redoPSTCopierSetting, but for the heartbeat row.
        return redoPropertySetting(HEARTBEAT_SETTING);
    }

    /**
     * Redoes the passed property setting by reading the setting from the
     * REPMGR.CSMPROPERTIES table and issues the update statement.
     * @param key The key for the entry in the REPMGR.CSMPROPERTIES table.
     * 
     * @return boolean indicating result of operation. If true then 'value'
     *  was found and statement issued; If false then 'value' was not found 
     *  from the table and no redo issued successfully
     */
    public static boolean redoPropertySetting(String key) {
        // Reads the stored value and writes it back unchanged with the third flag set to true.
        // Failures are logged, not thrown, so callers only see the boolean result.
        String METHOD = "redoPropertySetting";
        String value = null;
        // Called before the try block, so an unchecked exception from this lookup propagates
        // without being logged and no handler has been created yet.
        value = findPropertySetting(key);

        // A fresh handler is created even when value is null, so the finally block below always
        // has something to close.
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            if (value != null) {
                db.updatePropertySetting(key, value, true);
                return true;
            } else {
                ECLog.log.error(CLASSNAME, METHOD, 
                        new StringBuffer("The setting was not found in the REPMGR.CSMPROPERTIES table for the key: ")
                            .append(key).toString());
            }
        } catch (Exception ex) {
            // Catches any Exception, logs it, and falls through to return false.
            ECLog.log.exception(CLASSNAME, METHOD, ex);
        } finally {
            // Runs on every path, including the early return true, so the handler is always
            // closed. A close failure is only logged to RMLog and does not change the result.
            try {
                db.close();
            } catch (CSMDBException ex) {
                RMLog.log.exception(CLASSNAME, METHOD + ":close", ex);
            }
        }

        // Reached when the value was missing or the update threw; true is returned only after a
        // successful update.
        return false;
    }

    /**
     * Updates a CSM property setting table entry to have the value passed.
     * 
     * @param propertyName
     *            Name of the property setting.
     * @param propertyValue
     *            Value of the property setting.
     * 
     * @throws CSMDBException
     */
    public void updatePropertySetting(String propertyName, String propertyValue)
            throws CSMDBException {
        // Defaults the third flag to false; callers that need it set, such as the heartbeat and
        // PST methods, call the three-argument form directly.
        updatePropertySetting(propertyName, propertyValue, false);
    }

    /**
     * Updates a CSM property setting table entry to have the value passed.
     * 
     * @param propertyName
     *            Name of the property setting.
     * @param propertyValue
     *            Value of the property setting.
     * @param doHA
     *            Indicates whether need to do an HA update
     * 
     * @throws CSMDBException
     */
    public void updatePropertySetting(String propertyName, String propertyValue,
            boolean doHA) throws CSMDBException {
        // Returns quietly on a null name, a name that is blank after trim, or a null value. An
        // empty value "" is still written.
        if (propertyName == null || propertyName.trim().length() == 0 || propertyValue == null) {
            return;
        }

        StringBuffer insert = new StringBuffer();
        // Although the buffer is named insert, it builds an UPDATE with the value placeholder
        // first and the name placeholder second.
        insert.append("UPDATE REPMGR.CSMPROPERTIES SET ").append(
                FIELD_CSM_PROPERTIES_PROPVALUE).append(" = ?");
        insert.append(" WHERE ").append(
                FIELD_CSM_PROPERTIES_PROPNAME).append(" = ?");

        String iStr = insert.toString();
        RMLog.log.debug(this, "updatePropertySetting", iStr);
        // The parameter array follows placeholder order, so ("pst_mode", "auto") binds ["auto",
        // "pst_mode"] to "UPDATE REPMGR.CSMPROPERTIES SET PROP_VALUE = ? WHERE PROP_NAME = ?".
        update(iStr, new Object[] { propertyValue, propertyName }, doHA);
    }

    /**
     * Update the driver control table in the database, updates important information to
     * the database that is needed to rebuild the situation.
     * 
     * @param driver
     *            driver control object.
     * 
     * @throws CSMDBException
     */
    public void updateDriverControl(DriverControl driver) throws CSMDBException {
        // Takes the driver, session and sequence names from the driver itself and passes the
        // object along, so a null driver fails at getDriverName before any database work.
        this.updateDriverCGInfo(driver.getDriverName(), driver.getSessionName(),
                driver, driver.getSequenceName());
    }

  /**
   * Updates the consistency group information of a driver of a session.
   * 
   * @param driverID
   *        the driver ID
   * @param sessionName
   *        the name of the session
   * @param cgInfo
   *        DriverControl containing information needed for consistency group support
   * @param sequenceName
   *        the name of the sequence
   * @throws CSMDBException
   */
  public void updateDriverCGInfo(String driverID,
                                 String sessionName,
                                 DriverControl cgInfo,
                                 String sequenceName) throws CSMDBException {

    // Traces the three key values before any SQL is built, so a failing call can be matched to its
    // row in the log.
    RMLog.log.trace(this,
                    "updateDriverCGInfo",
                    "driver: " + driverID + " sessionName: " + sessionName + " sequenceName: " + sequenceName);

    // Build the SQL statement
    StringBuffer update = new StringBuffer("UPDATE REPMGR.DRIVER ");
    // Values are bound by position, so the array passed to update below must keep this order:
    // CGINFO value first, then SESSIONNAME, DRIVERID and SEQUENCENAME.
    update.append("SET ").append("CGINFO").append(" = ? ");
    update.append("WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append("AND ").append("DRIVERID").append(" = ? ");
    update.append("AND ").append("SEQUENCENAME").append(" = ? ");

    // Execute the SQL statement
    String iStr = update.toString();
    RMLog.log.debug(this, "updateDriverCGInfo", iStr);
    // The DriverControl object is passed to update unconverted. The row count is only logged: if
    // no driver row matches, zero rows are updated and no exception is raised here.
    int numUpdated = update(iStr,
                            new Object[] { cgInfo, sessionName, driverID, sequenceName });
    RMLog.log.debug(this, "updateDriverCGInfo", "numUpdated: " + numUpdated);

  }

  /**
   * Updates the HwCgName (the name of the hardware consistency group) of a driver of a session
   * 
   * @param driverID
   *        the driver ID
   * @param sessionName
   *        the name of the session
   * @param cgName
   *        The hardware consistency group name. This name is optional so it can be null
   * @param sequenceName
   *        the name of the sequence
   * @throws CSMDBException
   */
  public static void updateDriverHWCGName(DBCmdHandler db,
                                          String driverID,
                                          String sessionName,
                                          String cgName,
                                          String sequenceName) throws CSMDBException {

    // Delegates with a fixed column name. The caller-supplied handler is used as is and is not
    // closed by this method or the helper.
    updateDriverCGName(db,
                       driverID,
                       sessionName,
                       cgName,
                       sequenceName,
                       "HWCONSISTENCYGROUPNAME");

  }

  /**
   * Updates the SecondaryCGName of a driver of a session
   * 
   * @param driverID
   *        the driver ID
   * @param sessionName
   *        the name of the session
   * @param cgName
   *        The secondary consistency group name. This name is optional so it can be null
   * @param sequenceName
   *        the name of the sequence
   * @throws CSMDBException
   */
  public static void updateDriverSecondaryCGName(DBCmdHandler db,
                                                 String driverID,
                                                 String sessionName,
                                                 String cgName,
                                                 String sequenceName) throws CSMDBException {

    // Same path as updateDriverHWCGName, but the helper writes the SECONDARYCGNAME column.
    updateDriverCGName(db,
                       driverID,
                       sessionName,
                       cgName,
                       sequenceName,
                       "SECONDARYCGNAME");

  }

  // ************************************************************************************************
  // Private methods
  // ************************************************************************************************

  private static void updateDriverCGName(DBCmdHandler db,
                                         String driverID,
                                         String sessionName,
                                         String cgName,
                                         String sequenceName,
                                         String fieldName) throws CSMDBException {

    // Build the SQL statement
    StringBuilder update = new StringBuilder();
    // fieldName is concatenated straight into the statement text, not bound. The two wrappers
    // above pass fixed column names.
    update.append("UPDATE REPMGR.DRIVER ");
    update.append("SET ").append(fieldName).append(" = ");
    Object[] params;
    // For a null name, the literal NULL is written and the value is left out of params. For
    // example, cgName "CG1" gives four parameters starting with "CG1", while null gives three
    // starting with sessionName. Either way the count matches the ? markers.
    if (cgName == null) {
      update.append("NULL");
      params = new Object[] { sessionName, driverID, sequenceName };
    } else {
      update.append("?");
      params = new Object[] { cgName, sessionName, driverID, sequenceName };
    }
    // Separates the SET value, whether ? or NULL, from the WHERE keyword.
    update.append(" ");
    update.append("WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    // Execute the SQL statement
    String iStr = update.toString();
    // Logged under the literal source and method tags shown here, so these statements appear under
    // "updateDriverCGInfo" in the log.
    RMLog.log.debug("SessionDBCmdHandler", "updateDriverCGInfo", iStr);
    // The row count is discarded. Exceptions from update propagate to the caller of the public
    // wrapper.
    db.update(iStr, params);

  }

  /**
   * Updates the session's description in the database
   * 
   * @param sessionName
   *        the session's name to update
   * @param description
   *        the new description for the session
   * @throws CSMDBException
   */
  public void updateSessionDescription(String sessionName,
                                       String description) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    // A null description is stored as an empty string, so this method never writes NULL into
    // DESCRIPTION.
    if (description == null) {
      description = "";
    }
    update.append("UPDATE REPMGR.SESSION1 SET DESCRIPTION = ? WHERE ");
    update.append("SESSIONNAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSessionDescription", iStr);
    // Bound order matches the markers: the description for SET, then the session name for WHERE.
    update(iStr,
           new Object[] { description, sessionName });
  }

  /**
   * Gets a list of all session groups in the database.
   * 
   * @return A list of all session group names
   */
  public static List<String> getAllSessionGroups() {
    final String METHOD = "getAllSessionGroups";
    
    // The handler is created here and closed in the finally block, whether or not the query
    // succeeds.
    DBCmdHandler db = new DBCmdHandler();
    ResultSet rs = null;
    List<String> groups = new ArrayList<String>();
    // SQL and database errors are logged, not rethrown. The caller therefore always gets a list,
    // holding whatever rows were read before a failure, or none at all.
    try {
      // Build the SQL query
      StringBuffer sb = new StringBuffer();
      sb.append("SELECT ").append("GROUPNAME");
      sb.append(" FROM REPMGR.SESSIONGROUP");
      String sql = sb.toString();

      // Execute the SQL query
      rs = db.query(sql);

      // Build the List of groups
      while (rs.next()) {
        // wasNull is checked first, so isEmpty is never called on a null name. Null and empty
        // group names are both skipped.
        String group = rs.getString("GROUPNAME");
        if (!rs.wasNull() && !group.isEmpty()) {
          groups.add(group);
        }
      }
    } catch (SQLException sqle) {
      RMLog.log.exception(CLASSNAME, METHOD, sqle);
    } catch (CSMDBException e) {
      RMLog.log.exception(CLASSNAME, METHOD, e);
    } finally {

      // The result set is closed before the handler. A close failure is logged with "rs.close"
      // appended directly to the method name, for example "getAllSessionGroupsrs.close".
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
          RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e);
        }
      }
      // Runs even after a failed query, so the handler is released on every path. A close failure
      // is only logged.
      try {
        db.close();
      } catch (CSMDBException e) {
        RMLog.log.exception(CLASSNAME, METHOD, e);
      }
    }
    
    // Names come from the SESSIONGROUP table, so a group with no sessions is still listed.
    return groups;
  }
  
  /**
   * Gets a list of all session groups and their count (how many sessions are in that group) in the database.
   * 
   * @return A map of all session group names and the number of sessions in that group
   */
  public static Map<String, Integer> getAllSessionGroupsAndCounts() {
    final String METHOD = "getAllSessionGroupsAndCounts";
    
    DBCmdHandler db = new DBCmdHandler();
    ResultSet rs = null;
    Map<String, Integer> groups = new HashMap<String, Integer>();
    try {
      // Build the SQL query
      StringBuffer sb = new StringBuffer();
      // Counts rows of SESSION1 per GROUPNAME, so only groups holding at least one session appear.
      // For example, three sessions in "A" and one with a NULL group give {"A"=3}, because the
      // NULL group is skipped below.
      sb.append("SELECT ").append("GROUPNAME").append(", COUNT(*) ");
      sb.append("FROM REPMGR.SESSION1 ");
      sb.append("GROUP BY ").append("GROUPNAME");
      String sql = sb.toString();

      // Execute the SQL query
      rs = db.query(sql);

      // Build the Map of session names and counts
      while (rs.next()) {
        // Columns are read by position: 1 is GROUPNAME and 2 is the COUNT(*) value.
        String group = rs.getString(1);
        if (!rs.wasNull() && !group.isEmpty()) {
          // The int count is autoboxed. Each group appears once after GROUP BY, so put never
          // replaces an earlier entry.
          Integer count = rs.getInt(2);
          groups.put(group, count);
        }
      }
    } catch (SQLException sqle) {
      RMLog.log.exception(CLASSNAME, METHOD, sqle);
    } catch (CSMDBException e) {
      RMLog.log.exception(CLASSNAME, METHOD, e);
    } finally {

      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
          RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e);
        }
      }
      try {
        db.close();
      } catch (CSMDBException e) {
        RMLog.log.exception(CLASSNAME, METHOD, e);
      }
    }
    
    // Like getAllSessionGroups, this returns a possibly partial or empty map after a logged
    // failure, never null.
    return groups;
  }
  
  /**
   * Updates the session's group in the database
   * 
   * @param sessionName
   *        the session's name to update
   * @param group
   *        the new group for the session
   * @throws CSMDBException
   */
  public void updateSessionGroup(String sessionName,
                                       String group) throws CSMDBException {
    final String METHOD = "updateSessionGroup";
    
    StringBuffer update = new StringBuffer();
    // A null group is stored as an empty string. Both readers above skip empty names, so such a
    // session is counted in no group.
    if (group == null) {
      group = "";
    }
    update.append("UPDATE REPMGR.SESSION1 SET ");
    update.append("GROUPNAME").append(" = ? WHERE ");
    update.append("SESSIONNAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, METHOD, iStr);
    // This changes only the session row. The SESSIONGROUP table is not touched, so the group is
    // neither created nor removed here.
    update(iStr,
           new Object[] { group, sessionName });
  }
  
  /**
   * Add a group to the SESSIONGROUP table
   * 
   * @param group
   *        The name of the group to add
   * @throws CSMDBException
   */
  public static void addSessionGroup(String group) throws CSMDBException {
    final String METHOD = "addSessionGroup";
    
    // A null or empty name returns before a handler is created, so nothing is inserted and no
    // connection is opened.
    if (group == null || group.isEmpty()) {
      return;
    }
    
    DBCmdHandler db = new DBCmdHandler();
    // Build the SQL command
    StringBuffer insert = new StringBuffer();
    insert.append("INSERT INTO REPMGR.SESSIONGROUP (");
    insert.append("GROUPNAME").append(") VALUES ");
    insert.append("(?)");
    String iStr = insert.toString();
    Log.debug(CLASSNAME, METHOD, iStr);
    try {
      // An exception from update propagates after the finally block closes the handler. A close
      // failure is only logged, so it does not replace the original exception.
      db.update(iStr, new Object[] { group }, true);
    } finally {
      try {
        db.close();
      } catch (CSMDBException csmdbe) {
        // Logged through Log rather than RMLog, unlike the read methods above.
        Log.exception(CLASSNAME, METHOD, csmdbe);
      }
    }
  }
  
  /**
   * Remove a session group from the SESSIONGROUP table in the database
   * 
   * @param group
   *        The group to remove from the table
   * @throws CSMDBException
   */
  public static void removeSessionGroup(String group) throws CSMDBException {
    final String METHOD = "removeSessionGroup";
    
    // Unlike addSessionGroup, there is no guard for a null or empty name; the value is bound as
    // given. Sessions in SESSION1 keep their GROUPNAME, since only the SESSIONGROUP row is
    // deleted.
    DBCmdHandler db = new DBCmdHandler();
    // Build the SQL command
    StringBuffer sb = new StringBuffer();
    sb.append("DELETE FROM REPMGR.SESSIONGROUP ");
    sb.append(" WHERE ").append("GROUPNAME").append(" = ?");
    String iStr = sb.toString();
    Log.debug(CLASSNAME, METHOD, iStr);
    try {
      // Same close-in-finally pattern as addSessionGroup, so the handler is released even when the
      // delete fails.
      db.update(iStr, new Object[] { group }, true);
    } finally {
      try {
        db.close();
      } catch (CSMDBException csmdbe) {
        Log.exception(CLASSNAME, METHOD, csmdbe);
      }
    }
  }
  
  /**
   * Updates the copy rules for a session in the database.
   * 
   * @param sessionName
   *        the session's name
   * @param copyRules
   *        CopyRules
   * @throws CSMDBException
   */
  public void updateSessionCopyRules(String sessionName,
                                     CopyRules copyRules) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.SESSION1 SET ");
    update.append("COPYRULES").append(" = ? WHERE ");
    update.append("SESSIONNAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSessionCopyRules", iStr);
    // The copyRules object is bound unconverted, and update also receives an int array holding
    // index 0, the position of copyRules in the parameter array.
    update(iStr,
           new Object[] { copyRules, sessionName },
           new int[] { 0 });
  }

  /**
   * A null state is stored as an empty string. The state is bound first and the session name
   * second, matching the SET and WHERE markers.
   */
  public void updateSessionState(String sessionName,
                                 String state) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    if (state == null) {
      state = "";
    }
    update.append("UPDATE REPMGR.SESSION1 SET ").append("STATE").append(" = ? WHERE ");
    update.append("SESSIONNAME").append(" = ? ");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSessionState", iStr);
    update(iStr,
           new Object[] { state, sessionName });
  }

  /**
   * The boolean becomes a literal in the text, for example true gives "DIRECTION = 1". Only the
   * two names are bound, in the order session then sequence, which is the reverse of this method's
   * parameter order.
   */
  public void updateSequenceDirection(String seqName,
                                      String sessionName,
                                      boolean direction) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    int directionINT = direction ? 1 : 0;
    update.append("UPDATE REPMGR.SEQUENCE SET ").append("DIRECTION").append(" = ").append(directionINT).append(" WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSequenceDirection", iStr);
    // sessionName must come before seqName here, because the SESSIONNAME marker precedes the
    // SEQUENCENAME marker.
    update(iStr,
           new Object[] { sessionName, seqName });

  }

  /**
   * Same pattern as updateSequenceDirection, writing 1 or 0 into GCMODEONLY and binding session
   * then sequence.
   */
  public void updateSequenceGCOnlyMode(String seqName,
                                       String sessionName,
                                       boolean gcOnlyMode) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    int gcOnlyModeINT = gcOnlyMode ? 1 : 0;
    update.append("UPDATE REPMGR.SEQUENCE SET ").append("GCMODEONLY").append(" = ").append(gcOnlyModeINT).append(" WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSequenceGCOnlyMode", iStr);
    update(iStr,
           new Object[] { sessionName, seqName });

  }

  /**
   * Same pattern for PREVENTFLASH: false gives "PREVENTFLASH = 0", and the sequence is selected by
   * session and sequence name.
   */
  public void updateSequencePreventFlash(String seqName,
                                         String sessionName,
                                         boolean preventflash) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    int preventflashINT = preventflash ? 1 : 0;
    update.append("UPDATE REPMGR.SEQUENCE SET ").append("PREVENTFLASH").append(" = ").append(preventflashINT).append(" WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSequencePreventFlash", iStr);
    update(iStr,
           new Object[] { sessionName, seqName });

  }

  /**
   * Same pattern for GMLEGSUSPENDED. The parameter array again lists sessionName before seqName.
   */
  public void updateSequenceGMLegSuspended(String seqName,
                                           String sessionName,
                                           boolean gmLegSuspended) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    int gmLegSuspendedINT = gmLegSuspended ? 1 : 0;
    update.append("UPDATE REPMGR.SEQUENCE SET ").append("GMLEGSUSPENDED").append(" = ").append(gmLegSuspendedINT).append(" WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ?");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSequenceGMLegSuspended", iStr);
    update(iStr,
           new Object[] { sessionName, seqName });

  }

  /**
   * A fixed statement with three markers, bound in the order state value, session name, sequence
   * name.
   */
  private final String UPDATE_IOSSTATE_SQL = "UPDATE REPMGR.SEQUENCE SET IOSSTATE = ? WHERE SESSIONNAME = ? AND SEQUENCENAME = ? ";

  /**
   * The parameters arrive as session then sequence, matching the bind order. The state is passed
   * with no null handling and no logging.
   */
  public void updateIOSLoadState(String sessionName,
                                 String seqName,
                                 String iosState) throws CSMDBException {

    // Any exception from update reaches the caller unchanged.
    update(UPDATE_IOSSTATE_SQL,
           new Object[] { iosState, sessionName, seqName });

  }
  
  /**
   * Same shape as UPDATE_IOSSTATE_SQL, but writes COPYTYPE.
   */
  private final String UPDATE_COPYTYPE_SQL = "UPDATE REPMGR.SEQUENCE SET COPYTYPE = ? WHERE SESSIONNAME = ? AND SEQUENCENAME = ? ";

  public void updateCopyType(String sessionName,
                             String seqName,
                             String copyType) throws CSMDBException {

    // As with updateIOSLoadState, a null copy type is passed to update unchanged.
    update(UPDATE_COPYTYPE_SQL,
           new Object[] { copyType, sessionName, seqName });

  }

  private final String UPDATE_CGNAME_SQL = "UPDATE REPMGR.SEQUENCE SET USERDEFINEDCGNAME = ? WHERE SESSIONNAME = ? AND SEQUENCENAME = ? ";
  public static final int IN_STATEMENT_QUERY_SIZE = 100;

  /**
   * The statement is built per call rather than taken from a constant, so a null name can become a
   * literal NULL, as in updateDriverCGName.
   */
  public void updateUserDefinedCGName(String sessionName,
                                      String seqName,
                                      String cgName) throws CSMDBException {

    // Build the SQL statement
    StringBuilder update = new StringBuilder();
    update.append("UPDATE REPMGR.SEQUENCE ");
    update.append("SET ").append("USERDEFINEDCGNAME").append(" = ");

    Object[] params;
    // If the name is null, then set it to NULL
    if (cgName == null) {

      update.append("NULL");
      // For a null name only the two WHERE values are bound; for example, ("S1", "H1", null) binds
      // ["S1", "H1"].
      params = new Object[] { sessionName, seqName };

    } else {

      // If the name is not null, then bind it as a parameter
      update.append("?");
      params = new Object[] { cgName, sessionName, seqName };

    }

    update.append(" ");
    update.append("WHERE ");
    update.append("SESSIONNAME").append(" = ?");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    // Execute the SQL statement
    String iStr = update.toString();
    // Logged with the literal class name as source, not the instance, although this is an instance
    // method.
    RMLog.log.debug("SessionDBCmdHandler", "updateUserDefinedCGName", iStr);
    update(iStr,
           params);

  }

  /**
   * A null role clears PRODUCTIONROLE with a literal NULL instead of storing an empty string as
   * updateSessionState does.
   */
  public void updateSessionProductionRole(String sessionName,
                                          String role) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.SESSION1 SET ").append("PRODUCTIONROLE").append(" = ");
    Object[] params;
    if (role != null) {
      update.append("?");
      params = new Object[] { role, sessionName };
    } else {
      update.append("NULL");
      // With NULL in the text, only one marker remains, so params holds just the session name.
      params = new Object[] { sessionName };
    }

    update.append(" WHERE ");
    update.append("SESSIONNAME").append(" = ? ");

    String iStr = update.toString();
    RMLog.log.debug(this, "updateSessionProductionRole", iStr);
    update(iStr,
           params);
  }

  /**
   * The pair row is keyed by source ID, target ID and session name, all read from the PairLocal. A
   * null pending state is stored as an empty string.
   */
  public void updatePairPendingState(PairLocal pair) throws CSMDBException {
    StringBuffer update = new StringBuffer();
    String pendingState = pair.getPendingState();
    if (pendingState == null) {
      pendingState = "";
    }
    update.append("UPDATE REPMGR.PAIR SET ").append("PENDINGSTATE").append(" = ? WHERE ");
    update.append("SOURCEID").append(" = ?");
    update.append(" AND ").append("TARGETID").append(" = ?");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String iStr = update.toString();
    RMLog.log.debug(this, "updatePairPendingState", iStr);
    update(iStr,
           new Object[] { pendingState, pair.getSourceID(), pair.getTargetID(), pair.getSessionName() });

  }

  /**
   * The pair's last result supplies all four columns. The result type is inlined as an integer,
   * for example 2 gives "LASTRESULTTYPE = 2". The message key, the inserts array and the time are
   * bound as parameters.
   */
  public void updatePairLastResult(PairLocal pair) throws CSMDBException {
    CmdResult cr = pair.getLastResult();
    String msgKey = cr.getMsgKey();
    String[] inserts = cr.getInserts();
    int msgType = cr.getResultType();

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ").append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ").append("LASTRESULTMSGKEY").append(" = ?, ").append("LASTRESULTINSERTS").append(" = ?, ").append("LASTRESULTTIME").append(" = ? WHERE ");
    update.append("SOURCEID").append(" = ?");
    update.append(" AND ").append("TARGETID").append(" = ?");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String iStr = update.toString();
    RMLog.log.debug(this, "updatePairLastResult", iStr);

    // Converts the result's base date to a java.sql.Timestamp holding the same millisecond value,
    // for the LASTRESULTTIME marker.
    Timestamp sqlTimestamp = new Timestamp(cr.getBaseDate().getTime());

    // Bind order follows the markers: key, inserts, time, then the three pair keys.
    update(iStr,
           new Object[] { msgKey, inserts, sqlTimestamp, pair.getSourceID(), pair.getTargetID(), pair.getSessionName() });

  }

  /**
   * Updates the last results of all pairs in a consistency group
   * 
   * @param driverName
   *        name of the driver
   * @param sessionName
   *        the name of the session
   * @param cr
   *        CmdResult that describes the result for all pairs in a consistency group
   * @param sequenceName
   *        the name of the sequence
   * @throws CSMDBException
   */

  public void updatePairLastResults(String driverName,
                                    String sessionName,
                                    CmdResult cr,
                                    String sequenceName) throws CSMDBException {
    // Writes one result to every pair of the driver and sequence in the session, but only to pairs
    // flagged ISINHWCONSISTENCYGROUP = 1. The driver's other pairs keep their previous result.
    String msgKey = cr.getMsgKey();
    String[] inserts = cr.getInserts();
    int msgType = cr.getResultType();

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ").append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ").append("LASTRESULTMSGKEY").append(" = ?, ").append("LASTRESULTINSERTS").append(" = ?, ").append("LASTRESULTTIME").append(" = ? WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
    // This literal filter is the only difference from updatePairLastResultsByDriver.
    update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = 1");

    String iStr = update.toString();
    // Logged under the tag "updatePairLastResult", shared with the single-pair and by-driver
    // methods.
    RMLog.log.debug(this, "updatePairLastResult", iStr);

    Timestamp sqlTimestamp = new Timestamp(cr.getBaseDate().getTime());

    update(iStr,
           new Object[] { msgKey, inserts, sqlTimestamp, sessionName, driverName, sequenceName });

  }

  /**
   * Updates the last results of all pairs for a given driver
   * 
   * @param driverName
   *        name of the driver
   * @param sessionName
   *        the name of the session
   * @param cr
   *        CmdResult that describes the result for all pairs of the driver
   * @param sequenceName
   *        the name of the sequence
   * @throws CSMDBException
   */

  public void updatePairLastResultsByDriver(String driverName,
                                            String sessionName,
                                            CmdResult cr,
                                            String sequenceName) throws CSMDBException {
    // Same statement as updatePairLastResults without the consistency group filter, so every pair
    // of the driver and sequence gets this result.
    String msgKey = cr.getMsgKey();
    String[] inserts = cr.getInserts();
    int msgType = cr.getResultType();

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ").append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ").append("LASTRESULTMSGKEY").append(" = ?, ").append("LASTRESULTINSERTS").append(" = ?, ").append("LASTRESULTTIME").append(" = ? WHERE ");
    update.append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String iStr = update.toString();
    RMLog.log.debug(this, "updatePairLastResult", iStr);

    Timestamp sqlTimestamp = new Timestamp(cr.getBaseDate().getTime());

    // The driver name is bound to the DRIVERID marker, between the session name and the sequence
    // name.
    update(iStr,
           new Object[] { msgKey, inserts, sqlTimestamp, sessionName, driverName, sequenceName });

  }

  /**
   * The four flags become 1 or 0 literals in the text. Only the state, the timestamp string and
   * the three pair keys are bound, in that order. For example, isNew true and isInCG false give
   * "ISNEW = 1" and "ISINHWCONSISTENCYGROUP = 0".
   */
  public void updatePairInformation(PairLocal pair,
                                    String state,
                                    boolean isNew,
                                    String timestamp,
                                    boolean isConsistent,
                                    boolean isShadowing,
                                    boolean isInCG) throws CSMDBException {

    int isNewINT = isNew ? 1 : 0;
    int isConsistentINT = isConsistent ? 1 : 0;
    int isShadowingINT = isShadowing ? 1 : 0;
    int isInCGINT = isInCG ? 1 : 0;

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = ?, ");
    update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
    // The timestamp is bound as the String the caller passes; this method does not convert it.
    update.append("TIMESTAMP1").append(" = ?, ");
    update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
    update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);
    update.append(" WHERE ");
    update.append("SOURCEID").append(" = ?");
    update.append(" AND ").append("TARGETID").append(" = ?");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String iStr = update.toString();
    // The update runs while the log message is built, because Java evaluates arguments before
    // calling debug. The row is therefore updated whether or not debug logging is enabled. Moving
    // this call behind a logging check would skip the update.
    RMLog.log.debug(this, "updatePairInformation1", "Number of rows updated = " + update(iStr,
                                                                                         new Object[] { state, timestamp, pair.getSourceID(), pair.getTargetID(), pair.getSessionName() })
                                                   + "; SQL=" + iStr);


  }



    /**
     * Update PAIR information
     *
     * @param driverName
     * @param sessionName
     * @param state
     * @param isNew
     * @param timestamp
     */
    public void updatePairInformation(String sourceID, String driverName, String sessionName, String state,
            boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG,
            String sequenceName) throws CSMDBException {
        // Each boolean becomes 1 or 0 and is spliced into the SQL text rather than bound, so the
        // only placeholders are STATE1 and TIMESTAMP1 in SET and the four key columns in WHERE.
        int isNewINT = isNew ? 1 : 0;
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isInCGINT = isInCG ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

        String iStr = update.toString();
        // The update runs while the log message is being built, so it executes whatever the debug
        // level is; a count of 0 is only logged, never raised. Bind order is state, timestamp,
        // sourceID, driverName, sessionName, sequenceName.
        RMLog.log.debug(this, "updatePairInformation1", "Number of rows updated = " + this.update(iStr, new Object[] { state, timestamp, sourceID, driverName, sessionName, sequenceName }) +
                                                        "; SQL=" + iStr);
    }

    /**
     * This is a conditional write: a row changes only if its STATE1 still equals inState. For
     * example, with inState "A" and a stored state "B", nothing is written and the log shows 0
     * rows. inState is the third parameter but is bound fifth.
     */
    public void updatePairInformation(String sourceID, String driverName, String inState, String sessionName,
            String state, boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG,
            String sequenceName) throws CSMDBException {
        RMLog.log.trace(this, "updatePairInformation", "only update if in state " + inState);
        int isNewINT = isNew ? 1 : 0;
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isInCGINT = isInCG ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("DRIVERID").append(" = ? ");
        // This extra state condition is what makes the update conditional, and it adds a fifth
        // WHERE placeholder between DRIVERID and SESSIONNAME.
        update.append(" AND ").append("STATE1").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

        String iStr = update.toString();
        // The array follows placeholder order: two SET values, then sourceID, driverName, inState,
        // sessionName, sequenceName. Moving inState breaks the match silently instead of failing.
        RMLog.log.debug(this, "updatePairInformation1",
                "Number of rows updated = " + this.update(iStr, new Object[] { state, timestamp, sourceID, driverName, inState, sessionName, sequenceName }) +
                                                        "; SQL=" + iStr);
    }

    /**
     * Update PAIR information
     *
     * @param pair
     * @param state
     * @param timestamp
     */
    public void updatePairInformation(PairLocal pair, String state, String timestamp, boolean isConsistent,
            boolean isShadowing) throws CSMDBException {
        // Selects exactly one pair by the source ID, target ID and session name read from pair, so
        // pair must be non-null. ISNEW and the consistency-group flag are left as they are.
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT);
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("TARGETID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");

        String iStr = update.toString();
        // Five values: state and timestamp for SET, then the three getters of pair for WHERE, in
        // the order the placeholders appear.
        RMLog.log.debug(this, "updatePairInformation2", "Number of rows updated = " + this.update(iStr, new Object[] { state, timestamp, pair.getSourceID(), pair.getTargetID(), pair.getSessionName() }) +
                                                        "; SQL=" + iStr);
    }

    /**
     * Also records the last command result. lastResult must be non-null, and so must its base
     * date, because getResultType, getBaseDate and getTime are called with no null check.
     */
    public void updatePairInformation(PairLocal pair, String state, boolean isNew, String timestamp,
            boolean isConsistent, boolean isShadowing, CmdResult lastResult) throws CSMDBException {
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isNewINT = isNew ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("LASTRESULTMSGKEY").append(" = ?, ");
        // The result type is appended as text, so only the message key, the inserts and the time
        // of the last result take placeholders.
        update.append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
        update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
        update.append("LASTRESULTTIME").append(" = ? ");
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("TARGETID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");

        String iStr = update.toString();
        RMLog.log.debug(this, "updatePairInformation", iStr);
        // There are eight values for eight placeholders. The base date is turned into a
        // java.sql.Timestamp from its millisecond value so that the driver binds it as a timestamp
        // column.
        this.update(iStr, new Object[] { state, timestamp, lastResult.getMsgKey(), lastResult.getInserts(),
                new Timestamp(lastResult.getBaseDate().getTime()),
                pair.getSourceID(), pair.getTargetID(), pair.getSessionName() });
    }

    /**
     * Same as the overload above, plus PENDINGSTATE, which is bound second, directly after state.
     */
    public void updatePairInformation(PairLocal pair, String state, String pendState, boolean isNew, String timestamp,
            boolean isConsistent, boolean isShadowing, CmdResult lastResult) throws CSMDBException {
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isNewINT = isNew ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("PENDINGSTATE").append(" = ?, ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("LASTRESULTMSGKEY").append(" = ?, ");
        update.append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
        update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
        update.append("LASTRESULTTIME").append(" = ? ");
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("TARGETID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");

        String iStr = update.toString();
        RMLog.log.debug(this, "updatePairInformation", iStr);
        // This gives nine values; pendState sits between state and timestamp because its
        // placeholder does too.
        this.update(iStr, new Object[] { state, pendState, timestamp, lastResult.getMsgKey(), lastResult.getInserts(),
                new Timestamp(lastResult.getBaseDate().getTime()),
                pair.getSourceID(), pair.getTargetID(), pair.getSessionName() });
    }

    /**
     * This widest single-pair update also writes the hardware consistency-group flag, DIRECTION
     * and PENDINGREASONCODE. Unlike the other overloads it takes isShadowing before isConsistent,
     * so a positional call copied from them would swap the two flags.
     */
    public void updatePairInformation(PairLocal pair, String state,
            String pendState, boolean isNew, String timestamp,
            boolean isShadowing, boolean isConsistent,
            CmdResult lastResult, int pendingResonCode, boolean isInHWCG, boolean direction)
            throws CSMDBException {
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isNewINT = isNew ? 1 : 0;
        int isInHWCGINT = isInHWCG ? 1 : 0;
        int directionINT = direction ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("PENDINGSTATE").append(" = ?, ");
        update.append("TIMESTAMP1").append(" = ?, ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT)
                .append(", ");
        update.append("ISSHADOWING").append(" = ")
                .append(isShadowingINT).append(", ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInHWCGINT).append(", ");
        update.append("DIRECTION").append(" = ")
                .append(directionINT).append(", ");
        // pendingResonCode is appended as a plain int, so any value, including a negative one, is
        // written without a check or a placeholder.
        update.append("PENDINGREASONCODE").append(" = ").append(pendingResonCode).append(", ");
        update.append("LASTRESULTMSGKEY").append(" = ?, ");
        update.append("LASTRESULTTYPE").append(" = ")
                .append(lastResult.getResultType()).append(", ");
        update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
        update.append("LASTRESULTTIME").append(" = ? ");
        update.append(" WHERE ");
        update.append("SOURCEID").append(" = ? ");
        update.append(" AND ").append("TARGETID").append(" = ? ");
        update.append(" AND ")
                .append("SESSIONNAME")
                .append(" = ? ");

        String iStr = update.toString();

        RMLog.log.debug(this, "updatePairInformation", iStr);
        // Because the three new columns are literals, this bind array is identical to the one of
        // the pending-state overload above.
        this.update(iStr, new Object[] { state, pendState, timestamp,
                lastResult.getMsgKey(), lastResult.getInserts(),
                new Timestamp(lastResult.getBaseDate().getTime()),
                pair.getSourceID(), pair.getTargetID(),
                pair.getSessionName() });
    }

    /**
     * Updates status (state, isNew, timestamp, isConsistent, isShadowing,
     * isInHWConsistencyGroup, lastResultType, lastResultMsgKey (if != null))
     *
     * @param sessionName
     * @param driverName
     * @param state
     * @param isNew
     * @param timestamp
     * @param lastResult
     * @param sequenceName
     * @throws CSMDBException
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state,
            boolean isNew, String timestamp,
            boolean isConsistent, boolean isShadowing,
            boolean isInCG, CmdResult lastResult,
            String sequenceName) throws CSMDBException {
        // Passes forAllInCG as true, so only rows whose ISINHWCONSISTENCYGROUP is currently 1 are
        // updated.
        this.updatePairInfoByDriver(sessionName, driverName, state, isNew, timestamp, isConsistent, isShadowing,
                isInCG, lastResult, true, sequenceName);
    }

    /**
     * Optional parts are driven by null: a null timestamp leaves TIMESTAMP1 alone, and a null
     * lastResult leaves the four last-result columns alone. params grows in step with the SQL
     * text, so values stay aligned with placeholders whichever parts are present.
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, boolean isNew,
            String timestamp, boolean isConsistent, boolean isShadowing,
            boolean isInCG, CmdResult lastResult, boolean forAllInCG, String sequenceName)
            throws CSMDBException {
        boolean updateLastResult = false;

        if (lastResult != null) updateLastResult = true;

        int isNewINT = isNew ? 1 : 0;
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isInCGINT = isInCG ? 1 : 0;
        int isForAllInCG = forAllInCG ? 1 : 0;

        List<Object> params = new ArrayList<Object>();
        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        params.add(state);
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        // No trailing comma here, because each optional piece below starts with its own ", " and
        // the WHERE clause may follow directly.
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);
        if (timestamp != null) {
            update.append(", ").append("TIMESTAMP1").append(" = ?");
            params.add(timestamp);
        }
        if (updateLastResult) {
            // Reached only when lastResult is non-null, but its base date is still dereferenced
            // without a check.
            update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
            update.append("LASTRESULTMSGKEY").append(" = ?, ");
            update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
            update.append("LASTRESULTTIME").append(" = ? ");
            params.add(lastResult.getMsgKey());
            params.add(lastResult.getInserts());
            params.add(new Timestamp(lastResult.getBaseDate().getTime()));
        }
        update.append(" WHERE ");
        update.append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
        // forAllInCG filters on the stored flag while SET writes isInCG. With forAllInCG true and
        // isInCG false, matched rows go from 1 to 0, so a repeat call finds no row.
        update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(isForAllInCG);
        // The WHERE values are added last because all SET placeholders, optional ones included,
        // come before them in the text.
        params.add(driverName);
        params.add(sessionName);
        params.add(sequenceName);

        String iStr = update.toString();
        int numUpdated = 0;

        // toArray keeps insertion order, so the bind order is exactly the order of the add calls
        // above.
        numUpdated = this.update(iStr, params.toArray());

        RMLog.log.debug(this, "updatePairInfoByDriver", "number of rows updated = " + numUpdated + "; SQL=" + iStr);
    }

    /**
     * This variant writes DIRECTION in place of the consistency flags and never touches TIMESTAMP1
     * or ISCONSISTENT. It matches every pair of the driver, session and sequence, whatever their
     * consistency-group flag.
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, boolean isNew,
            boolean isShadowing, CmdResult lastResult, boolean direction,
            String sequenceName) throws CSMDBException {
        boolean updateLastResult = false;

        if (lastResult != null) updateLastResult = true;

        int isNewINT = isNew ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int directionINT = direction ? 1 : 0;

        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        // No comma after DIRECTION, because the optional last-result block starts with its own ",
        // ".
        update.append("DIRECTION").append(" = ").append(directionINT);
        if (updateLastResult) {
            update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
            update.append("LASTRESULTMSGKEY").append(" = ?, ");
            update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
            update.append("LASTRESULTTIME").append(" = ? ");
        }
        update.append(" WHERE ");
        update.append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

        String iStr = update.toString();
        int numUpdated = 0;

        // The same null test chooses both the SQL text and the array, giving seven values with a
        // result and four without; if the two drifted apart the placeholder count would no longer
        // match.
        if (updateLastResult) numUpdated = this.update(iStr, new Object[] { state, lastResult.getMsgKey(), lastResult.getInserts(),
                new Timestamp(lastResult.getBaseDate().getTime()), driverName, sessionName, sequenceName });
        else numUpdated = this.update(iStr, new Object[] { state, driverName, sessionName, sequenceName });

        RMLog.log.debug(this, "updatePairInfoByDriver", "number of rows updated = " + numUpdated + "; SQL=" + iStr);
    }

    /**
     * Like the list-based overload above but with no consistency-group filter, and timestamp comes
     * before isNew in the parameter list. Here the optional TIMESTAMP1 is placed right after
     * STATE1, and a null cr skips all last-result columns.
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state,
            String timestamp,
            boolean isNew, boolean isConsistent,
            boolean isShadowing,
            boolean isInCG, CmdResult cr, String sequenceName) throws CSMDBException {
        int isConsistentINT = isConsistent ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        int isInCGINT = isInCG ? 1 : 0;
        int isNewINT = isNew ? 1 : 0;

        List<Object> params = new ArrayList<Object>();
        StringBuffer update = new StringBuffer();

        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        params.add(state);
        if (timestamp != null) {
            // The trailing comma is needed here because ISNEW always follows, whether or not a
            // timestamp was given.
            update.append("TIMESTAMP1").append(" = ?, ");
            params.add(timestamp);
        }
        update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
        update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);
        // The last-result columns come in a different order here, inserts, key, time, then the
        // literal type, and the params below are added in that same order.
        if (cr != null) {
            update.append(", ").append("LASTRESULTINSERTS").append(" = ?, ");
            update.append("LASTRESULTMSGKEY").append(" = ?, ");
            update.append("LASTRESULTTIME").append(" = ?, ");
            // The type comes last so that no comma is left hanging before WHERE.
            update.append("LASTRESULTTYPE").append(" = ").append(cr.getResultType());
            Timestamp sqlTimestamp = new Timestamp(cr.getBaseDate().getTime());
            params.add(cr.getInserts());
            params.add(cr.getMsgKey());
            params.add(sqlTimestamp);
        }
        update.append(" WHERE ");
        update.append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
        // WHERE values follow every SET value, so when both timestamp and cr are present the array
        // holds seven entries.
        params.add(driverName);
        params.add(sessionName);
        params.add(sequenceName);

        String iStr = update.toString();
        int numUpdated = 0;

        numUpdated = this.update(iStr, params.toArray());

        RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + iStr);
    }

    /**
     * Updates state and isInHWConsistencyGroup for all pairs with the given sessionName, driver and sequence
     * that are currently in a hardware consistency group.
     *
     * @param sessionName
     * @param driverName
     * @param state
     * @param isInCG
     * @param sequenceName
     * @throws CSMDBException
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, boolean isInCG,
            String sequenceName) throws CSMDBException {
        // With isInCG false, every matched row is taken out of the group, and a second call then
        // finds no row. With true, the flag is rewritten to the value it already has.
        int isInCGINT = isInCG ? 1 : 0;
        StringBuffer update = new StringBuffer();
        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT).append(" ");
        update.append(" WHERE ");
        update.append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
        // This filter is fixed at 1 and does not depend on isInCG.
        update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = 1");

        String iStr = update.toString();
        int numUpdated = 0;
        // Four bind values: state for SET, then driverName, sessionName, sequenceName for WHERE.
        numUpdated = this.update(iStr, new Object[] { state, driverName, sessionName, sequenceName });
        RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + iStr);
    }

    /**
     * Updates state, isShadowing and, if lastResult != null, the last result columns for all PAIR entries
     * with the given sessionName, driverName, sequenceName and isInHWConsistencyGroup status.
     *
     * @param sessionName
     * @param driverName
     * @param state
     * @param lastResult
     * @param sequenceName
     * @param isShadowing
     * @param forAllInCG
     * @throws CSMDBException
     */
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, CmdResult lastResult,
            String sequenceName, boolean isShadowing, boolean forAllInCG)
            throws CSMDBException {
        // Unlike the other group-filtered overload, this one never writes ISNEW, ISCONSISTENT,
        // TIMESTAMP1 or the group flag itself. forAllInCG only filters, so false selects just the
        // rows whose flag is 0.
        int forAllInCGINT = forAllInCG ? 1 : 0;
        int isShadowingINT = isShadowing ? 1 : 0;
        boolean updateLastResult = false;

        if (lastResult != null) updateLastResult = true;

        StringBuffer update = new StringBuffer();

        update.append("UPDATE REPMGR.PAIR SET ");
        update.append("STATE1").append(" = ?, ");
        update.append("ISSHADOWING").append(" = ").append(isShadowingINT);
        if (updateLastResult) {
            update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
            update.append("LASTRESULTMSGKEY").append(" = ?, ");
            update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
            update.append("LASTRESULTTIME").append(" = ? ");
        }
        update.append(" WHERE ");
        update.append("DRIVERID").append(" = ? ");
        update.append(" AND ").append("SESSIONNAME").append(" = ? ");
        update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
        update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(forAllInCGINT);

        String iStr = update.toString();
        int numUpdated = 0;

        // As in the direction variant, the null test on lastResult chooses both the optional SQL
        // block and the seven- or four-value array, so the two must change together.
        if (updateLastResult) numUpdated = this.update(iStr, new Object[] { state, lastResult.getMsgKey(), lastResult.getInserts(),
                new Timestamp(lastResult.getBaseDate().getTime()), driverName, sessionName, sequenceName });
        else numUpdated = this.update(iStr, new Object[] { state, driverName, sessionName, sequenceName });

        // The count is logged with the SQL text, which is the only trace when a filter matches
        // nothing.
        RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + iStr);
    }



  /**
   * Sets state, timestamp and shadowing flag on every pair row that matches driver, session and
   * sequence, and sets the four last-result columns too when lastResult is not null. The Object
   * array must list values in the order the ? markers appear: with a result that is inserts, time,
   * driver, session, sequence; without one it is only driver, session, sequence. Nothing is
   * returned and the row count goes only to the debug log, so zero matching rows passes without
   * notice.
   */
  public void updatePairInfoByDriver(
                         String sessionName,
                         String driverName,
                         String state,
                         String timestamp,
                         boolean isShadowing,
                         CmdResult lastResult,
                         String sequenceName)
  throws CSMDBException
  {

    // A null lastResult switches off both the extra SET columns and the two extra leading values
    // in the parameter array; the two checks must stay in step or the markers and values will not
    // line up.
    boolean updateLastResult = false;
    if (lastResult != null)
      updateLastResult = true;

    // Flags are stored as integers, true as 1 and false as 0, and are written directly into the
    // SQL text.
    int isShadowingINT = isShadowing ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    // String.valueOf turns a null state into the text null, which is then stored; replacing each '
    // with '' keeps a value such as O'Neil inside the quoted literal as O''Neil.
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("', ");
    update.append("TIMESTAMP1").append(" = '").append(String.valueOf(timestamp).replace("'", "''")).append("', ");
    update.append("ISSHADOWING").append(" = ").append(isShadowingINT);

    // The leading comma here continues the SET list after ISSHADOWING, which was appended without
    // a trailing comma.
    if (updateLastResult)
    {
      update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
      update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(lastResult.getMsgKey()).replace("'", "''")).append("', ");
      // Inserts and time go through ? markers rather than the text because they are an array
      // object and a Timestamp. These two markers come before the WHERE markers, so they take the
      // first two places in the value array.
      update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
      update.append("LASTRESULTTIME").append(" = ? ");
    }

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();
    int numUpdated = 0;
    // The time is copied into a java.sql.Timestamp from the base date's milliseconds, so
    // getBaseDate must not be null whenever a result is given.
    if (updateLastResult)
    {
      // update including the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {lastResult.getInserts(),
                           new Timestamp(lastResult.getBaseDate().getTime()),
                           driverName,
                           sessionName,
                           sequenceName });

    }
    else
    {
      // update without the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {driverName,
                           sessionName,
                           sequenceName });

    }

    RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Same as the earlier overload but also writes ISCONSISTENT; the value array is unchanged
   * because the new flag goes into the text, not behind a marker.
   */
  public void updatePairInfoByDriver(
                         String sessionName,
                         String driverName,
                         String state,
                         String timestamp,
                         boolean isShadowing,
                         boolean isConsistent,
                         CmdResult lastResult,
                         String sequenceName)
  throws CSMDBException
  {

    boolean updateLastResult = false;
    if (lastResult != null)
      updateLastResult = true;

    int isShadowingINT = isShadowing ? 1 : 0;
    int isConsistentINT = isConsistent ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("', ");
    update.append("TIMESTAMP1").append(" = '").append(String.valueOf(timestamp).replace("'", "''")).append("', ");
    update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
    // No trailing comma here; the optional last-result block supplies its own leading comma.
    update.append("ISCONSISTENT").append(" = ").append(isConsistentINT);

    if (updateLastResult)
    {
      update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
      update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(lastResult.getMsgKey()).replace("'", "''")).append("', ");
      update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
      update.append("LASTRESULTTIME").append(" = ? ");
    }

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();
    int numUpdated = 0;
    if (updateLastResult)
    {
      // update including the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {lastResult.getInserts(),
                           new Timestamp(lastResult.getBaseDate().getTime()),
                           driverName,
                           sessionName,
                           sequenceName });

    }
    else
    {
      // update without the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {driverName,
                           sessionName,
                           sequenceName });

    }

    RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * The most flexible form: STATE1 is always written, while pendingState, timestamp, isShadowing,
   * isConsistent and direction are each written only when given. For example, pendingState null,
   * timestamp "T", isShadowing -1, isConsistent 1 and direction -1 give SET STATE1 = 'S',
   * TIMESTAMP1 = 'T', ISCONSISTENT = 1 followed by the WHERE clause. Because the optional columns
   * are all literals, the value array has the same shape as in the other overloads.
   */
  public void updatePairInfoByDriver(
                         String sessionName,
                         String driverName,
                         String sequenceName,
                         String state,
                         String pendingState,
                         int direction,
                         String timestamp,
                         int isShadowing,
                         int isConsistent,
                         CmdResult lastResult)
  throws CSMDBException
  {

            // Builds an entry trace of every argument, separated by spaces and bars; a null
            // lastResult contributes an empty message key.
            StringBuffer buf = new StringBuffer(sessionName).append(" ")
                .append(driverName).append(" ")
                .append(sequenceName).append(" ")
                .append(state).append("|")
                .append(pendingState).append("|dir:")
                .append(direction).append("|")
                .append(timestamp).append("|shadow:")
                .append(isShadowing).append("|consistent:")
                .append(isConsistent).append("|msg:")
                .append(lastResult != null ? lastResult.getMsgKey() : "");
            RMLog.log.entry(this, "updatePairInfoByDriver", buf.toString());

    boolean updateLastResult = false;
    if (lastResult != null)
      updateLastResult = true;

    // create sql to update the database
    // A null string or a value of -1 leaves the matching field unchanged.
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    // STATE1 comes first and is always written, so every later optional column can start with ", "
    // and the SET list is never empty.
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("'");
    if (pendingState != null)
      update.append(", ").append("PENDINGSTATE").append(" = '").append(pendingState.replace("'", "''")).append("'");
    if (timestamp != null)
      update.append(", ").append("TIMESTAMP1").append(" = '").append(timestamp.replace("'", "''")).append("'");
    // -1 means leave unchanged, so 0 and 1 are written but -1 never reaches the table for these
    // three integer columns.
    if (isShadowing != -1)
      update.append(", ").append("ISSHADOWING").append(" = ").append(isShadowing);
    if (isConsistent != -1)
      update.append(", ").append("ISCONSISTENT").append(" = ").append(isConsistent);
    if (direction != -1)
      update.append(", ").append("DIRECTION").append(" = ").append(direction);


    if (updateLastResult)
    {
      update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
      update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(lastResult.getMsgKey()).replace("'", "''")).append("', ");
      update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
      update.append("LASTRESULTTIME").append(" = ? ");
    }

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();
    int numUpdated = 0;
    if (updateLastResult)
    {
      // update including the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {lastResult.getInserts(),
                           new Timestamp(lastResult.getBaseDate().getTime()),
                           driverName,
                           sessionName,
                           sequenceName });

    }
    else
    {
      // update without the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {driverName,
                           sessionName,
                           sequenceName });

    }

    RMLog.log.debug(this, "updatePairInfoByDriver", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Sets state, the consistency-group flag and optionally the last result, but only on rows whose
   * ISINHWCONSISTENCYGROUP currently equals updateIfInCG. For example, isInCG false with
   * updateIfInCG true changes only rows now at 1, setting their flag to 0; rows already at 0 are
   * left alone.
   */
  public void updatePairInfoByDriverIfInCG(
                         String sessionName,
                         String driverName,
                         String state,
                         boolean isInCG,
                         boolean updateIfInCG,
                         CmdResult lastResult,
                         String sequenceName)
  throws CSMDBException
  {

    boolean updateLastResult = false;
    if (lastResult != null)
      updateLastResult = true;

    // Used only in the WHERE clause, as the current-value filter; isInCGINT below is the new
    // value.
    int isForAllInCG = updateIfInCG ? 1 : 0;
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("', ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT).append(" ");

    if (updateLastResult)
    {
      update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
      update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(lastResult.getMsgKey()).replace("'", "''")).append("', ");
      update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
      update.append("LASTRESULTTIME").append(" = ? ");
    }

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
    // The filter is written as a literal, so it adds no marker and the value arrays below match
    // those of updatePairInfoByDriver.
    update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(isForAllInCG);

    String sqlText = update.toString();
    int numUpdated = 0;

    if (updateLastResult)
    {
      // update including the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {lastResult.getInserts(),
                           new Timestamp(lastResult.getBaseDate().getTime()),
                           driverName,
                           sessionName,
                           sequenceName });

    }
    else
    {
      // update without the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {driverName,
                           sessionName,
                           sequenceName });

    }

    RMLog.log.debug(this, "updatePairInfoByDriverIfInCG", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Conditional state change: rows for the driver, session and sequence move to newstate and take
   * the new flags only when their STATE1 still equals instate. A row already moved elsewhere is
   * skipped and does not count toward numUpdated. All six columns are always written; there is no
   * leave-unchanged option here.
   */
  public void updatePairInState(
                         String sessionName,
                         String driverName,
                         String instate,
                         String newstate,
                         boolean isNew,
                         String timestamp,
                         boolean isConsistent,
                         boolean isShadowing,
                         boolean isInCG,
                         CmdResult lastResult,
                         String sequenceName)
  throws CSMDBException
  {

    boolean updateLastResult = false;
    if (lastResult != null)
      updateLastResult = true;

    int isNewINT = isNew ? 1 : 0;
    int isConsistentINT = isConsistent ? 1 : 0;
    int isShadowingINT = isShadowing ? 1 : 0;
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(newstate).replace("'", "''")).append("', ");
    update.append("ISNEW").append(" = ").append(isNewINT).append(", ");
    update.append("TIMESTAMP1").append(" = '").append(String.valueOf(timestamp).replace("'", "''")).append("', ");
    update.append("ISCONSISTENT").append(" = ").append(isConsistentINT).append(", ");
    update.append("ISSHADOWING").append(" = ").append(isShadowingINT).append(", ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);

    if (updateLastResult)
    {
      update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
      update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(lastResult.getMsgKey()).replace("'", "''")).append("', ");
      update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
      update.append("LASTRESULTTIME").append(" = ? ");
    }

    update.append(" WHERE ");
    // Unlike the other driver-based methods, the driver name goes into the text as a literal, so
    // it has no marker and is absent from both value arrays below.
    update.append("DRIVERID").append(" = '").append(String.valueOf(driverName).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
    // STATE1 appears twice: SET assigns newstate, while this test compares against instate, the
    // value before the change.
    update.append(" AND ").append("STATE1").append(" = '").append(String.valueOf(instate).replace("'", "''")).append("'");

    String sqlText = update.toString();
    int numUpdated = 0;
    // Value order is inserts, time, session, sequence with a result, and session, sequence without
    // one; adding a driver marker would require putting driverName before sessionName in both
    // arrays.
    if (updateLastResult)
    {
      // update including the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {lastResult.getInserts(),
                           new Timestamp(lastResult.getBaseDate().getTime()),
                           sessionName,
                           sequenceName });

    }
    else
    {
      // update without the last result
      numUpdated = update(
                          sqlText,
                          new Object[]
                          {sessionName,
                           sequenceName });

    }

    RMLog.log.debug(this, "updatePairInState", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Sets the consistency-group flag on the pair named by the PairLocal's source ID, target ID and
   * session name. The sequence is not part of the key, so rows match whatever their sequence.
   */
  public void updatePairIsInCG(
                         PairLocal pair,
                         boolean isInCG)
  throws CSMDBException
  {
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);

    update.append(" WHERE ");
    // Source and target IDs are literals, leaving the session name as the only marker and the only
    // array value.
    update.append("SOURCEID").append(" = '").append(String.valueOf(pair.getSourceID()).replace("'", "''")).append("'");
    update.append(" AND ").append("TARGETID").append(" = '").append(String.valueOf(pair.getTargetID()).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(
          sqlText,
          new Object[]
          { pair.getSessionName() });


    RMLog.log.debug(this, "updatePairIsInCG", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Writes the new, consistent and consistency-group flags together for the pair identified by
   * source, target and session; all three are always overwritten.
   */
  public void updatePairConsistency(
                         PairLocal pair,
                         boolean isNew,
                         boolean isConsistent,
                         boolean isInCG)
  throws CSMDBException
  {
    int isNewINT = isNew ? 1 : 0;
    int isConINT = isConsistent ? 1 : 0;
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISNEW").append(" = ").append(isNewINT);
    update.append(", ").append("ISCONSISTENT").append(" = ").append(isConINT);
    update.append(", ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);

    update.append(" WHERE ");
    update.append("SOURCEID").append(" = '").append(String.valueOf(pair.getSourceID()).replace("'", "''")).append("'");
    update.append(" AND ").append("TARGETID").append(" = '").append(String.valueOf(pair.getTargetID()).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(
          sqlText,
          new Object[]
          { pair.getSessionName() });


    RMLog.log.debug(this, "updatePairIsInCG", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Writes the same three flags as the PairLocal form but keys on source ID, driver, session and
   * sequence, so every row with that source under the driver is updated whatever its target.
   */
  public void updatePairConsistency(
                         String sourceID,
                         String driverName,
                         String sessionName,
                         boolean isNew,
                         boolean isConsistent,
                         boolean isInCG,
                         String sequenceName)
  throws CSMDBException
  {
    int isNewINT = isNew ? 1 : 0;
    int isConINT = isConsistent ? 1 : 0;
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISNEW").append(" = ").append(isNewINT);
    update.append(", ").append("ISCONSISTENT").append(" = ").append(isConINT);
    update.append(", ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);

    update.append(" WHERE ");
    // The source ID is inlined, so the three array values answer the DRIVERID, SESSIONNAME and
    // SEQUENCENAME markers in that order.
    update.append("SOURCEID").append(" = '").append(String.valueOf(sourceID).replace("'", "''")).append("'");
    update.append(" AND ").append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(
          sqlText,
          new Object[]
          { driverName, sessionName, sequenceName });


    RMLog.log.debug(this, "updatePairIsInCG", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  /**
   * Update the ISINHWCONSISTENCYGROUP for all pairs for this driver, session and sequence.
   * @param sessionName
   * @param driverName
   * @param sequenceName
   * @param isInCG
   * @throws CSMDBException
   */
  public void updateAllPairsInCGByDriver(
                         String sessionName,
                         String driverName,
                         String sequenceName,
                         boolean isInCG)
  throws CSMDBException
  {
    // Converted to 0/1 and written into the SET text; unlike setAllPairsIsInCG, there is no filter
    // on the current flag value.
    int isInCGINT = isInCG ? 1 : 0;

    // create sql to update the database
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = ").append(isInCGINT);

    update.append(" WHERE ");
    // The driver is inlined, so only session and sequence are passed as values.
    update.append("DRIVERID").append(" = '").append(String.valueOf(driverName).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(sqlText, new Object[] { sessionName, sequenceName });

    RMLog.log.debug(this, "updatePairIsInCG", "Number of rows updated = " + numUpdated + "; SQL=" + sqlText);
  }

  // Update all pairs that have IsInHWConsistencyGroup=0 for this driver and session to 1.
  public void setAllPairsIsInCG (String session, String driverName)
      throws CSMDBException
  {
    // Touches every sequence of the driver and session because no SEQUENCENAME test is added. Rows
    // already at 1 are excluded by the final condition, so repeating the call changes nothing.
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISINHWCONSISTENCYGROUP").append(" = 1 ");

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = 0");

    String sqlText = update.toString();
    RMLog.log.debug(this, "updateAllPairsIsInCG", sqlText);
    // The value order, driver then session, follows the two markers; the row count is discarded,
    // and only the SQL text is logged, before execution.
    update(sqlText, new Object[] { driverName, session });
  }

  /**
   * Sets one state on all pairs of the driver, session and sequence whose consistency-group flag
   * equals allInCG; allInCG only selects rows and does not change the flag.
   */
  public void updatePairStatesInDriver(
                         String sessionName,
                         String driverName,
                         String state,
                         boolean allInCG,
                         String sequenceName)
  throws CSMDBException
  {
    int allInCGInt = allInCG ? 1 : 0;
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("'");

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
    update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(allInCGInt);

    String sqlText = update.toString();

    RMLog.log.debug(this, "updatePairStatesInCGByDriver", sqlText);

    update(sqlText, new Object[] { driverName, sessionName, sequenceName });
  }

  /**
   * Writes only STATE1 for the pair keyed by source, target and session; other columns, including
   * timestamp and pending state, keep their values.
   */
  public void updatePairState(PairLocal pair, String state)
  throws CSMDBException
  {
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("'");

    update.append(" WHERE ");
    update.append("SOURCEID").append(" = '").append(String.valueOf(pair.getSourceID()).replace("'", "''")).append("'");
    update.append(" AND ").append("TARGETID").append(" = '").append(String.valueOf(pair.getTargetID()).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String sqlText = update.toString();

    RMLog.log.debug(this, "updatePairState", sqlText);

    update(sqlText, new Object[] { pair.getSessionName() });
  }

  /**
   * Uses the same key as updatePairState but also writes ISCONSISTENT as 0 or 1 in the same
   * statement, so both columns change together.
   */
  public void updatePairStateAndConsistency(PairLocal pair, String state, boolean isConsistent)
  throws CSMDBException
  {
    int isConsistentInt = isConsistent ? 1 : 0;

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("STATE1").append(" = '").append(String.valueOf(state).replace("'", "''")).append("'");
    update.append(", ").append("ISCONSISTENT").append(" = ").append(isConsistentInt);

    update.append(" WHERE ");
    update.append("SOURCEID").append(" = '").append(String.valueOf(pair.getSourceID()).replace("'", "''")).append("'");
    update.append(" AND ").append("TARGETID").append(" = '").append(String.valueOf(pair.getTargetID()).replace("'", "''")).append("'");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");

    String sqlText = update.toString();

    RMLog.log.debug(this, "updatePairStateAndConsistency", sqlText);

    update(sqlText, new Object[] { pair.getSessionName() });
  }

  /**
   * Changes only ISSHADOWING, for every pair of the driver, session and sequence.
   */
  public void updatePairIsShadowingByDriver(
                         String sessionName,
                         String driverName,
                         boolean isShadowing,
                         String sequenceName)
  throws CSMDBException
  {

    int isShadowingINT = isShadowing ? 1 : 0;

    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("ISSHADOWING").append(" = ").append(isShadowingINT);

    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(sqlText, new Object[] { driverName, sessionName, sequenceName });

    RMLog.log.debug(this, "updatePairIsShadowingByDriver", "Number of pairs updated " + numUpdated + "; SQL=" + sqlText);

  }

  /**
   * Writes the pending state on every matching pair except those whose STATE1 equals the fixed
   * literal Defined; the state column itself is not changed.
   */
  public void updatePairPendStateByDriverPairNotDefined(
                         String sessionName,
                         String driverName,
                         String pendState,
                         String sequenceName)
  throws CSMDBException
  {

    // set pending state on all pairs except for Defined pairs
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("PENDINGSTATE").append(" = '").append(String.valueOf(pendState).replace("'", "''")).append("'");

    // only update pairs for this session, driver and sequence and not in the Defined state
    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ?");
    update.append(" AND ").append("SEQUENCENAME").append(" = ?");
    update.append(" AND ").append("STATE1").append(" != '").append("Defined").append("'");

    String sqlText = update.toString();

    // update the field
    int numUpdated = update(sqlText, new Object[] { driverName, sessionName, sequenceName });

    RMLog.log.debug(this, "updatePairPendStateByDriverPairNotDefined", "Number of pairs updated " + numUpdated + "; SQL=" + sqlText);

  }

  /**
   * Records the outcome of a command on all pairs of the driver, session and sequence that are not
   * Suspended. It writes the timestamp text, message key, result time, result type, inserts, state
   * and pending state, and always resets ISSHADOWING to 0. The timestamp argument is used twice,
   * as formatted text and as a Timestamp, so it must not be null.
   */
  public void updateAllPairsInDriverAfterCmd(
                         String sessionName,
                         String driverName,
                         String pairState,
                         String pendingState,
                         String msgID,
                         String[] msgInserts,
                         Date timestamp,
                         String sequenceName
                         )
  throws CSMDBException
  {

     // update the pairs of the session, driver and sequence that are not in the Suspended state

    int msgType = CmdResult.parseResultType(msgID);

    // The formatted text goes into TIMESTAMP1 as a quoted literal, while the same Date is also
    // bound to LASTRESULTTIME as a Timestamp.
    String csmTimeString = RMUtil.getFormattedDate(timestamp);

    // build the update
    StringBuffer update = new StringBuffer();
    update.append("UPDATE REPMGR.PAIR SET ");
    update.append("TIMESTAMP1").append(" = '").append(String.valueOf(csmTimeString).replace("'", "''")).append("', ");
    update.append("LASTRESULTMSGKEY").append(" = '").append(String.valueOf(msgID).replace("'", "''")).append("', ");
    update.append("LASTRESULTTIME").append(" = ?, ");
    update.append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ");
    update.append("LASTRESULTINSERTS").append(" = ?, ");
    // Unlike the other methods, which inline the state, pairState and pendingState are bound
    // through markers here, so they are passed as given without quote doubling.
    update.append("STATE1").append(" = ?, ");
    update.append("PENDINGSTATE").append(" = ?, ");
    update.append("ISSHADOWING").append(" = 0 ");


    // add where clause
    update.append(" WHERE ");
    update.append("DRIVERID").append(" = ? ");
    update.append(" AND ").append("SESSIONNAME").append(" = ? ");
    update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
    // Suspended rows keep their state, pending state, shadowing flag and last result.
    update.append(" AND ").append("STATE1").append(" <> '").append("Suspended").append("'");

    // convert to string
    String sqlText = update.toString();

    // Seven values for seven markers, in SQL order: result time, inserts, state, pending state,
    // driver, session, sequence; reordering the SET clauses means reordering this array.
    Object[] inserts = { new Timestamp(timestamp.getTime()),
        msgInserts, pairState, pendingState, driverName, sessionName, sequenceName };

    // update the table
    int numUpdated = update(
                            sqlText,
                            inserts);

    // Only the count is reported; zero rows, for example when every matching pair is Suspended,
    // raises no error here.
    RMLog.log.debug(this, "updateAllPairsInDriverAfterCmd", "Number of pairs updated " + numUpdated + "; SQL=" + sqlText);
  }




	/**
	 * Update pairs which belong to a given Driver, Session and sequence and have a given
	 * isNew value, which have just changed state as a result of the command issued and
	 * must be given a new CmdResults.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param inNew only pairs with this isNew value are updated
	 * @param newState
	 * @param msgID
	 * @param msgInserts
	 * @param timestamp
	 * @param sequenceName
	 * @param newIsNew
	 * @param newIsDirection
	 * @param newIsConsistent
	 * @param newIsShadowing
	 * @throws CSMDBException
	 */
	public void updateAllPairStates(String sessionName,
									String driverName,
			                        boolean inNew,
									String newState,
									String msgID,
									String[] msgInserts, 
									Date timestamp,
									String sequenceName,
									boolean newIsNew,
									boolean newIsDirection,
									boolean newIsConsistent,
									boolean newIsShadowing)
	throws CSMDBException
	{
		int msgType = CmdResult.parseResultType(msgID);
		int isNewWhere = (inNew)? 1 : 0;
		int isNew = (newIsNew)? 1 : 0;
		int isConsistent = (newIsConsistent)? 1 : 0;
		int isShadowing = (newIsShadowing)? 1 : 0;
		int direction = (newIsDirection)? 1 : 0;
		String csmTimeString = RMUtil.getFormattedDate(timestamp);

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("TIMESTAMP1").append(" = ").append("'").append(csmTimeString).append("', ");
		update.append("LASTRESULTMSGKEY").append(" = ").append("'").append(msgID).append("', ");
		update.append("LASTRESULTTIME").append(" = ?, ");
		update.append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ");
		update.append("LASTRESULTINSERTS").append(" = ?, ");
		update.append("ISCONSISTENT").append(" = ").append(isConsistent);
		update.append(", ").append("ISSHADOWING").append(" = ").append(isShadowing);
		update.append(", ").append("DIRECTION").append(" = ").append(direction);
		update.append(", ").append("ISNEW").append(" = ").append(isNew).append(", ");
		update.append("STATE1").append(" = ? ");
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
		update.append(" AND ").append("ISNEW").append(" = ? ");

		String iStr = update.toString();

		Object[] inserts = new Object[] {new Timestamp(timestamp.getTime()),
				                         msgInserts,
				                         newState,
				                         driverName,
                                         sessionName,
                                         sequenceName,
				                         isNewWhere
                                         };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairStates", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	


	/**
	 * Update pairs which belong to a given Driver, Session and sequence and have a given
	 * hardware consistency group membership, which have just changed state as a result
	 * of the command issued and must be given a new CmdResults.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param inCG only pairs with this consistency group membership are updated
	 * @param newState
	 * @param msgID
	 * @param msgInserts
	 * @param timestamp
	 * @param sequenceName
	 * @param newIsInCG
	 * @param newIsDirection
	 * @param newIsConsistent
	 * @param newIsShadowing
	 * @throws CSMDBException
	 */
	public void updateAllPairStatesInCG(String sessionName,
									String driverName,
			                        boolean inCG,
									String newState,
									String msgID,
									String[] msgInserts,
									Date timestamp,
									String sequenceName,
									boolean newIsInCG,
									boolean newIsDirection,
									boolean newIsConsistent,
									boolean newIsShadowing)
	throws CSMDBException
	{
		int msgType = CmdResult.parseResultType(msgID);
		int isInCGInt = (inCG)? 1 : 0;
		int newIsInCGInt = (newIsInCG)? 1 : 0;
		int isConsistent = (newIsConsistent)? 1 : 0;
		int isShadowing = (newIsShadowing)? 1 : 0;
		int direction = (newIsDirection)? 1 : 0;
		String csmTimeString = RMUtil.getFormattedDate(timestamp);

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("TIMESTAMP1").append(" = ").append("'").append(csmTimeString).append("', ");
		update.append("LASTRESULTMSGKEY").append(" = ").append("'").append(msgID).append("', ");
		update.append("LASTRESULTTIME").append(" = ?, ");
		update.append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ");
		update.append("LASTRESULTINSERTS").append(" = ?, ");
		update.append("ISCONSISTENT").append(" = ").append(isConsistent);
		update.append(", ").append("ISSHADOWING").append(" = ").append(isShadowing);
		update.append(", ").append("DIRECTION").append(" = ").append(direction);
		update.append(", ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(newIsInCGInt).append(", ");
		update.append("STATE1").append(" = ? ");
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
		update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = ? ");

		String iStr = update.toString();

		Object[] inserts = new Object[] {new Timestamp(timestamp.getTime()),
                                         msgInserts,
                                         newState,
                                         driverName,
                                         sessionName,
                                         sequenceName,
                                         isInCGInt
                                         };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairStates", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	


	/**
	 * Update pairs which belong to a given Driver.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param newState
	 * @param msgID
	 * @param msgInserts
	 * @param timestamp
	 * @param sequenceName
	 * @throws CSMDBException
	 */
	public void updateAllPairStatesInDriver(String sessionName,
									String driverName,
									String newState,
									String msgID,
									String[] msgInserts,
									Date timestamp,
									String sequenceName
									)
	throws CSMDBException
	{
		int msgType = CmdResult.parseResultType(msgID);
		String csmTimeString = RMUtil.getFormattedDate(timestamp);

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("TIMESTAMP1").append(" = ").append("'").append(csmTimeString).append("', ");
		update.append("LASTRESULTMSGKEY").append(" = ").append("'").append(msgID).append("', ");
		update.append("LASTRESULTTIME").append(" = ?, ");
		update.append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ");
		update.append("LASTRESULTINSERTS").append(" = ?, ");
		update.append("STATE1").append(" = ? ");
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

		String iStr = update.toString();

		Object[] inserts = new Object[] {new Timestamp(timestamp.getTime()),
				                         msgInserts,
				                         newState,
				                         driverName,
                                         sessionName,
                                         sequenceName
                                         };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsInDriverAfterCmd", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	

	
	/**
	 * Update pairs which belong to a given Driver and Session in a given state
	 * to a new state. Do not update the CmdResults because if we are just 
	 * gathering updates, then the updates were not the result of a specific
	 * command.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param inState change pairs in this state
	 * @param newState to this new state
	 * @param isConsistent the value to set for the pair isConsistent
	 * @param isShadowing the value to set for the pair isShadowing
	 * @param direction the value to set for the pair direction
	 * @param sequenceName
	 * @throws CSMDBException
	 */
	public void updateAllPairsStateInDriver(String sessionName,
									        String driverName,
									        String inState,
									        String newState,
			                                boolean isConsistent,
			                                boolean isShadowing,
			                                boolean direction,
									        String sequenceName)
	throws CSMDBException
	{
		int intConsistent = (isConsistent)? 1 : 0;
		int intShadowing = (isShadowing)? 1 : 0;
		int intDirection = (direction)? 1 : 0;

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("STATE1").append(" = ?, ");
		update.append("ISCONSISTENT").append(" = ").append(intConsistent).append(", ");
		update.append("ISSHADOWING").append(" = ").append(intShadowing).append(", ");
		update.append("DIRECTION").append(" = ").append(intDirection);
		
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
		update.append(" AND ").append("STATE1").append(" = ? ");

		String iStr = update.toString();

		Object[] inserts = new Object[] {newState,
				                         driverName,
                                         sessionName,
                                         sequenceName,
                                         inState
                                         };
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsStateInDriver", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	


	/**
	 * Update pairs which belong to a given Driver and Session in a given state
	 * to a new state. Do not update the CmdResults because if we are just 
	 * gathering updates, then the updates were not the result of a specific
	 * command.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param inState change pairs in this state
	 * @param newState to this new state
	 * @param isShadowing the value to set for the pair isShadowing
	 * @param direction the value to set for the pair dircetion
	 * @param sequenceName
	 * @throws CSMDBException
	 */
	public void updateAllPairsStateInDriver(String sessionName,
									        String driverName,
									        String inState,
									        String newState,
			                                boolean isShadowing,
			                                boolean direction,
									        String sequenceName)
	throws CSMDBException
	{
		int intShadowing = (isShadowing)? 1 : 0;
		int intDirection = (direction)? 1 : 0;

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("STATE1").append(" = ?, ");
		update.append("ISSHADOWING").append(" = ").append(intShadowing).append(", ");
		update.append("DIRECTION").append(" = ").append(intDirection);
		
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
		update.append(" AND ").append("STATE1").append(" = ? ");

		String iStr = update.toString();

		Object[] inserts = new Object[] {newState,
				                         driverName,
                                         sessionName,
                                         sequenceName,
                                         inState
                                         };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsStateInDriver", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	
	
	/**
	 * Update pairs which belong to a given Driver and Session with a given
	 * isConsistent value so that they are in another state and, if a
	 * CmdResult is given, have a new CmdResults.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param state the state to set
	 * @param isConsistent only pairs with this isConsistent value are updated
	 * @param newIsConsistent the value to set for the pair isConsistent
	 * @param sequenceName
	 * @param lastResult the CmdResult describing the last command, or null
	 * @throws CSMDBException
	 */
	public void updateAllPairsStateInDriver(String sessionName,
									        String driverName,
									        String state,
			                                boolean isConsistent,
			                                boolean newIsConsistent,
									        String sequenceName,
			                                CmdResult lastResult)
	throws CSMDBException
	{
		int toConsistent = (newIsConsistent)? 1 : 0;
		int fromConsistent = (isConsistent)? 1 : 0;
		boolean updateLastResult = false;
		if (lastResult != null)
			updateLastResult = true;
		

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("STATE1").append(" = ?, ");
		update.append("ISCONSISTENT").append(" = ").append(toConsistent);
		if (updateLastResult)
		{
			update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
			update.append("LASTRESULTMSGKEY").append(" = ").append("'").append(lastResult.getMsgKey()).append("', ");
			update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
			update.append("LASTRESULTTIME").append(" = ? ");
		}
		
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
		update.append(" AND ").append("ISCONSISTENT").append(" = ").append(fromConsistent);
		
		String iStr = update.toString();

		Object[] inserts = null;
		if (updateLastResult)
			inserts = new Object[] {state,
		                            lastResult.getInserts(),
		                            new Timestamp(lastResult.getBaseDate().getTime()),
		                            driverName,
		                            sessionName,
		                            sequenceName
		                            };
		else
			inserts = new Object[] {state,
				                    driverName,
				                    sessionName,
				                    sequenceName
				                    };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsStateInDriver", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	



	/**
	 * Update pairs which belong to a given Session, from a sequence.
	 * 
	 * @param sessionName
	 * @param sequenceName
	 * @param newState Change pairs to this state
	 * @param newIsConsistent the value to set for the pair isConsistent
	 * @param lastResult the CmdResult describing the last command, or null
	 * @throws CSMDBException
	 */
	public void updateAllPairsStateInSequence(String sessionName,
			                                String sequenceName,
									        String newState,
			                                boolean newIsConsistent,
			                                CmdResult lastResult)
	throws CSMDBException
	{
		int toConsistent = (newIsConsistent)? 1 : 0;
		boolean updateLastResult = false;
		if (lastResult != null)
			updateLastResult = true;
		

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("STATE1").append(" = ?, ");
		update.append("ISCONSISTENT").append(" = ").append(toConsistent);
		if (updateLastResult)
		{
			update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
			update.append("LASTRESULTMSGKEY").append(" = ").append("'").append(lastResult.getMsgKey()).append("', ");
			update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
			update.append("LASTRESULTTIME").append(" = ? ");
		}
		
		update.append(" WHERE ");
		update.append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");		
		
		String iStr = update.toString();

		Object[] inserts = null;
		if (updateLastResult)
			inserts = new Object[] {newState,
		                            lastResult.getInserts(),
		                            new Timestamp(lastResult.getBaseDate().getTime()),
				                    sessionName,
                                    sequenceName
                                    };
		else
			inserts = new Object[] {newState,
				                    sessionName,
				                    sequenceName
	                                };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsStateInSequence", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	
	
	/**
	 * Update pairs which belong to a given Driver and Session in a given state
	 * so that they are in another state.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param inState change pairs in this state
	 * @param newState to this new state
	 * @param sequenceName
	 * @throws CSMDBException
	 */
	public void updateAllPairsStateInDriver(String sessionName,
									        String driverName,
									        String inState,
									        String newState,
			                                String sequenceName
			                               )
	throws CSMDBException
	{
		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("STATE1").append(" = ? ");
		
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("STATE1").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");		
		
		String iStr = update.toString();

		Object[] inserts = new Object[] {newState,
		                                 driverName,
		                                 sessionName,
		                                 inState,
		                                 sequenceName
		                                 };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsStateInDriver", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	


	/**
	 * Set the isShadowing value of the pair with the given source and target
	 * in the given session.
	 *    
	 * @param sessionID
	 * @param source
	 * @param target
	 * @param isShadowing
	 * @throws CSMDBException
	 */
	public void updatePairIsShadowing(String sessionID,
									String source,
									String target,
									boolean isShadowing)
	throws CSMDBException
	{
		int intShadowing = (isShadowing)? 1 : 0;

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("ISSHADOWING").append(" = ").append(intShadowing);
		update.append(" WHERE ");
		update.append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SOURCEID").append(" = ? ");
		update.append(" AND ").append("TARGETID").append(" = ? ");
		
		String iStr = update.toString();
		Object[] inserts = new Object[] {sessionID, source, target};
		update(iStr, inserts);
	}

	
	/**
	 * delete table entries for the given session name in the session table
	 * 
	 * @param sessionName
	 * @throws CSMDBException
	 */
	public void deleteSession(String sessionName) 
	throws CSMDBException
	{
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.SESSION1 WHERE ");
		remove.append("SESSIONNAME").append("= ? ");
		
		update(remove.toString(), new Object[] {sessionName});
	}


	/**
	 * Delete the manager rows with a hostname.
	 *
	 * @param hostname
	 * @throws CSMDBException
	 */

	public void deleteSnmpManager(String hostname)
	throws CSMDBException
	{
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.SNMP_MGRS WHERE ");
		remove.append("MGRNAME")
		      .append(" = ?");
		
		update(remove.toString(), new Object[] {hostname}, true);
	}
	
	
	/**
	 * Delete the manager row with a given hostname and port number.
	 *
	 * @param hostname
	 * @param port
	 * @throws CSMDBException
	 */

	public void deleteSnmpManager(String hostname, int port)
	throws CSMDBException
	{
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.SNMP_MGRS WHERE UCASE(");
		remove.append("MGRNAME").append(")").append(" = ?")
		      .append(" AND ");
		remove.append("PORT").append(" = ").append(Integer.toString(port));
		
		String upperHostname = (hostname == null) ? null : hostname.toUpperCase(Locale.ROOT);
		update(remove.toString(), new Object[] {upperHostname}, true);
	}
	

	
	/**
	 * Delete the property with a given name
	 * 
	 * @param propertyName the name of the property to delete
	 * @throws CSMDBException
	 */

	public void deleteProperty(String propertyName)
	throws CSMDBException
	{
		if (propertyName == null)
			return;
		
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.CSMPROPERTIES WHERE ");
		remove.append("PROP_NAME")
		      .append(" = ?");
		
		
		update(remove.toString(), new Object[] {propertyName}, false);
	}
	
	
	/**
	 * Add a new copy set to the database
	 * 
	 * @param copyLocal
	 * @throws CSMDBException
	 */

	public void insertCopySet(CopysetLocal copyLocal)
	throws CSMDBException
	{
		// initialize a string buffer used to build INSERT statement
		StringBuffer insert = new StringBuffer();

		insert.append("INSERT INTO REPMGR.COPYSET ");

		// Add column names to string buffer
		insert.append("(").append("COPYSETID").append(", ");
		insert.append("CONSISTENCYLEVEL").append(", ");
		insert.append("SESSIONNAME").append(", ");
		insert.append("INGAME").append(", ");
		insert.append("ISVALID").append(", ");
		insert.append("ISVERIFIED").append(") ");

		// Add column values to string buffer
		insert.append("values(");
		insert.append("'").append(copyLocal.getCopysetID()).append("', ");
		insert.append("'").append(copyLocal.getConsistencyLevel()).append("', ");
		insert.append(" ? ").append(", ");
		int inGame = (copyLocal.isInGame()) ? 1 : 0;
		insert.append(inGame).append(", ");
		int isValid = (copyLocal.isValid()) ? 1 : 0;
		insert.append(isValid).append(", ");
		int isVerified = (copyLocal.isVerified()) ? 1 : 0;
		insert.append(isVerified).append(")");


		// Generate the insert statement from the string buffer
		String iStr = insert.toString();
		
		RMLog.log.debug(this, "insertCopySet", iStr);
		update(iStr, new Object[] {copyLocal.getSessionName()});
	}

	
	
	/**
	 * Add a new point to the database
	 * 
	 * @param pointLocal
	 * @throws CSMDBException
	 */

	public void insertPoint(PointLocal pointLocal)
	throws CSMDBException
	{
		// initialize a string buffer used to build INSERT statement
		StringBuffer insert = new StringBuffer();

		insert.append("INSERT INTO REPMGR.POINT ");

		// Add column names to string buffer
		insert.append("(").append("POINTID").append(", ");
		insert.append("POINTNUMBER").append(", ");
		insert.append("SESSIONID").append(", ");
		insert.append("COPYSETID").append(") ");

		// Add column values to string buffer
		insert.append("values(");
		insert.append("'").append(pointLocal.getPointID()).append("', ");
		insert.append(pointLocal.getPointNumber()).append(", ");
		insert.append(" ? ").append(", '");
		insert.append(pointLocal.getCopysetID());  //save as string				
		insert.append("')");

		// Generate the insert statement from the string buffer
		String iStr = insert.toString();
		
		RMLog.log.debug(this, "insertPoint", iStr);
		update(iStr, new Object[] {pointLocal.getSessionID()});
	}

	
	
	/**
	 * Add a new pair to the database
	 * 
	 * @param pairLocal
	 * @throws CSMDBException
	 */

	public void insertPair(PairLocal pairLocal)
	throws CSMDBException
	{
		// initialize a string buffer used to build INSERT statement
		StringBuffer insert = new StringBuffer();

		
		CmdResult lastResult = pairLocal.getLastResult();
		Timestamp lastResultTime = new Timestamp(lastResult.getBaseDate().getTime());

		insert.append("INSERT INTO REPMGR.PAIR ");

		// Add column names to string buffer
		insert.append("(");
		insert.append("SOURCEID").append(", ");
		insert.append("TARGETID").append(", ");
		insert.append("STATE1").append(", ");
		insert.append("DRIVERID").append(", ");
		insert.append("SESSIONNAME").append(", ");
		insert.append("SEQUENCENAME").append(", ");
		insert.append("ISNEW").append(", ");
		insert.append("TIMESTAMP1").append(", ");
		insert.append("ISSHADOWING").append(", ");		
		insert.append("ISCONSISTENT").append(", ");
		insert.append("LASTRESULTTYPE").append(", ");
		insert.append("LASTRESULTMSGKEY").append(", ");
		insert.append("LASTRESULTINSERTS").append(", ");
		insert.append("LASTRESULTTIME").append(", ");
		insert.append("PENDINGREASONCODE").append(", ");
		insert.append("ISINHWCONSISTENCYGROUP").append(", ");
		insert.append("DIRECTION").append(", ");
		insert.append("COPYSETID").append(") ");

		// Add column values to string buffer
		insert.append("values(");
		insert.append("'").append(pairLocal.getSourceID()).append("', ");
		insert.append("'").append(pairLocal.getTargetID()).append("', ");
		insert.append("'").append(pairLocal.getState()).append("', ");
		insert.append(" ?, ");
		insert.append(" ? ").append(", '");
		insert.append(pairLocal.getSequenceName()).append("', ");		
		int isNew = (pairLocal.getIsNew()) ? 1 : 0;
		insert.append(isNew).append(", '");
		insert.append(pairLocal.getTimestamp()).append("', ");
		int isShadowing = (pairLocal.getIsShadowing()) ? 1 : 0;
		insert.append(isShadowing).append(", ");
		int isConsistent = (pairLocal.getIsConsistent()) ? 1 : 0;
		insert.append(isConsistent).append(", ");
		insert.append(lastResult.getResultType()+", '");
		insert.append(lastResult.getMsgKey()+"', ");
		insert.append("?").append(", ");
		insert.append("?").append(", ");
		
		insert.append(pairLocal.getPendingReasonCode()).append(", ");
		
		int isInHWCG = (pairLocal.getIsInHWConsistencyGroup()) ? 1 : 0;
		insert.append(isInHWCG).append(", ");
		int direction = (pairLocal.getDirection()) ? 1 : 0;
		insert.append(direction).append(", '");
		insert.append(pairLocal.getCopysetID()).append("'");
		insert.append(")");

		// Generate the insert statement from the string buffer
		String iStr = insert.toString();
		
		RMLog.log.debug(this, "insertPair", iStr);
		update(iStr, new Object[] {pairLocal.getDriverID(), pairLocal.getSessionName(), lastResult.getInserts(), lastResultTime});
	}

	
	/**
	 * Add a new driver to the database
	 * 
	 * @param driverLocal
	 * @throws CSMDBException
	 */
	public void insertDriver(DriverLocal driverLocal)
	throws CSMDBException
	{
		// initialize a string buffer used to build INSERT statement
		StringBuffer insert = new StringBuffer();

		insert.append("INSERT INTO REPMGR.DRIVER ");

		// Add column names to string buffer
		insert.append("(");
		insert.append("DRIVERID").append(", ");
		insert.append("TYPE1").append(", ");
		insert.append("ISSHADOWING").append(", ");
		insert.append("CONTROLCLASS").append(", ");
		insert.append("NUMBEROFPAIRS").append(", ");
		insert.append("CGINFO").append(", ");
		insert.append("SEQUENCENAME").append(", ");
		insert.append("SESSIONNAME").append(", ");
		insert.append("ISDEFINED").append(", ");
		insert.append("TIMESTAMP1").append(", ");
		insert.append("INUSE").append(", ");
		insert.append("HWCONSISTENCYGROUPNAME").append(", ");
		insert.append("SECONDARYCGNAME").append(", ");
		insert.append("ISNEW").append(")");

		// Add column values to string buffer
		insert.append(" values(");
		insert.append(" ? , '");
		insert.append(driverLocal.getType()).append("', ");
		int isShadowing = (driverLocal.isShadowing()) ? 1 : 0;
		insert.append(isShadowing);
		insert.append(", '");
		insert.append(driverLocal.getControlClass()).append("', ");
		insert.append(driverLocal.getNumberOfPairs()).append(", ");
		insert.append("? , '");
		insert.append(driverLocal.getSequenceName()).append("', ");
		insert.append("? , ");
		int isDefined = (driverLocal.isDefined()) ? 1 : 0;
		insert.append(isDefined);
		insert.append(", '");
		insert.append(driverLocal.getTimestamp()).append("', ");
		int isInUse = (driverLocal.isInUse())? 1 : 0;
		insert.append(isInUse);
		if (driverLocal.getHwConsistencyGroupName() == null)
			insert.append(", NULL, ");
		else
		{
			insert.append(", '");
			insert.append(driverLocal.getHwConsistencyGroupName()).append("', ");
		}	
		if (driverLocal.getSecondaryCGName() == null)
			insert.append("NULL, ");
		else
		{
			// the previous value already ends with a separator
			insert.append("'");
			insert.append(driverLocal.getSecondaryCGName()).append("', ");
		}	
		int isNew = (driverLocal.isNew())? 1 : 0;
		insert.append(isNew);

		insert.append(")");

		// Generate the insert statement from the string buffer
		String iStr = insert.toString();

		
		RMLog.log.debug(this, "insertDriver", iStr);

		update(iStr, new Object[] {driverLocal.getDriverName(), driverLocal.getCgInfo(), driverLocal.getSessionName()});
	}


	/**
	 * Bind values are listed in the same order as the ? placeholders; every delete below relies on
	 * that positional match.
	 */
	public void deleteAllCopysets(String sessionName) throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.COPYSET WHERE ").append("SESSIONNAME").append("= ? ");
		
		update(remove.toString(), new Object[]{sessionName});
	}

	public void deleteCopyset(String sessionName, String copysetID) 
	throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.COPYSET WHERE ").append("COPYSETID").append("= ? ");
		remove.append(" AND ").append("SESSIONNAME").append("= ? ");
		
		// copysetID comes first because its placeholder precedes SESSIONNAME in the statement;
		// swapping the two would bind each value to the wrong column.
		update(remove.toString(), new Object[]{copysetID, sessionName});
	}

	public void deleteAllPairs(String sessionName) throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.PAIR WHERE ").append("SESSIONNAME").append("= ? ");
		
		update(remove.toString(), new Object[]{sessionName});

	}

	public void deletePair(
			String sessionName, String sourceID, String targetID) 
	throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.PAIR WHERE ").append("SOURCEID").append("= ? ");
		remove.append(" AND ").append("TARGETID").append("= ? ");
		remove.append(" AND ").append("SESSIONNAME").append("= ? ");
		
		// A pair is matched on source, target and session together, so the same source and target
		// pair in another session is left alone.
		update(remove.toString(), new Object[]{sourceID, targetID, sessionName});
	}

	public void deleteAllPoints(String sessionName) throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		// The POINT table's session column is SESSIONID, but it is matched against the session
		// name, the same value the other tables keep in SESSIONNAME.
		remove.append("DELETE FROM REPMGR.POINT WHERE ").append("SESSIONID").append("= ? ");
		
		update(remove.toString(), new Object[]{sessionName});
	}

	public void deleteAllPointsForCopset(
			String copysetID, String sessionName) 
	throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.POINT WHERE ").append("SESSIONID").append("= ? ");
		// LIKE rather than = lets copysetID carry SQL wildcards such as % so one call can clear
		// the points of several copysets; a value without wildcards acts as an exact match.
		remove.append(" AND ").append("COPYSETID").append(" LIKE ? ");
		
		update(remove.toString(), new Object[]{sessionName, copysetID});
	}

	public void deleteAllTargetPointsForCopyset(
			String copysetID, String sessionName) 
	throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.POINT WHERE ").append("SESSIONID").append("= ? ");
		remove.append(" AND ").append("COPYSETID").append(" LIKE ? ");
		// Rows with POINTNUMBER 0 are kept, so for a copyset with points 0, 1 and 2 only point 0
		// remains.
		remove.append(" AND ").append("POINTNUMBER").append(" <> 0");
		
		update(remove.toString(), new Object[]{sessionName, copysetID});
	}

	public void deleteAllDrivers(String sessionName) throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.DRIVER WHERE ").append("SESSIONNAME").append("= ? ");
		
		update(remove.toString(), new Object[]{sessionName});
	}

	public void deleteDriver(String driverName, String sessionName, String sequenceName) 
	throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.DRIVER WHERE ").append("SESSIONNAME").append("= ? ");
		remove.append(" AND ").append("DRIVERID").append("= ? ");
		remove.append(" AND ").append("SEQUENCENAME").append("= ? ");
		
		// The array order (session, driver, sequence) follows the placeholders, not the order of
		// the method's parameters.
		update(remove.toString(), new Object[]{sessionName,driverName,sequenceName});
		
	}

	
	// Delete all site location rows for a specific siteName in a specific sessionName
	public void deleteAllLocationsForSite(String sessionName, String siteName) throws CSMDBException
	{
		RMLog.log.entry("SessionDbCmdHandler","deleteAllLocationsForSite", sessionName+"|"+siteName );
		
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.SITELOCATIONS WHERE ").append("SESSIONNAME").append(" = ? ");
		remove.append(" AND ").append("SITENAME").append(" = ?");
		
		update(remove.toString(), new Object[]{sessionName, siteName});

		// The exit log records the SQL text, not how many rows were removed.
		RMLog.log.exit("SessionDbCmdHandler","deleteAllLocationsForSite", remove.toString() );
	}
	public void deleteLocationIDs(int locationID) throws CSMDBException
	{
		RMLog.log.entry("SessionDbCmdHandler","deleteLocationIDs", ""+locationID );
		
		StringBuffer remove = new StringBuffer();
		// locationID is an int, so its digits are appended directly into the SQL and the update
		// overload without bind values is used.
		remove.append("DELETE FROM REPMGR.SITELOCATIONS WHERE ").append("SITELOCATIONID").append(" = ").append(locationID);
		
		update(remove.toString());

		RMLog.log.exit("SessionDbCmdHandler","deleteLocationIDs", remove.toString() );
	}
	
	/**
	 * Returns PROP_VALUE of the CSM_SERVER_VERSION property, or null when no row matches or when a
	 * database error was logged and swallowed.
	 */
	public static String findCSMServerVersion()
	{
		String csm_server_version = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR.CSMPROPERTIES WHERE ");
			// The property name is a fixed literal, so it is quoted into the SQL text rather than
			// bound.
			sb.append("PROP_NAME").append(" = '").append("CSM_SERVER_VERSION").append("'");
			String str = sb.toString();
			
			RMLog.log.trace("SessionDBCmdHandler", "findCSMServerVersion", str);
			rs = db.query(str);
			// The break means only the first matching row is read; further rows with the same
			// property name are ignored.
			while(rs.next()) 
			{
				csm_server_version = rs.getString("PROP_VALUE");	
				break;
			}
			
		}
		catch (SQLException sqle)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findCSMServerVersion", sqle);
		}
		catch (CSMDBException e) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findCSMServerVersion", e);
		} 
		finally
		{
			//close the resultset
			if(rs!=null)
			{
				try 
				{
					rs.close();
				} 
				catch (Exception e) 
				{
					RMLog.log.exception("SessionDBCmdHandler", "findCSMServerVersion:rs.close", e);
				}
			}
			try 
			{
				// The handler is closed even when the query failed, because this call created it
				// and nothing else holds it.
				db.close();
			} 
			catch (CSMDBException e) 
			{
				RMLog.log.exception("SessionDBCmdHandler", "findCSMServerVersion", e);
			}
		}
		
		return csm_server_version;
	}
	/**
	 * Same pattern as findCSMServerVersion, for the lowercase property name heartbeat; returns
	 * null when the row is absent or a read fails.
	 */
	public static String findHeartbeatSetting()
	{
		String value = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR.CSMPROPERTIES WHERE ");
			sb.append("PROP_NAME").append(" = '").append("heartbeat").append("'");
			String str = sb.toString();
			
			RMLog.log.trace("SessionDBCmdHandler", "findHeartbeatSetting", str);
			rs = db.query(str);
			while(rs.next()) 
			{
				value = rs.getString("PROP_VALUE");	
				break;
			}
			
		}
		catch (SQLException sqle)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findHeartbeatSetting", sqle);
		}
		catch (CSMDBException e) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findHeartbeatSetting", e);
		} 
		finally
		{
			//close the resultset
			if(rs!=null)
			{
				try 
				{
					rs.close();
				} 
				catch (Exception e) 
				{
					RMLog.log.exception("SessionDBCmdHandler", "findHeartbeatSetting:rs.close", e);
				}
			}
			try 
			{
				db.close();
			} 
			catch (CSMDBException e) 
			{
				RMLog.log.exception("SessionDBCmdHandler", "findHeartbeatSetting", e);
			}
		}
		
		return value;
	}
	public static String findPropertySetting(String propertyName)
	{
		// A null name returns before any handler is created, so that path has nothing to close.
		if (propertyName == null)
		{
			RMLog.log.error("SessionDBCmdHandler", "findPropertySetting", "Property name was null");
			return null;
		}
		String value = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR.CSMPROPERTIES WHERE ");
			sb.append("PROP_NAME").append(" = ? ");
			String str = sb.toString();
			
			RMLog.log.trace("SessionDBCmdHandler", "findPropertySetting", new StringBuffer(str).append("; parms=").append(propertyName).toString());
			// Unlike the two fixed lookups above, the caller-supplied name is passed as a bind
			// value, not spliced into the SQL.
			rs = db.query(str, new Object[]{propertyName});
			while(rs.next()) 
			{
				value = rs.getString("PROP_VALUE");	
				break;
			}
			
		}
		catch (SQLException sqle)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPropertySetting", sqle);
		}
		catch (CSMDBException e) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPropertySetting", e);
		} 
		finally
		{
			//close the resultset
			if(rs!=null)
			{
				try 
				{
					rs.close();
				} 
				catch (Exception e) 
				{
					RMLog.log.exception("SessionDBCmdHandler", "findPropertySetting:rs.close", e);
				}
			}
			try 
			{
				db.close();
			} 
			catch (CSMDBException e) 
			{
				RMLog.log.exception("SessionDBCmdHandler", "findPropertySetting", e);
			}
		}
		
		return value;
	}

	/**
	 * Returns the first SESSION1 row with this name as a SessionLocal, or null when none matches
	 * or a database error is logged.
	 */
	public static SessionLocal findSession(String sessionName) {
		SessionLocal s = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR.SESSION1 WHERE ");
			sb.append("SESSIONNAME").append("= ? ");
			
			String str = sb.toString();
			
			RMLog.log.trace("SessionDBCmdHandler", "findSession", new StringBuffer(str).append("; parms=").append(sessionName).toString());
			// s is assigned only after every column of the row has been read, so a failure partway
			// through the row still leaves null as the result.
			rs = db.query(str, new Object[]{sessionName});

			while(rs.next()) 
			{
				String sName = rs.getString("SESSIONNAME");
				String desc = rs.getString("DESCRIPTION");
				// DESCRIPTION is passed through EncodingUtils.asciiToUnicode before it reaches
				// SessionLocal.
				desc = EncodingUtils.asciiToUnicode(desc);
				String prodSeq = rs.getString("PRODUCTIONROLE");
				
				Blob crBlob = rs.getBlob("COPYRULES");
				// The COPYRULES blob is turned into an object and cast to CopyRules; a cast
				// failure is neither SQLException nor CSMDBException, so it propagates, though
				// finally still closes the ResultSet and handler.
				CopyRules cr = (CopyRules)DBUtility.blobToObject(crBlob); 
				
				String state = rs.getString("STATE");
				int numActiveDrivers = rs.getInt("NUMACTIVEDRIVERS");
				boolean inuse = rs.getBoolean("INUSE");
				boolean ingenerate = rs.getBoolean("INGENERATE");				
				String cbp = rs.getString("CMDBEINGPROCESSED");
				String group = rs.getString("GROUPNAME");
				// wasNull reports on the most recent getString, so this check must stay directly
				// after reading GROUPNAME; a SQL NULL group becomes an empty string.
				if (rs.wasNull()){
					group = "";
				}
				s = new SessionLocal
				(sName, desc, cr, state, numActiveDrivers, inuse, ingenerate, cbp, prodSeq,group);
				
				break;
			}
			
		}
		catch (SQLException sqle)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findSession", sqle);
		}
		catch (CSMDBException e) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findSession", e);
		} 
		finally
		{
			//close the resultset
			if(rs!=null)
			{
				try 
				{
					rs.close();
				} 
				catch (Exception e) 
				{
					RMLog.log.exception("SessionDBCmdHandler", "findSession:rs.close", e);
				}
			}
			try 
			{
				db.close();
			} 
			catch (CSMDBException e) 
			{
				RMLog.log.exception("SessionDBCmdHandler", "findSession", e);
			}
		}
		
		return s;
	}

	/**
	 * Returns every SESSION1 row as a SessionLocal; the list is empty, never null, when the table
	 * is empty or the query fails.
	 */
	public static Collection<SessionLocal> findAllSessions() {
		
		ArrayList<SessionLocal> sessions = new ArrayList<SessionLocal>();
		SessionLocal s = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR.SESSION1");
			
			String str = sb.toString();
			
			RMLog.log.trace("SessionDBCmdHandler", "findAllSessions", str);
			rs = db.query(str);

			while(rs.next()) 
			{
				try
				{
					// Rows are converted by buildSessionLocal, and a null result is skipped rather
					// than added.
					s = buildSessionLocal(rs);
					if (s != null)
					{
						sessions.add(s);
					}
				} 
				catch (Exception e)
				{
					// A failure on one row is logged and the loop moves to the next row, so a
					// single unreadable row does not hide the others.
					RMLog.log.exception("SessionDbCmdHandler", "exception", e);
				}
			}
		}
		catch (SQLException sqle)
		{
			// An SQLException from rs.next ends the scan early, and the sessions already collected
			// are still returned.
			RMLog.log.exception("SessionDBCmdHandler", "findAllSessions", sqle);
		}
		catch (CSMDBException e) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findAllSessions", e);
		} 
		finally
		{
			//close the resultset
			if(rs!=null)
			{
				try 
				{
					rs.close();
				} 
				catch (Exception e) 
				{
					RMLog.log.exception("SessionDBCmdHandler", "findAllSessions:rs.close", e);
				}
			}
			try 
			{
				db.close();
			} 
			catch (CSMDBException e) 
			{
				RMLog.log.exception("SessionDBCmdHandler", "findAllSessions", e);
			}
		}
		
		return sessions;
	}


    
    /**
     * Finds a list of all copysets that were added to a session.
     * 
     * @param sessionName the name of the session.
     * @return a collection of copyset objects.
     */
    public static Collection<CopysetLocal> findAllCopysets(String sessionName) 
    {
        RMLog.log.entry("SessionDBCmdHandler", "findAllCopysets", sessionName);
                        
        // Starts as an empty list so that a failed query returns an empty collection instead of
        // null.
        List<CopysetLocal> copysets = new ArrayList<CopysetLocal> ();
        // Created before the try so the finally block can always close it, whether the query
        // succeeded or threw.
        DBCmdHandler db = new DBCmdHandler(); 
        
        try
        {            
            // Selects every COPYSET column because the whole row is handed to buildCopysetLocal.
            StringBuffer sb = new StringBuffer("SELECT REPMGR.COPYSET.* ");
            sb.append("FROM REPMGR.COPYSET WHERE ");
            sb.append("SESSIONNAME");
            sb.append(" = ? ");

            // Local adapter that lets massiveQuery turn each ResultSet row into a CopysetLocal by
            // delegating to buildCopysetLocal.
            class QueryHelper implements IMassiveQueryHelper<CopysetLocal> 
            {
                @Override
                public CopysetLocal buildObject(ResultSet rs) throws SQLException  
                {
                    return SessionDBCmdHandler.buildCopysetLocal(rs);
                }
            }
            
            Object[] parms = new Object[] { sessionName };
            
            // Replaces the empty list; if massiveQuery throws, the assignment never happens and
            // the empty list from above is returned.
            copysets = db.massiveQuery(sb.toString(), new QueryHelper(), parms);
        }
        catch(CSMDBException dbe)
        {
            ECLog.log.exception("SessionDBCmdHandler", "findAllCopysets - CSMDBException", dbe);
        }
        finally
        {
            try
            {
                // A failure while closing is only logged, so it never replaces the list already
                // obtained.
                db.close();
            }
            catch(CSMDBException csmdbe)
            {
                ECLog.log.exception("SessionDBCmdHandler", "findAllCopysets - DBCmdHandler.close()", csmdbe);
            }
        }                       
        
        RMLog.log.exit("SessionDBCmdHandler", "findAllCopysets", sessionName);
        return copysets;
    }
    /**
     * Finds a copyset in a session based on the copyset ID.
     * 
     * @param copysetID the ID of the copyset.
     * @param sessionName the name of the session that the copyset was used for.
     * @return the copyset found, or null.
     */
    public static CopysetLocal findCopyset(String copysetID, String sessionName) 
    {
        // Stays null when no row matches or the query fails, which is what callers receive in
        // those cases.
        CopysetLocal cs = null;
        DBCmdHandler db = new DBCmdHandler();        
        ResultSet rs = null;
        
        try
        {
            StringBuffer sb = new StringBuffer();
            // Both columns are exact matches, session name first and copyset ID second, the same
            // order as the parms array below.
            sb.append("SELECT * FROM REPMGR.COPYSET WHERE ");
            sb.append("SESSIONNAME");
            sb.append(" = ? ");
            sb.append(" AND ");
            sb.append("COPYSETID");
            sb.append(" = ? ");

            String str = sb.toString();
            RMLog.log.trace("SessionDBCmdHandler", "findCopysetUsingWildcard", str + "; parms=" + sessionName  + " " + copysetID);
            Object[] parms = new Object[] { sessionName, copysetID };
            rs = db.query(str, parms);
                       
            // The loop returns on its first pass, so it acts as an if: only the first matching row
            // is used and any others are ignored. The finally block still closes the result set
            // and handler before the value reaches the caller.
            while (rs.next())
            {
                cs = SessionDBCmdHandler.buildCopysetLocal(rs);
                return cs;                
            }
            
        }
        catch(SQLException e) 
        {            
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", e);
        }
        catch(CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", rmdbe);
        }
        finally
        {
            // rs is still null when db.query threw before returning, so only an opened result set
            // is closed.
            if (rs != null)
            {
                try  
                { 
                    rs.close();
                } 
                catch (Exception e) 
                { 
                	RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard:rs.close", e);
                }
            }
            
            try
            {
                db.close();
            }
            catch(CSMDBException rmdbe)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", rmdbe);
            }
        }
            
        // Reached when no row matched or an exception was caught; cs is then still null.
        return cs;
    }

    /**
     * Finds a copyset whose session name and copyset ID match the given LIKE patterns.
     * 
     * @param copysetID the LIKE pattern for the copyset ID.
     * @param sessionName the LIKE pattern for the session name.
     * @return the first copyset found, or null.
     */
    public static CopysetLocal findCopysetUsingWildcard(String copysetID, String sessionName) 
    {
        CopysetLocal cs = null;
        DBCmdHandler db = new DBCmdHandler();        
        ResultSet rs = null;
        
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT * FROM REPMGR.COPYSET WHERE ");
            sb.append("SESSIONNAME");
            // LIKE lets callers pass SQL patterns; for example a session pattern of "S%" with a
            // copyset pattern of "%" matches every copyset in every session whose name starts with
            // S. Both patterns are required, since each placeholder gets a value.
            sb.append(" LIKE ? ");
            sb.append(" AND ");
            sb.append("COPYSETID");
            sb.append(" LIKE ? ");
            
            String str = sb.toString();
            RMLog.log.trace("SessionDBCmdHandler", "findCopysetUsingWildcard", str + "; parms=" + copysetID  + " " + sessionName);
            // The array follows the placeholder order (session pattern, then copyset pattern),
            // which is the reverse of the method's argument order.
            Object[] parms = new Object[] { sessionName, copysetID };
            rs = db.query(str, parms);
                       
            // Only the first matching row is turned into a copyset; with no ORDER BY, which row
            // comes first when several match is up to the database.
            while (rs.next())
            {
                cs = SessionDBCmdHandler.buildCopysetLocal(rs);
                return cs;                
            }
            
        }
        catch(SQLException e) 
        {            
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", e);
        }
        catch(CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", rmdbe);
        }
        finally
        {
            if (rs != null)
            {
                try  
                { 
                    rs.close();
                } 
                catch (Exception e) 
                { 
                	RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard:rs.close", e);
                }
            }
            
            try
            {
                db.close();
            }
            catch(CSMDBException rmdbe)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", rmdbe);
            }
        }
            
        return cs;
    }

    /**
     * Finds all copysets whose copyset ID matches the given LIKE pattern.
     * 
     * @param copysetID the LIKE pattern for the copyset ID.
     * @return a collection of the copysets found.
     */
    public static Collection<CopysetLocal> findCopysetsUsingWildcard(String copysetID) 
    {
        // Empty when nothing matches or the query fails; copysets already added before a failure
        // while reading rows stay in the list.
        ArrayList<CopysetLocal> copysets = new ArrayList<CopysetLocal>();
        DBCmdHandler db = new DBCmdHandler();        
        ResultSet rs = null;
        
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT * FROM REPMGR.COPYSET WHERE ");
            sb.append("COPYSETID");
            // No session filter, so matches may come from any session.
            sb.append(" LIKE ? ");
            
            String str = sb.toString();
            RMLog.log.trace("SessionDBCmdHandler", "findCopysetsUsingWildcard", str + "; parms=" + copysetID);
            Object[] parms = new Object[] { copysetID };
            rs = db.query(str, parms);
                       
            // Unlike the single-result finders, every matching row is collected.
            while (rs.next())
            {
                CopysetLocal cs = SessionDBCmdHandler.buildCopysetLocal(rs);
                copysets.add(cs); 
            }
            
        }
        catch(SQLException e) 
        {            
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetsUsingWildcard", e);
        }
        catch(CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetsUsingWildcard", rmdbe);
        }
        finally
        {
            if (rs != null)
            {
                try  
                { 
                    rs.close();
                } 
                catch (Exception e) 
                { 
                	RMLog.log.exception("SessionDBCmdHandler", "findCopysetsUsingWildcard:rs.close", e);
                }
            }
            
            try
            {
                db.close();
            }
            catch(CSMDBException rmdbe)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findCopysetsUsingWildcard", rmdbe);
            }
        }
            
        return copysets;
    }
    
    /**
     * Determines if the source and target pairs in the copy set exist in the session with
     * the supplied sequence names.
     * 
     * @param copyset the model object representing this copyset.
     * @param sessionName the name of the session.
     * @param sequences the sequence objects needed to get the copyset element IDs.
     * @return true if every pair exists and all pairs belong to the same copyset; otherwise false.
     */
    public static boolean doesCopysetByPairsExistInSession(CopySet copyset, String sessionName, Hashtable<String, Sequence> sequences)
    {
    	RMLog.log.entry("SessionDBCmdHandler", "doesCopysetByPairsExistInSession", copyset.getCopysetInternalName() + " " + sessionName);
    	
        // Holds the COPYSETID of the first pair found; every later pair must report the same ID.
        String csID = null;    	
    	// Indexed by each sequence's source and target positions, so the list must be long enough
    	// for every index a sequence names.
    	List<Element> elements = copyset.getElements();
    	        
        // One query per sequence; an empty sequences table skips the loop entirely and the method
        // returns true.
        for (Enumeration<Sequence> seqEnum = sequences.elements(); seqEnum.hasMoreElements();) 
        {
        	// A new handler per sequence, closed in this iteration's finally block, which also
        	// runs when the loop exits early with return false.
        	DBCmdHandler db = new DBCmdHandler();
            Sequence seq = seqEnum.nextElement();
            // Positions in the copyset's element list, not element IDs; the IDs are read from the
            // elements below.
            int src = seq.getSource();
            int tgt = seq.getTarget();
            String seqName = seq.getName();
            ResultSet rs = null;
            
            try
            {
            	// Get the target and source elements
            	Element es = elements.get(src);
            	Element et = elements.get(tgt);
            	            	 
                StringBuffer sb = new StringBuffer();
                sb.append("SELECT ");
                sb.append("COPYSETID");
                sb.append(" FROM REPMGR.PAIR WHERE ");
                sb.append("SOURCEID");
                sb.append(" = ? ");
                sb.append(" AND ");
                sb.append("TARGETID");
                sb.append(" = ? ");
                sb.append(" AND ");
                sb.append("SEQUENCENAME");
                sb.append(" = ? ");
                sb.append(" AND ");
                sb.append("SESSIONNAME");
                sb.append(" = ? ");

                String str = sb.toString();
                RMLog.log.trace("SessionDBCmdHandler", "doesCopysetByPairsExistInSession", str);                
                // Element IDs are bound as strings, in the same order as the four placeholders:
                // source, target, sequence name, session name.
                Object[] parms = new Object[] { String.valueOf(es.getElementID()), String.valueOf(et.getElementID()), seqName, sessionName };
                rs = db.query(str, parms);
                           
                // Only the first row of each query is examined.
                if (rs.next())
                {
                	// All pairs must belong to the same copyset; otherwise the copyset
                	// is not valid for this session.
                	if (csID == null)
                	{
                		csID = rs.getString("COPYSETID");
                	}
                	else if (csID.equals(rs.getString("COPYSETID")) == false)
                	{
                		// For example, if sequence H1-H2 finds copyset "A" and sequence H2-H3
                		// finds copyset "B", the pairs are split across copysets and the answer is
                		// false.
                		return false;
                	}
                }
                else
                {
                	// The row must exist for the copyset to exist as well
                	return false;
                }
            }
            catch(SQLException e) 
            {            
                RMLog.log.exception("SessionDBCmdHandler", "doesCopysetByPairsExistInSession", e);
            }
            catch(CSMDBException rmdbe)
            {
                RMLog.log.exception("SessionDBCmdHandler", "doesCopysetByPairsExistInSession", rmdbe);
            }
            finally
            {
                if (rs != null)
                {
                    try  
                    { 
                        rs.close();
                    } 
                    catch (Exception e) 
                    { 
                    	RMLog.log.exception("SessionDBCmdHandler", "doesCopysetByPairsExistInSession:rs.close", e);
                    }
                }
                
                try
                {
                    db.close();
                }
                catch(CSMDBException rmdbe)
                {
                    RMLog.log.exception("SessionDBCmdHandler", "doesCopysetByPairsExistInSession", rmdbe);
                }        	
            }
        }
        
        // Reached when no sequence rejected the copyset, including right away when there are no
        // sequences.
        return true;    
    }    
    /**
     * Finds and returns the number of copysets that are in a session.
     * 
     * @param sessionName the session to count the number of copysets.
     * @return the number of copysets in this session.
     */
    public static int findNumCopysetsInSession(String sessionName) 
    {
        // Returned unchanged when the query fails.
        int numCopysets = 0;
        DBCmdHandler db = new DBCmdHandler();        
        ResultSet rs = null;
        
        try
        {
            StringBuffer sb = new StringBuffer();
            // The count is aliased so the value can be read by name below.
            sb.append("SELECT COUNT(");
            sb.append("COPYSETID");
            sb.append(") as NUM_COPYSET_COUNT ");
            sb.append("FROM REPMGR.COPYSET WHERE ");
            sb.append("SESSIONNAME");
            sb.append(" = ? ");
            
            String str = sb.toString();
            RMLog.log.trace("SessionDBCmdHandler", "findNumCopysetsInSession", str + "; parms=" + sessionName);
            Object[] parms = new Object[] { sessionName };
            rs = db.query(str, parms);
                       
            // COUNT always yields exactly one row, so the first pass returns it; a session with
            // three copyset rows returns 3, and an unknown session returns 0.
            while (rs.next())
            {
                numCopysets = rs.getInt("NUM_COPYSET_COUNT");
                return numCopysets;
            }
        }
        catch(SQLException e) 
        {            
            RMLog.log.exception("SessionDBCmdHandler", "findNumCopysetsInSession", e);
        }
        catch(CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findNumCopysetsInSession", rmdbe);
        }
        finally
        {
            if (rs != null)
            {
                try  
                { 
                    rs.close();
                } 
                catch (Exception e) 
                { 
                	RMLog.log.exception("SessionDBCmdHandler", "findNumCopysetsInSession:rs.close", e);
                }
            }
            
            try
            {
                db.close();
            }
            catch(CSMDBException rmdbe)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findNumCopysetsInSession", rmdbe);
            }
        }
            
        // Reached after a caught exception, giving 0.
        return numCopysets;
    }    


    /**
     * Returns how many pairs of the given session, driver and sequence are flagged as being in a
     * hardware consistency group. It returns 0 both when none match and when the query fails.
     */
    public static int findNumPairsInDriverInCG(String sessionName, String driverID, String sequenceName) {
        int count = 0;

        ResultSet rs = null;
        DBCmdHandler db = new DBCmdHandler();
        try {

            StringBuffer sb = new StringBuffer();
            // COUNT on SOURCEID counts only rows whose SOURCEID is not null, and the alias is the
            // name read back below.
            sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SESSIONNAME").append(" = ? ");
            sb.append(" AND ").append("DRIVERID").append(" = ? ");
            sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
            // The flag value is fixed in the SQL text rather than bound, so the three bound values
            // line up with the three placeholders in order.
            sb.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = 1");
            String query = sb.toString();

            RMLog.log.trace("SessionDBCmdHandler", "findNumPairsInDriverInCG", new StringBuffer(query).append("; parms=").append(sessionName).append(", ").append(driverID).toString());

            // The array order must match the placeholder order: session name, driver ID, then
            // sequence name.
            rs = db.query(query, new Object[] {
                sessionName, driverID, sequenceName
            });
            // An aggregate COUNT yields one row even when nothing matches, so this branch normally
            // runs and sets 0 or more.
            if (rs.next()) {
                count = rs.getInt("NUM_PAIR_COUNT");
            }
        } catch (SQLException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverInCG", e);
        } catch (CSMDBException rmdbe) {
            RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverInCG", rmdbe);
        } finally {
            // The result set is closed before the handler. rs stays null if the query threw, so
            // nothing is closed in that case.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverInCG:rs.close", e);
                }
            }

            // The handler is closed on every path, including after a failed query, and a failure
            // to close it is only logged.
            try {
                db.close();
            } catch (CSMDBException e) {
                RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverInCG", e);
            }
        }

        return count;
    }

    /**
     * Same query and handling as the in-group count, except that it counts pairs whose
     * consistency-group flag is 0. Rows with any other flag value are counted by neither method.
     */
    public static int findNumPairsInDriverNotInCG(String sessionName, String driverID, String sequenceName) {
        int count = 0;

        ResultSet rs = null;
        DBCmdHandler db = new DBCmdHandler();
        try {

            StringBuffer sb = new StringBuffer();
            sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SESSIONNAME").append(" = ? ");
            sb.append(" AND ").append("DRIVERID").append(" = ? ");
            sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
            sb.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = 0");
            String query = sb.toString();

            RMLog.log.trace("SessionDBCmdHandler", "findNumPairsInDriverNotInCG", new StringBuffer(query).append("; parms=").append(sessionName).append(", ").append(driverID).toString());

            rs = db.query(query, new Object[] {
                sessionName, driverID, sequenceName
            });
            if (rs.next()) {
                count = rs.getInt("NUM_PAIR_COUNT");
            }
        } catch (SQLException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverNotInCG", e);
        } catch (CSMDBException rmdbe) {
            RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverNotInCG", rmdbe);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverNotInCG:rs.close", e);
                }
            }

            try {
                db.close();
            } catch (CSMDBException e) {
                RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverNotInCG", e);
            }
        }

        return count;
    }

    /**
     * Finds every pair linking the two volumes in either orientation, with DIRECTION 0 or 1, and
     * adds each element's nickname as an extra column. Errors leave the collection empty or partly
     * filled.
     */
    public static Collection<PairLocal> findPairs(String sourceID, String targetID) {
        RMLog.log.entry("SessionDBCmdHandler", "findPairs", sourceID + " " + targetID);
        Collection<PairLocal> pairs = new ArrayList<PairLocal>();

        StringBuffer sb = new StringBuffer();
        sb.append("SELECT REPMGR.PAIR.*, ")
            .append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as ")
            .append("SOURCENICKNAME").append(", ")
            .append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as ")
            .append("TARGETNICKNAME").append(" ").append(" FROM REPMGR.PAIR WHERE ");
        // The four OR groups combine with the bound array: (source, target, 1), (source, target,
        // 0), (target, source, 1), (target, source, 0). For example, with "A" and "B" this matches
        // rows A to B and B to A whose direction is 1 or 0.
        sb.append("(").append("SOURCEID").append(" = ?");
        sb.append(" AND ").append("TARGETID").append(" = ?");
        sb.append(" AND ").append("DIRECTION").append(" = 1) ");
        sb.append(" OR ");
        sb.append("(").append("SOURCEID").append(" = ?");
        sb.append(" AND ").append("TARGETID").append(" = ?");
        sb.append(" AND ").append("DIRECTION").append(" = 0) ");
        sb.append(" OR ");
        sb.append("(").append("SOURCEID").append(" = ?");
        sb.append(" AND ").append("TARGETID").append(" = ?");
        sb.append(" AND ").append("DIRECTION").append(" = 1) ");
        sb.append(" OR ");
        sb.append("(").append("SOURCEID").append(" = ?");
        sb.append(" AND ").append("TARGETID").append(" = ?");
        sb.append(" AND ").append("DIRECTION").append(" = 0) ");
        String query = sb.toString();

        RMLog.log.trace("SessionDBCmdHandler", "findPairs", query);

        ResultSet rs = null;
        DBCmdHandler db = new DBCmdHandler();
        try {
            // The handler is asked for read-committed isolation before querying. If that fails,
            // the failure is logged and the query still runs at whatever level the handler already
            // had.
            db.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        } catch (CSMDBException e1) {
            RMLog.log.exception("SessionDBCmdHandler", "findPairs - error changing isolation level", e1);
        }
        try {
            // The eight values must stay in this order; the last four swap source and target to
            // match the reversed groups.
            rs = db.query(query, new Object[] {
                sourceID, targetID, sourceID, targetID, targetID, sourceID, targetID, sourceID
            });
            // The WithNickname builder goes with queries that select the SOURCENICKNAME and
            // TARGETNICKNAME columns, as this one does.
            while (rs.next()) {
                PairLocal pair = buildPairLocalWithNickname(rs);

                // Rows the builder cannot turn into a pair come back as null and are skipped
                // instead of being added.
                if (pair != null) {
                    pairs.add(pair);
                }
            }
        } catch (SQLException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findPairs", e);
        } catch (CSMDBException rmdbe) {
            RMLog.log.exception("SessionDBCmdHandler", "findPairs", rmdbe);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    RMLog.log.exception("SessionDBCmdHandler", "findPairs:rs.close", e);
                }
            }
            try {
                db.close();
            } catch (CSMDBException e) {
                RMLog.log.exception("SessionDBCmdHandler", "findPairs", e);
            }
        }

        return pairs;
    }

    /**
     * Matches the one pattern against the source, target and copy set IDs with LIKE. Wildcards
     * such as % must already be in searchString; a string without them needs an exact match in one
     * of the columns.
     */
    public static Collection<PairLocal> findPairsUsingWildcard(String searchString) {
        RMLog.log.entry("SessionDBCmdHandler", "findPairsUsingWildcard(String)", searchString);

        List<PairLocal> pairs = new ArrayList<PairLocal>();

        ResultSet rs = null;
        DBCmdHandler db = new DBCmdHandler();
        try {
            // Only PAIR columns are selected here, with no nickname subqueries.
            StringBuffer query =
                new StringBuffer("SELECT * FROM REPMGR.PAIR WHERE ").append("SOURCEID").append(" LIKE ?").append(" OR ").append("TARGETID").append(" LIKE ?").append(" OR ").append("COPYSETID").append(
                        " LIKE ?");

            RMLog.log.trace("SessionDBCmdHandler", "findPairsUsingWildcard(String)", query.toString());

            // The same pattern is bound three times, once for each LIKE.
            rs = db.query(query.toString(), new Object[] {
                searchString, searchString, searchString
            });
            while (rs.next()) {
                // Because the query has no nickname columns, the builder without nicknames is
                // used.
                PairLocal pair = buildPairLocalWithoutNickname(rs);

                if (pair != null) {
                    pairs.add(pair);
                }
            }
        } catch (SQLException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findPairsUsingWildcard(String)", e);
        } catch (CSMDBException rmdbe) {
            RMLog.log.exception("SessionDBCmdHandler", "findPairsUsingWildcard(String)", rmdbe);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    RMLog.log.exception("SessionDBCmdHandler", "findPairsUsingWildcard(String):rs.close", e);
                }
            }
            try {
                db.close();
            } catch (CSMDBException e) {
                RMLog.log.exception("SessionDBCmdHandler", "findPairsUsingWildcard(String)", e);
            }
        }

        RMLog.log.exit("SessionDBCmdHandler", "findPairsUsingWildcard(String)");
        return pairs;
    }

    /**
     * Looks up the single pair for a source, a target and a session, including the nicknames of
     * both elements. The result is null when nothing matches or the query fails.
     */
    public static PairLocal findPair(String sourceID, String targetID, String sessionName) {
        RMLog.log.entry("SessionDBCmdHandler", "findPair", sourceID + " " + targetID + " " + sessionName);

        PairLocal pair = null;

        ResultSet rs = null;
        DBCmdHandler db = new DBCmdHandler();
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT REPMGR.PAIR.*, ")
                .append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as ")
                .append("SOURCENICKNAME").append(", ")
                .append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as ")
                .append("TARGETNICKNAME").append(" ").append(" FROM REPMGR.PAIR WHERE ");
            sb.append("SOURCEID").append(" = ?");
            sb.append(" AND ").append("TARGETID").append(" = ?");
            // Unlike findPairs, this lookup is one-way: the source and target are not tried in
            // reverse, and DIRECTION is not filtered.
            sb.append(" AND ").append("SESSIONNAME").append(" = ? ");
            String query = sb.toString();

            RMLog.log.trace("SessionDBCmdHandler", "findPair", query);

            rs = db.query(query, new Object[] {
                sourceID, targetID, sessionName
            });
            // Only the first row is read; any further matching rows are ignored.
            if (rs.next()) {
                pair = buildPairLocalWithNickname(rs);
            }
        } catch (SQLException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findPair", e);
        } catch (CSMDBException rmdbe) {
            RMLog.log.exception("SessionDBCmdHandler", "findPair", rmdbe);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    RMLog.log.exception("SessionDBCmdHandler", "findPair:rs.close", e);
                }
            }

            try {
                db.close();
            } catch (CSMDBException e) {
                RMLog.log.exception("SessionDBCmdHandler", "findPair", e);
            }
        }

        // May be null, either because no row matched or because the builder returned null for it.
        return pair;
    }



	/**
	 * Find a Pair by its sourceID and sequence within a session.
	 * Only the first matching row is used.
	 * @param sourceID The sourceID of the pair to find
	 * @param sessionName The name of the session
	 * @param sequenceName The name of the sequence
	 * @return the Pair if found or null if not
	 */
	public static PairLocal findPairBySourceAndSequence(String sourceID, String sessionName, String sequenceName) {
		RMLog.log.entry("SessionDBCmdHandler", "findPairBySourceAndSequence", sourceID + " " + sessionName );
		PairLocal ret = null;
		// Created before the try so the finally block can always reach db.close(), even when
		// building or running the query fails.
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		PairLocal pair = null;
		try {	
			StringBuffer sql = new StringBuffer();
			sql.append( "SELECT REPMGR.PAIR.*, " );
			// Scalar correlated subquery: for each pair row it returns the NICKNAME of the element
			// whose elementID equals SOURCEID; if no element matches, the column is NULL and the
			// pair row is still returned.
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME, ");
			// Every finder in this class uses these same two aliases, so the one row builder
			// serves all of them.
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME " +  " FROM REPMGR.PAIR WHERE ");
			// Values are bound to the ? placeholders in the order they appear in the text, so the
			// Object array passed to db.query must list them in this same order.
			sql.append( "SOURCEID" ).append( " = ? " );
			sql.append( " AND " ).append( "SESSIONNAME" ).append( " = ? " );
			sql.append( " AND " ).append( "SEQUENCENAME" ).append( " = ? " );
			String query = sql.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairBySourceAndSequence", query);
			rs = db.query(query, new Object[]{sourceID, sessionName, sequenceName});
			// Only the first row is read; the query has no ORDER BY, so if several rows match,
			// which one is returned depends on the database.
			if ( rs.next() ) {
				pair = buildPairLocalWithNickname(rs);
				ret = pair;
			}
		}
		catch( SQLException e)
		{
			// Any failure, from the query or from building the pair, yields null, the same value
			// as no match, so callers cannot tell the two apart.
			RMLog.log.exception("SessionDBCmdHandler", "findPairBySourceAndSequence", e);
			ret = null;
		}
		catch ( CSMDBException rmdbe ) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairBySourceAndSequence", rmdbe );
			ret = null;
		}
		finally
		{
			// rs remains null when db.query throws, hence the guard; the result set is closed
			// before the handler that produced it.
			if ( rs != null )
			{
				try { rs.close(); } catch (Exception e) { RMLog.log.exception("SessionDBCmdHandler", "findPair:rs.close", e); }
			}
			// Close errors are only logged, so they never replace the value the method returns.
			try { db.close(); } 
			catch (CSMDBException rmdbe) { RMLog.log.exception("SessionDBCmdHandler", "findPairBySourceAndSequence", rmdbe); }
		}
		
		return ret;
	}
	
	/**
	 * Find a Pair by its targetID and sequence within a session.
	 * Only the first matching row is used.
	 * @param targetID The targetID of the pair to find
	 * @param sessionName The name of the session
	 * @param sequenceName The name of the sequence
	 * @return the Pair if found or null if not
	 */
	public static PairLocal findPairByTargetAndSequence(String targetID, String sessionName, String sequenceName) {
		RMLog.log.entry("SessionDBCmdHandler", "findPairByTargetAndSequence", targetID + " " + sessionName);
		PairLocal ret = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		PairLocal pair = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append( "SELECT REPMGR.PAIR.*, " );
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME, ");
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME " +  " FROM REPMGR.PAIR WHERE ");
			// Identical to the source finder except that the filter is on TARGETID instead of
			// SOURCEID.
			sql.append( "TARGETID" ).append( " = ? " );
			sql.append( " AND " ).append( "SESSIONNAME" ).append( " = ? " );
			sql.append( " AND " ).append( "SEQUENCENAME" ).append( " = ? " );
			String query = sql.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairByTargetAndSequence", query);
			rs = db.query(query, new Object[]{targetID, sessionName, sequenceName});
			// As above, only the first matching row is turned into a pair.
			if ( rs.next() ) {
				pair = buildPairLocalWithNickname(rs);
				ret = pair;
			}
		}
		catch( SQLException e)
		{
			// A failure again collapses to null, indistinguishable from no matching pair.
			RMLog.log.exception("SessionDBCmdHandler", "findPairByTargetAndSequence", e);
			ret = null;
		}
		catch ( CSMDBException rmdbe ) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairByTargetAndSequence", rmdbe );
			ret = null;
		}
		finally
		{
			if ( rs != null )
			{
				try { rs.close(); } catch (Exception e) { RMLog.log.exception("SessionDBCmdHandler", "findPair:rs.close", e); }
			}
			try { db.close(); } 
			catch (CSMDBException rmdbe) { RMLog.log.exception("SessionDBCmdHandler", "findPairByTargetAndSequence", rmdbe); }
		}
		
		return ret;
	}
	
	/**
	 * Find a collection of pairs associated with the copyset specified.
	 * @param copysetID
	 * @param sessionName
	 * @return collection of pairs (empty if none found)
	 */
	public static Collection<PairLocal> findPairsByCopyset(String copysetID, String sessionName)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsByCopyset", copysetID + " " + sessionName);
		// Created up front so the method returns an empty list, never null, when nothing matches
		// or the query fails.
		ArrayList<PairLocal> ret = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append( "SELECT REPMGR.PAIR.*, " );
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME, ");
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME " +  " FROM REPMGR.PAIR WHERE ");
			sql.append(  "COPYSETID" ).append( " = ? " );
			sql.append( " AND " ).append(  "SESSIONNAME" ).append( " = ? " );
			String query = sql.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsByCopyset", query);
			rs = db.query(query, new Object[]{copysetID, sessionName});
			
			// Rows for which the builder returns null are skipped, so the list can hold fewer
			// pairs than rows read. If an exception is thrown mid-loop, the pairs already added
			// are still returned.
			while (rs.next()) {
				PairLocal pair = buildPairLocalWithNickname(rs);
				if( pair != null )
				{
					ret.add(pair);
				}
			}
		}
		catch( SQLException e)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByCopyset", e);
		}
		catch ( CSMDBException rmdbe ) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByCopyset", rmdbe );
		}
		finally
		{
			// Same cleanup order as the single-pair finders: result set first, then the handler.
			if ( rs != null )
			{
				try { rs.close(); } catch (Exception e) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByCopyset:rs.close", e); }
			}
			try { db.close(); } 
			catch (CSMDBException rmdbe) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByCopyset", rmdbe); }
		}
		
		return ret;
	}
	
	
	/**
	 * Find a collection of pairs in a session associated with the driver and in the state specified.
	 * @param sessionID
	 * @param driverID
	 * @param pairState
	 * @param sequenceName
	 * @return collection of pairs (empty if none found)
	 */
	public static Collection<PairLocal> findPairsByDriverAndState(String sessionID, String driverID, String pairState, String sequenceName)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsByDriverAndState", sessionID + " " + driverID + " " + pairState);
		ArrayList<PairLocal> ret = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append( "SELECT REPMGR.PAIR.*, " );
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME, ");
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME " +  " FROM REPMGR.PAIR WHERE ");
			// The sessionID argument is compared against the SESSIONNAME column.
			sql.append(  "SESSIONNAME" ).append( " = ? " );
			sql.append( " AND " ).append(  "DRIVERID" ).append( " = ? " );
			sql.append( " AND " ).append(  "SEQUENCENAME" ).append( " = ? " );
			sql.append( " AND " ).append(  "STATE1" ).append( " = ? " );
			String query = sql.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsByDriverAndState", query);
			// The array lists sequenceName before pairState to match the placeholder order
			// SESSIONNAME, DRIVERID, SEQUENCENAME, STATE1, which differs from the method's
			// parameter order; swapping them would filter SEQUENCENAME by the state and STATE1 by
			// the sequence.
			rs = db.query(query, new Object[]{sessionID, driverID, sequenceName, pairState});
			
			while (rs.next()) {
				// Each row becomes one pair; a null result from the builder is dropped rather than
				// added.
				PairLocal pair = buildPairLocalWithNickname(rs);
				if( pair != null )
				{
					ret.add(pair);
				}
			}
		}
		catch( SQLException e)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndState", e);
		}
		catch ( CSMDBException rmdbe ) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndState", rmdbe );
		}
		finally
		{
			if ( rs != null )
			{
				try { rs.close(); } catch (Exception e) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndState:rs.close", e); }
			}
			try { db.close(); } 
			catch (CSMDBException rmdbe) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndState", rmdbe); }
		}
		// The logged count reflects only what was collected, so after a swallowed failure it can
		// be zero or partial.
		RMLog.log.exit("SessionDBCmdHandler", "findPairsByDriverAndState", "num pairs found = " + ret.size());
		return ret;
	}
	
	/**
	 * Find a collection of pairs in a session associated with the driver and in the state specified,
	 * using the elements' internal names in place of their nicknames.
	 * @param sessionID
	 * @param driverID
	 * @param pairState
	 * @param sequenceName
	 * @return collection of pairs (empty if none found)
	 */
	public static Collection<PairLocal> findPairsByDriverAndStateNicknameAsKey(String sessionID, String driverID, String pairState, String sequenceName)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", sessionID + " " + driverID + " " + pairState);
		ArrayList<PairLocal> ret = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append( "SELECT REPMGR.PAIR.*, " );
			// INTERNALNAME is selected under the SOURCENICKNAME alias, so the shared row builder
			// receives internal names in the columns it reads as nicknames, with no separate
			// builder needed.
			sql.append( "(select EC.ELEMENTS.INTERNALNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME, ");
			// The target side likewise carries INTERNALNAME under the TARGETNICKNAME alias.
			sql.append( "(select EC.ELEMENTS.INTERNALNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME " +  " FROM REPMGR.PAIR WHERE ");
			sql.append(  "SESSIONNAME" ).append( " = ? " );
			sql.append( " AND " ).append(  "DRIVERID" ).append( " = ? " );
			sql.append( " AND " ).append(  "SEQUENCENAME" ).append( " = ? " );
			sql.append( " AND " ).append(  "STATE1" ).append( " = ? " );
			String query = sql.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", query);
			// Same binding order as findPairsByDriverAndState: sequenceName must precede pairState
			// to match the SEQUENCENAME and STATE1 placeholders.
			rs = db.query(query, new Object[]{sessionID, driverID, sequenceName, pairState});
			
			while (rs.next()) {
				// The builder is the same one used by the nickname finders; only the subquery
				// column differs.
				PairLocal pair = buildPairLocalWithNickname(rs);
				if( pair != null )
				{
					ret.add(pair);
				}
			}
		}
		catch( SQLException e)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", e);
		}
		catch ( CSMDBException rmdbe ) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", rmdbe );
		}
		finally
		{
			if ( rs != null )
			{
				try { rs.close(); } catch (Exception e) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey:rs.close", e); }
			}
			try { db.close(); } 
			catch (CSMDBException rmdbe) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", rmdbe); }
		}
		// As with the nickname version, a zero count may mean either no rows or a logged failure.
		RMLog.log.exit("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", "num pairs found = " + ret.size());
		return ret;
	}


	
	/**
	 * Locates pairs not in a specific state for a specified driver, session and sequence
	 * 
	 * @param sessionID
	 * @param driverID
	 * @param pairState
	 * @param sequenceName
	 * @return Collection<PairLocal>
	 */	

	public static Collection<PairLocal> findPairsByDriverAndNotInState (String sessionID,
			                                                            String driverID,
			                                                            String pairState, 
			                                                            String sequenceName)
	{
		// The entry trace records session, driver and state but not sequenceName.
		RMLog.log.entry("SessionDBCmdHandler", "findPairsByDriverAndNotInState", 
				sessionID + " " + driverID + " " + pairState  );	
		// This list is returned on every path, so a query failure yields an empty list or the rows
		// read before the failure.
		ArrayList <PairLocal> pairs = new ArrayList <PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try{
			StringBuffer sb = new StringBuffer();
			// The two scalar subqueries add SOURCENICKNAME and TARGETNICKNAME beside all PAIR
			// columns, matching element rows by SOURCEID and TARGETID. When no element row
			// matches, the nickname column is NULL rather than the pair being dropped.
			sb.append("SELECT REPMGR.PAIR.*,")
			.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as " ).append("SOURCENICKNAME").append(", ")
			.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as " ).append("TARGETNICKNAME").append(" ")
			.append(" FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("DRIVERID").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			// Under SQL comparison rules a row whose STATE1 is NULL fails the <> test, so it is
			// excluded as well as rows equal to pairState.
			sb.append(" AND ").append("STATE1").append(" <> ? ");

			String str = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsByDriverAndNotInState", str);

			// Bind values must follow placeholder order, not parameter order. SESSIONNAME,
			// DRIVERID, SEQUENCENAME, STATE1 take sessionID, driverID, sequenceName, pairState, so
			// the last parameter, sequenceName, goes third here.
			rs = 
					db.query(
							str,
							new Object[] { sessionID, driverID, sequenceName, pairState }
					);				

			// No ORDER BY is used, so pairs come back in whatever order the database returns the
			// rows.
			while(rs.next())
			{
				PairLocal pair = 
						buildPairLocalWithNickname(rs);
				// A row that the builder turns into null is skipped rather than stored.
				if (pair != null)
					pairs.add(pair);
			}
		}
		catch(SQLException e)
		{
			// Failures are only logged, so a caller cannot tell a failed query from one that
			// matched nothing.
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndNotInState", e);
		}
		catch (CSMDBException rmdbe)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndNotInState", rmdbe);
		}
		finally
		{
			// rs is still null when query threw, which is why it is checked before closing. The
			// result set is closed before the handler that produced it.
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndNotInState:rs.close", e);
				}
			}		
			// The handler close sits in its own try, so it runs even when closing the result set
			// failed.
			try
			{
				db.close();
			}
			catch(CSMDBException e){
				RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndNotInState", e);
			}
		}

		RMLog.log.exit("SessionDBCmdHandler", "findPairsByDriverAndNotInState","num pairs found = " + pairs.size() );
		return pairs;		

	}


	/**
	 * Locates pairs in a specific state for a sequence within a session
	 * 
	 * @param sessionID
	 * @param sequencename
	 * @param pairState
	 * @return Collection<PairLocal>
	 */	
	public static Collection<PairLocal> findPairsBySequenceAndState (String sessionID,
                                                                 String sequencename, 
                                                                 String pairState)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsBySequenceAndState", 
				sessionID + " " + sequencename + " " + pairState  );	
		ArrayList <PairLocal> pairs = new ArrayList <PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT REPMGR.PAIR.*,")
			.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as " ).append("SOURCENICKNAME").append(", ")
			.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as " ).append("TARGETNICKNAME").append(" ")
			.append(" FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			// Unlike findPairsByDriverAndNotInState, this matches STATE1 exactly, and no driver
			// filter is applied.
			sb.append(" AND ").append("STATE1").append(" = ? ");

			String str = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsBySequenceAndState", str);

			// Three values fill the placeholders for SESSIONNAME, SEQUENCENAME and STATE1, in that
			// order.
			rs = 
					db.query(
							str,
							new Object[] { sessionID, sequencename, pairState }
					);				

			while(rs.next())
			{
				PairLocal pair = 
						buildPairLocalWithNickname(rs);
				if (pair != null)
					pairs.add(pair);
			}
		}
		catch(SQLException e)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceAndState", e);
		}
		catch (CSMDBException rmdbe)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceAndState", rmdbe);
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceAndState:rs.close", e);
				}
			}		
			try
			{
				db.close();
			}
			catch(CSMDBException e){
				RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceAndState", e);
			}
		}

		RMLog.log.exit("SessionDBCmdHandler", "findPairsBySequenceAndState", "num pairs found = " + pairs.size() );
		return pairs;		
	}		

	/**
	 * Locates pairs for a session and sequence in a specific state and pending state
	 * 
	 * @param sessionID
	 * @param sequencename
	 * @param pairState
	 * @param pendingState
	 * @return Collection<PairLocal>
	 */	
	public static Collection<PairLocal> findPairsBySequenceStateAndPendingState (String sessionID, 
                                                                               String sequencename, 
                                                                               String pairState,
			                                                                   String pendingState)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState", 
				sessionID + " " + sequencename + " " + pairState + " " + pendingState  );	
		ArrayList <PairLocal> pairs = new ArrayList <PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT REPMGR.PAIR.*,")
			.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as " ).append("SOURCENICKNAME").append(", ")
			.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as " ).append("TARGETNICKNAME").append(" ")
			.append(" FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			sb.append(" AND ").append("STATE1").append(" = ? ");
			// Both state columns must equal their arguments. For example, pairState "A" with
			// pendingState "B" returns only rows where STATE1 is "A" and PENDINGSTATE is "B".
			sb.append(" AND ").append("PENDINGSTATE").append(" = ? ");

			String str = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState", str);

			// The order is session, sequence, state, then pending state, matching the four
			// placeholders above.
			rs = 
					db.query(
							str,
							new Object[] { sessionID, sequencename, pairState, pendingState }
					);				

			while(rs.next())
			{
				PairLocal pair = 
						buildPairLocalWithNickname(rs);
				if (pair != null)
					pairs.add(pair);
			}
		}
		catch(SQLException e)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState", e);
		}
		catch (CSMDBException rmdbe)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState", rmdbe);
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState:rs.close", e);
				}
			}		
			try
			{
				db.close();
			}
			catch(CSMDBException e){
				RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState", e);
			}
		}

		RMLog.log.exit("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState","exiting with " + pairs.size() + " pairs" );
		return pairs;	
	}

	
	/**
	 * Locates pairs for a specified driver, session and sequence
	 * 
	 * @param driverID
	 * @param sessionName
	 * @param sequenceName
	 * @return Collection<PairLocal>
	 */	
	public static Collection<PairLocal> findPairsByDriver(
			String driverID,
			String sessionName,
			String sequenceName)
	{
		RMLog.log.entry("SessionDBCmdHandler","findPairsByDriver",
				driverID + " " + sessionName);		

		// Only driverID and sessionName are checked, and the exception is thrown before any
		// handler is created, so nothing needs closing. sequenceName is passed to the query
		// unchecked.
		if(driverID == null)
			throw new IllegalArgumentException (
			"driverID cannot be null."
			);
		else if(sessionName == null)
			throw new IllegalArgumentException (
			"sessionName cannot be null."
			);	

		List<PairLocal> pairs = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try{
			StringBuffer sb = new StringBuffer("SELECT REPMGR.PAIR.*,");
			sb.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as " ).append("SOURCENICKNAME").append(", ")
			.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as " ).append("TARGETNICKNAME").append(" ")
			.append("FROM REPMGR.PAIR WHERE ")
			.append("DRIVERID")
			.append(" = ? ")
			.append(" AND ")	
			.append("SESSIONNAME")
			.append(" = ? ")
			.append(" AND ")
			.append("SEQUENCENAME")
			.append(" = ? ");
			// Placeholders here run DRIVERID, SESSIONNAME, SEQUENCENAME, which is the same order
			// as the method's parameters.
			rs =
				db.query(sb.toString(),
						 new Object[] {
							driverID,
							sessionName,
							sequenceName
				}
			);

			while(rs.next())
			{
				PairLocal pair = 
					buildPairLocalWithNickname(rs);
				pairs.add(pair);
			}
		}
		catch(Exception dbe)
		{
			// Catching Exception covers SQLException, CSMDBException and any runtime exception
			// raised while building pairs. All of them are logged, and the pairs collected so far
			// are returned.
			RMLog.log.exception ("SessionDBCmdHandler",
							 "findPairsByDriver - CSMDBException", dbe);
		}		
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				RMLog.log.exception("SessionDBCmdHandler","findPairsByDriver - DBCmdHandler.close()", csmdbe);
			}			
		}

		// driverID is known to be non-null here because of the checks above. A driver "D1" with
		// three matches logs "D1 with 3 pairs".
		RMLog.log.exit("SessionDBCmdHandler","findPairsByDriver",
				new StringBuffer(driverID)
		.append( " " )
		.append("with " )
		.append(pairs.size())
		.append( " pairs")
		.toString());

		return pairs;		
	}

	
	/*
	 * Helper function that will find all driver Pairs that are NOT currently in a CG.
	 * 
	 * @param driverID
	 * @param sessionName
	 * @param sequenceName
	 */
	public static Collection<PairLocal> findPairsByDriverNotInCG(
			String driverID,
			String sessionName,
			String sequenceName)
	{
		RMLog.log.entry("SessionDBCmdHandler","findPairsByDriverNotInCG",
				driverID + " " + sessionName);
		
		// Delegates with isInCG false, so two entry traces appear for one call.
		return findPairsByDriverByInCG(driverID, sessionName, sequenceName, false);
	}	

	/*
	 * Helper function that will find all driver Pairs that are (not) in a CG.
	 * 
	 * @param driverID
	 * @param sessionName
	 * @param sequenceName
	 * @param isInCG - true show pairs IN a CG. false show pairs NOT in a CG
	 */
	public static Collection<PairLocal> findPairsByDriverByInCG(
			String driverID,
			String sessionName,
			String sequenceName,
			boolean isInCG)
	{
		RMLog.log.entry("SessionDBCmdHandler","findPairsByDriverByInCG",
				driverID + " " + sessionName + " " + isInCG);

		List<PairLocal> pairs = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		// The flag becomes a number compared against ISINHWCONSISTENCYGROUP. True gives "= 1"
		// (pairs in a group) and false gives "= 0".
		int isInCgInt = ( isInCG ? 1 : 0);
		try
		{
			StringBuffer sb = new StringBuffer("SELECT REPMGR.PAIR.*,");
			// The consistency-group number is appended to the SQL text rather than bound, so only
			// three placeholders remain and the bind array holds three values. Because isInCgInt
			// can only be 0 or 1, the text varies in just two ways.
			sb.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as " ).append("SOURCENICKNAME").append(", ")
			.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as " ).append("TARGETNICKNAME").append(" ")
			.append("FROM REPMGR.PAIR WHERE ")
			.append("DRIVERID").append(" = ? ")
			.append(" AND ").append("SESSIONNAME").append(" = ? ")
			.append(" AND ").append("SEQUENCENAME").append(" = ? ")
			.append(" AND ").append("ISINHWCONSISTENCYGROUP")
			.append(" = ").append(isInCgInt);
			
			// The local class adapts buildPairLocalWithNickname to the IMassiveQueryHelper
			// callback that massiveQuery uses to build each row, so the same row mapping as the
			// other finders applies.
			class QueryHelper implements IMassiveQueryHelper<PairLocal>
			{			
				@Override
				public PairLocal buildObject(ResultSet rs) throws SQLException
				{
					return buildPairLocalWithNickname(rs);
				}
			}
			// The list from massiveQuery replaces the initial empty list. If massiveQuery throws,
			// the empty list stays and is returned.
			pairs = db.massiveQuery(sb.toString(), new QueryHelper(),
						new Object[] {
							driverID,
							sessionName,
							sequenceName
					}
				);
		}
		catch(CSMDBException dbe)
		{
			// Errors in the consistency-group finders go to ECLog, while their entry and exit
			// traces still go to RMLog.
			ECLog.log.exception
			(
					"SessionDBCmdHandler", "findPairsByDriverByInCG - CSMDBException",
					dbe
			);
		}		
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				ECLog.log.exception
				(
						"SessionDBCmdHandler", "findPairsByDriverByInCG - DBCmdHandler.close()",
						csmdbe
				);
			}			
		}

		RMLog.log.exit("SessionDBCmdHandler", "findPairsByDriverByInCG",
				new StringBuffer(driverID)
		.append( " " )
		.append("with " )
		.append(pairs.size())
		.append( " pairs")
		.toString());

		return pairs;		
	}		
	
	/*
	 * Helper function that will find all Pairs of a sequence that are (not) in a CG.
	 * 
	 * @param sessionName
	 * @param sequenceName
	 * @param isInCG - true show pairs IN a CG. false show pairs NOT in a CG
	 */
	public static Collection<PairLocal> findPairsBySequenceByInCG(
			String sessionName,
			String sequenceName,
			boolean isInCG)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsBySequenceByInCG",
				sequenceName + " " + sessionName + " " + isInCG);

		List<PairLocal> pairs = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		// Same mapping as findPairsByDriverByInCG: true becomes 1 and false becomes 0, inlined
		// into the WHERE clause.
		int isInCgInt = (isInCG ? 1 : 0);
		try
		{
			// The query has no driver condition, so it returns pairs from every driver in the
			// session and sequence that share the given group membership.
			StringBuffer sb = new StringBuffer("SELECT REPMGR.PAIR.*,");
			sb.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as ").append("SOURCENICKNAME").append(", ")
					.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as ").append("TARGETNICKNAME").append(" ")
					.append("FROM REPMGR.PAIR WHERE ")
					.append("SESSIONNAME").append(" = ? ")
					.append(" AND ").append("SEQUENCENAME").append(" = ? ")
					.append(" AND ").append("ISINHWCONSISTENCYGROUP")
					.append(" = ").append(isInCgInt);

			class QueryHelper implements IMassiveQueryHelper<PairLocal>
			{
				@Override
				public PairLocal buildObject(ResultSet rs) throws SQLException
				{
					return buildPairLocalWithNickname(rs);
				}
			}
			// Only session and sequence are bound, in that order, because the group flag is
			// already part of the SQL text.
			pairs = db.massiveQuery(sb.toString(), new QueryHelper(),
					new Object[]{
							sessionName,
							sequenceName
					}
			);
		} catch (CSMDBException dbe)
		{
			ECLog.log.exception
					(
							"SessionDBCmdHandler", "findPairsBySequenceByInCG - CSMDBException",
							dbe
					);
		} finally
		{
			try
			{
				db.close();
			} catch (CSMDBException csmdbe)
			{
				ECLog.log.exception
						(
								"SessionDBCmdHandler", "findPairsBySequenceByInCG - DBCmdHandler.close()",
								csmdbe
						);
			}
		}

		// The exit trace starts with the sequence name, so sequence "S1" with two matches logs "S1
		// with 2 pairs".
		RMLog.log.exit("SessionDBCmdHandler", "findPairsBySequenceByInCG",
				new StringBuffer(sequenceName)
						.append(" ")
						.append("with ")
						.append(pairs.size())
						.append(" pairs")
						.toString());

		return pairs;
	}



    /**
     * Find all pairs of a driver in a session and sequence with the given "new" flag
     * @param driverID the driver to search for
     * @param sessionName Session name to search for
     * @param sequenceName the sequence name to search for
     * @param isNew whether to search for new or existing pairs
     * @return Collection<Pairs>
     */
    public static Collection<PairLocal> findPairsByDriverByIsNew(String driverID, String sessionName, String sequenceName, boolean isNew) {
        // The entry trace records the driver, session and flag; the sequence name is not part of
        // it.
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findPairsByDriverByIsNew", driverID+" "+sessionName+" "+isNew);
        List<PairLocal> pairs = new ArrayList<PairLocal>();
        // Each call gets its own handler, and the finally block closes it whether or not the query
        // succeeds.
        DBCmdHandler db = new DBCmdHandler();
        // The flag can only be 0 or 1, so it is put straight into the SQL text; the free-text
        // values are passed as bind parameters.
        int isNewInt = isNew ? 1 : 0;
        try {
            StringBuffer sb = new StringBuffer("SELECT REPMGR.PAIR.*, ");
            // Scalar subqueries look up the ELEMENTS nickname for the source and target IDs; when
            // no ELEMENTS row matches, the column is NULL and the pair row is still returned.
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME").append(", ");
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME").append(" ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("DRIVERID = ? ");
            sb.append(" AND ");
            sb.append("SESSIONNAME = ? ");
            sb.append(" AND ");
            sb.append("SEQUENCENAME = ? ");
            sb.append(" AND ");
            sb.append("ISNEW = " + isNewInt);
            // A local class supplies the row-to-PairLocal mapping that massiveQuery is given; this
            // query selects nicknames but no keys, so it uses the nickname-only builder.
            class QueryHelper implements IMassiveQueryHelper<PairLocal> {

                public PairLocal buildObject(ResultSet rs) throws SQLException {
                    return buildPairLocalWithNickname(rs);
                }
            }
            // The bind values must follow the order of the ? placeholders: driverID, then
            // sessionName, then sequenceName.
            pairs = db.massiveQuery(sb.toString(), new QueryHelper(), new Object[]{driverID, sessionName, sequenceName});
        } catch (CSMDBException dbe) {
            ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsByDriverByIsNew - CSMDBException", dbe);
        } finally {
            // A failure to close is only logged, so the result already collected is still
            // returned.
            try {
                db.close();
            } catch (CSMDBException csmdbe) {
                ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsByDriverByIsNew - DBCmdHandler.close()", csmdbe);
            }
        }
        RMLog.log.exit(SessionDBCmdHandler.class.getSimpleName(), "findPairsByDriverByIsNew", new StringBuffer(driverID).append(" with ").append(pairs.size()).append(" pairs").toString());
        return pairs;
    }

    /**
     * Find all pairs that belong to the sequence
     * @param sequenceName the sequence name to search for
     * @param sessionName Session name to search for
     * @return Collection<Pairs>
     */
    public static Collection<PairLocal> findPairsBySequence(String sequenceName, String sessionName) {
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findPairsBySequence", sequenceName+" "+sessionName);
        List<PairLocal> pairs = new ArrayList<PairLocal>();
        DBCmdHandler db = new DBCmdHandler();
        try {
            // Unlike the other list queries, this one also selects each element's INTERNALNAME as
            // SOURCEKEY and TARGETKEY, which is why it uses the builder that takes both nickname
            // and key.
            StringBuffer sb = new StringBuffer("SELECT REPMGR.PAIR.*, ");
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME").append(", ");
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME").append(", ");
            sb.append("(select EC.ELEMENTS.INTERNALNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCEKEY").append(", ");
            sb.append("(select EC.ELEMENTS.INTERNALNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETKEY").append(" ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SEQUENCENAME = ? ");
            sb.append(" AND ");
            sb.append("SESSIONNAME = ? ");
            class QueryHelper implements IMassiveQueryHelper<PairLocal> {

                public PairLocal buildObject(ResultSet rs) throws SQLException {
                    return buildPairLocalWithNicknameAndKey(rs);
                }
            }
            // The argument order, sequenceName then sessionName, matches the placeholder order in
            // the WHERE clause.
            pairs = db.massiveQuery(sb.toString(), new QueryHelper(), new Object[]{sequenceName, sessionName});
        } catch (CSMDBException dbe) {
            ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsBySequence - CSMDBException", dbe);
        } finally {
            try {
                db.close();
            } catch (CSMDBException csmdbe) {
                ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsBySequence - DBCmdHandler.close()", csmdbe);
            }
        }
        // The exit trace reports the match count, for example "SEQ1 with 4 pairs".
        RMLog.log.exit(SessionDBCmdHandler.class.getSimpleName(), "findPairsBySequence", new StringBuffer(sequenceName).append(" with ").append(pairs.size()).append(" pairs").toString());
        return pairs;
    }

    /**
     * Find all pairs that still are shadowing for the sequence
     * @param sequenceName the sequence name to search for
     * @param sessionName Session name to search for
     * @return
     * true: if any pair still is shadowing
     * false: all pair are not in shadowing state
     */
    public static boolean findPairsAreAnyInSequenceShadowing(String sequenceName, String sessionName){
    	RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", sequenceName+" "+sessionName);
    	// Stays 0 if the query or row read fails, so any error makes the method return false.
    	int numShadowing = 0;
    	DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        StringBuffer sb = new StringBuffer();
    	// Counts the rows in the sequence and session whose ISSHADOWING column is 1; the pair data
    	// itself is never loaded.
    	sb.append("SELECT count (REPMGR.PAIR.SOURCEID) ");
    	sb.append("FROM REPMGR.PAIR WHERE ");
    	sb.append("SEQUENCENAME = ? ");
    	sb.append(" AND ");
    	sb.append("SESSIONNAME = ? ");
    	sb.append(" AND ");
    	sb.append("ISSHADOWING = 1");
    	String str = sb.toString();
    	RMLog.log.trace(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", str);
        try {
            rs = db.query(str, new Object[]{sequenceName, sessionName});
            // An aggregate COUNT with no GROUP BY always yields exactly one row, so the result of
            // next() is not checked.
            rs.next();
            numShadowing = rs.getInt(1);
        } catch (SQLException e) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", e);
        } catch (CSMDBException rmdbe) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", rmdbe);
        } finally {
            // The result set is closed before the handler that produced it, and its close errors
            // are logged so the handler is still closed.
            if (rs != null) { try { rs.close(); } catch (Exception e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing:rs.close", e); }
            }
            try {
            	db.close();
            } catch (CSMDBException e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", e);
            }
        }
        
        RMLog.log.exit(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", "Pairs shadowing in sequence: "+numShadowing);
    	// Any positive count means at least one pair is shadowing: 3 gives true, while 0 or a
    	// failed query gives false.
    	return numShadowing > 0 ? true:false;
    }

    /**
     * Find all pairs with a specific copy type
     *
     * @param copytype the copy type to search for
     *
     * @return Collection<Pairs>
     */
    public static Collection<PairLocal> findPairsByCopyType(String copytype) {
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findPairsByCopyType", copytype);
        List<PairLocal> pairs = new ArrayList<PairLocal>();
        DBCmdHandler db = new DBCmdHandler();
        try {
            // PAIR is used as an alias here because the query joins two tables and both have a
            // DRIVERID column.
            StringBuffer sb = new StringBuffer("SELECT PAIR.*, ");
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = PAIR.SOURCEID) as SOURCENICKNAME").append(", ");
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = PAIR.TARGETID) as TARGETNICKNAME").append(" ");
            // This implicit inner join keeps only pairs whose DRIVERID has a DRIVER row, and then
            // filters those drivers by TYPE1.
            sb.append("FROM REPMGR.PAIR AS PAIR, REPMGR.DRIVER AS DRIVER WHERE ");
            sb.append(" DRIVER.TYPE1 = ? ");
            sb.append(" AND PAIR.DRIVERID = DRIVER.DRIVERID");
            class QueryHelper implements IMassiveQueryHelper<PairLocal> {

                public PairLocal buildObject(ResultSet rs) throws SQLException {
                    return buildPairLocalWithNickname(rs);
                }
            }
            // The single bind value fills the DRIVER.TYPE1 placeholder.
            pairs = db.massiveQuery(sb.toString(), new QueryHelper(), new Object[]{copytype});
        } catch (CSMDBException dbe) {
            ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsByCopyType - CSMDBException", dbe);
        } finally {
            try {
                db.close();
            } catch (CSMDBException csmdbe) {
                ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsByCopyType - DBCmdHandler.close()", csmdbe);
            }
        }
        RMLog.log.exit(SessionDBCmdHandler.class.getSimpleName(), "findPairsByCopyType", new StringBuffer(copytype).append(" with ").append(pairs.size()).append(" pairs").toString());
        return pairs;
    }
    
    /**
     * Unlike the other count methods, this one reports failures by throwing CSMDBException, and it
     * compares driverName against the DRIVERID column.
     */
    public static int findNumPairsInDriver(String sessionName, String driverName, String sequenceName) throws CSMDBException{
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver", sessionName+ " "+driverName);
        int numPairs = 0;
        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SESSIONNAME = ? ");
            sb.append(" AND ");
            sb.append("DRIVERID = ? ");
            sb.append(" AND ");
            sb.append("SEQUENCENAME = ? ");
            String str = sb.toString();
            RMLog.log.trace(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver", str);
            rs = db.query(str, new Object[]{sessionName, driverName, sequenceName});
            // The else branch is reached only if the COUNT query returns no row at all; the
            // exception it throws is caught by the CSMDBException handler below, logged and
            // rethrown.
            if(rs.next()) {
                numPairs = rs.getInt("NUM_PAIR_COUNT");
            } else {
                throw new CSMDBException("Invalid ResultSet", new Exception("Invalid ResultSet"));
            }
        } catch (SQLException e) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver", e);
            // A SQLException is wrapped in a CSMDBException that carries its message and cause, so
            // callers only need to handle one exception type.
            throw new CSMDBException("sqlexception: " + e.getMessage(), e);
        } catch (CSMDBException rmdbe) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver", rmdbe);
            // The same exception is rethrown after logging; the finally block still closes the
            // result set and handler first.
            throw rmdbe;
        } finally {
            if (rs != null) { try { rs.close(); } catch (Exception e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver:rs.close", e); }
            }
            try {
            	// A close failure is logged and not thrown, so it never replaces an exception
            	// already on its way to the caller.
            	db.close();
            } catch (CSMDBException e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver", e);
            }
        }
        return numPairs;
    }
    
    /**
     * Same count as findNumPairsInDriver, further limited by STATE1. Errors are logged rather than
     * thrown, so callers see 0 both for a failed query and for no matching pairs.
     */
    public static int findNumPairsInDriverByState(String sessionName, String driverName, String sequenceName, String state) {
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", sessionName+ " "+driverName+" "+state);
        int numPairs = 0;
        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SESSIONNAME = ? ");
            sb.append(" AND ");
            sb.append("DRIVERID = ? ");
            sb.append(" AND ");
            sb.append("SEQUENCENAME = ? ");
            sb.append(" AND ");
            sb.append("STATE1 = ? ");
            String str = sb.toString();
            RMLog.log.trace(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", str);
            rs = db.query(str, new Object[]{sessionName, driverName, sequenceName, state});
            // If no row comes back, numPairs keeps its initial 0.
            if(rs.next()) {
                numPairs = rs.getInt("NUM_PAIR_COUNT");
            }
        } catch (SQLException e) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", e);
        } catch (CSMDBException rmdbe) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", rmdbe);
        } finally {
            if (rs != null) { try { rs.close(); } catch (Exception e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState:rs.close", e); }
            }
            try {
            	db.close();
            } catch (CSMDBException e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", e);
            }
        }
        return numPairs;
    }
    
    /**
     * This overload also filters on ISINHWCONSISTENCYGROUP: true matches rows stored as 1 and
     * false matches rows stored as 0.
     */
    public static int findNumPairsInDriverByState(String sessionName, String driverName, String sequenceName, String state, boolean isInCG) {
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", sessionName+ " "+driverName+" "+state+" " +isInCG);
        int numPairs = 0;
        DBCmdHandler db = new DBCmdHandler();
        int isInCGINT = (isInCG == true)?1:0;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SESSIONNAME = ? ");
            sb.append(" AND ");
            sb.append("DRIVERID = ? ");
            sb.append(" AND ");
            sb.append("SEQUENCENAME = ? ");
            sb.append(" AND ");
            // The 0/1 literal goes inline between the placeholders, so the bind array still has
            // exactly four values, filling session, driver, sequence and state in that order.
            sb.append("ISINHWCONSISTENCYGROUP = " + isInCGINT);
            sb.append(" AND ");
            sb.append("STATE1 = ? ");
            String str = sb.toString();
            RMLog.log.trace(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", str);
            rs = db.query(str, new Object[]{sessionName, driverName, sequenceName, state});
            if(rs.next()) {
                numPairs = rs.getInt("NUM_PAIR_COUNT");
            }
        } catch (SQLException e) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", e);
        } catch (CSMDBException rmdbe) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", rmdbe);
        } finally {
            if (rs != null) { try { rs.close(); } catch (Exception e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState:rs.close", e); }
            }
            try {
            	db.close();
            } catch (CSMDBException e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", e);
            }
        }
        // Returns 0 after any logged failure, the same as when no pair matches.
        return numPairs;
    }



	/**
	 * Find the number of pairs in a sequence of a session for a specific driver that match the
	 * provided shadowing state.
	 * @param sessionName Name of the session containing the sequence being checked
	 * @param driverID Driver ID to use for filtering when performing the search
	 * @param sequenceName Name of the sequence containing the pairs
	 * @param isShadowing Shadowing state of the pairs to count
	 * @return Returns the number of pairs found matching the specified state, <code>0</code> is 
	 * returned if there are no pairs meeting the requirements or the lookup fails
	 */
	public static int findNumPairsInDriverByShadowing(String sessionName, String driverID, String sequenceName, boolean isShadowing) {
		RMLog.log.entry("SessionDBCmdHandler", "findNumPairsInDriverByState", sessionName+" "+driverID+" "+isShadowing);
		ResultSet rs = null;
		int numPairs = 0;
		// The boolean becomes 1 or 0 to match the numeric ISSHADOWING column. It is the only value
		// appended straight into the SQL text, and it can only be 0 or 1; the three strings are
		// bound as parameters instead.
		int isShadowingINT = (isShadowing) ? 1 : 0;
		// Each call creates its own handler, and the finally block closes it whether the query
		// succeeded or not.
		DBCmdHandler db = new DBCmdHandler();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
			sb.append("FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("DRIVERID").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			sb.append(" AND ").append("ISSHADOWING").append(" = ").append(isShadowingINT);
			String sql = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findNumPairsInDriverByState", sql);
			// Parameters bind to the '?' placeholders in order, so this array must stay as
			// session, driver, sequence to match the WHERE clause built above.
			rs = db.query(sql, new Object[] { sessionName, driverID, sequenceName });
			// COUNT yields a single row even when nothing matches; for example, with no matching
			// pairs NUM_PAIR_COUNT is 0. If no row comes back, numPairs keeps its initial 0.
			if (rs.next()) {
				numPairs = rs.getInt("NUM_PAIR_COUNT");
			}
		}
		catch (SQLException e) {
			// Failures are only logged, so a zero result cannot be told apart from a failed
			// lookup.
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverByState", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverByState", rmdbe);
		}
		finally {
			// The ResultSet is closed before the handler that produced it. Any close failure is
			// logged and swallowed so the count is still returned.
			if (rs != null) { try { rs.close(); } catch (Exception e) {RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverByState:rs.close", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverByState", e); }
		}
		return numPairs;
	}
	
	/**
	 * Find the number of pairs in a sequence of a session that match the provided consistency state
	 * @param sessionName Name of the session containing the sequence being checked
	 * @param sequenceName Name of the sequence containing the pairs
	 * @param isRecoverable Consistency state of the pairs to count
	 * @return Returns the number of pairs found matching the specified state, <code>0</code> is 
	 * returned if there are no pairs meeting the requirements or the lookup fails
	 */
	public static int findNumPairsInSequenceByConsistency(String sessionName, String sequenceName, boolean isRecoverable) {
		RMLog.log.entry("SessionDBCmdHandler", "findNumPairsInSequenceByConsistency", sessionName+" "+sequenceName+" "+isRecoverable);
		ResultSet rs = null;
		int numPairs = 0;
		// isRecoverable is compared against the ISCONSISTENT column as 1 or 0, in the same way the
		// shadowing methods use ISSHADOWING.
		int isRecoverableINT = (isRecoverable) ? 1 : 0;
		DBCmdHandler db = new DBCmdHandler();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
			sb.append("FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			sb.append(" AND ").append("ISCONSISTENT").append(" = ").append(isRecoverableINT);
			String sql = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findNumPairsInDriverByState", sql);
			// Only two placeholders exist here, session then sequence, because this count is not
			// filtered by driver.
			rs = db.query(sql, new Object[] { sessionName, sequenceName });
			if (rs.next()) {
				numPairs = rs.getInt("NUM_PAIR_COUNT");
			}
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByConsistency", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByConsistency", rmdbe);
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (Exception e) {RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByConsistency:rs.close", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByConsistency", e); }
		}
		return numPairs;
	}

	/**
	 * Find the number of pairs in a sequence of a session that match the provided shadowing state
	 * @param sessionName Name of the session containing the sequence being checked
	 * @param sequenceName Name of the sequence containing the pairs
	 * @param isShadowing Shadowing state of the pairs to count
	 * @return Returns the number of pairs found matching the specified state, <code>0</code> is 
	 * returned if there are no pairs meeting the requirements or the lookup fails
	 */
	public static int findNumPairsInSequenceByShadowing(String sessionName, String sequenceName, boolean isShadowing) {
		RMLog.log.entry("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing", sessionName+" "+sequenceName+" "+isShadowing);
		ResultSet rs = null;
		int numPairs = 0;
		// Same 1/0 mapping as the driver variant, but the count spans every driver in the
		// sequence.
		int isShadowingINT = (isShadowing) ? 1 : 0;
		DBCmdHandler db = new DBCmdHandler();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
			sb.append("FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			sb.append(" AND ").append("ISSHADOWING").append(" = ").append(isShadowingINT);
			String sql = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing", sql);
			// Binds session then sequence, matching the two placeholders in the WHERE clause.
			rs = db.query(sql, new Object[] { sessionName, sequenceName });
			if (rs.next()) {
				numPairs = rs.getInt("NUM_PAIR_COUNT");
			}
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing", rmdbe);
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (Exception e) {RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing:rs.close", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing", e); }
		}
		return numPairs;
	}
	
	/**
	 * Passes true, so a pointID containing '%' such as "A%" is matched with LIKE and can return
	 * many points.
	 */
	public static Collection<PointLocal> findPointsUsingWildcard(String pointID) {
		return findPoint(pointID, true);
	}
	
	/**
	 * Passes false, so even a pointID containing '%' is compared with '=' and matched literally.
	 */
	public static Collection<PointLocal> findPoint(String pointID) {
		return findPoint(pointID, false);
	}
	
	/**
	 * Shared worker for both public lookups. It always returns a non-null list, which is empty
	 * when nothing matches or the query fails.
	 */
	private static Collection<PointLocal> findPoint(String pointID, boolean allowWildcards) {
		ResultSet rs = null;
		List<PointLocal> points = new ArrayList<PointLocal>();
		// A null ID returns the empty list at once, before any handler is created, so nothing
		// needs closing.
		if(pointID == null) {
			RMLog.log.error("SessionDBCmdHandler", "findPoint(String, boolean)", 
					"PointID specified is null!!");
			return points;
		}
		DBCmdHandler db = new DBCmdHandler();
		try {
			StringBuffer query = new StringBuffer("SELECT * FROM REPMGR.POINT WHERE ").
					append("POINTID");
			// '%' is only treated as a wildcard when wildcards are allowed
			if(pointID.contains("%") && allowWildcards) {
				// Under SQL LIKE, '_' in the ID also matches any single character, but only IDs
				// that contain '%' reach this branch.
				query.append(" LIKE ?");
			}
			else {
				// Used for every ID without '%', even when wildcards are allowed, so "ABC" always
				// means an exact match.
				query.append(" = ?");
			}
			RMLog.log.trace("SessionDBCmdHandler", "findPoint(String, boolean)", query.toString());
			rs = db.query(query.toString(), new Object[] { pointID });
			while (rs.next()) {
				// Rows for which buildPointLocal returns null are skipped, so the list can be
				// shorter than the row count.
				PointLocal point = buildPointLocal(rs);
				if (point != null) {
					points.add(point);
				}
	       	}			
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findPoint(String, boolean)", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findPoint - CSMDBException", rmdbe);
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findPoint(String, boolean) - ResultSet.close()", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findPoint(String, boolean) - DBCmdHandler.close()", e); }
		}
		// If an exception interrupts the loop, the points built before the failure are still
		// returned.
		return points;
	}
	
	/**
	 * Neither argument is checked for null before binding. sessionName is compared against the
	 * SESSIONID column, and results are sorted by POINTNUMBER in ascending order.
	 */
	public static Collection<PointLocal> findPointsByCopyset(String copysetID, String sessionName) {
		ResultSet rs = null;
		List<PointLocal> points = new ArrayList<PointLocal>();
		DBCmdHandler db = new DBCmdHandler();
		try {
			StringBuffer query = new StringBuffer("SELECT * FROM REPMGR.POINT WHERE ").
					append("COPYSETID").
					append(" = ?").
					append(" AND ").
					append("SESSIONID").
					append(" = ? ").
					append(" ORDER BY POINTNUMBER ASC");
			// Binds copysetID then sessionName, in the order of the two placeholders.
			rs = db.query(query.toString(), new Object[] { copysetID, sessionName });
			while (rs.next()) {
				PointLocal point = buildPointLocal(rs);
				// As in findPoint, rows that do not build into a PointLocal are dropped.
				if (point != null) {
					points.add(point);
				}
	       	}			
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset - CSMDBException", rmdbe);
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findSessionSubSystems - ResultSet.close()", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset - DBCmdHandler.close()", e); }
		}
		return points;
	}
	
	/**
	 * Joins REPMGR.POINT to EC.ELEMENTS on POINTID = ELEMENTID and returns the matching element
	 * rows instead of points. The order comes from POINTNUMBER, just as in findPointsByCopyset.
	 */
	public static List<Element> findPointsByCopysetAsElement(String copysetID, String sessionName) {
		ResultSet rs = null;
		List<Element> points = new ArrayList<Element>();
		DBCmdHandler db = new DBCmdHandler();
		try {
			// QUERY_ELEMENT_SITE_NAME is appended as an extra select-list expression after all
			// ELEMENTS columns, so the row that buildElementObj reads includes it.
			StringBuffer query = new StringBuffer("SELECT EC.ELEMENTS.*, ").
					append(ECDBCmdHandler.QUERY_ELEMENT_SITE_NAME).
					append(" FROM REPMGR.POINT,EC.ELEMENTS WHERE REPMGR.POINT.").
					append("POINTID").
					append(" = EC.ELEMENTS.ELEMENTID and REPMGR.POINT.").
					append("COPYSETID").
					append(" = ?").
					append(" AND REPMGR.POINT.").
					append("SESSIONID").
					append(" = ? ").
					append(" ORDER BY POINTNUMBER ASC");
			// The binding order is the same as findPointsByCopyset: copy set first, then session.
			rs = db.query(query.toString(), new Object[] { copysetID, sessionName });
			while (rs.next()) {
				Element element = ECDBCmdHandler.buildElementObj(rs);
				// Each element is added without a null check, unlike the PointLocal loops above.
				points.add(element);
	       	}			
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset - CSMDBException", rmdbe);
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findSessionSubSystems - ResultSet.close()", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset - DBCmdHandler.close()", e); }
		}
		// On failure this holds whatever elements were added before the exception, possibly none.
		return points;
	}



	/**
	 * Returns the session's points whose POINTID appears as an ELEMENTID under parentID in
	 * EC.ELEMENTS, in ascending POINTID order. On an error the list holds only the rows read
	 * before the failure, so a caller cannot tell a failed query from an empty result.
	 */
	public static Collection<PointLocal> findPointsByParentID(String parentID, String sessionName) {
		List<PointLocal> points = new ArrayList<PointLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		try {
			String str = new StringBuffer("SELECT * FROM REPMGR.POINT WHERE ")
					.append("SESSIONID").append(" = ? AND ")
					.append("POINTID")
					.append(" IN (SELECT ").append("ELEMENTID").append(" FROM EC.ELEMENTS WHERE PARENTID = ?")
					.append(")")
					.append(" ORDER BY ").append("POINTID").append(" ASC").toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPointsByParentID", str);
			// The bind order must follow the placeholders: sessionName fills SESSIONID first, then
			// parentID fills PARENTID inside the subquery.
			rs = db.query(str, new Object[] { sessionName, parentID });
			while (rs.next()) {
				PointLocal point = buildPointLocal(rs);
				// Rows that buildPointLocal turns into null are skipped rather than added.
				if (point != null) {
					points.add(point);
				}
			}
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByParentID", e);
		} catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByParentID - CSMDBException", rmdbe);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					RMLog.log.exception("SessionDBCmdHandler", "findPointsByParentID - ResultSet.close()", e);
				}
			// The handler is closed in its own try block, so it still closes even when closing the
			// ResultSet failed.
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception("SessionDBCmdHandler", "findPointsByParentID - DBCmdHandler.close()", e);
			}
		}
		return points;
	}

	/**
	 * Reads every REPMGR.DRIVER row without a filter. The LinkedHashSet keeps the order in which
	 * rows were read and drops any DriverLocal equal to one already added. On an error the set
	 * holds only the rows read so far.
	 */
	public static Set<DriverLocal> findEveryDriverOnServer() {
		Set<DriverLocal> drivers = new LinkedHashSet<DriverLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR").append(".").append("DRIVER").append(" ");
			String str =  sb.toString();
			rs = db.query(str);
			while (rs.next()) {
				DriverLocal dl = buildDriverLocal(rs);
				if (dl != null) {
					drivers.add(dl);
				}
			}
		} catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findEveryDriverOnServer", e);
		} catch (CSMDBException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findEveryDriverOnServer", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					RMLog.log.exception("SessionDBCmdHandler", "findEveryDriverOnServer:rs.close", e);
				}
			}
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception("SessionDBCmdHandler", "findEveryDriverOnServer", e);
			}
		}
		return drivers;
	}

    /**
     * Lists the distinct SPECIFICTYPE1 values of the elements that are points of the session,
     * found by joining POINTID to ELEMENTID. The array is empty when the session has no points or
     * the query fails. A SQL NULL type becomes one null entry, because getString returns null for
     * it.
     */
    public static String[] findUniqueSpecificTypes(String sessionName) {
        DBCmdHandler db = new DBCmdHandler();
        List<String> specificTypes = new ArrayList<String>(8);
        ResultSet rs = null;
        try {
            String str = new StringBuffer("select DISTINCT EC.ELEMENTS.SPECIFICTYPE1 from REPMGR.POINT, EC.ELEMENTS ")
                .append("where REPMGR.POINT.POINTID = EC.ELEMENTS.ELEMENTID and REPMGR.POINT.SESSIONID = ?")
                .toString();
            RMLog.log.trace("SessionDBCmdHandler", "findUniqueSpecificTypes - query", str);
            rs = db.query(str, new Object[] { sessionName });
            while (rs.next()) {
                specificTypes.add(rs.getString("SPECIFICTYPE1"));
            }
        } catch (SQLException sqle) {
            RMLog.log.exception("SessionDBCmdHandler", "findUniqueSpecificTypes - SQLException", sqle);
        } catch (CSMDBException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findUniqueSpecificTypes - csmdbexception", e);
        } finally {
            if (rs != null) try { rs.close(); }
                catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findUniqueSpecificTypes - closing ResultSet", e); }
            try { db.close(); }
            catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findUniqueSpecificTypes - closing connection", e); }
        }
        // Passing an array of exactly the list's size lets toArray fill and return that array
        // directly.
        return specificTypes.toArray(new String[specificTypes.size()]);
    }

    /**
     * Counts the pairs of one session and sequence with five scalar count subqueries, cross-joined
     * into a single row. The results come in this order: total, isShadowing = 1, isConsistent = 1,
     * lastResultType = 2, lastResultType = 1. For example, 10 pairs with 7 shadowing, 6
     * consistent, 1 with type 2 and 2 with type 1 give {10, 7, 6, 1, 2}.
     */
    public static int[] findSequencePairCounts(String sessionName, String sequenceName) {
        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {
            String str = new StringBuffer(
                "select totalPairs.totalPairCount, numShadowing.numShadowingCount, " +
                "numConsistent.numConsistentCount, numException.numExceptionCount, numWarning.numWarningCount from " +
                "(select count(repmgr.pair.sourceid) as totalPairCount from repmgr.pair " +
                "where repmgr.pair.sessionName = ?").append(" and repmgr.pair.sequenceName = ?")
                .append(") as totalPairs, ").append(
                "(select count(repmgr.pair.sourceid) as numShadowingCount from repmgr.pair ").append(
                "where repmgr.pair.sessionName = ?").append(" and repmgr.pair.sequenceName = ?")
                .append(" and repmgr.pair.isShadowing = 1) as numShadowing, ").append(
                    "(select count(repmgr.pair.sourceid) as numConsistentCount from repmgr.pair ").append(
                    "where repmgr.pair.sessionName = ?").append(" and repmgr.pair.sequenceName = ?")
                    .append(" and repmgr.pair.isConsistent = 1) as numConsistent, ")
                .append("(select count(repmgr.pair.sourceid) as numExceptionCount from repmgr.pair ").append(
                        "where repmgr.pair.sessionName = ?")
                        .append(" and repmgr.pair.sequenceName = ?")
                        .append(" and repmgr.pair.lastResultType = 2) as numException, ")
                .append("(select count(repmgr.pair.sourceid) as numWarningCount from repmgr.pair ").append(
                        "where repmgr.pair.sessionName = ?")
                        .append(" and repmgr.pair.sequenceName = ?")
                        .append(" and repmgr.pair.lastResultType = 1) as numWarning").toString();

            RMLog.log.trace("SessionDBCmdHandler", "findSequencePairCounts - query", str);
            // Each subquery has two placeholders, so the pair (sessionName, sequenceName) repeats
            // five times in the same order. Dropping or reordering one pair shifts every binding
            // after it.
            rs = db.query(str, new String[] { sessionName, sequenceName, sessionName, sequenceName,
                    sessionName, sequenceName, sessionName, sequenceName, sessionName, sequenceName });
            // A count subquery always yields exactly one row, so the cross join normally yields
            // one row, and only that row is read.
            if (rs.next()) {
                int[] result = new int[] {
                        rs.getInt("totalPairCount"),
                        rs.getInt("numShadowingCount"),
                        rs.getInt("numConsistentCount"),
						rs.getInt("numExceptionCount"),
						rs.getInt("numWarningCount")
                    };
                return result;
            }
        } catch (SQLException sqle) {
            RMLog.log.exception("SessionDBCmdHandler", "findSequencePairCounts - SQLException", sqle);
        } catch (CSMDBException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findSequencePairCounts - csmdbexception", e);
        } finally {
            if (rs != null) try { rs.close(); }
                catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findSequencePairCounts - closing ResultSet", e); }
            try { db.close(); }
            catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findSequencePairCounts - closing connection", e); }
        }

        // Reached only when the query failed or returned no row; the caller then gets the fallback
        // array of zeros below.
        RMLog.log.error("SessionDBCmdHandler", "findSequencePairCounts - failure",
            new StringBuffer("Unable to return valid session sequence counts for the query made for the session ")
            .append(sessionName).append(" and the sequence ").append(sequenceName)
            .toString());
        return new int[] { 0, 0, 0, 0 };
    }

    /**
     * Returns the greatest non-blank timeStamp1 among the consistent pairs of the sequence. When
     * isShadowingCheck is true, pairs that are shadowing are left out. The result is "n/a", with a
     * warning logged, when no row matches or the query fails.
     */
    public static String findSequenceConsistencyTimestamp(String sessionName, String sequenceName, boolean isShadowingCheck) {
        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {

            // The length(rtrim(...)) > 0 test drops empty and all-blank timestamps, so they can
            // never be the value returned.
            StringBuffer strBuf = new StringBuffer("select repmgr.pair.timeStamp1 from repmgr.pair ")
                .append("where repmgr.pair.sessionName = ?")
                .append(" and repmgr.pair.sequenceName = ?")
                .append(" and repmgr.pair.isConsistent = 1 ")
                .append("and length(rtrim(repmgr.pair.timeStamp1)) > 0 ");

            // Restrict the lookup to pairs that are not shadowing.
            if (isShadowingCheck)
                strBuf.append("and repmgr.pair.isShadowing = 0 ");

            // If only the top result will be pulled from the ResultSet, order by
            // timestamp in descending fashion so that the value is guaranteed to
            // be the latest timestamp in the [valid] ResultSet.
            strBuf.append("order by repmgr.pair.timeStamp1 desc");
            String str = strBuf.toString();

            RMLog.log.trace("SessionDBCmdHandler", "findSequenceConsistencyTimestamp - query", str);
            rs = db.query(str, new Object[] { sessionName, sequenceName });
            if (rs.next()) {
                // Only the first row is read; because of the descending order, it holds the
                // highest timeStamp1 in the column's own ordering.
                return rs.getString("TIMESTAMP1");
            }
        } catch (SQLException sqle) {
            RMLog.log.exception("SessionDBCmdHandler", "findSequenceConsistencyTimestamp - SQLException", sqle);
        } catch (CSMDBException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findSequenceConsistencyTimestamp - csmdbexception", e);
        } finally {
            if (rs != null) try { rs.close(); }
                catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findSequenceConsistencyTimestamp - closing ResultSet", e); }
            try { db.close(); }
            catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findSequenceConsistencyTimestamp - closing connection", e); }
        }

        String strSession1 = "n/a";
        RMLog.log.warning("SessionDBCmdHandler", "findSequenceConsistencyTimestamp",
            new StringBuffer("Unable to return a valid session sequence timestamp for the query made for the session ")
            .append(sessionName).append(" and the sequence ").append(sequenceName)
            .toString());
        return strSession1;
    }

    public static boolean findSequenceDirection(String sessionName,	String sequenceName) throws CSMDBException {
        // Any nonzero DIRECTION gives true and 0 gives false. A null column value makes intValue
        // throw NullPointerException, not CSMDBException.
        Integer num = (Integer)_findSequenceField(sessionName, sequenceName, "DIRECTION");
        int direction = num.intValue();
        if (direction == 0)
            return false;
        return true;
    }

    public static boolean findSequenceCGOnlyMode(String sessionName, String sequenceName) throws CSMDBException {
        // Same nonzero-means-true rule as the direction lookup, applied to the GCMODEONLY column.
        Integer num = (Integer)_findSequenceField(sessionName, sequenceName, "GCMODEONLY");
        int mode = num.intValue();
        if (mode == 0)
            return false;
        return true;
    }

    public static boolean findSequencePreventFlash(String sessionName, String sequenceName) throws CSMDBException {
        // The PREVENTFLASH column follows the same rule: 0 is false and any other integer is true.
        Integer num = (Integer)_findSequenceField(sessionName, sequenceName, "PREVENTFLASH");
        int value = num.intValue();
        if (value == 0)
            return false;
        return true;
    }

    public static boolean findSequenceGMLegSuspendedState(String sessionName, String sequenceName) throws CSMDBException {
        // The GMLEGSUSPENDED column is read as an Integer; 0 maps to false.
        Integer num = (Integer)_findSequenceField(sessionName, sequenceName, "GMLEGSUSPENDED");
        int mode = num.intValue();
        if (mode == 0)
            return false;
        return true;
    }

    public static String findIOSLoadState(String sessionName, String sequenceName) throws CSMDBException {
        // The column value is cast to String, so a SQL NULL comes back as null.
        return (String)_findSequenceField(sessionName, sequenceName, "IOSSTATE");
    }

    public static String findUserDefinedCGName(String sessionName, String sequenceName) throws CSMDBException {
        // The USERDEFINEDCGNAME column is returned as a String, or as null when the column is
        // NULL.
        return (String)_findSequenceField(sessionName, sequenceName, "USERDEFINEDCGNAME");
    }

    /**
     * Selects the whole repmgr.sequence row for the session and sequence names and returns the
     * named column through getObject. The Java type of the result therefore depends on how the
     * driver maps that column, and callers cast it. Only the first matching row is used. When no
     * row matches, an UnsupportedDatabaseException naming the field is thrown.
     */
    private static Object _findSequenceField(String sessionName, String sequenceName, String fieldName) throws CSMDBException {
        String METHOD = "_findSequenceField";
        String sql = new StringBuilder("select * from ")
            .append("repmgr.sequence")
            .append(" where ")
            .append("SESSIONNAME")
            .append(" = ? ")
            .append(" AND ")
            .append("SEQUENCENAME")
            .append(" = ? ")
            .toString();

        Log.trace("SessionDBCmdHandler", "_findSequenceField", sql);

        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {
            rs = db.query(sql, new Object[] {sessionName, sequenceName});
            if (rs.next()) {
                // The finally block runs after this return, so the value is read before the
                // ResultSet is closed. An unknown column name makes getObject throw SQLException,
                // which is then converted below.
                return rs.getObject(fieldName);
            }
            throw new UnsupportedDatabaseException("sequence " + fieldName + " was not found");
        } catch (SQLException sqle) {
            Log.exception("SessionDBCmdHandler", METHOD, sqle);
            // Logs the SQLException, then converts it through handleSQLException before throwing.
            throw DBCmdHandler.handleSQLException(sqle);
        } catch (CSMDBException csmdbe) {
            Log.exception("SessionDBCmdHandler", METHOD, csmdbe);
            // A CSMDBException is logged and rethrown unchanged, keeping its original type for the
            // caller.
            throw csmdbe;
        } catch (Exception e) {
            Log.exception("SessionDBCmdHandler", METHOD, e);
            // Any other exception, runtime ones included, is logged and wrapped in a new
            // UnsupportedDatabaseException.
            throw new UnsupportedDatabaseException(e);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    Log.exception("SessionDBCmdHandler", METHOD, e);
                }
            try {
                // Closing failures are only logged, so they never hide the value or exception
                // already in flight.
                db.close();
            } catch (CSMDBException e) {
                Log.exception("SessionDBCmdHandler", METHOD, e);
            }
        }
    }

	
	public static String findCopyType(String sessionName, String sequenceName) 
			throws CSMDBException {
		
		// Delegates to the sequence-field lookup with the COPYTYPE column; the cast
		// throws ClassCastException if that lookup returns anything other than a String or null.
		return (String) _findSequenceField(sessionName, sequenceName, "COPYTYPE");
		
	}
	
	/**
	 * Find all systems members of a session 
	 * @param sessionName
	 * @return
	 * @throws CSMDBException
	 */
	public static final String[] findSessionSystems(String sessionName) 
		throws CSMDBException {
		
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		List<String> systems = new ArrayList<String>();
		
		try {
			
			// Maps a session to the top-level system of each of its points: point IDs are element
			// IDs, and superParentID is the owning system. DISTINCT keeps each system to one row
			// even when it holds many points.
			String str = new StringBuffer() 
				.append("select distinct elem.superParentID")
				.append(" from repmgr.point as pt, ec.elements as elem")
				.append(" where elem.elementID = pt.pointid and pt.sessionId = ?")
				.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findSessionSystems", 
							new StringBuffer(str) 
				.append(": parms=").append(sessionName)
				.toString());
			rs = db.query(str, new Object[]{ sessionName });
			
			while(rs.next()) {
				String systemName = rs.getString("superParentID");
				// NULL superParentID rows are dropped here in Java, so the array holds only real
				// system names.
				if (systemName != null) {
					systems.add(systemName);
				}
			}
			
		} catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findSessionSystems - SQLException", e);
			throw new CSMDBException("sqlexception: " + e.getMessage(), e);
			
		} finally {
			
			// The ResultSet is closed before the handler; a close failure is logged and not
			// thrown, so it can neither hide the original exception nor discard a result already
			// built.
			if (rs != null) {
				try { 
					rs.close();
				} catch (SQLException e2) {
					RMLog.log.exception("SessionDBCmdHandler", "findSessionSystems - ResultSet.close()", e2);
				}
			}
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception("SessionDBCmdHandler", "findSessionSystems - DBCmdHandler.close()", e);
			}			
		}
		
		int arrLen = systems.size();
		RMLog.log.exit("SessionDBCmdHandler", "findSessionSystems", new StringBuffer(sessionName) 
				.append(" with ").append(arrLen).append(" systems")
				.toString());
		
		// Sizing the array to the list length lets toArray fill it in place, so an empty session
		// gives a zero-length array, not null.
		return systems.toArray(new String[arrLen]);
		
	}
	
	/**
	 * Find all systems members of a session and there role
	 * @param sessionName name of the session to search
	 * @return an ArrayList of {@link SystemRole} with system name and role found
	 * @throws CSMDBException
	 */
	public static final ArrayList<SystemRole> findSessionSystemsAndRoles(String sessionName) 
		throws CSMDBException {
		
		String methodName = "findSessionSystemsAndRoles";
		
		RMLog.log.entry(CLASSNAME, methodName, sessionName);
		
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		ArrayList<SystemRole> systemRoles = new ArrayList<SystemRole>();
		
		// DISTINCT applies to the pair (system, point number), so a system whose points carry two
		// point numbers appears twice, once per role. NULL systems are filtered in SQL, unlike
		// findSessionSystems.
		String query = "SELECT DISTINCT E.SUPERPARENTID, P.POINTNUMBER " 
			+ "FROM REPMGR.POINT P, EC.ELEMENTS E "
			+ "WHERE E.ELEMENTID = P.POINTID AND P.SESSIONID = ? "
			+ "AND E.SUPERPARENTID IS NOT NULL";
		// Log query
		try {
						
			RMLog.log.trace(CLASSNAME, methodName, 
					new StringBuffer(query).
					append(": params=").append(sessionName).toString());
			rs = db.query(query, new Object[]{ sessionName });
			
			while(rs.next()) {
				
				String systemName = rs.getString("SUPERPARENTID");
				// getInt gives 0 for an SQL NULL point number, so such a row becomes a role of 0
				// and is not skipped.
				Integer pointNumber = rs.getInt("POINTNUMBER");
				SystemRole systemRole = new SystemRole(systemName, pointNumber);
				
				systemRoles.add(systemRole);
				
			}
			
		} catch (SQLException e) {
			RMLog.log.exception(CLASSNAME, 
					"findSessionSystemsAndRoles - SQLException", e);
			throw new CSMDBException("sqlexception: " + e.getMessage(), e);
			
		} finally {
			
			// Shared helper that closes the ResultSet and logs under this method name; it replaces
			// the inline close block used by the older methods.
			DBUtility.closeResultSet(rs, methodName);
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception(CLASSNAME, 
						"findSessionSystemsAndRoles - DBCmdHandler.close()", e);
			}			
		}
		
		int arrLen = systemRoles.size();
		RMLog.log.exit(CLASSNAME, "findSessionSystems", new StringBuffer(sessionName) 
				.append(" with ").append(arrLen).append(" systems")
				.toString());

		return systemRoles;
		
	}
	
	/**
	 * Find all sessions that a given system is member of.
	 * @param systemName
	 * @return
	 * @throws CSMDBException
	 */
	public static final String[] findSystemSessions(String systemName)
		throws CSMDBException {
		
		String methodName = "findSystemSessions";
		
		RMLog.log.entry(CLASSNAME, methodName, systemName);
		
		List<String> sessions = new ArrayList<String>();
		
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		// Finds membership through REPMGR.COPYSET, where copyset IDs are element IDs.
		// findSessionsForStorageSystem answers a similar question through REPMGR.POINT, so the two
		// can disagree if the tables are not in step.
		String query = "SELECT DISTINCT C.SESSIONNAME "
			+ "FROM REPMGR.COPYSET C, EC.ELEMENTS E "
			+ "WHERE E.ELEMENTID = C.COPYSETID AND E.SUPERPARENTID = ?";
		try {
			
			RMLog.log.trace(CLASSNAME, methodName,
				new StringBuffer(query)
				.append(": params=").append(systemName).toString());						
			rs = db.query(query, new Object[]{systemName});
			
			while(rs.next()) {
				String session = rs.getString("SESSIONNAME");
				// A NULL session name is skipped, so the returned array holds only real names.
				if (session != null) {
					sessions.add(session);
				}
			}
								
		} catch (SQLException e) {
			RMLog.log.exception(CLASSNAME, methodName + " - SQLException", e);
			throw new CSMDBException("sqlexception: " + e.getMessage(), e);
		} finally {
			DBUtility.closeResultSet(rs, methodName);
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception(CLASSNAME, methodName + 
						" - DBCmdHandler.close()", e);
			}			
		}
		
		int arrLen = sessions.size();
		RMLog.log.exit(CLASSNAME, "findSessionSystems", new StringBuffer(systemName) 
				.append(" with ").append(arrLen).append(" systems")
				.toString());
		
		return sessions.toArray(new String[arrLen]);
	}
	
	/**
	 * Find all sessions that storage system is a member of
	 * @param systemName
	 * @return
	 * @throws CSMDBException
	 */
	public static final String[] findSessionsForStorageSystem(String systemName) 
		throws CSMDBException {

		String methodName = "findSessionsForStorageSystem";
		
		RMLog.log.entry(CLASSNAME, methodName, systemName);
		
		List<String> sessions = new ArrayList<String>();
		
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		// Goes through REPMGR.POINT and returns its SESSIONID column, so the values come from
		// point rows rather than from copysets.
		String query = "SELECT DISTINCT P.SESSIONID "
			+ "FROM REPMGR.POINT P, EC.ELEMENTS E "
			+ "WHERE E.ELEMENTID = P.POINTID AND E.SUPERPARENTID = ?";
		try {
			
			RMLog.log.trace(CLASSNAME, methodName,
				new StringBuffer(query)
				.append(": params=").append(systemName).toString());						
			rs = db.query(query, new Object[]{systemName});
			
			while(rs.next()) {
				String session = rs.getString("SESSIONID");
				if (session != null) {
					sessions.add(session);
				}
			}
								
		} catch (SQLException e) {
			RMLog.log.exception(CLASSNAME, methodName + " - SQLException", e);
			throw new CSMDBException("sqlexception: " + e.getMessage(), e);
		} finally {
			DBUtility.closeResultSet(rs, methodName);
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception(CLASSNAME, methodName + 
						" - DBCmdHandler.close()", e);
			}			
		}
		
		int arrLen = sessions.size();
		RMLog.log.exit(CLASSNAME, "findSessionsForStorageSystem", new StringBuffer(systemName) 
				.append(" with ").append(arrLen).append(" systems")
				.toString());
		
		return sessions.toArray(new String[arrLen]);
	}
	
	/**
	 * Find sub system names used in a session
	 * @param sessionName
	 * @param deviceName
	 * @return
	 * @throws CSMDBException
	 */
	public static final String[] findSessionSubSystems(String sessionName, 
			String deviceName)
		throws CSMDBException {
		
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		List<String> subSystems = new ArrayList<String>();
		
		try {
			// Lists the sub-systems (parentID of the copyset element) that belong to one device
			// (superParentID) within one session.
			String str = new StringBuffer() 
				.append("select distinct elem.parentID")
				.append(" from repmgr.copyset as cs, ec.elements as elem")
				.append(" where elem.elementID = cs.copysetID and elem.superParentID = ?")
				.append(" and cs.sessionName = ?")
				.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findSessionSubSystems", 
							new StringBuffer(str) 
				.append(": parms=").append(deviceName).append(",").append(sessionName)
				.toString());
			// The order of the bind values must match the markers: device first, then session.
			// String.valueOf binds a null deviceName as the text "null", not as SQL NULL.
			rs = db.query(str, new Object[]{ String.valueOf(deviceName), sessionName });
			
			while(rs.next()) {
				String subSystemName = rs.getString("parentID");
				if (subSystemName != null) {
					subSystems.add(subSystemName);
				}
			}
			
		} catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findSessionSubSystems - SQLException", e);
			throw new CSMDBException("sqlexception: " + e.getMessage(), e);
			
		} finally {
			
			if (rs != null) {
				try { 
					rs.close();
				} catch (SQLException e2) {
					RMLog.log.exception("SessionDBCmdHandler", "findSessionSubSystems - ResultSet.close()", e2);
				}
			}
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception("SessionDBCmdHandler", "findSessionSubSystems - DBCmdHandler.close()", e);
			}			
		}
		
		int arrLen = subSystems.size();
		RMLog.log.exit("SessionDBCmdHandler", "findSessionSubSystems", new StringBuffer(sessionName) 
				.append(" with ").append(arrLen).append(" sub-systems")
				.toString());
		
		return subSystems.toArray(new String[arrLen]);	
		
	}
	
	/**
	 * Find the copysets of a session on a device, optionally limited to one sub-system.
	 * @param sessionName
	 * @param deviceName
	 * @param subSystemName
	 * @return
	 * @throws CSMDBException
	 */
	public static CopySet[] findSessionCopysetsByDevice(
			String sessionName, String deviceName, String subSystemName)		
		throws CSMDBException {
		
		String traceStr = new StringBuffer("session=").append(sessionName) 
			.append(",device=").append(deviceName) 
			.append(",subSystemName=").append(subSystemName)
			.toString();
		RMLog.log.entry("SessionDBCmdHandler", "findSessionCopysetsByDevice", traceStr);
		
		DBCmdHandler db = new DBCmdHandler();
						
		List<CopySet> copySetList = null;
		
		try {
			
			// Base query without a sub-system filter; it selects every copyset column so that
			// buildCopysetLocal can read the full row.
			StringBuffer sb = new StringBuffer()
				.append("select cs.* ")
				.append("from repmgr.copyset as cs, ec.elements as elem")  
				.append(" where elem.elementID = cs.copysetID and cs.sessionName = ?")
				.append(" and elem.superParentID = ?");
			Object[] params = new Object[] { sessionName, String.valueOf(deviceName) };

			// The sub-system filter is optional. When it is added, the parameter array is rebuilt
			// with a third value so the number of bind values still matches the number of markers.
			if (subSystemName != null) {
				sb.append(" and elem.parentID = ?");
				params = new Object[] { sessionName, String.valueOf(deviceName), subSystemName };
			}
			
			RMLog.log.entry("SessionDBCmdHandler", "findSessionCopysetsByDevice", 
					sb.toString());
						
			// massiveQuery calls buildObject once per row; the helper reads the row through
			// buildCopysetLocal and copies only the elements, validity and last result into the
			// CopySet that is returned.
			class QueryHelper implements IMassiveQueryHelper<CopySet> {

				public CopySet buildObject(ResultSet rs) throws SQLException {

					CopysetLocal csl = buildCopysetLocal(rs);
					CopySet cs = new CopySet();
					cs.setElements(csl.getElements());
					cs.setIsValid(csl.isValid());
					cs.setLastResult(csl.getLastResult());
					return cs;
				}				
			}
            copySetList = db.massiveQuery(sb.toString(),
                                          new QueryHelper(),
										  params);
							
		} catch (CSMDBException dbe) {
			ECLog.log.exception("SessionDBCmdHandler", "findSessionCopysetsByDevice - CSMDBException", dbe);
			// fillInStackTrace resets the stack trace of the same exception object to this point
			// before it is rethrown, so the logged trace above keeps the original origin.
			throw (CSMDBException) dbe.fillInStackTrace();
			
		} finally {		

			try {
				db.close();
			} catch (CSMDBException csmdbe) {
				ECLog.log.exception("SessionDBCmdHandler", "findSessionCopysetsByDevice - DBCmdHandler.close()", csmdbe);			
			}
		}
		
		// copySetList is only null here if massiveQuery itself returned null, because every
		// CSMDBException path rethrows before reaching this line.
		int arrLen = copySetList.size();
		RMLog.log.exit("SessionDBCmdHandler", "findSessionCopysetsByDevice", 
						new StringBuffer(traceStr).append(" with ").append(arrLen).append(" copysets").toString());
		
		return copySetList.toArray(new CopySet[arrLen]);

	}
	
	public static final CmdResult[] findLastCommandResults(
			String sessionName, int[] resultTypes)
		throws CSMDBException {
		
		String traceStr = new StringBuffer("session=").append(sessionName)
			.toString();
		RMLog.log.entry("SessionDBCmdHandler", "findLastCommandResults", traceStr);
		
		// An empty type list returns at once, before any handler is opened, because the loop below
		// would otherwise leave an empty "and ()" in the SQL. This path skips the exit trace.
		if (resultTypes.length == 0) {
			return new CmdResult[0];
		}				
		
		DBCmdHandler db = new DBCmdHandler();
							
		List<CmdResult> commandResults = null;
		
		try {
			StringBuffer sb = new StringBuffer(
				"select lastResultMsgKey, lastResultInserts, lastResultTime ")  
				.append("from repmgr.pair where sessionName = ? and (");			
			
			// The result types are written into the SQL as literal integers, not bound. For {2, 5}
			// the clause becomes "( lastResultType = 2 or  lastResultType = 5)", which is bound
			// only to sessionName.
			for (int i = 0; i < resultTypes.length; i++) {
				
				sb.append(" lastResultType = ").append(resultTypes[i]);	
				if (i+1 < resultTypes.length) {
					sb.append(" or ");
				}
			}

			sb.append(")");
						
			class QueryHelper implements IMassiveQueryHelper<CmdResult> {

				public CmdResult buildObject(ResultSet rs)
					throws SQLException {
					
					CmdResult result = new CmdResult();
					result.setMsgKey(rs.getString("LASTRESULTMSGKEY"));						
										
					// The inserts column holds a serialized String array; when it is empty or null
					// the result gets a zero-length array, so callers never see null inserts.
					Blob pblob = rs.getBlob("LASTRESULTINSERTS");			
					String[] inserts = (String[]) DBUtility.blobToObject(pblob);
					if (inserts == null) {
						inserts = new String[0];
					}			
					result.setInserts(inserts);
					
					Timestamp resultDate = rs.getTimestamp("LASTRESULTTIME");
                    // A NULL result time leaves the base date unset. A conversion failure is
                    // logged and the row is still returned without a date.
                    if (resultDate != null) {
                        try {
                            result.setBaseDate(new Date(resultDate.getTime()));
                        } catch (NumberFormatException ex) {
                        	RMLog.log.exception("SessionDBCmdHandler", "buildObject - error converting timestamp", ex);
                        }
                    }
					
					return result;
				}				
			}
            
            commandResults = db.massiveQuery(sb.toString(), 
					new QueryHelper(), new Object[] { sessionName });							
							
		} catch (CSMDBException dbe) {
			ECLog.log.exception("SessionDBCmdHandler", "findLastCommandResults - CSMDBException", dbe);
			throw (CSMDBException) dbe.fillInStackTrace();
			
		} finally {		

			try {
				db.close();
			} catch (CSMDBException csmdbe) {
				ECLog.log.exception("SessionDBCmdHandler", "findLastCommandResults - DBCmdHandler.close()", csmdbe);			
			}
		}
		
		int arrLen = commandResults.size();
		RMLog.log.exit("SessionDBCmdHandler", "findLastCommandResults", 
						new StringBuffer(traceStr).append(" with ").append(arrLen).append(" results").toString());
		
		return commandResults.toArray(new CmdResult[arrLen]);		
	}

	public static List<AsyncSourceInfo> findSourceVolumes(
				String[] sessionNameArr, String[] sequenceNameArr) {
		StringBuffer sessions = new StringBuffer();
		StringBuffer sequences = new StringBuffer();
		StringBuffer sequenceMarkers = new StringBuffer();
		// Both arrays are read in parallel by index, so sequenceNameArr must be at least as long
		// as sessionNameArr. An empty session array gives "in ( )", which the database receives as
		// written.
		int arrLen = sessionNameArr.length;
		// session names first, then sequence names, matching the order of the markers in the query
		Object[] params = new Object[arrLen * 2];
		for (int i = 0; i < arrLen; i++) {
			sessions.append("?");
			// The quoted sequence list is used only in the trace text; the query itself binds the
			// sequence names through the "?" markers built alongside it.
			sequences.append("'").append(sequenceNameArr[i]).append("'");
			sequenceMarkers.append("?");
			params[i] = sessionNameArr[i];
			params[arrLen + i] = String.valueOf(sequenceNameArr[i]);
			if (i+1 < arrLen) {
				sessions.append(",");
				sequences.append(",");
				sequenceMarkers.append(",");
			}
		}
		String traceStr = new StringBuffer("sessions=(").append(sessions.toString()) 
										.append("), sequences=(") 
										.append(sequences.toString()).append(")").toString();
		RMLog.log.entry("SessionDBCmdHandler", "findSourceVolumes", traceStr);
		
		DBCmdHandler db = new DBCmdHandler();
		// The list starts empty, so on a CSMDBException, which is only logged, the caller gets an
		// empty list and no exception.
		List<AsyncSourceInfo> sourceVols = new ArrayList<AsyncSourceInfo>(1);
		try {
			
			// The LIKE on sourceID limits the pairs to sources whose element IDs start with the
			// fixed ESS prefix, the format that ESSVolumeIdentification below is built to parse.
			StringBuffer sb = new StringBuffer("select ec.elements.internalName,")
                .append("repmgr.pair.sessionName,repmgr.pair.sequenceName ")
                .append("from repmgr.pair, ec.elements ")
                .append("where repmgr.pair.sourceID = ec.elements.elementID ")
                .append("and repmgr.pair.sourceID like 'ESS:2105%' and ")
                .append("repmgr.pair.sessionName in ( ")
				.append(sessions.toString())
                .append(") and repmgr.pair.sequenceName in (")
				.append(sequenceMarkers.toString())
                .append(")");
            				
			class QueryHelper implements IMassiveQueryHelper<AsyncSourceInfo> {
                
				public AsyncSourceInfo buildObject(ResultSet rs)
					throws SQLException {
					
					String volStr = rs.getString("INTERNALNAME");
					ESSVolumeIdentification essVol;
                    try {
                        essVol = new ESSVolumeIdentification(volStr);
                    } catch (VolumeBuildException ex) {
                        RMLog.log.exception("SessionDBCmdHandler", "findSourceVolumes - VolumeBuildException: " + 
                                volStr, ex);
                        // If a volume name cannot be parsed, the exception is logged and null is
                        // handed back to massiveQuery for that row, in place of an
                        // AsyncSourceInfo.
                        return null;
                    }
					AsyncSourceInfo sourceInfo = new AsyncSourceInfo(
							rs.getString("SESSIONNAME"), 
							rs.getString("SEQUENCENAME"),
							essVol);
					
					return sourceInfo;
				}				
			}
		
			// The params array holds the session names in its first half and the sequence names in
			// its second half, matching the two IN lists in the SQL.
			sourceVols = db.massiveQuery(sb.toString(), new QueryHelper(), params);							
							
		} catch (CSMDBException dbe) {
			ECLog.log.exception("SessionDBCmdHandler", "findSourceVolumes - CSMDBException", dbe);
			
		} finally {		

			try {
				db.close();
			} catch (CSMDBException csmdbe) {
				ECLog.log.exception("SessionDBCmdHandler", "findSourceVolumes - DBCmdHandler.close()", csmdbe);			
			}
		}
		
		// sourceVols is the list massiveQuery returned, or the initial empty list if the query
		// failed.
		RMLog.log.exit("SessionDBCmdHandler", "findSourceVolumes", 
						new StringBuffer(traceStr).append(" with ")
						.append(sourceVols.size()).append(" volumes").toString());
		
		return sourceVols;
	
	}
	
	/**
	 * Find all registered SNMP managers
	 * @return an Collection of {@link HostPort} with hostname/port configuration for each SNMP manager
	 */
	public static Collection<HostPort> findSnmpManagers( ) {
		
		Collection<HostPort> managers = new ArrayList<HostPort>();
		DBCmdHandler db = new DBCmdHandler();
				
		ResultSet rs = null;
		try {
						
			StringBuffer sb = new StringBuffer();
            // Reads every row of the manager table with no filter; each row gives one host name
            // and port.
            sb.append("SELECT * FROM REPMGR.SNMP_MGRS");
			String str = sb.toString();
			rs = db.query(str);
			
            while (rs.next()) {
           
				String hostname = rs.getString("MGRNAME");
				// getInt gives 0 for a NULL port, so such a manager is still added, with port 0.
				int port = rs.getInt("PORT");
				HostPort dl = new HostPort(hostname, port);
				
				if(dl!=null){
					managers.add(dl);
				}	
										
			}
									
		} catch (SQLException e) {
			// Both database error types are logged and swallowed, so callers get the managers read
			// before the failure, possibly none, and never an exception.
			RMLog.log.exception("SessionDBCmdHandler", "findSnmpManagers SQLException", e);
		} catch(CSMDBException e){
			RMLog.log.exception("SessionDBCmdHandler", "findSnmpManagers csmdbexception", e);
		} finally {
			
			if(rs!=null){
				try{
					rs.close();
				}catch(Exception e){
					RMLog.log.exception("SessionDBCmdHandler","findSnmpManagers:rs.close",e);
				}
			}		
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception("SessionDBCmdHandler", "findSnmpManagers" , e);
			}
		}
		
		return managers;
	}


    public static Collection<SiteLocation> findLocationsForSessionSite(String sessionName, String siteName)
    {
        // Both names are joined into one string for the entry trace only; the query binds them
        // separately as parameters.
        RMLog.log.entry("SessionDBCmdHandler", "findLocationsForSessionSite", sessionName + " " + siteName);
        // Starts empty and is always returned, so a failed query gives an empty or partial list,
        // never null.
        List<SiteLocation> locations = new ArrayList<SiteLocation>();
        // A private handler for this call only; the finally block below closes it whatever
        // happens.
        DBCmdHandler db = new DBCmdHandler();

        ResultSet rs = null;
        try
        {
            // @formatter:off
            StringBuffer sb = new StringBuffer(
                    "SELECT ").append("REPMGR.SITELOCATIONS.*, ").append(
                            "(select EC.SITELOCATION.SITENAME " + 
                            "from EC.SITELOCATION where EC.SITELOCATION.SITELOCATIONID = REPMGR.SITELOCATIONS.SITELOCATIONID) as ").append("LOCATIONNAME ").append(
                                    " FROM REPMGR.SITELOCATIONS ").append(
                                            "WHERE ").append("SESSIONNAME = ? ").append(
                                                    " AND ").append("SITENAME = ?");
            // @formatter:on
            String str = sb.toString();
            // The traced SQL still holds the ? placeholders, not the bound session and site names.
            RMLog.log.trace("SessionDBCmdHandler", "findLocationsForSessionSite", str);

            // The parameter order must match the placeholders: session name for SESSIONNAME first,
            // then site name for SITENAME.
            rs = db.query(str, new Object[] { sessionName, siteName });
            while (rs.next())
            {
                // The row carries every REPMGR.SITELOCATIONS column plus LOCATIONNAME, which the
                // correlated subquery reads from EC.SITELOCATION by SITELOCATIONID and which is
                // NULL when no such row exists.
                SiteLocation location = buildLocation(rs);
                // A row that buildLocation rejects with null is skipped rather than ending the
                // loop.
                if (location != null)
                {
                    locations.add(location);
                }
            }
        }
        catch (SQLException e)
        {
            // Logged and not rethrown; rows added before the failure stay in the returned list.
            RMLog.log.exception("SessionDBCmdHandler", "findLocationsForSessionSite", e);
        }
        catch (CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findLocationsForSessionSite - CSMDBException", rmdbe);
        }
        finally
        {
            // rs is still null if db.query threw, so only a result set that was really opened gets
            // closed.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception("SessionDBCmdHandler", "findLocationsForSessionSite - ResultSet.close()", e);
                }
            }
            // Runs in its own try so that a failure closing the result set cannot stop the handler
            // from being closed.
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findLocationsForSessionSite - DBCmdHandler.close()", e);
            }
        }
        RMLog.log.exit("SessionDBCmdHandler", "findLocationsForSessionSite");
        return locations;
    }


    public static Collection<SessionSiteLocation> findSessionsUsingLocationID(int locationID)
    {
        // The leading space makes the int a string so the logger receives text.
        RMLog.log.entry("SessionDBCmdHandler", "findSessionsUsingLocationID", " " + locationID);
        // Starts empty and is always returned, even when the query fails.
        List<SessionSiteLocation> sessions = new ArrayList<SessionSiteLocation>();
        DBCmdHandler db = new DBCmdHandler();

        ResultSet rs = null;
        try
        {
            // @formatter:off
            StringBuffer sb = new StringBuffer(
                    "SELECT ").append("REPMGR.SITELOCATIONS.* ").append(
                            " FROM REPMGR.SITELOCATIONS ").append(
                                    "WHERE ").append("SITELOCATIONID = ").append(locationID);
            // @formatter:on
            String str = sb.toString();
            // Because the ID is written straight into the SQL text, this trace shows the full
            // statement that is run.
            RMLog.log.trace("SessionDBCmdHandler", "findSessionsUsingLocationID", str);

            // Runs without bind parameters, since the int ID was appended as a literal when the
            // SQL was built.
            rs = db.query(str);
            while (rs.next())
            {
                // Each REPMGR.SITELOCATIONS row that uses the location becomes one
                // SessionSiteLocation; a null from the builder is skipped.
                SessionSiteLocation ssl = buildSessionSiteLocation(rs);
                if (ssl != null)
                {
                    sessions.add(ssl);
                }
            }
        }
        catch (SQLException e)
        {
            // Logged and swallowed; callers cannot tell a failed lookup from a location that no
            // session uses.
            RMLog.log.exception("SessionDBCmdHandler", "findSessionsUsingLocationID", e);
        }
        catch (CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findSessionsUsingLocationID - CSMDBException", rmdbe);
        }
        finally
        {
            // Closes the result set before the handler, mirroring findLocationsForSessionSite.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception("SessionDBCmdHandler", "findLocationsForSessionSite - ResultSet.close()", e);
                }
            }
            try
            {
                // Always attempted, even when the query or the result-set close failed.
                db.close();
            }
            catch (CSMDBException e)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findSessionsUsingLocationID - DBCmdHandler.close()", e);
            }
        }

        RMLog.log.exit("SessionDBCmdHandler", "findSessionsUsingLocationID");
        return sessions;
    }


    /**
     * Returns a map from each non-null point ID to the session IDs found for it in REPMGR.POINT;
     * an ID with no matching rows maps to an empty list.
     */
    public static Map<String, ArrayList<String>> findSessionsForPointIDs(String[] pointIDs)
    {
        RMLog.log.entry("SessionDBCmdHandler", "findSessionsForPointIDs");

        // A null array gives an empty map; no handler is opened and the exit trace is not logged.
        if (pointIDs == null)
        {
            return new HashMap<String, ArrayList<String>>(0);
        }

        DBCmdHandler db = new DBCmdHandler();
        // Sized to the array length with load factor 1.0, so the map holds one entry per ID
        // without resizing.
        Map<String, ArrayList<String>> table = new HashMap<String, ArrayList<String>>(pointIDs.length, 1.0f);

        try
        {
            // @formatter:off
            int querySize = 0;
            // This prefix is copied again into a fresh buffer after every batch, so each batch
            // starts from "where pointid in (".
            String baseQuery =
                    "select distinct pointid, sessionid " + "from repmgr.point " + "where pointid in (";
            // @formatter:on

            StringBuffer q = new StringBuffer(baseQuery);
            // Holds only the point IDs of the current batch and is cleared after each query runs.
            List<Object> params = new ArrayList<Object>();

            // The IDs are queried in batches of at most 100.
            for (int i = 0; i < pointIDs.length; i++)
            {
                // Null IDs add no placeholder and no map entry.
                if (pointIDs[i] != null)
                {
                    q.append("?");
                    params.add(pointIDs[i]);
                    // Seeding an empty list here is what gives IDs without matching rows an empty
                    // list instead of no entry.
                    table.put(pointIDs[i], new ArrayList<String>(1));
                    querySize++;
                }

                // Adds a separator only while the batch stays under 100 IDs, another element
                // follows, and this element was non-null; any other case closes and runs the
                // batch.
                if (querySize < 100 && i < pointIDs.length - 1 && pointIDs[i] != null)
                {
                    q.append(", ");
                }
                else if (querySize > 0)
                {
                    // A null element also ends the current batch early. For ["a", null, "b"], i=0
                    // leaves "in (?, ", and at i=1 the trailing comma is removed, giving "in (? )"
                    // run with [a]. Then "b" runs alone at i=2 as "in (?)".
                    if (pointIDs[i] == null)
                    {
                        // After ", " the comma sits two characters from the end, so only that
                        // position is checked before it is deleted.
                        int possibleComma = q.length() - 2;
                        char ch = q.charAt(possibleComma);
                        if (ch == ',')
                        {
                            q.deleteCharAt(possibleComma);
                        }
                    }
                    q.append(")");
                    String completeQuery = q.toString();
                    RMLog.log.trace("SessionDBCmdHandler", "findSessionsForPointIDs", completeQuery);

                    ResultSet rs = null;
                    try
                    {
                        // params holds exactly one value per ? in this batch's IN list, in the
                        // same order.
                        rs = db.query(completeQuery, params.toArray());

                        while (rs.next())
                        {
                            String pointid = rs.getString(1);
                            String sessionid = rs.getString(2);

                            // Rows whose point ID was never seeded into the table are ignored.
                            ArrayList<String> ar = table.get(pointid);
                            if (ar != null)
                            {
                                ar.add(sessionid);
                            }
                        }
                    }
                    catch (SQLException sqle)
                    {
                        // A failed batch is logged and the loop moves on to later batches, so
                        // results can be partial.
                        RMLog.log.exception("SessionDBCmdHandler", "findSessionsForPointIDs", sqle);
                    }
                    catch (CSMDBException dbe)
                    {
                        RMLog.log.exception("SessionDBCmdHandler", "findSessionsForPointIDs", dbe);
                    }
                    finally
                    {
                        if (rs != null)
                        {
                            try
                            {
                                rs.close();
                            }
                            catch (SQLException e)
                            {
                            }
                        }
                        // Resetting in finally starts the next batch clean even when this batch's
                        // query failed.
                        querySize = 0;
                        q = new StringBuffer(baseQuery);
                        params.clear();
                    }
                }
            }
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findSessionsForPointIDs", e);
            }
        }

        RMLog.log.exit("SessionDBCmdHandler", "findSessionsForPointIDs");
        // Keys are all the non-null IDs given; each list holds the distinct session IDs the
        // queries returned for it.
        return table;
    }


    /**
     * Returns the copyset IDs from the given array that have a pair in this session and sequence
     * whose state1 equals the given state and which has no pending state.
     */
    public static Set<String> findCopysetIDsForPairsBySequenceAndState(String session, String sequence, String[] copysetIDs, String state)
    {
        RMLog.log.entry("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined");

        // A null array gives an empty set without opening a handler.
        if (copysetIDs == null)
        {
            return new HashSet<String>(0);
        }

        DBCmdHandler db = new DBCmdHandler();
        // Duplicate IDs or rows collapse in the set; it is sized to the array length with load
        // factor 1.0.
        Set<String> set = new HashSet<String>(copysetIDs.length, 1.0f);

        try
        {
            // @formatter:off
            int querySize = 0;
            // Only the trailing IN list changes between batches; session, sequence and state are
            // fixed placeholders ahead of it.
            String baseQuery =
                    new StringBuffer("select copysetid ").append(
                            "from repmgr.pair ").append(
                                    "where sessionname = ? ").append(
                                            "and sequencename = ? ").append(
                                                    "and state1 = ? and (pendingstate = '' or pendingstate is null) ").append(
                                                            "and copysetid in (").toString();
            // @formatter:on

            StringBuffer q = new StringBuffer(baseQuery);
            List<Object> params = new ArrayList<Object>();
            params.add(session);
            params.add(sequence);
            // String.valueOf turns a null state into the text "null", so a null state is bound as
            // that string rather than as SQL NULL.
            params.add(String.valueOf(state));

            // The IDs are queried in batches of at most 100.
            for (int i = 0; i < copysetIDs.length; i++)
            {
                // Nulls are skipped and, as in findSessionsForPointIDs, a null element closes and
                // runs the current batch early.
                if (copysetIDs[i] != null)
                {
                    q.append("?");
                    params.add(copysetIDs[i]);
                    querySize++;
                }

                // Stops adding separators once 100 IDs are in the batch; the 100th ID then runs
                // the batch without a trailing comma.
                if (querySize < 100 && i < copysetIDs.length - 1 && copysetIDs[i] != null)
                {
                    q.append(", ");
                }
                else if (querySize > 0)
                {
                    if (copysetIDs[i] == null)
                    {
                        // Deletes the comma left by the previous non-null element so the IN list
                        // does not end in ", )".
                        int possibleComma = q.length() - 2;
                        char ch = q.charAt(possibleComma);
                        if (ch == ',')
                        {
                            q.deleteCharAt(possibleComma);
                        }
                    }
                    q.append(")");
                    String completeQuery = q.toString();
                    RMLog.log.trace("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined", completeQuery);

                    ResultSet rs = null;
                    try
                    {
                        // The bound values are session, sequence, state, then this batch's copyset
                        // IDs, matching the order of the placeholders.
                        rs = db.query(completeQuery, params.toArray());

                        while (rs.next())
                        {
                            String cpID = rs.getString(1);
                            set.add(cpID);
                        }
                    }
                    catch (SQLException sqle)
                    {
                        // Logged only; copyset IDs from other batches are still gathered into the
                        // set.
                        RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined", sqle);
                    }
                    catch (CSMDBException dbe)
                    {
                        RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined", dbe);
                    }
                    finally
                    {
                        if (rs != null)
                        {
                            try
                            {
                                rs.close();
                            }
                            catch (SQLException e)
                            {
                            }
                        }
                        querySize = 0;
                        q = new StringBuffer(baseQuery);
                        // Clears only the batch IDs and keeps the first three fixed parameters, so
                        // the next batch binds session, sequence and state again in the same
                        // slots.
                        params.subList(3, params.size()).clear();
                    }
                }
            }
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined", e);
            }
        }

        RMLog.log.exit("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined");
        return set;
    }


    /**
     * Returns the copyset IDs from the given array that have a pair in this session and sequence
     * with the given consistency flag and no pending state.
     */
    public static Set<String> findCopysetIDsForPairsBySequenceAndConsistency(String session, String sequence, String[] copysetIDs,
            boolean consistency)
    {
        RMLog.log.entry("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency");

        // A null array gives an empty set and no handler is opened.
        if (copysetIDs == null)
        {
            return new HashSet<String>(0);
        }

        // The boolean maps to 1 for true and 0 for false, matching the integer isconsistent column
        // it is compared with.
        int consistencyINT = 0;
        if (consistency)
        {
            consistencyINT = 1;
        }

        DBCmdHandler db = new DBCmdHandler();
        Set<String> set = new HashSet<String>(copysetIDs.length, 1.0f);

        try
        {
            // @formatter:off
            int querySize = 0;
            // The consistency value is written into the SQL text, so only session and sequence are
            // bound ahead of the IN list.
            String baseQuery = new StringBuffer(
                    "select copysetid "
            ).append(
                    "from repmgr.pair "
            ).append(
                    "where sessionname = ? "
            ).append(
                    "and sequencename = ? "
            ).append(
                    "and isconsistent = " + consistencyINT + " and (pendingstate = '' or pendingstate is null) "
            ).append(
                    "and copysetid in ("
            ).toString();
            // @formatter:on

            StringBuffer q = new StringBuffer(baseQuery);
            // The first two entries stay fixed for every batch; the copyset IDs of each batch
            // follow them.
            List<Object> params = new ArrayList<Object>();
            params.add(session);
            params.add(sequence);

            // The IDs are queried in batches of at most 100.
            for (int i = 0; i < copysetIDs.length; i++)
            {
                // As in the other batched finders, nulls add no placeholder and a null closes the
                // current batch early.
                if (copysetIDs[i] != null)
                {
                    q.append("?");
                    params.add(copysetIDs[i]);
                    querySize++;
                }

                // A full batch of 100 IDs, the last element, or a null element all fall through to
                // closing and running the batch.
                if (querySize < 100 && i < copysetIDs.length - 1 && copysetIDs[i] != null)
                {
                    q.append(", ");
                }
                else if (querySize > 0)
                {
                    if (copysetIDs[i] == null)
                    {
                        // The character two positions from the end is a comma only when the
                        // previous element left a ", " separator.
                        int possibleComma = q.length() - 2;
                        char ch = q.charAt(possibleComma);
                        if (ch == ',')
                        {
                            q.deleteCharAt(possibleComma);
                        }
                    }
                    q.append(")");
                    String completeQuery = q.toString();
                    RMLog.log.trace("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency", completeQuery);

                    ResultSet rs = null;
                    try
                    {
                        // A failure here is caught below, so one bad batch does not end the loop.
                        rs = db.query(completeQuery, params.toArray());

                        while (rs.next())
                        {
                            String cpID = rs.getString(1);
                            set.add(cpID);
                        }
                    }
                    catch (SQLException sqle)
                    {
                        // Logged and swallowed; the returned set may be missing the IDs of failed
                        // batches.
                        RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency", sqle);
                    }
                    catch (CSMDBException dbe)
                    {
                        RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency", dbe);
                    }
                    finally
                    {
                        if (rs != null)
                        {
                            try
                            {
                                rs.close();
                            }
                            catch (SQLException e)
                            {
                            }
                        }
                        querySize = 0;
                        q = new StringBuffer(baseQuery);
                        // Trims the list back to its two fixed entries, session and sequence,
                        // before the next batch.
                        params.subList(2, params.size()).clear();
                    }
                }
            }
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency", e);
            }
        }

        RMLog.log.exit("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency");
        return set;
    }


    /**
     * Gathers every pair across all sessions by walking each session's copy rules and collecting
     * the pairs of each sequence in turn.
     */
    public static Collection<PairLocal> findAllPairs() throws CSMDBException
    {
        RMLog.log.entry("SessionDBCmdHandler", "findAllPairs()");

        // Any CSMDBException from the lookups propagates, so callers get either every pair or an
        // exception.
        Collection<SessionLocal> sessions = findAllSessions();
        Collection<PairLocal> allPairs = new ArrayList<PairLocal>();

        for (SessionLocal session : sessions)
        {
            CopyRules rules = session.getCopyRules();
            // Each sequence defined in the session's copy rules is queried separately, so the
            // number of queries grows with the total number of sequences.
            Collection<Sequence> sequences = rules.getSequences().values();

            for (Sequence sequence : sequences)
            {
                // The arguments are sequence name first, then session name.
                Collection<PairLocal> pairs = findPairsBySequence(sequence.getName(), session.getSessionName());
                allPairs.addAll(pairs);
            }
        }

        // The count in the exit trace is the total across every session.
        RMLog.log.exit("SessionDBCmdHandler", "findAllPairs", "found " + allPairs.size() + " pairs");
        return allPairs;
    }


    /**
     * Looks up the stored pair that matches the given pair's source ID, target ID and session
     * name, and returns it with source and target nicknames attached, or null when no row matches
     * or any error occurs.
     */
    public static PairLocal findPairCapacityAndNickname(PairLocal pair)
    {
        RMLog.log.entry("SessionDBCmdHandler", "findPairCapacityAndNickname(PairLocal)");
        // Opened just for this lookup and closed in the finally block.
        DBCmdHandler db = new DBCmdHandler();
        // Stays null unless a matching row is found and built, and that null is what the caller
        // receives.
        PairLocal detailedPairInfo = null;
        try
        {
            // @formatter:off
            StringBuffer sb = new StringBuffer(
                    "SELECT PAIR.*, ").append(
                            "(select EC.ELEMENTS.NICKNAME " + 
                            "from EC.ELEMENTS where EC.ELEMENTS.elementID = PAIR.SOURCEID) as ").append("SOURCENICKNAME, ").append(
                                    "(select EC.ELEMENTS.NICKNAME " + 
                                    "from EC.ELEMENTS where EC.ELEMENTS.elementID = PAIR.TARGETID) as ").append("TARGETNICKNAME ").append(
                                            "FROM REPMGR.PAIR AS PAIR ").append(
                                                    "WHERE PAIR.SOURCEID = ? AND PAIR.TARGETID = ? AND PAIR.SESSIONNAME = ?"
            );
            // @formatter:on

            ResultSet rs = db.query(sb.toString(), new Object[] { pair.getSourceID(), pair.getTargetID(), pair.getSessionName() });
            // Only the first matching row is used; any further rows are ignored.
            if (rs.next())
            {
                // The row holds every PAIR column plus SOURCENICKNAME and TARGETNICKNAME, read
                // from EC.ELEMENTS by source and target element ID.
                detailedPairInfo = buildPairLocalWithNickname(rs);
            }
        }
        catch (Throwable dbe)
        {
            // Catches every Throwable, not only database errors, so this method never throws and
            // signals failure by returning null.
            RMLog.log.exception("SessionDBCmdHandler", "findPairCapacityAndNickname - CSMDBException", dbe);
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (CSMDBException csmdbe)
            {
                // Close failures are logged through ECLog, unlike the other logging in this
                // method.
                ECLog.log.exception("SessionDBCmdHandler", "findPairCapacityAndNickname - DBCmdHandler.close()", csmdbe);
            }
        }

        // The exit trace records only whether a pair was found.
        RMLog.log.exit("SessionDBCmdHandler", "findPairCapacityAndNickname", "found pair ? " + (detailedPairInfo != null));
        return detailedPairInfo;
    }


    /**
     * Replaces one volume ID with another everywhere REPMGR stores it: as pair source, pair
     * target, copyset ID in PAIR, COPYSET and POINT, and point ID.
     */
    public static void changeVolumes(DBCmdHandler db, String oldVolumeID, String newVolumeID) throws CSMDBException
    {
        RMLog.log.entry("SessionDBCmdHandler", "changeVolumes(DBCmdHandler,String,String)",
                new String[] { oldVolumeID, newVolumeID });

        // One array serves all six statements because each has the form SET x = ? WHERE x = ?, so
        // the new ID must come first and the old ID second.
        Object[] stmtInserts = { newVolumeID, oldVolumeID };
        String srcsql = "UPDATE REPMGR.PAIR SET SOURCEID = ? WHERE SOURCEID = ?";
        // Runs on the caller's handler and does not close it, so connection handling belongs to
        // the caller.
        db.update(srcsql, stmtInserts);

        String tgtsql = "UPDATE REPMGR.PAIR SET TARGETID = ? WHERE TARGETID = ?";
        db.update(tgtsql, stmtInserts);

        String pairCopySetID = "UPDATE REPMGR.PAIR SET COPYSETID = ? WHERE COPYSETID = ?";
        db.update(pairCopySetID, stmtInserts);

        String copySetIdSQL = "UPDATE REPMGR.COPYSET SET COPYSETID = ? WHERE COPYSETID = ?";
        // A failure in any statement throws CSMDBException at once and skips the ones after it;
        // this method does no rollback of its own.
        db.update(copySetIdSQL, stmtInserts);

        String copySetIdInPointTableSQL = "UPDATE REPMGR.POINT SET COPYSETID = ? WHERE COPYSETID = ?";
        db.update(copySetIdInPointTableSQL, stmtInserts);

        String pointIdSql = "UPDATE REPMGR.POINT SET POINTID = ? WHERE POINTID = ?";
        // Point IDs are rewritten last, after the copyset ID column in POINT.
        db.update(pointIdSql, stmtInserts);

        RMLog.log.exit("SessionDBCmdHandler", "changeVolumes(DBCmdHandler,String,String)");
    }


    /**
     * Renames a driver ID within one session and sequence, in REPMGR.DRIVER first and then in the
     * pair cache.
     */
    public static void changeDriverName(DBCmdHandler db, String oldDriverID, String newDriverID, String sessionName,
            String sequenceName) throws CSMDBException
    {
        RMLog.log.entry("SessionDBCmdHandler", "changeDriverName(DBCmdHandler,String,String,String)",
                new String[] { oldDriverID, newDriverID, sessionName, sequenceName });

        // The order matches the placeholders: new ID for SET, then old ID, session name and
        // sequence name for the WHERE clause.
        Object[] stmtInserts = { newDriverID, oldDriverID, sessionName, sequenceName };

        // @formatter:off
        String driversql = 
                new StringBuffer("UPDATE ")
        .append("REPMGR.DRIVER SET ")
        .append("DRIVERID = ? ")
        .append("WHERE ")
        .append("DRIVERID = ?")
        .append(" AND ")
        .append("SESSIONNAME = ?")
        .append(" AND ")
        .append("SEQUENCENAME = ?")
        .toString();
        // @formatter:on

        db.update(driversql, stmtInserts);
        // Reached only when the database update did not throw, so the cache is never renamed for a
        // failed update; it runs with the same session, sequence, old and new IDs.
        Repository.pair.changeDriverName(sessionName, sequenceName, oldDriverID, newDriverID);

        // The handler is left open for the caller, as in changeVolumes.
        RMLog.log.exit("SessionDBCmdHandler", "changeDriverName(DBCmdHandler,String,String,String)");
    }

	
	
	
	/**
	 * Finds one or more sessions and one sequence belonging to each
	 * where the volume is either the source or target.
	 * @param volumeName the name of the volume to search by
	 * @return a list of session/volume/sequence information taken from
	 *         the REPMGR.PAIR and REPMGR.SEQUENCE tables
	 */
	public static final ArrayList<SessionVolumeSequenceInfo> findSessionsAndSequencesByVolume(
			String volumeName) throws CSMDBException {
		
		String methodName = "findSessionsAndSequencesByVolumes";
		RMLog.log.entry(CLASSNAME, methodName, volumeName);
		
		// Find sessions where the source or target volume matches the volume name given
		// (We ask for the Source ID separately as we need to know if the volume provided
		// was the source or target volume for the session when the information gets displayed)
		String query = "SELECT DISTINCT SOURCEID, P.SESSIONNAME, P.SEQUENCENAME, S.DIRECTION, P.COPYSETID " +
				"FROM REPMGR.PAIR P, REPMGR.SEQUENCE S " +
				"WHERE (P.SOURCEID = ? OR P.TARGETID = ?) " +
				"AND P.SESSIONNAME=S.SESSIONNAME AND P.SEQUENCENAME=S.SEQUENCENAME";

		ArrayList<SessionVolumeSequenceInfo> result = new ArrayList<SessionVolumeSequenceInfo >();
		DBCmdHandler db = null;
		ResultSet rs=null;
		try {
			db = new DBCmdHandler();
			// The same volume name fills both placeholders, so a pair matches whether the volume
			// is its source or its target.
			rs = db.query(query, new String[] { volumeName, volumeName});
			while (rs.next()) {
				
				SessionVolumeSequenceInfo svsi = new SessionVolumeSequenceInfo();
				svsi.setSessionName(rs.getString("SESSIONNAME"));
				
				String sourceID = rs.getString("SOURCEID");
				// True when the row matched on SOURCEID and false when it matched only on
				// TARGETID; for example, a volume V1 that is the source of a pair gives true, and
				// V1 as the target of another pair gives false.
				svsi.setVolIsSource(sourceID.equals(volumeName));
				
				svsi.setSequenceName(rs.getString("SEQUENCENAME"));
				svsi.setCopysetID(rs.getString("COPYSETID"));
				svsi.setDirection(rs.getInt("DIRECTION"));
				result.add(svsi);
			}
		} catch (SQLException ex) {
			throw new CSMDBException("SQL exception caught in findSessionsAndSequencesByVolumes", ex);
		} finally {
			// The result set is closed before the handler. A failure to close the handler is only
			// logged, so it neither hides a thrown CSMDBException nor discards a result already
			// built.
			DBUtility.closeResultSet(rs, methodName);
			try {
				if (db != null)
					db.close();
			}
			catch(CSMDBException e) {
				RMLog.log.exception(CLASSNAME, "findSessionsAndSequencesByVolumes - DBCmdHandler.close()", e);
			}
		}
		RMLog.log.exit(CLASSNAME, methodName, "Sessions found = " + result.size());
		return result;
	}
	
	
	
	//SMTP properties methods 
	
	public static void insertSmtpServer(String SMTPServer, 
			int SMTPPort) throws CSMDBException{
			final String METHOD = "insertSmtpServer";
			DBCmdHandler db = new DBCmdHandler();
			StringBuffer insert = new StringBuffer();
			// The INSERT has no column list, so each tuple relies on the table's column order,
			// name first and value second, which matches the PROP_NAME and PROP_VALUE columns that
			// getSmtpServer reads. Both settings are written as two rows in one statement.
			insert.append("INSERT INTO ").append("REPMGR.SMTP_PROPERTIES").append(" VALUES ");
			insert.append("('").append("ADDRESS").append("', ");
			insert.append("?), ");
			insert.append("('").append("PORT").append("', ");
			insert.append("?)");
			
			String iStr = insert.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			// The port is stored as text, like the address
			Object[] objects = new Object[]{SMTPServer, Integer.toString(SMTPPort)};
			try {
				db.update(iStr, objects, true);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}
		
		public static void removeSmtpServer() throws CSMDBException {
			final String METHOD = "removeSmtpServer";
			DBCmdHandler db = new DBCmdHandler();
			StringBuffer sb = new StringBuffer();
			// Deletes both SMTP rows in one statement. The statement has no placeholders, so the
			// parameter array is null.
			sb.append("DELETE FROM ").append("REPMGR.SMTP_PROPERTIES").append(" WHERE ");
			sb.append("PROP_NAME").append(" = '").append("ADDRESS").append("' ");
			sb.append(" OR ");
			sb.append("PROP_NAME").append(" = '").append("PORT").append("' ");
			String iStr = sb.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			Object[] objects = null;
			try {
				db.update(iStr, objects, true);
			} finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}
		
		public static HostPort getSmtpServer() throws CSMDBException {
			final String METHOD = "getSmtpServer";
			DBCmdHandler db = new DBCmdHandler();
			ResultSet rs = null;
			HostPort address = null;
			String server = null;
			int port = 0;
			StringBuffer sb = new StringBuffer();
			// Fetches the ADDRESS and PORT rows, which can come back in any order; each row is
			// sorted out by its PROP_NAME inside the loop.
			sb.append("SELECT * FROM ").append("REPMGR.SMTP_PROPERTIES").append(" WHERE ");
			sb.append("PROP_NAME").append(" = '").append("ADDRESS").append("' ");
			sb.append(" OR ");
			sb.append("PROP_NAME").append(" = '").append("PORT").append("' ");
			
			String str = sb.toString();
			Log.trace(CLASSNAME, METHOD, str);
			
			rs = db.query(str);
			try {
				while (rs.next()) {
					String key = rs.getString("PROP_NAME");
					String value = rs.getString("PROP_VALUE");
					
					if(key.equals("ADDRESS")) {
						server = value;
					}else if(key.equals("PORT") ){
						// A PORT value that is not a number throws NumberFormatException, which
						// the catch below only logs; the address already read is kept and the port
						// stays 0 if it was not yet set.
						port = Integer.parseInt(value);
					}
				}
			}
			catch (Exception e) {
				Log.exception(CLASSNAME, METHOD, e);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			// No ADDRESS row gives null. An ADDRESS row without a PORT row gives a HostPort whose
			// port is 0.
			if(server!=null) {
				address = new HostPort(server, port);
			}
			return address;
		}
		
		public static String getReplytoAddress() throws CSMDBException {
			final String METHOD = "getReplytoAddress";
			DBCmdHandler db = new DBCmdHandler();
			ResultSet rs = null;
			String address = null;
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT ").append("PROP_VALUE").append(" FROM ").append("REPMGR.SMTP_PROPERTIES");
			sb.append(" WHERE ");
			sb.append("PROP_NAME").append(" = '").append("REPLYTO").append("' ");
			String str = sb.toString();
			Log.trace(CLASSNAME, METHOD, str);
			
			rs = db.query(str);
			try {
				// Only the first REPLYTO row is read; with no row the method returns null.
				if (rs.next()) {
					address = rs.getString("PROP_VALUE");
				}
			}
			catch (Exception e) {
				Log.exception(CLASSNAME, METHOD, e);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			return address;
		}
		
		public static void removeReplytoAddress() throws CSMDBException {
			final String METHOD = "removeReplytoAddress";
			DBCmdHandler db = new DBCmdHandler();
			StringBuffer sb = new StringBuffer();
			sb.append("DELETE FROM ").append("REPMGR.SMTP_PROPERTIES").append(" WHERE ");
			// Removes every REPLYTO row, so a following setReplytoAddress leaves exactly one.
			sb.append("PROP_NAME").append(" = '").append("REPLYTO").append("' ");
			String iStr = sb.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			Object[] objects = null;
			try {
				db.update(iStr, objects, true);
			} finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}

		public static void setReplytoAddress(String address) throws CSMDBException {
			final String METHOD = "setReplytoAddress";
			DBCmdHandler db = new DBCmdHandler();
			StringBuffer insert = new StringBuffer();
			// Only inserts, like insertSmtpServer relying on column order; any REPLYTO row already
			// present is left in place and is not deleted here.
			insert.append("INSERT INTO ").append("REPMGR.SMTP_PROPERTIES").append(" VALUES ");
			insert.append("('").append("REPLYTO").append("', ");
			insert.append("?)");
			
			String iStr = insert.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			Object[] objects = new Object[]{address};
			try {
				db.update(iStr, objects, true);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}
		
		public static Collection<AlertAddressAndCategory> getEmailAlertAddresses() throws CSMDBException {
			final String METHOD = "getEmailAlertAddresses";
			DBCmdHandler db = new DBCmdHandler();
			ResultSet rs = null;
			Collection<AlertAddressAndCategory> addresses = new ArrayList<AlertAddressAndCategory>();
			StringBuffer sb = new StringBuffer();
			// Returns every stored address with its numeric category, so the same address appears
			// once for each category it is registered under.
			sb.append("SELECT * ").append(" FROM ").append("REPMGR.ALERT_ADDRESSES");
			
			String str = sb.toString();
			Log.trace(CLASSNAME, METHOD, str);
			
			rs = db.query(str);
			try {
				while (rs.next()) {
					String address = rs.getString("ADDRESS");
					int category = rs.getInt("CATEGORY");
					addresses.add(new AlertAddressAndCategory(address, category));
				}
			}
			catch (Exception e) {
				Log.exception(CLASSNAME, METHOD, e);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			return addresses;
		}
		
		public static Collection<String> getEmailAlertAddresses(EmailManagerInterface.ALERT_CATEGORY category) throws CSMDBException {
			final String METHOD = "getEmailAlertAddresses";
			DBCmdHandler db = new DBCmdHandler();
			ResultSet rs = null;
			Collection<String> addresses = new ArrayList<String>();
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT ").append("ADDRESS").append(" FROM ").append("REPMGR.ALERT_ADDRESSES");
			sb.append(" WHERE ");
			// The category enters the SQL as its integer value rather than as a parameter; only
			// the address column is returned.
			sb.append("CATEGORY").append(" = ").append(category.getIntValue()).append(" ");
						
			String str = sb.toString();
			Log.trace(CLASSNAME, METHOD, str);
			
			rs = db.query(str);
			try {
				while (rs.next()) {
					String address = rs.getString("ADDRESS");
					addresses.add(address);
				}
			}
			catch (Exception e) {
				Log.exception(CLASSNAME, METHOD, e);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			return addresses;
		}
		
		public static void addEmailAlertAddresses(Collection<String> addresses, EmailManagerInterface.ALERT_CATEGORY category) throws CSMDBException {
			final String METHOD = "addEmailAlertAddresses";
			
			// get the existing email addresses, to check that we're not trying
			// to insert duplicates
			Collection<String> existing = getEmailAlertAddresses(category);
			
			StringBuffer sb = null;
			ArrayList<Object> values = new ArrayList<Object>();
			// Builds one multi-row INSERT. For example, with existing {a} and input [a, b, c] the
			// SQL ends "VALUES (?,n), (?,n)" with n the category value, and the bound values are
			// [b, c].
			for (String address : addresses) {
				if (!existing.contains(address)) {
					// The statement header is written only when the first new address is found;
					// each later address appends ", " and another tuple.
					if (sb == null) {
						sb = new StringBuffer();
						sb.append("INSERT INTO ").append("REPMGR.ALERT_ADDRESSES");
						sb.append(" ( ").append("ADDRESS").append(",").append("CATEGORY").append(")");
						sb.append(" VALUES ");
					}
					else {
						sb.append(", ");
					}
					// The category is written into each tuple as a literal, so only the addresses
					// are bound, in the same order as their placeholders.
					sb.append("(?,").append(category.getIntValue()).append(")");
					values.add(address);
				}
			}
			
			// When every address already exists, or the collection is empty, no handler is opened
			// and nothing is written.
			if (sb == null)
				return;
			
			String iStr = sb.toString();
			Log.debug(CLASSNAME, METHOD, iStr);

			Object[] objects = values.toArray();
			DBCmdHandler db = new DBCmdHandler();
			try {
				db.update(iStr, objects, true);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}
		
		public static void removeEmailAlertAddress(String address, EmailManagerInterface.ALERT_CATEGORY category) throws CSMDBException {
			final String METHOD = "removeEmailAlertAddress";
			DBCmdHandler db = new DBCmdHandler();
			StringBuffer sb = new StringBuffer();
			sb.append("DELETE FROM ").append("REPMGR.ALERT_ADDRESSES");
			// Deletes the address from the given category only; the same address under other
			// categories stays.
			sb.append(" WHERE ").append("ADDRESS").append(" = ?");
			sb.append(" AND ").append("CATEGORY").append(" = ").append(category.getIntValue());
			String iStr = sb.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			Object[] objects = new Object[]{address};
			try {
				db.update(iStr, objects, true);
			} finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
		}
		
		
		/**
		 * Add a new Scheduled Task to the database.  Return the newly created task.
		 * @param name
		 * @param description
		 * @param schedule
		 * @param logOnFailure
		 * @param offset
		 * @param pendingApproval
		 * @param runTaskOnSuccess
		 * @param runTaskOnFailure
		 * @param actions An arrays of Scheduled Actions to add to the task
		 * @return The new Scheduled Task just added to the database
		 * @throws CSMDBException
		 * @throws SQLException
		 */
		public static ScheduledTask addScheduledTask(String name, String description, TaskSchedule schedule, 
									 boolean logOnFailure, int offset, boolean pendingApproval, int runTaskOnSuccess, int runTaskOnFailure,  ScheduledActionOption ... actions)
									 throws CSMDBException, SQLException {
			
			final String METHOD = "addScheduledTask";
			
			// Get the new ID the Scheduled Task should get
			
			int newId = getNewScheduledTaskID();

			// A negative ID from getNewScheduledTaskID ends the method with null before any row is
			// written.
			if (newId < 0)
				return null;
			
			
			// Add the Scheduled Task
			DBCmdHandler db = new DBCmdHandler();
		
			StringBuilder insert = new StringBuilder();
			Object[] objects = null;
			
			
			try {
				insert.append("INSERT INTO ").append("REPMGR.SCHEDULEDTASK").append("(");
				insert.append("ID").append(", ");
				insert.append("NAME").append(", ");
				insert.append("DESCRIPTION").append(", ");
				insert.append("SCHEDULE").append(", ");
				insert.append("TAKELOG").append(", ");
				insert.append("OFFSET").append(", ");
				insert.append("PENDINGAPPROVAL").append(", ");
				insert.append("RUNTASKONSUCCESS").append(", "); 
				insert.append("RUNTASKONFAILURE").append(", ");
				insert.append("ENABLED").append(") ");
				
				insert.append("values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
				
				
				// The values follow the column order of the INSERT above. ENABLED is always false,
				// so a newly added task starts disabled.
				objects = new Object[]{
										newId,
										name,
										description,
										schedule.toJSON(),
										logOnFailure,
										offset,
										pendingApproval,
										runTaskOnSuccess,
										runTaskOnFailure,
										false
										};
				
			}
			catch(IOException e) {
				Log.exception(CLASSNAME, METHOD, e);
				return null;
			}
			
			
			String iStr = insert.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			
			
			try {
				// The task row is written first, then each action is inserted through its own
				// handler under the same ID, numbered by its position in the varargs array. Called
				// with no actions, the array is empty and only the task row is added.
				db.update(iStr, objects, true);

				// The new ScheduledTask has been added to the database, so now add any
				// supplied ScheduledActions to it
				addScheduledActions(newId, actions);
				
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			
			// Return the new Scheduled Task
			return getScheduledTask(newId);
		}
	
		
		
		
		
		
		/**
		 * Update a Scheduled Task with new values.  The last run time is only written
		 * when the task has one; the next run time is always written.
		 * @param task The Scheduled Task holding the values to store
		 * @param replaceScheduledActions Whether to replace the task's Scheduled Actions
		 * 					 with the ones the task currently holds
		 * @return true if the Scheduled Task was updated successfully
		 * @throws CSMDBException
		 * @throws SQLException
		 */
		public static boolean updateScheduledTask(ScheduledTask task, boolean replaceScheduledActions) throws CSMDBException, SQLException {
			
			final String METHOD = "updateScheduledTask";
			
	
			DBCmdHandler db = new DBCmdHandler();
			StringBuilder update = new StringBuilder();
			ArrayList<Object> objects = new ArrayList<Object>();
			
			try {
				
				update.append("UPDATE ").append("REPMGR.SCHEDULEDTASK").append(" SET ");
				
				// Each placeholder is appended together with its value, so the order in objects
				// matches the placeholders in the SET list.
				update.append("NAME").append("= ?, ");
				objects.add(task.getName());
				
				update.append("DESCRIPTION").append("= ?, ");
				objects.add(task.getDescription());
				
				update.append("SCHEDULE").append("= ?, ");
				objects.add(task.getSchedule().toJSON());
				
				update.append("TAKELOG").append("= ?, ");
				objects.add(task.isLogOnFailure());
				
				update.append("OFFSET").append("= ?, ");
				objects.add(task.getOffset());
				
				update.append("PENDINGAPPROVAL").append("= ?, ");
				objects.add(task.getPendingApprovalType().toString());
				
				update.append("RUNTASKONSUCCESS").append("= ?, "); 
				objects.add(task.getRunTaskOnSuccess());
				
				update.append("RUNTASKONFAILURE").append("= ?, ");
				objects.add(task.getRunTaskOnFailure());

				// A null last-run time leaves the stored LASTRUN column out of the statement, so
				// it keeps its current value.
				if (task.getLastRan() != null) {
					update.append("LASTRUN").append("= ?, ");
					objects.add(new Timestamp(task.getLastRan().getTime()));
				}
				
				// NEXTRUN is always part of the statement; a null next run binds null and clears
				// the stored value.
				update.append("NEXTRUN").append("= ?, ");
				if (task.getNextRun() != null){
					objects.add(new Timestamp(task.getNextRun().getTime()));
				}
				else
				{
					objects.add(null);
				}
				
				// The value is added before its text, but ENABLED is still the last placeholder,
				// so the order still matches; it has no trailing comma because the WHERE clause
				// follows. With a last-run time set there are 11 placeholders and 11 values, and
				// without one there are 10 of each.
				objects.add(task.isEnabled());
				update.append("ENABLED").append("= ? ");

				// The task ID is written into the WHERE clause as text rather than bound, so it
				// takes no entry in objects.
				update.append("WHERE ").append("ID").append(" = ").append(Integer.toString(task.getId()));
				
			}
			catch(IOException e) {
				Log.exception(CLASSNAME, METHOD, e);
				return false;
			}
			
	
			String iStr = update.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
			
			// Replacing deletes all of the task's actions and re-inserts the ones the task now
			// holds, numbered 0 upward. This runs through separate handlers and happens before the
			// UPDATE of the task row.
			if (replaceScheduledActions) {
				// Remove any Scheduled Actions on this Scheduled Task
				removeScheduledActionsFromTask(task.getId());
			
				// And add the specified Scheduled Actions
				addScheduledActions(task.getId(), task.getActions().toArray(new ScheduledActionOption[0]));
			}
			
			int count;
			try {
				count = db.update(iStr, objects.toArray());
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			// A count of zero means no row had this ID, so the method returns false; it returns
			// true if any row was updated.
			return count > 0;
			
		}
		
		
		
		
		/**
		 * Add a number ScheduledActions to a ScheduledTask
		 * @param newId The ID of the Scheduled Task to add the Scheduled Actions to
		 * @param actions The array of Scheduled Actions to add to the Scheduled Task
		 * @throws CSMDBException
		 */
		private static void addScheduledActions(int newId, ScheduledActionOption[] actions) throws CSMDBException {
			
			// An action's SEQUENCE is its array index, so the order of the array becomes the
			// stored order, starting at 0. An empty array writes nothing.
			for(int i = 0; i < actions.length; i++) {
				addScheduledAction(newId, i, actions[i]);
			}
			
		}
		
		
		/**
		 * Add a single Scheduled Action to the Scheduled Task identified by taskId
		 * @param taskId The ID of the Scheduled Task to add the action to
		 * @param sequence The sequence number of the action (starting from zero)
		 * @param action The Scheduled Action, giving its session, type and options
		 * @throws CSMDBException
		 */
		private static void addScheduledAction(int taskId, int sequence, ScheduledActionOption action) throws CSMDBException {
			
			final String METHOD = "addScheduledAction";
			
			DBCmdHandler db = new DBCmdHandler();
			StringBuilder insert = new StringBuilder();
			
			insert.append("INSERT INTO ").append("REPMGR.SCHEDULEDACTION").append("(");
			insert.append("TASKID").append(", ");
			insert.append("SEQUENCE").append(", ");
			insert.append("SESSION").append(", ");
			insert.append("TYPE").append(", ");
			insert.append("OPTIONS").append(") ");
			insert.append("values(?, ?, ?, ?, ?) ");
		
		
			Object[] objects = null;
	
			// The values follow the column order of the INSERT above. The options are stored in
			// the form given by action.getOptionsForDB().
			objects = new Object[]{
					             	 taskId,
					                 sequence,
					                 action.getSessionName(),
					                 action.getType(),
					                 action.getOptionsForDB()
					              };
	
			String iStr = insert.toString();
			Log.debug(CLASSNAME, METHOD, iStr);
		
			try {
				// Each action is inserted through its own handler, which is closed before the next
				// action is written.
				db.update(iStr, objects, true);
			}
			finally {
				try {
					db.close();
				} catch (CSMDBException csmdbe) {
					Log.exception(CLASSNAME, METHOD, csmdbe);
				}
			}
			
		}


	/**
	 * This method retrieves the highest ID from the scheduled task table, and returns it plus one as the new ID, or
	 * 1 if the table is empty
	 * 
	 * @return The new ID, or -1 if the database could not be read
	 */
	private static int getNewScheduledTaskID()
	{
		final String METHOD = "getNewScheduledTaskID";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		int id = -1;
		try
		{
			StringBuilder sb = new StringBuilder();
			// When the table is empty this returns 1 at once. That early return still runs the
			// finally block, which closes this result set and the handler.
			sb.append("Select COUNT(*) FROM ").append("REPMGR.SCHEDULEDTASK");
			String q = sb.toString();
			rs = db.query(q);

			if(rs.next())
			{
				int count = rs.getInt(1);
				if(count <= 0)
				{
					return 1;
				}
			}

			// The first result set is closed here because rs is reassigned by the second query,
			// and the finally block can only close the last value of rs.
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}

			sb = new StringBuilder();
			sb.append("SELECT ").append("ID").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("FROM ").append("REPMGR.SCHEDULEDTASK").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("WHERE ").append("ID").append(" IN "); //$NON-NLS-1$ //$NON-NLS-2$
			// The subquery picks the largest ID and the outer select returns that row's ID. With
			// IDs 3, 7 and 9 the result is 9, and the method yields 9 + 1 = 10.
			sb.append("(SELECT MAX(").append("ID").append(") "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("ID").append(" FROM ").append("REPMGR.SCHEDULEDTASK").append(")"); //$NON-NLS-1$ //$NON-NLS-2$
			q = sb.toString();
			rs = db.query(q);
			if(rs.next())
			{
				int max = rs.getInt(1);
				id = max + 1;
			}
			else
			{
				// If no row comes back, the method returns 1, the same as the empty-table case.
				return 1;
			}
		}
		catch(SQLException sqle)
		{
			// SQL and database errors are logged rather than thrown. The method then returns id,
			// still -1 from its initial value.
			RMLog.log.exception(CLASSNAME, METHOD, sqle);
		}
		catch(CSMDBException e)
		{
			RMLog.log.exception(CLASSNAME, METHOD, e);
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				RMLog.log.exception(CLASSNAME, METHOD, e);
			}
		}
		return id;
	}

	/**
	 * This method retrieves a scheduled task from the database.
	 * 
	 * @param taskid
	 * @return The scheduled task object
	 * @throws CSMDBException
	 * @throws SQLException
	 */
	public static ScheduledTask getScheduledTask(int taskid) throws CSMDBException, SQLException
	{
		final String METHOD = "getScheduledTask";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append("ID").append(", "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("NAME").append(", "); //$NON-NLS-1$
			sb.append("DESCRIPTION").append(", "); //$NON-NLS-1$
			sb.append("SCHEDULE").append(", "); //$NON-NLS-1$
			sb.append("LASTRUN").append(", "); //$NON-NLS-1$
			sb.append("NEXTRUN").append(", "); //$NON-NLS-1$
			sb.append("TAKELOG").append(", "); //$NON-NLS-1$
			sb.append("ENABLED").append(", "); //$NON-NLS-1$
			sb.append("OFFSET").append(", "); //$NON-NLS-1$
			sb.append("PENDINGAPPROVAL").append(", "); //$NON-NLS-1$
			sb.append("RUNTASKONSUCCESS").append(", "); //$NON-NLS-1$
			sb.append("RUNTASKONFAILURE").append(" "); //$NON-NLS-1$
			sb.append("FROM ").append("REPMGR.SCHEDULEDTASK").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			// The task id is appended as a decimal integer literal. For taskid 42 the clause reads
			// WHERE ID = 42.
			sb.append("WHERE ").append("ID").append(" = ").append(Integer.toString(taskid)).append(""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String q = sb.toString();

			rs = db.query(q);
			// Reading the rows also runs one more query per row for actions and one log lookup per
			// row, all while this result set is still open.
			List<ScheduledTask> tasks = getScheduledTasksFromResultSet(rs);
			// An unknown id yields no rows, so null is returned rather than an exception, and
			// callers must check for it. If several rows matched, only the first would be
			// returned.
			if(tasks.isEmpty())
			{
				return null;
			}
			return tasks.get(0);
		}
		finally
		{
			// The result set is closed before the handler that produced it. Close failures are
			// logged and swallowed, so they never replace the returned value or an exception
			// already propagating.
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				RMLog.log.exception(CLASSNAME, METHOD, e);
			}
		}
	}

	/**
	 * This method retrieves all scheduled tasks from the database
	 * 
	 * @return The list of scheduled tasks
	 * @throws CSMDBException
	 * @throws SQLException
	 */
	public static List<ScheduledTask> getAllScheduledTasks() throws CSMDBException, SQLException
	{
		final String METHOD = "getScheduledTask";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append("ID").append(", "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("NAME").append(", "); //$NON-NLS-1$
			sb.append("DESCRIPTION").append(", "); //$NON-NLS-1$
			sb.append("SCHEDULE").append(", "); //$NON-NLS-1$
			sb.append("LASTRUN").append(", "); //$NON-NLS-1$
			sb.append("NEXTRUN").append(", "); //$NON-NLS-1$
			sb.append("TAKELOG").append(", "); //$NON-NLS-1$
			sb.append("ENABLED").append(", "); //$NON-NLS-1$
			sb.append("OFFSET").append(", "); //$NON-NLS-1$
			sb.append("PENDINGAPPROVAL").append(", "); //$NON-NLS-1$
			sb.append("RUNTASKONSUCCESS").append(", "); //$NON-NLS-1$
			sb.append("RUNTASKONFAILURE").append(" "); //$NON-NLS-1$
			// There is no WHERE or ORDER BY, so every row comes back in whatever order the
			// database yields.
			sb.append("FROM ").append("REPMGR.SCHEDULEDTASK"); //$NON-NLS-1$
			String q = sb.toString();

			rs = db.query(q);
			// An empty table gives an empty list, never null.
			List<ScheduledTask> tasks = getScheduledTasksFromResultSet(rs);
			return tasks;
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				RMLog.log.exception(CLASSNAME, METHOD, e);
			}
		}
	}

	/**
	 * This method builds scheduled task objects from a result set returned from a database query
	 * 
	 * @param rs
	 *            The result set
	 * @return The list of scheduled tasks
	 * @throws SQLException
	 * @throws CSMDBException
	 */
	private static List<ScheduledTask> getScheduledTasksFromResultSet(ResultSet rs) throws SQLException, CSMDBException
	{
		List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();

		// Columns are read by position 1 to 12. The caller's SELECT must therefore list ID, NAME,
		// DESCRIPTION, SCHEDULE, LASTRUN, NEXTRUN, TAKELOG, ENABLED, OFFSET, PENDINGAPPROVAL,
		// RUNTASKONSUCCESS and RUNTASKONFAILURE in exactly that order; both query methods in this
		// class do.
		while(rs.next())
		{
			int id = rs.getInt(1);
			String name = rs.getString(2);
			String description = rs.getString(3);

			String scheduleJSON = rs.getString(4);
			// The SCHEDULE column holds JSON text, which TaskScheduleFactory turns into the
			// schedule object.
			TaskSchedule schedule = TaskScheduleFactory.buildFromJSON(scheduleJSON);

			Timestamp lastRunTimestamp = rs.getTimestamp(5);
			// A SQL NULL timestamp stays null instead of becoming a Date, so a task with no
			// recorded run has a null last run; the next-run column below is handled the same way.
			Date lastRun = (lastRunTimestamp == null ? null : new java.util.Date(lastRunTimestamp.getTime()));

			Timestamp nextRunTimestamp = rs.getTimestamp(6);
			Date nextRun = (nextRunTimestamp == null ? null : new java.util.Date(nextRunTimestamp.getTime()));

			// Per JDBC, getBoolean returns false and getInt returns 0 for a SQL NULL. A NULL flag
			// therefore reads as false, and a NULL offset or follow-on task id reads as 0.
			boolean takelog = rs.getBoolean(7);
			boolean enabled = rs.getBoolean(8);

			int offset = rs.getInt(9);
			String pendingapprovalStr = rs.getString(10);
			// The stored text is turned back into a TaskActionType. Null or unrecognised text
			// becomes NONE rather than failing.
			TaskActionDCEvent.TaskActionType pendingapproval = determineTaskActionTypeEnum(pendingapprovalStr);
			int runTaskOnSuccess = rs.getInt(11);
			int runTaskOnFailure = rs.getInt(12);

			// This opens a separate handler and query for each task while rs is still being
			// iterated.
			ScheduledActionOption[] actions = getScheduledActionOptionsForTask(id);

			// Build list of past events
			LogEventBundle bundle = LogDB.getLogDB(DB.getDB().getDatasource()).getRecentTaskEvents(id, 1000);
			LogEvent[] events = bundle.getQueryEvents();
			ArrayList<CmdResult> messages = null;
			// A null or empty event array still produces an empty list, so every task is built
			// with a non-null message list.
			if(events == null || events.length == 0)
			{
				messages = new ArrayList<CmdResult>();
			}
			else
			{
				messages = new ArrayList<CmdResult>(events.length);
				// Create a row for each log in the response
				for(int i = 0; i < events.length; i++)
				{
					// Null entries are skipped, so the list can be shorter than the array. The
					// array length only sets the list's initial capacity.
					if(events[i] == null)
						continue;
					CmdResult result = events[i].toCmdResult();
					messages.add(result);
				}
			}

			ScheduledTask task = new ScheduledTask(id, name, description, schedule, takelog, enabled, lastRun, nextRun, messages, runTaskOnSuccess, runTaskOnFailure, actions);
			task.setOffset(offset);
			task.setPendingApproval(pendingapproval, false);

			tasks.add(task);
		}

		return tasks;
	}

	/**
	 * Compares the text with each constant's toString, ignoring case, and returns the first match.
	 * Because equalsIgnoreCase(null) is false, null text falls through to NONE, as does any text
	 * matching no constant.
	 */
	private static TaskActionDCEvent.TaskActionType determineTaskActionTypeEnum(String type)
	{
		for(TaskActionDCEvent.TaskActionType enumVal : TaskActionDCEvent.TaskActionType.values())
		{
			if(enumVal.toString().equalsIgnoreCase(type))
			{
				return enumVal;
			}
		}
		return TaskActionDCEvent.TaskActionType.NONE;
	}

	/**
	 * Builds one task's action options from the scheduled action table, in the order the rows come
	 * back, and returns them as an array. A task with no action rows gives an empty array, not
	 * null.
	 */
	private static ScheduledActionOption[] getScheduledActionOptionsForTask(int id) throws CSMDBException, SQLException
	{
		final String METHOD = "getScheduledActionOptionsForTask";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try
		{
			ArrayList<ScheduledActionOption> actions = new ArrayList<ScheduledActionOption>();

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append("TASKID").append(", "); //$NON-NLS-1$
			sb.append("SEQUENCE").append(", "); //$NON-NLS-1$
			sb.append("SESSION").append(", "); //$NON-NLS-1$
			sb.append("TYPE").append(", "); //$NON-NLS-1$
			sb.append("OPTIONS").append(" "); //$NON-NLS-1$
			sb.append("FROM ").append("REPMGR.SCHEDULEDACTION").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("WHERE ").append("TASKID").append(" = ").append(Integer.toString(id)).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("ORDER BY ").append("TASKID").append(" ASC"); //$NON-NLS-1$
			String q = sb.toString();

			rs = db.query(q);
			while(rs.next())
			{
				// Only columns 3 to 5 are read. TASKID and SEQUENCE are selected but not passed to
				// the factory.
				String session = rs.getString(3);
				String type = rs.getString(4);
				String options = rs.getString(5);

				ScheduledActionOption action = ScheduledActionOptionFactory.createActionOption(type, session, options);
				// When the factory returns null for a type, the type is traced and the null is
				// still added. The returned array can therefore contain null entries.
				if(action == null)
				{
					Log.trace(CLASSNAME, METHOD, "Unable to find action " + type);
				}
				actions.add(action);
			}
			// toArray fills the presized array and returns it, so the array length equals the
			// number of rows read.
			ScheduledActionOption[] actionArray = new ScheduledActionOption[actions.size()];
			actionArray = actions.toArray(actionArray);
			return actionArray;
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					Log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				Log.exception(CLASSNAME, METHOD, e);
			}
		}
	}

	/**
	 * Deletes a scheduled task by id. Its action rows are removed through one handler, then the
	 * task row through a second.
	 */
	public static void removeScheduledTask(int id) throws CSMDBException
	{
		final String METHOD = "removeScheduledTask";
		
		// Remove the task's actions first
		removeScheduledActionsFromTask(id);

		// If deleting the actions throws, the exception leaves the method before this point and
		// the task row is not touched.
		DBCmdHandler db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append("DELETE FROM ").append("REPMGR.SCHEDULEDTASK").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		remove.append(" WHERE ").append("ID");
		remove.append(" = ").append(Integer.toString(id)); //$NON-NLS-1$
		String iStr = remove.toString();
		// The statement text is logged at debug level before it runs.
		Log.debug(CLASSNAME, METHOD, iStr);
		try
		{
			// null is passed as the bind values because the statement has no placeholders; the id
			// is already in the text.
			db.update(iStr, null, true);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
	}

	/**
	 * This method removes all scheduled actions of a task from the database.
	 * 
	 * @param taskid
	 *            The taskid to remove the actions from
	 * @throws CSMDBException
	 */
	private static void removeScheduledActionsFromTask(int taskid) throws CSMDBException
	{
		final String METHOD = "removeScheduledActionsFromTask";

		DBCmdHandler db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append("DELETE FROM ").append("REPMGR.SCHEDULEDACTION").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		remove.append(" WHERE ").append("TASKID"); //$NON-NLS-1$
		remove.append("= ").append(Integer.toString(taskid)); //$NON-NLS-1$
		String iStr = remove.toString();
		Log.debug(CLASSNAME, METHOD, iStr);
		try
		{
			// Every action row with this task id is deleted in one statement, through a handler
			// that is closed even if the update throws.
			db.update(iStr, null, true);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
	}

	/**
	 * Inserts a backup info row holding only the session name, backup sequence and recovery
	 * sequence. The last-backup, last-recovered and scheduled task id columns start as NULL.
	 * updateBackupInfo later writes the backup and recovery columns, keyed by session and backup
	 * sequence.
	 */
	public static void insertBackupInfo(BackupInfo backupInfo) throws CSMDBException, SQLException
	{
		final String METHOD = "insertBackupInfo";
		DBCmdHandler db = new DBCmdHandler();

		StringBuilder insert = new StringBuilder();
		Object[] objects = null;
		insert.append("INSERT INTO ").append("REPMGR.BACKUPINFO").append("("); //$NON-NLS-1$ //$NON-NLS-2$
		insert.append("SESSION").append(", "); //$NON-NLS-1$
		insert.append("BACKUPSEQUENCE").append(", "); //$NON-NLS-1$
		insert.append("RECOVERYSEQUENCE").append(", "); //$NON-NLS-1$
		insert.append("LASTBACKUPID").append(", "); //$NON-NLS-1$
		insert.append("LASTBACKUPTIME").append(", "); //$NON-NLS-1$
		insert.append("LASTRECOVEREDBACKUP").append(", "); //$NON-NLS-1$
		insert.append("LASTRECOVEREDBACKUPID").append(","); //$NON-NLS-1$
		// The three placeholders bind by position to the array on the next line. That array must
		// stay in the order SESSION, BACKUPSEQUENCE, RECOVERYSEQUENCE.
		insert.append("SCHEDULEDTASKID").append(") values(?, ?, ?, NULL, NULL, NULL, NULL, NULL) "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		objects = new Object[] { backupInfo.getSessionName(), backupInfo.getBackupSequence(), backupInfo.getBackupRecoverySequence() };

		String iStr = insert.toString();
		Log.debug(CLASSNAME, METHOD, iStr);

		try
		{
			db.update(iStr, objects, true);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}

	}

	/**
	 * Looks up the backup info row for a session and backup sequence, binding both as parameters.
	 * Returns null when no row matches.
	 */
	public static BackupInfo getBackupInfo(String session, String backupSeq) throws CSMDBException, SQLException
	{
		final String METHOD = "getBackupInfo";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		BackupInfo bu = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			// buildBackupInfo receives this result set, so it gets exactly the columns listed here
			// in this order.
			sb.append("SELECT ").append("SESSION").append(", "); //$NON-NLS-1$
			sb.append("BACKUPSEQUENCE").append(", "); //$NON-NLS-1$
			sb.append("RECOVERYSEQUENCE").append(", "); //$NON-NLS-1$
			sb.append("LASTBACKUPTIME").append(", "); //$NON-NLS-1$
			sb.append("LASTRECOVEREDBACKUP").append(", ");  //$NON-NLS-1$
			sb.append("LASTBACKUPID").append(", "); //$NON-NLS-1$
			sb.append("LASTRECOVEREDBACKUPID").append(" "); //$NON-NLS-1$
			sb.append("FROM ").append("REPMGR.BACKUPINFO").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("WHERE ").append("SESSION").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("AND ").append("BACKUPSEQUENCE").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
			String q = sb.toString();

			rs = db.query(q, new Object[] { session, backupSeq });

			// If several rows match, each is built in turn and the last one is returned.
			while(rs.next())
			{
				bu = buildBackupInfo(rs);
			}
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				Log.exception(CLASSNAME, METHOD, e);
			}
		}
		return bu;
	}

	/**
	 * Overwrites the backup and recovery fields of the row keyed by session name and backup
	 * sequence. Returns true when the update reports at least one row; for example, a pair with no
	 * stored row gives a count of 0 and false.
	 */
	public static boolean updateBackupInfo(BackupInfo bi, boolean refresh) throws CSMDBException, SQLException
	{
		final String METHOD = "updateBackupInfo";
		DBCmdHandler db = new DBCmdHandler();

		StringBuilder update = new StringBuilder();

		// Each value is added right after its placeholder is appended, keeping the SET values in
		// step with the question marks. The session and sequence values go last because their
		// placeholders come last, in the WHERE clause.
		ArrayList<Object> objects = new ArrayList<Object>();
		update.append("UPDATE ").append("REPMGR.BACKUPINFO").append(" SET "); //$NON-NLS-1$ //$NON-NLS-2$
		update.append("LASTBACKUPID").append("= ?, "); //$NON-NLS-1$
		objects.add(Integer.valueOf(bi.getLastBackupID()));
		update.append("LASTBACKUPTIME").append("= ?, "); //$NON-NLS-1$
		objects.add(bi.getLastBackupTime());
		update.append("RECOVERYSEQUENCE").append("= ?, "); //$NON-NLS-1$
		objects.add(bi.getBackupRecoverySequence());
		update.append("LASTRECOVEREDBACKUP").append("= ?, "); //$NON-NLS-1$
		objects.add(bi.getLastRecoveredBackup());
		update.append("LASTRECOVEREDBACKUPID").append("= ? "); //$NON-NLS-1$
		objects.add(Integer.valueOf(bi.getLastRecoveredBackupID()));
		update.append("WHERE ").append("SESSION").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
		update.append("AND ").append("BACKUPSEQUENCE").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
		objects.add(bi.getSessionName());
		objects.add(bi.getBackupSequence());

		String iStr = update.toString();
		Log.debug(CLASSNAME, METHOD, iStr);
		int count;
		try
		{
			// Unlike the other writes, this update passes no third argument and keeps the returned
			// count. If the update throws, count is never used, and the exception propagates after
			// the handler is closed.
			count = db.update(iStr, objects.toArray());
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
		return count > 0;
	}

	/**
	 * Deletes the backup info row for a session and backup sequence, binding both as parameters
	 * rather than appending them to the text.
	 */
	public static void removeBackupInfo(String session, String seq) throws CSMDBException
	{
		final String METHOD = "removeBackupInfo";

		DBCmdHandler db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append("DELETE FROM ").append("REPMGR.BACKUPINFO").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		remove.append(" WHERE ").append("SESSION"); //$NON-NLS-1$
		remove.append(" = ? "); //$NON-NLS-1$
		remove.append(" AND ").append("BACKUPSEQUENCE"); //$NON-NLS-1$
		remove.append(" = ? "); //$NON-NLS-1$
		String iStr = remove.toString();
		Log.debug(CLASSNAME, METHOD, iStr);
		try
		{
			db.update(iStr, new Object[] { session, seq }, true);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
	}

	/**
	 * Inserts one backup result row for the session, backup sequence and backup id, then records
	 * each backup volume with its own insertBackupVolume call.
	 */
	public static void insertBackupResult(BackupResult br, String backupSeq, Collection<BackupVolume> backupVolumes) throws CSMDBException, SQLException
	{
		final String METHOD = "insertBackupResult";
		DBCmdHandler db = new DBCmdHandler();

		StringBuilder insert = new StringBuilder();
		Object[] objects = null;
		insert.append("INSERT INTO ").append("REPMGR.BACKUPRESULT").append("("); //$NON-NLS-1$ //$NON-NLS-2$
		insert.append("SESSION").append(", "); //$NON-NLS-1$
		insert.append("BACKUPSEQUENCE").append(", "); //$NON-NLS-1$
		insert.append("BACKUPID").append(", "); //$NON-NLS-1$
		insert.append("BACKUPTIME").append(", "); //$NON-NLS-1$
		insert.append("ALLVOLSBACKEDUP").append(", "); //$NON-NLS-1$
		insert.append("LASTRESULTMSGKEY").append(", "); //$NON-NLS-1$
		insert.append("LASTRESULTINSERTS").append(", "); //$NON-NLS-1$
		insert.append("LASTRESULTTIME").append(") values(?, ?, ?, ?, ?, ?, ?, ?) "); //$NON-NLS-1$ //$NON-NLS-2$
		// The result's base date becomes the SQL timestamp stored in LASTRESULTTIME. The message
		// key and inserts come from the same BackupResult.
		Timestamp sqlTimestamp = new Timestamp(br.getBaseDate().getTime());
		String msgkey = br.getMsgKey();
		String[] inserts = br.getInserts();
		
		// The values bind by position, so this array must follow the column list above one for
		// one.
		objects = new Object[] { br.getSession(), backupSeq, br.getBackupID(), "", br.areAllVolumesBackedUp(), msgkey, inserts, sqlTimestamp };
		
		String iStr = insert.toString();
		Log.debug(CLASSNAME, METHOD, iStr);
		try
		{
			db.update(iStr, objects, true);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
		// Volume rows are written only after the result insert has returned and its handler is
		// closed. An exception from that insert skips every volume. An empty collection writes
		// only the result row.
		for(BackupVolume vol : backupVolumes)
		{
			insertBackupVolume(br.getSession(), backupSeq, br.getBackupID(), vol.getVolumeID(), vol);
		}
	}

	/**
	 * Returns every backup result row for a session and backup sequence, one BackupResult per row,
	 * in the order the database yields. When nothing matches, the list is empty, never null.
	 */
	public static List<BackupResult> findBackupResultsBySessionAndSequence(String session, String backupSeq) throws CSMDBException, SQLException
	{
		final String METHOD = "getBackupResult";
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		List<BackupResult> allBackups = new ArrayList<BackupResult>();
		BackupResult br = null;

		try
		{
			StringBuilder sb = new StringBuilder();
			// buildBackupResult receives exactly these columns in this order. BACKUPSEQUENCE is
			// used only as a filter and is not selected.
			sb.append("SELECT ").append("SESSION").append(", "); //$NON-NLS-1$
			sb.append("BACKUPID").append(", "); //$NON-NLS-1$
			sb.append("ALLVOLSBACKEDUP").append(", "); //$NON-NLS-1$
			sb.append("LASTRESULTMSGKEY").append(", "); //$NON-NLS-1$
			sb.append("LASTRESULTINSERTS").append(", "); //$NON-NLS-1$
			sb.append("LASTRESULTTIME").append(" "); //$NON-NLS-1$
			sb.append("FROM ").append("REPMGR.BACKUPRESULT").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("WHERE ").append("SESSION").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("AND ").append("BACKUPSEQUENCE").append(" = ? "); //$NON-NLS-1$ //$NON-NLS-2$
			String q = sb.toString();

			rs = db.query(q, new Object[] { session, backupSeq });

			// Each row is built and appended in turn, so the list keeps the result set's order.
			while(rs.next())
			{
				br = buildBackupResult(rs);
				allBackups.add(br);
			}
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					Log.exception(CLASSNAME, METHOD + "rs.close", e); //$NON-NLS-1$
				}
			}
			try
			{
				db.close();
			}
			catch(CSMDBException e)
			{
				Log.exception(CLASSNAME, METHOD, e);
			}
		}
		return allBackups;
	}

	
	/**
	 * Returns the BackupResult matching session, sequence and backup id, or null when no row
	 * matches. BACKUPSEQUENCE is filtered on but not selected, so the built object never carries
	 * it.
	 */
	public static BackupResult getBackupResult(String session, String backupSeq, int ID) throws CSMDBException, SQLException {
		final String METHOD = "getBackupResult";

	    DBCmdHandler db = new DBCmdHandler();
	    ResultSet rs = null;
	    BackupResult br = null;
	    try {
	        StringBuilder sb = new StringBuilder();
	        sb.append( "SELECT " ).append( "SESSION" ).append( ", " );
	        sb.append( "BACKUPID" ).append( ", " );
	        sb.append( "ALLVOLSBACKEDUP" ).append( ", " );
	        sb.append( "LASTRESULTMSGKEY" ).append( ", " );
	        sb.append( "LASTRESULTINSERTS" ).append( ", " );
	        sb.append( "LASTRESULTTIME" ).append( " " );

	        sb.append( "FROM " ).append( "REPMGR.BACKUPRESULT" ).append( " " );
	        sb.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
	        sb.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
	        sb.append( "AND " ).append( "BACKUPID" ).append( " = ? " );

	        String str = sb.toString();
	        // The three values bind in placeholder order: SESSION, BACKUPSEQUENCE, BACKUPID. The
	        // int is boxed so it binds as an integer.
	        rs = db.query( str, new Object[]{ session, backupSeq, Integer.valueOf( ID ) } );
	        // If several rows match, each one overwrites br, so the last row returned wins.
	        while ( rs.next() ) {
	            br = buildBackupResult( rs );
	        }
	    } finally {
	        // The result set is closed before the handler. Close failures are only logged, so they
	        // cannot replace an exception from the query or discard a result already built.
	        if ( rs != null ) {
	            try {
	                rs.close();
	            } catch ( Exception e ) {
	                Log.exception( CLASSNAME, METHOD + "rs.close", e );
	            }
	        }
	        try {
	            db.close();
	        } catch ( CSMDBException e ) {
	        	Log.exception( CLASSNAME, METHOD, e );
	        }
	    }
	 
	    return br;
	}
	
	/**
	 * Overwrites the result row keyed by session, seq and br.getBackupID(). Returns true only when
	 * the update reports at least one affected row.
	 */
	public static boolean updateBackupResult(BackupResult br, String session, String seq) throws CSMDBException, SQLException {
		final String METHOD = "updateBackupResult";
		DBCmdHandler db = new DBCmdHandler();
		int count;
		StringBuilder update = new StringBuilder();
		ArrayList<Object> objects = new ArrayList<Object>();
		update.append( "UPDATE " ).append( "REPMGR.BACKUPRESULT" ).append( " SET " );
		update.append( "BACKUPTIME" ).append( "= ?, " );
		update.append( "ALLVOLSBACKEDUP" ).append( "= ?, " );
		update.append( "LASTRESULTMSGKEY" ).append( "= ?, " );
		update.append( "LASTRESULTINSERTS" ).append( "= ?, " );
		update.append( "LASTRESULTTIME" ).append( "= ? " );
		// Bind values must follow placeholder order: the five SET columns first, then the three
		// WHERE keys added below.
		objects.add("");
		objects.add( br.areAllVolumesBackedUp() );
		objects.add( br.getMsgKey() );
        objects.add( br.getInserts() );
        // br.getBaseDate() must be non-null, or this line throws NullPointerException before any
        // SQL runs.
        Timestamp sqlTimestamp = new Timestamp( (br.getBaseDate()).getTime() );
        objects.add( sqlTimestamp );
        update.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
        update.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
        update.append( "AND " ).append( "BACKUPID" ).append( " = ? " );
        objects.add( session );
        objects.add( seq );
        objects.add( br.getBackupID() );

        String iStr = update.toString();
		// Only the SQL text with its placeholders is logged, never the bound values.
		Log.debug( CLASSNAME, METHOD, iStr );

		try {
			count = db.update( iStr, objects.toArray() );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
		// A count of 0 means no row matched the key, and the method then returns false rather than
		// throwing.
		return count > 0 ? true : false;
	}
	
	/**
	 * Deletes the result row for one session, sequence and backup id. A key that matches nothing
	 * deletes nothing and raises no error here.
	 */
	public static void removeBackupResult(String session, String seq, int backupID) throws CSMDBException {
		final String METHOD = "removeBackupResult";
		DBCmdHandler

		db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append( "DELETE FROM " ).append( "REPMGR.BACKUPRESULT" ).append( " " );
		remove.append( " WHERE " ).append( "SESSION" ).append( " = ? " );
		remove.append( " AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
		remove.append( " AND " ).append( "BACKUPID" ).append( " = ? " );

		String iStr = remove.toString();

		Log.debug( CLASSNAME, METHOD, iStr );

		try {
			// This uses the three-argument update form with true, as the other inserts and deletes
			// here do, while the plain updates use the two-argument form.
			db.update( iStr, new Object[]{ session, seq, Integer.valueOf( backupID ) }, true );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
	}
	
	/**
	 * Inserts one volume row built from cr and returns the row as stored, reread with a separate
	 * query so that SOURCENICKNAME is filled in.
	 */
	public static BackupVolume insertBackupVolume(String session, String backupSeq, int backupID, String volID, BackupVolume cr) throws CSMDBException, SQLException {
		final String METHOD = "insertBackupVolume";
		DBCmdHandler

		db = new DBCmdHandler();
		StringBuilder

		insert = new StringBuilder();
		Object[] objects = null;

		insert.append( "INSERT INTO " ).append( "REPMGR.BACKUPVOLUME" ).append( "(" );
		insert.append( "SESSION" ).append( ", " );
		insert.append( "BACKUPSEQUENCE" ).append( ", " );
		insert.append( "BACKUPID" ).append( ", " );
		insert.append( "VOLID" ).append( ", " );
		insert.append( "CHECKINSUCCESS" ).append( ", " );
		insert.append( "LASTRESULTMSGKEY" ).append( ", " );
		insert.append( "LASTRESULTINSERTS" ).append( ", " );
		insert.append( "LASTRESULTTIME" ).append( ") values(?, ?, ?, ?, ?, ?, ?, ?) " );
		// cr.getBaseDate() must be non-null or this throws before the insert.
		Timestamp     sqlTimestamp = new Timestamp((cr.getBaseDate()).getTime());
		String msgkey = cr.getMsgKey();
		String[] inserts = cr.getInserts();
		// Order matches the eight column names above. backupID is autoboxed to Integer, and the
		// inserts array is handed to the handler as a single value.
		objects = new Object[]{ session, backupSeq, backupID, volID, cr.isCheckinSuccess(), msgkey, inserts, sqlTimestamp };

		String iStr = insert.toString();
		Log.debug( CLASSNAME, METHOD, iStr );
		try {
			db.update( iStr, objects, true );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
		BackupVolume retObj;
		// This runs only if the insert and close did not throw. It opens a second handler, so the
		// inserted row must be visible to a new handler for retObj to be non-null.
		retObj = getBackupVolume( session, backupSeq, backupID, volID);
		return retObj;
	}
	
	/**
	 * Returns the single volume row for the four-part key, or null when none matches. A correlated
	 * subquery on EC.ELEMENTS supplies the volume nickname, which is null when no element has that
	 * id.
	 */
	public static BackupVolume getBackupVolume(String session, String backupSeq, int backupID, String volID) throws CSMDBException, SQLException{
		final String METHOD = "getBackupVolume";
		DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        BackupVolume bv = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append( "SELECT " ).append( "VOLID" ).append( ", " );
            sb.append( "CHECKINSUCCESS" ).append( ", " );
            sb.append( "BACKUPID" ).append( ", " );
            sb.append( "LASTRESULTMSGKEY" ).append( ", " );
            sb.append( "LASTRESULTINSERTS" ).append( ", " );
            sb.append( "LASTRESULTTIME" ).append( ", " );
            sb.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.BACKUPVOLUME.VOLID) as " ).append( "SOURCENICKNAME" ).append( " " );

            sb.append( "FROM " ).append( "REPMGR.BACKUPVOLUME" ).append( " " );
            sb.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
            sb.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
            sb.append( "AND " ).append( "BACKUPID" ).append( " = ? " );
            sb.append( "AND " ).append( "VOLID" ).append( " = ? " );

            String str = sb.toString();
            rs = db.query( str, new Object[]{ session, backupSeq, Integer.valueOf( backupID ), volID } );
            // If several rows match, the last row built is returned.
            while ( rs.next() ) {
            	bv = buildBackupVolume( rs );
            }
        } finally {
            if ( rs != null ) {
                try {
                    rs.close();
                } catch ( Exception e ) {
                    RMLog.log.exception( CLASSNAME, METHOD + "rs.close", e );
                }
            }
            try {
                db.close();
            } catch ( CSMDBException e ) {
            	RMLog.log.exception( CLASSNAME, METHOD, e );
            }
        }
        return bv;
	}
	
	/**
	 * Returns every volume of one backup, keyed by volume id. The map is empty, never null, when
	 * nothing matches.
	 */
	public static HashMap<String,BackupVolume> findBackupVolumesByBackupID(String session, String backupSeq, int backupID) throws CSMDBException, SQLException{
		final String METHOD = "getBackupVolume";
		DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        HashMap<String,BackupVolume> volumes = new HashMap <String,BackupVolume>();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append( "SELECT " ).append( "VOLID" ).append( ", " );
            sb.append( "CHECKINSUCCESS" ).append( ", " );
            sb.append( "BACKUPID" ).append( ", " );
            sb.append( "LASTRESULTMSGKEY" ).append( ", " );
            sb.append( "LASTRESULTINSERTS" ).append( ", " );
            sb.append( "LASTRESULTTIME" ).append( "," );
            sb.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.BACKUPVOLUME.VOLID) as " ).append( "SOURCENICKNAME" ).append( " " );

            sb.append( "FROM " ).append( "REPMGR.BACKUPVOLUME" ).append( " " );
            sb.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
            sb.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
            sb.append( "AND " ).append( "BACKUPID" ).append( " = ? " );

            String str = sb.toString();
            rs = db.query( str, new Object[]{ session, backupSeq, Integer.valueOf( backupID ) } );
            while ( rs.next() ) {
            	BackupVolume vol = buildBackupVolume( rs );
            	// Rows with the same volume id replace one another, so only the last one read
            	// remains in the map.
            	volumes.put(vol.getVolumeID(), vol);
            }
        } finally {
            if ( rs != null ) {
                try {
                    rs.close();
                } catch ( Exception e ) {
                    RMLog.log.exception( CLASSNAME, METHOD + "rs.close", e );
                }
            }
            try {
                db.close();
            } catch ( CSMDBException e ) {
            	RMLog.log.exception( CLASSNAME, METHOD, e );
            }
        }
        return volumes;
	}
	
	/**
	 * Returns every volume row for a session and backup sequence across all backup ids, in the
	 * order the database returns them. Timing output is written only when the configuration flag
	 * is set.
	 */
	public static List<BackupVolume> findBackupVolumesBySessionAndRolePair(String session, String backupSeq) throws CSMDBException, SQLException{
		final String METHOD = "findBackupVolumesBySessionAndRolePair";
		DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        ArrayList<BackupVolume> volumes = new ArrayList <BackupVolume>();
        // The flag is read once per call and defaults to false, so all the debug logging below is
        // skipped unless it is configured.
        boolean debug = CSMConfiguration.get("csm.server.sgc_init.debug", false);
        try {
            StringBuilder sb = new StringBuilder();
            sb.append( "SELECT " ).append( "VOLID" ).append( ", " );
            sb.append( "BACKUPID" ).append( ", " );
            sb.append( "CHECKINSUCCESS" ).append( ", " );
            sb.append( "LASTRESULTMSGKEY" ).append( ", " );
            sb.append( "LASTRESULTINSERTS" ).append( ", " );
            sb.append( "LASTRESULTTIME" ).append( "," );
            sb.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.BACKUPVOLUME.VOLID) as " ).append( "SOURCENICKNAME" ).append( " " );

            sb.append( "FROM " ).append( "REPMGR.BACKUPVOLUME" ).append( " " );
            sb.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
            sb.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );

            String str = sb.toString();
            if(debug) Log.debug( CLASSNAME, METHOD, str.toString() );
            Date beforetime = new Date();
            rs = db.query( str, new Object[]{ session, backupSeq } );
            Date aftertime = new Date();
            // This logs how long db.query took, measured in wall-clock milliseconds from two Date
            // objects.
            if(debug) Log.debug( CLASSNAME, METHOD, "query returned in " + (aftertime.getTime() - beforetime.getTime() ) + " milliseconds" );
            int i = 0;
            beforetime = new Date();
            boolean takeTime = false;
            while ( rs.next() ) {
            	// The flag is raised on rows 0, 1000, 2000 and so on. After that row is built, the
            	// elapsed time is logged and the clock restarts. For example, the message at i =
            	// 1000 covers rows 1 through 1000.
            	if(debug && i % 1000 == 0)
                {
                    takeTime = true;
                    Log.debug(CLASSNAME, METHOD, "processing result " + i);
                }
                // A row that fails to build, for example because its inserts blob cannot be turned
                // into String[], is logged and left out. The other rows are still returned.
                try {
                	volumes.add( buildBackupVolume( rs ) );
                } catch (Exception e) {
                	Log.exception( SessionDBCmdHandler.class, METHOD, e );
                }
            	
            	if(debug && takeTime)
                {
                    aftertime = new Date();
                    Log.debug(CLASSNAME, METHOD, "time to process 1000 results was " + (aftertime.getTime() - beforetime.getTime() ) + " milliseconds");
                    takeTime = false;
                    beforetime = new Date();
                }
            	i++;
            }
            
        } finally {
            if ( rs != null ) {
                try {
                    rs.close();
                } catch ( Exception e ) {
                    RMLog.log.exception( CLASSNAME, METHOD + "rs.close", e );
                }
            }
            try {
                db.close();
            } catch ( CSMDBException e ) {
            	RMLog.log.exception( CLASSNAME, METHOD, e );
            }
        }
        
        return volumes;
	}
	
	/**
	 * Updates each volume under the given backup id, using the volume's own id as VOLID. Returns
	 * true when at least one update matched no row, and false when all matched or the collection
	 * is empty.
	 */
	public static boolean updateAllBackupVolumesForBackupID(String session, String seq, int backupID, Collection<BackupVolume> volumes) throws CSMDBException, SQLException {
		final String METHOD = "updateAllBackupVolumesForBackupID";
		boolean failure = false;
		for(BackupVolume bv : volumes)
		{
			// Each call opens and closes its own handler. An exception stops the loop, so later
			// volumes are not attempted and the exception reaches the caller.
			if(!updateBackupVolume(session,seq,backupID,bv.getVolumeID(),bv))
			{
				failure = true;
			}
			
		}
		return failure;
	}
	
	/**
	 * Overwrites one volume row's check-in flag and last result. Returns true only when at least
	 * one row was affected.
	 */
	public static boolean updateBackupVolume(String session, String seq, int backupID, String volID, BackupVolume cr) throws CSMDBException, SQLException {
		final String METHOD = "updateBackupResult";
		DBCmdHandler db = new DBCmdHandler();
		int count;
		StringBuilder update = new StringBuilder();
		ArrayList<Object> objects = new ArrayList<Object>();
		update.append( "UPDATE " ).append( "REPMGR.BACKUPVOLUME" ).append( " SET " );
		update.append( "CHECKINSUCCESS" ).append( "= ?, " );
		update.append( "LASTRESULTMSGKEY" ).append( "= ?, " );
		update.append( "LASTRESULTINSERTS" ).append( "= ?, " );
		update.append( "LASTRESULTTIME" ).append( "= ? " );
		// The four SET values come first, then the four WHERE keys, matching the placeholder order
		// in the SQL.
		objects.add( cr.isCheckinSuccess() );
		objects.add( cr.getMsgKey() );
        objects.add( cr.getInserts() );
        Timestamp sqlTimestamp = new Timestamp( (cr.getBaseDate()).getTime() );
        objects.add( sqlTimestamp );
        update.append( "WHERE " ).append( "SESSION" ).append( " = ? " );
        update.append( "AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
        update.append( "AND " ).append( "BACKUPID" ).append( " = ? " );
        update.append( "AND " ).append( "VOLID" ).append( " = ? " );
        objects.add( session );
        objects.add( seq );
        // The backup id is bound as a String here, while the other methods in this class bind it
        // as an Integer.
        objects.add( String.valueOf(backupID) );
        objects.add(volID);
        
        String iStr = update.toString();
		Log.debug( CLASSNAME, METHOD, iStr );

		try {
			count = db.update( iStr, objects.toArray() );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
		return count > 0 ? true : false;
	}
	
	/**
	 * Deletes exactly one backup id, matching it with equality rather than <=.
	 */
	public static void removeBackupVolume(String session,String seq,int backupID, String volID) throws CSMDBException{
		removeBackupVolume(session, seq, backupID, volID, false);
	}
	
	/**
	 * Deletes volume rows for a session and sequence. When lessThanBackupId is true it matches
	 * every backup id up to and including backupID. For example, backupID 5 removes ids 5, 4, 3
	 * and so on.
	 */
	public static void removeBackupVolume(String session,String seq,int backupID, String volID, boolean lessThanBackupId) throws CSMDBException{
		final String METHOD = "removeBackupVolume";
		DBCmdHandler db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append( "DELETE FROM " ).append( "REPMGR.BACKUPVOLUME" ).append( " " );
		remove.append( " WHERE " ).append( "SESSION" ).append( " = ? " );
		remove.append( " AND " ).append( "BACKUPSEQUENCE" ).append( " = ? " );
		remove.append( " AND " ).append( "BACKUPID" );
		if(lessThanBackupId) {
		    remove.append( " <= ? " );
		} else {
		    remove.append( " = ? " );
		}

		ArrayList<Object> objects = new ArrayList<Object>();
		objects.add(session);
		objects.add(seq);
		objects.add(backupID);

		// With a null volID the VOLID filter is dropped and every volume under the matched backup
		// ids is deleted. With a volID given, only that volume's rows go. The bind list grows in
		// step with the placeholders.
		if(volID != null)
		{
			remove.append( " AND " ).append( "VOLID" ).append( " = ? " );
			objects.add(volID);
		}
		
		String iStr = remove.toString();

		Log.debug( CLASSNAME, METHOD, iStr );

		try {
			db.update( iStr, objects.toArray(), true );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
	}
    
    /**
     * Builds a BackupInfo from a row carrying session, sequence, recovery and last-backup columns.
     * Per JDBC, getInt yields 0 for SQL NULL, so a missing id reads as 0.
     */
    private static BackupInfo buildBackupInfo( ResultSet rs ) throws SQLException {
		BackupInfo bi = null;
		String session = rs.getString( "SESSION" );
		String seq = rs.getString( "BACKUPSEQUENCE" );
        String recovSeq = rs.getString( "RECOVERYSEQUENCE" );
		int lastBackupID = rs.getInt( "LASTBACKUPID" );
        String lastBackupTime = rs.getString( "LASTBACKUPTIME" );
        String lastRecovTime = rs.getString( "LASTRECOVEREDBACKUP" );
        int lastRecovID = rs.getInt( "LASTRECOVEREDBACKUPID" );
		bi =
			new BackupInfo( session, seq, lastBackupID, lastBackupTime, recovSeq, lastRecovTime, lastRecovID );
		
		return bi;
	}
    
    /**
     * Maps one BACKUPRESULT row into a BackupResult. It needs SESSION, BACKUPID, ALLVOLSBACKEDUP,
     * LASTRESULTMSGKEY, LASTRESULTINSERTS and LASTRESULTTIME in the select list, and a missing
     * column raises SQLException.
     */
    private static BackupResult buildBackupResult( ResultSet rs ) throws SQLException {
    	final String METHOD = "buildBackupResult";
		BackupResult br = null;
		boolean allVolsBackedUp;
		
		String session = rs.getString( "SESSION" );
		int backupID = rs.getInt( "BACKUPID" );
		// JDBC getBoolean returns false for SQL NULL, so an unset flag reads as not all volumes
		// backed up.
		allVolsBackedUp = rs.getBoolean( "ALLVOLSBACKEDUP" );
		String lrmsgkey = rs.getString( "LASTRESULTMSGKEY" );
		Blob lrBlob = rs.getBlob( "LASTRESULTINSERTS" );
		// The blob is deserialized by DBUtility and cast. A stored object that is not a String[]
		// throws ClassCastException, which is not an SQLException.
		String[] lastResultInserts = (String[])DBUtility.blobToObject( lrBlob );
		Timestamp cmdDate = rs.getTimestamp( "LASTRESULTTIME" );
		
		br = new BackupResult(lrmsgkey, lastResultInserts, cmdDate, session, backupID);
		// The flag is not a constructor argument, so it is set after construction.
		br.setAllVolumesBackedUp(allVolsBackedUp);
		// Validity is not stored: a valid backup keeps a success key (IWNR2800I, IWNR2834I) or a
		// thaw failure's IWNR2823E/IWNR2824E; every invalidation stores another error or warning key.
		br.setValid(br.isSuccessful() || "IWNR2823E".equals(lrmsgkey) || "IWNR2824E".equals(lrmsgkey));
		return br;
	}
    
    /**
     * Maps one BACKUPVOLUME row into a BackupVolume. It needs the SOURCENICKNAME alias, which all
     * three volume queries provide through their EC.ELEMENTS subquery.
     */
    private static BackupVolume buildBackupVolume( ResultSet rs ) throws SQLException {
    	final String METHOD = "buildBackupResult";
		BackupVolume bv = null;
		String volID =rs.getString( "VOLID" );
		String nickname = rs.getString("SOURCENICKNAME");
		int backupID = rs.getInt( "BACKUPID" );
		// SQL NULL reads as false through getBoolean.
		boolean checkinSuccess = rs.getBoolean( "CHECKINSUCCESS" );
		String lrmsgkey = rs.getString( "LASTRESULTMSGKEY" );
		Blob lrBlob = rs.getBlob( "LASTRESULTINSERTS" );
		String[] lastResultInserts = (String[])DBUtility.blobToObject( lrBlob );
		Timestamp cmdDate = rs.getTimestamp( "LASTRESULTTIME" );
		
        bv = new BackupVolume(lrmsgkey, lastResultInserts, cmdDate, volID, nickname, backupID);
        // The check-in flag is set after construction, as it is not a constructor argument.
        bv.setCheckinSuccess(checkinSuccess);
		return bv;
	}
	
	/**
	 * Assigns a new id to dce, inserts it as a REPMGR.DCEVENT row and returns the same object. It
	 * returns null without writing anything when the new id is negative.
	 */
	public static DualControlEvent addDualControlEvent(DualControlEvent dce) throws CSMDBException, SQLException {
		final String METHOD = "addDualControlEvent";
		
		int newId = getNewDCEventID();
		if(newId < 0) return null;
	
		// The id is set on the caller's object before the insert, so it stays changed even if the
		// insert throws.
		dce.setId(newId);
		
		DBCmdHandler db = new DBCmdHandler();
		StringBuilder insert = new StringBuilder();
		Object[]      objects = null;

		insert.append( "INSERT INTO " ).append( "REPMGR.DCEVENT" ).append( "(" );
		insert.append( "ID" ).append( ", " );
		insert.append( "TYPE" ).append( ", " );
		insert.append( "REQ_USER" ).append( ", " );
		insert.append( "TIMESTAMP" ).append( ") values(?, ?, ?, ?) " );
		// The type is stored as its toString() text and the request time as text from
		// RMUtil.getFormattedDate, not as an SQL timestamp.
		objects = new Object[]{ dce.getId(), dce.getType().toString(), dce.getRequestingUser() , RMUtil.getFormattedDate(dce.getTimeRequested())};

		String iStr = insert.toString();
		Log.debug( CLASSNAME, METHOD, iStr );
		try {
			db.update( iStr, objects, true );
		} finally {
			try {
				db.close();
			} catch ( CSMDBException csmdbe ) {
				Log.exception( CLASSNAME, METHOD, csmdbe );
			}
		}
		return dce;
	}


	/**
	 * @return new DualControlEvent ID
	 */
	private static int getNewDCEventID() {
		String METHOD = "getNewDCEventID";

		// A handler that belongs to this call only; the finally block closes it on every path,
		// including the early return.
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		int id = -1;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("Select COUNT(*) FROM ").append("REPMGR.DCEVENT");
			String str = sb.toString();

			rs = db.query(str);
			// COUNT(*) always yields one row, so this branch runs unless the query fails.
			if (rs.next()) {
				int count = rs.getInt(1);
				if (count <= 0) {
					// Returning here still runs the finally block, which closes this result set
					// and the handler.
					id = 1; /* This is the 1st time DCEVENT table is used */
					return id;
				}
			}

			// The first result set is closed now because rs is about to be reassigned, and the
			// finally block can only close the last one.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e);
				}
			}

			// Selects the row holding the largest ID; for example, stored IDs 3, 5 and 9 give max
			// 9 and a new id of 10, so deleted gaps are never reused.
			sb = new StringBuilder();
			sb.append("SELECT ").append("ID").append(" ");
			sb.append("FROM ").append("REPMGR.DCEVENT").append(" ");
			sb.append("WHERE ").append("ID").append(" IN ");
			sb.append("(SELECT MAX(").append("ID").append(") ").append("ID").append(" FROM ")
					.append("REPMGR.DCEVENT").append(")");
			str = sb.toString();

			rs = db.query(str);

			// If the subquery finds no row, numbering starts again at 1.
			if (rs.next()) {
				int max = rs.getInt(1);
				id = max + 1;
			} else
				id = 1;
		} catch (SQLException sqle) {
			// Database failures are logged, not thrown, so id keeps its starting value of -1 and
			// the caller must check for it.
			RMLog.log.exception(CLASSNAME, METHOD, sqle);
		} catch (CSMDBException e) {
			RMLog.log.exception(CLASSNAME, METHOD, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e);
				}
			}
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception(CLASSNAME, METHOD, e);
			}
		}
		return id;
	}

	/**
	 * Remove a DualControlEvent
	 * 
	 * @param id
	 *            the id of the DualControlEvent to remove
	 * @throws CSMDBException
	 *             if an error occurs
	 */
	public static void removeDualControlEvent(int id) throws CSMDBException {
		String METHOD = "removeDualControlEvent";

		// The id is an int, so putting it straight into the SQL text can only produce a numeric
		// literal.
		DBCmdHandler db = new DBCmdHandler();
		StringBuilder remove = new StringBuilder();
		remove.append("DELETE FROM ").append("REPMGR.DCEVENT")
				.append(" ");
		remove.append(" WHERE ").append("ID");
		remove.append(" = ").append(Integer.toString(id));
		String iStr = remove.toString();
		Log.debug(CLASSNAME, METHOD, iStr);

		try {
			// Any failure of the delete goes to the caller, but only after the finally block has
			// closed the handler; a failure while closing is only logged.
			db.update(iStr, null, true);
		} finally {
			try {
				db.close();
			} catch (CSMDBException csmdbe) {
				Log.exception(CLASSNAME, METHOD, csmdbe);
			}
		}
	}

	/**
	 * @return List of all DualControlEvents
	 * @throws CSMDBException
	 *             if db error occurs
	 * @throws SQLException
	 *             if db error occurs
	 */
	public static List<DualControlEvent> getAllDualControlEvents() throws CSMDBException, SQLException {
		String METHOD = "getAllDualControlEvents";

		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		List<DualControlEvent> events = null;

		try {
			StringBuilder sb = new StringBuilder();
			// Column order matters: getDualControlEventsFromResultSet reads these four columns by
			// position 1 to 4.
			sb.append("SELECT ").append("ID").append(", ");
			sb.append("TYPE").append(", ");
			sb.append("REQ_USER").append(", ");
			sb.append("TIMESTAMP").append(" ");
			// There is no ORDER BY, so the list comes back in whatever order the database returns
			// rows.
			sb.append("FROM ").append("REPMGR.DCEVENT");
			String str = sb.toString();

			rs = db.query(str);
			// An empty table gives an empty list, not null; null is never returned, because any
			// exception leaves the method before the return.
			events = getDualControlEventsFromResultSet(rs);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					RMLog.log.exception(CLASSNAME, METHOD + "rs.close", e);
				}
			}
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception(CLASSNAME, METHOD, e);
			}
		}
		return events;
	}

	/**
	 * Utility method that decodes the incoming ResultSet into a List of
	 * DualControlEvents
	 * 
	 * @param rs
	 *            the ResultSet with all the DualControlEvent table values
	 * @return List<DualControlEvent> with DualControlEvents
	 * @throws SQLException
	 *             if error occurs
	 * @throws CSMDBException
	 *             if error occurs
	 */
	private static List<DualControlEvent> getDualControlEventsFromResultSet(ResultSet rs)
			throws SQLException, CSMDBException {
		List<DualControlEvent> events = new ArrayList<DualControlEvent>();

		// Walks every remaining row; each row becomes one DualControlEvent, or is skipped.
		while (rs.next()) {
			int id = rs.getInt(1);
			String typeResult = rs.getString(2);
			DualControlEvent.DualControlEventType type = determineDCTypeEnum(typeResult);
			// Rows whose TYPE text matches no enum constant are dropped without any log entry, so
			// the list can be shorter than the table.
			if (type == null)
				continue;

			String req_user = rs.getString(3);
			String timestamp = rs.getString(4);
			// The ID and request time are set after construction because the constructor takes
			// only the type and the requesting user.
			DualControlEvent event = new DualControlEvent(type, req_user);
			event.setId(id);
			// TIMESTAMP is read as text and parsed by RMUtil.parseFormattedDate, so the stored
			// text must be in the format that method expects.
			event.setTimeRequested(RMUtil.parseFormattedDate(timestamp));
			events.add(event);
		}
		return events;
	}

	/**
	 * Method to return the DualControlEventType of the passed in string
	 * 
	 * @param type
	 *            the type of DC event we are interested in
	 * @return DualControlEventType matching string or null
	 */
	private static DualControlEvent.DualControlEventType determineDCTypeEnum(String type) {
		// Compares case-insensitively against each constant's toString(), so "approve" and
		// "APPROVE" map to the same constant; the first match wins.
		for (DualControlEvent.DualControlEventType enumVal : DualControlEvent.DualControlEventType.values()) {
			if (enumVal.toString().equalsIgnoreCase(type))
				return enumVal;
		}
		// Also returned for a null type, since equalsIgnoreCase(null) is always false.
		return null;
	}

	/**
	 * Utility method to build a SessionLocal from the result set
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return SessionLocal built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static SessionLocal buildSessionLocal(ResultSet rs) throws SQLException {
		SessionLocal s = null;
		String sName = rs.getString("SESSIONNAME");
		String desc = rs.getString("DESCRIPTION");
		// The stored description is converted by EncodingUtils.asciiToUnicode before it goes into
		// the SessionLocal.
		desc = EncodingUtils.asciiToUnicode(desc);

		String prodSeq = rs.getString("PRODUCTIONROLE");

		Blob crBlob = rs.getBlob("COPYRULES");
		// The blob is deserialized and cast; the cast fails with ClassCastException if the stored
		// object is not a CopyRules.
		CopyRules cr = (CopyRules) DBUtility.blobToObject(crBlob);
		String state = rs.getString("STATE");
		int numActiveDrivers = rs.getInt("NUMACTIVEDRIVERS");
		boolean inuse = rs.getBoolean("INUSE");

		boolean ingenerate = rs.getBoolean("INGENERATE");

		String cbp = rs.getString("CMDBEINGPROCESSED");

		String group = rs.getString("GROUPNAME");
		// wasNull() refers to the column read just before it, so it must stay directly after the
		// GROUPNAME read; a null group name becomes an empty string.
		if (rs.wasNull())
			group = "";
		s = new SessionLocal(sName, desc, cr, state, numActiveDrivers, inuse, ingenerate, cbp, prodSeq, group);
		return s;
	}

	/**
	 * Utility method that uses the ResultSet to build a PairLocal out of the
	 * CSMDB. This method is used to build pairs that are acquired using joins
	 * between the Pair table and the Nickname table.
	 * 
	 * @param rs
	 *            the result set from which to be created
	 * @return PairLocal built out of the rs
	 * @throws SQLException
	 *             if an error occurs creating the PairLocal
	 */
	private static PairLocal buildPairLocalWithNickname(ResultSet rs) throws SQLException {
		PairLocal pair = null;
		String csID = rs.getString("COPYSETID");
		String sID = rs.getString("SOURCEID");
		String tID = rs.getString("TARGETID");
		// STATE1 and TIMESTAMP1 are column labels, so the query must select state and timestamp
		// under these names.
		String state = rs.getString("STATE1");
		String dID = rs.getString("DRIVERID");
		String pendingState = rs.getString("PENDINGSTATE");
		String sessionName = rs.getString("SESSIONNAME");
		String seqName = rs.getString("SEQUENCENAME");
		boolean isNew = rs.getBoolean("ISNEW");
		String timestamp = rs.getString("TIMESTAMP1");
		boolean isShadowing = rs.getBoolean("ISSHADOWING");
		boolean isConsistent = rs.getBoolean("ISCONSISTENT");
		String lrmsgkey = rs.getString("LASTRESULTMSGKEY");
		Blob lrBlob = rs.getBlob("LASTRESULTINSERTS");
		String[] lastResultInserts = (String[]) DBUtility.blobToObject(lrBlob);
		Timestamp cmdDate = rs.getTimestamp("LASTRESULTTIME");
		// The row needs a non-null LASTRESULTTIME, because getTime() is called on it with no
		// check.
		CmdResult lastResult = new CmdResult(lrmsgkey, lastResultInserts, new Date(cmdDate.getTime()));
		int pendingReasonCode = rs.getInt("PENDINGREASONCODE");
		boolean isInHWCG = rs.getBoolean("ISINHWCONSISTENCYGROUP");
		boolean direction = rs.getBoolean("DIRECTION");
		// These nickname columns exist only when the query joins the nickname table; on a row
		// without them getString throws SQLException.
		String sourceNickname = rs.getString("SOURCENICKNAME");
		String targetNickname = rs.getString("TARGETNICKNAME");
		pair = new PairLocal(csID, sID, tID, state, dID, pendingState, sessionName, seqName, isNew, timestamp,
				isShadowing, isConsistent, lastResult, pendingReasonCode, isInHWCG, direction, sourceNickname,
				targetNickname);
		return pair;
	}

	/**
	 * Utility method that uses the ResultSet to build a PairLocal out of the
	 * CSMDB. This method is used to build pairs that are acquired using joins
	 * between the Pair table and the Nickname table. This method differs from
	 * the one above in that the sourceKey and targetKey are actually set from
	 * the DB
	 * 
	 * @param rs
	 *            the result set from which to be created
	 * @return PairLocal built out of the rs
	 * @throws SQLException
	 *             if an error occurs creating the PairLocal
	 */
	private static PairLocal buildPairLocalWithNicknameAndKey(ResultSet rs) throws SQLException {
		PairLocal pair = null;
		String csID = rs.getString("COPYSETID");
		String sID = rs.getString("SOURCEID");
		String tID = rs.getString("TARGETID");
		String state = rs.getString("STATE1");
		String dID = rs.getString("DRIVERID");
		String pendingState = rs.getString("PENDINGSTATE");
		String sessionName = rs.getString("SESSIONNAME");
		String seqName = rs.getString("SEQUENCENAME");
		boolean isNew = rs.getBoolean("ISNEW");
		String timestamp = rs.getString("TIMESTAMP1");
		boolean isShadowing = rs.getBoolean("ISSHADOWING");
		boolean isConsistent = rs.getBoolean("ISCONSISTENT");
		String lrmsgkey = rs.getString("LASTRESULTMSGKEY");
		Blob lrBlob = rs.getBlob("LASTRESULTINSERTS");
		String[] lastResultInserts = (String[]) DBUtility.blobToObject(lrBlob);
		Timestamp cmdDate = rs.getTimestamp("LASTRESULTTIME");
		// The row needs a non-null LASTRESULTTIME here too, for the same reason as in
		// buildPairLocalWithNickname.
		CmdResult lastResult = new CmdResult(lrmsgkey, lastResultInserts, new Date(cmdDate.getTime()));
		int pendingReasonCode = rs.getInt("PENDINGREASONCODE");
		boolean isInHWCG = rs.getBoolean("ISINHWCONSISTENCYGROUP");
		boolean direction = rs.getBoolean("DIRECTION");
		String sourceNickname = rs.getString("SOURCENICKNAME");
		String targetNickname = rs.getString("TARGETNICKNAME");
		pair = new PairLocal(csID, sID, tID, state, dID, pendingState, sessionName, seqName, isNew, timestamp,
				isShadowing, isConsistent, lastResult, pendingReasonCode, isInHWCG, direction, sourceNickname,
				targetNickname);
		// The keys are not constructor arguments, so they are set afterwards; the query must also
		// select SOURCEKEY and TARGETKEY.
		pair.setSourceKey(rs.getString("SOURCEKEY"));
		pair.setTargetKey(rs.getString("TARGETKEY"));
		return pair;
	}

	/**
	 * Utility method that uses the ResultSet to build a PairLocal out of the
	 * CSMDB. This method is used to build pairs that are acquired without the
	 * Nickname table, so no nicknames are set.
	 * 
	 * @param rs
	 *            the result set from which to be created
	 * @return PairLocal built out of the rs
	 * @throws SQLException
	 *             if an error occurs creating the PairLocal
	 */
	private static PairLocal buildPairLocalWithoutNickname(ResultSet rs) throws SQLException {
		PairLocal pair = null;
		String csID = rs.getString("COPYSETID");
		String sID = rs.getString("SOURCEID");
		String tID = rs.getString("TARGETID");
		String state = rs.getString("STATE1");
		String dID = rs.getString("DRIVERID");
		String pendingState = rs.getString("PENDINGSTATE");
		String sessionName = rs.getString("SESSIONNAME");
		String seqName = rs.getString("SEQUENCENAME");
		boolean isNew = rs.getBoolean("ISNEW");
		String timestamp = rs.getString("TIMESTAMP1");
		boolean isShadowing = rs.getBoolean("ISSHADOWING");
		boolean isConsistent = rs.getBoolean("ISCONSISTENT");
		String lrmsgkey = rs.getString("LASTRESULTMSGKEY");
		Blob lrBlob = rs.getBlob("LASTRESULTINSERTS");
		String[] lastResultInserts = (String[]) DBUtility.blobToObject(lrBlob);
		Timestamp cmdDate = rs.getTimestamp("LASTRESULTTIME");
		// The row needs a non-null LASTRESULTTIME, because getTime() is called on it directly.
		CmdResult lastResult = new CmdResult(lrmsgkey, lastResultInserts, new Date(cmdDate.getTime()));
		int pendingReasonCode = rs.getInt("PENDINGREASONCODE");
		boolean isInHWCG = rs.getBoolean("ISINHWCONSISTENCYGROUP");
		boolean direction = rs.getBoolean("DIRECTION");
		pair = new PairLocal(csID, sID, tID, state, dID, pendingState, sessionName, seqName, isNew, timestamp,
				isShadowing, isConsistent, lastResult, pendingReasonCode, isInHWCG, direction, null, null);
		return pair;
	}

	/**
	 * Utility method to build a PointLocal from the ResultSet
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return PointLocal built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static PointLocal buildPointLocal(ResultSet rs) throws SQLException {
		PointLocal point = null;
		String pointID = rs.getString("POINTID");
		int pointNumber = rs.getInt("POINTNUMBER");
		String sID = rs.getString("SESSIONID");
		String cID = rs.getString("COPYSETID");
		// Maps four columns with no conversion; an SQL NULL in POINTNUMBER becomes 0 through
		// getInt.
		point = new PointLocal(pointID, pointNumber, sID, cID);
		return point;
	}

	/**
	 * Utility method to build a CopysetLocal from the ResultSet
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return CopysetLocal built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static CopysetLocal buildCopysetLocal(ResultSet rs) throws SQLException {
		CopysetLocal cs = null;
		String csID = rs.getString("COPYSETID");
		String consistencyLevel = rs.getString("CONSISTENCYLEVEL");
		String sName = rs.getString("SESSIONNAME");
		boolean ingame = rs.getBoolean("INGAME");
		boolean isvalid = rs.getBoolean("ISVALID");
		// The last result is not read from the row; the copyset is always built with a null last
		// result.
		CmdResult lastResult = null;
		boolean isverified = rs.getBoolean("ISVERIFIED");
		// The second constructor argument is always null here; it is not read from the row.
		cs = new CopysetLocal(csID, null, consistencyLevel, sName, ingame, isvalid, lastResult, isverified);
		return cs;
	}

	/**
	 * Utility method to build a DriverLocal from the ResultSet
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return DriverLocal built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static DriverLocal buildDriverLocal(ResultSet rs) throws SQLException {
		DriverLocal dl = null;
		String dName = rs.getString("DRIVERID");
		String type = rs.getString("TYPE1");
		boolean isShadowing = rs.getBoolean("ISSHADOWING");
		String controlClass = rs.getString("CONTROLCLASS");
		int numberOfPairs = rs.getInt("NUMBEROFPAIRS");
		Blob cgInfoBlob = rs.getBlob("CGINFO");
		// CGINFO holds a serialized object that is cast to DriverControl; a stored object of
		// another type makes the cast fail.
		DriverControl cgInfo = (DriverControl) DBUtility.blobToObject(cgInfoBlob);
		String seqName = rs.getString("SEQUENCENAME");
		String sessName = rs.getString("SESSIONNAME");
		boolean isDefined = rs.getBoolean("ISDEFINED");
		String timestamp = rs.getString("TIMESTAMP1");
		boolean inUse = rs.getBoolean("INUSE");
		// Both consistency group names are read as they are, so an SQL NULL reaches the
		// DriverLocal as null.
		String hwCgName = rs.getString("HWCONSISTENCYGROUPNAME");
		String secondaryCgName = rs.getString("SECONDARYCGNAME");
		boolean isNew = rs.getBoolean("ISNEW");
		dl = new DriverLocal(dName, type, isShadowing, controlClass, numberOfPairs, cgInfo, seqName, sessName,
				isDefined, timestamp, inUse, hwCgName, secondaryCgName, isNew);
		return dl;
	}

	/**
	 * Builds a SiteLocation from a ResultSet
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return SiteLocation built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static SiteLocation buildLocation(ResultSet rs) throws SQLException {
		SiteLocation s = null;
		// The name comes from LOCATIONNAME, while buildSessionSiteLocation reads SITENAME, so each
		// needs a query with its own column labels.
		String siteName = rs.getString("LOCATIONNAME");
		int siteLocationID = rs.getInt("SITELOCATIONID");
		s = new SiteLocation(siteLocationID, siteName);
		return s;
	}

	/**
	 * Builds a SessionSiteLocation from a ResultSet
	 * 
	 * @param rs
	 *            the ResultSet
	 * @return SessionSiteLocation built from the ResultSet
	 * @throws SQLException
	 *             if a db error occurs
	 */
	private static SessionSiteLocation buildSessionSiteLocation(ResultSet rs) throws SQLException {
		SessionSiteLocation s = null;
		String siteName = rs.getString("SITENAME");
		int siteLocationID = rs.getInt("SITELOCATIONID");
		String sessionName = rs.getString("SESSIONNAME");
		// Links a site location ID and name to the session named in the same row.
		s = new SessionSiteLocation(siteLocationID, siteName, sessionName);
		return s;
	}

}
