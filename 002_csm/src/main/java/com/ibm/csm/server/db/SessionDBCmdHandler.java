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

}
