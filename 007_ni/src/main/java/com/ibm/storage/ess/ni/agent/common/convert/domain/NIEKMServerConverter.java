package com.ibm.storage.ess.ni.agent.common.convert.domain;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtInt32;
import com.ibm.rsct.util.CtString;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIEKMServer;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroupType;
import com.ibm.storage.ess.ni.application.resource.NIKeyServerProtocol;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIEKMServerID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIEKMServerImpl;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * Class to handle the conversion between mc and ni objects for the EKM server
 * lists.
 */
public class NIEKMServerConverter implements NIResourceConverter
{
    /**
     * Interface to hold all of the constants
     */
    public interface Constants
    {
        /**
         * Rsrc Class name
         */
        String CLASS_NAME = "IBM.EssStoragePlex";

        /**
         * Interface to hold the resource actions
         */
        public interface RsrcAct
        {
            /**
             * Action to configure an EKM Port
             */
            String CONFIGURE_EKM_PORT = "configureEKMPort";

            /**
             * Action to query EKM info
             */
            String QUERY_EKM_INFO = "queryEKMPort";

            /**
             * Action to set last access on EKM info
             */
            String SET_LAST_ACCESS = "setLastSuccessfulAccess";

            /**
             * Action to set last successfull EKM access
             */
            String SET_LAST_SUCCESSFUL_KM_ACCESS = "setLastSuccessfulKMAccess";

            /**
             * Action to set last failed EKM access
             */
            String SET_LAST_FAILED_KM_ACCESS = "setLastFailedKMAccess";
        }

        /**
         * Interface to hold the resource attributes
         */
        public interface Attr
        {
            /**
             * Arrays of port IDs. Provides a number identifying the EKM
             */
            String EKM_PORT_ID = "EKM_Port_ID";

            /**
             * Arrays of IP addresses. IP addresses of the EKM servers
             */
            String EKM_IP_ADDRESS = "EKM_IP_Address";

            /**
             * Arrays of EKM port status
             */
            String EKM_PORT_STATUS = "EKM_Port_Status";

            /**
             * Arrays of EKM port numbers. Used to determine the hosts target
             * port bitmap
             */
            String EKM_PORT_NUMBER = "EKM_Port_Number";

            /**
             * Arrays of EKM port condition
             */
            String EKM_PORT_CONDITION = "EKM_Port_Condition";

            /**
             * Column with EKM path status
             */
            String EKM_PATH_STATUS = "EKM_Path_Status";

            /**
             * Last KM access time
             */
            String EKM_LAST_SUCCESSFUL_ACCESS = "EKM_Last_Successful_Access";

            /**
             * Last KM access time on HMC1
             */
            String EKM_LAST_SUCCESSFUL_ACCESS_ON_HMC1 = "KEY_Manager_Last_Successful_Access_HMC1";

            /**
             * Last KM access time on HMC2
             */
            String EKM_LAST_SUCCESSFUL_ACCESS_ON_HMC2 = "KEY_Manager_Last_Successful_Access_HMC2";

            /**
             * Last failed KM access time on HMC1
             */
            String EKM_LAST_FAILED_ACCESS_ON_HMC1 = "KEY_Manager_Last_Failed_Access_HMC1";

            /**
             * Last failed KM access time on HMC2
             */
            String EKM_LAST_FAILED_ACCESS_ON_HMC2 = "KEY_Manager_Last_Failed_Access_HMC2";

            /**
             * Key protocol
             */
            String EKM_KEY_PROTOCOL = "EKM_Manager_Protocol";

            /**
             * Encryption Group Type
             */
            String EKM_ENCRYPTION_GROUP_TYPE = "KEY_Manager_Target_Encryption_Group_Type";

            /**
             * Encryption Group IDs
             */
            String EKM_ENCRYPTION_GROUP_ID = "KEY_Manager_Encryption_Groups";
        }

    }

    /**
     * Default pathstatus for EKMs
     */
    private static final String PARAM_VALUE_PATH_STATUS_DEFAULT = "Normal";

    /**
     * Logger instance for this class
     */
    private static final Logger logger = NILoggerFactory
            .getLogger(NIEKMServerConverter.class);

    /**
     * The EKM port number to indicate that no port has been configured for
     * EKMs.
     */
    public static final int PORT_UNDEFINED = -1;

    /**
     * Value used for the config option parameter when adding (configuring) the
     * EKM to the hosts.
     */
    private static final String CONFIG_OPTION_VALUE_CONFIGURE = "Configure";

    /**
     * Value used for the config option parameter when deleting (deconfiguring)
     * the EKM from the hosts.
     */
    private static final String CONFIG_OPTION_VALUE_DECONFIGURE = "Deconfigure";

    /**
     * Value used for the config option parameter when modifying the EKM
     * configuration.
     */
    private static final String CONFIG_OPTION_VALUE_MODIFY = "Modify";

    /**
     * Value used for the config option parameter when modifying the EKM path
     * status.
     */
    private static final String CONFIG_OPTION_VALUE_MODIFY_EKM_PATH_STATUS = "ModifyPathStatus";

    /**
     * Default value for the IP.
     */
    private static final String DEFAULT_IP = "";

    /**
     * The default value for the EKM port condition.
     */
    private static final int DEFAULT_CONDITION = 0;

    /**
     * The default value for the EKM path status.
     */
    private static final int DEFAULT_PATH_STATUS = 0;

    /**
     * The default value for the EKM port number.
     */
    private static final int DEFAULT_PORT = 0;

    /**
     * The default value for the EKM key protocol.
     */
    private static final String DEFAULT_KEY_PROTOCOL = "";

    /**
     * Converts the attributes retrieved from querying an EKM server.
     * 
     * @param attrs
     *            the array of attributes retrieved from querying an EKM server
     * @return a list including an EKM server resource
     * @throws NIServerException
     *             if the attributes are null.
     */
    public List toResources(McAttribute[] attrs) throws NIServerException
    {
        // Fails with error code 1 rather than returning an empty list. Missing individual columns
        // are not checked here.
        if (attrs == null)
        {
            logger.error("Attributes were null while querying the NIStoragePlex EKM info.");
            throw new NIServerException(1,
                    "Attributes were null while querying the NIStoragePlex EKM info.");
        }

        // Put every attr[] into a hashtable with the key of attrs[i].getName()
        // and the value of attrs[i].getValue()
        Hashtable attrHashtable = new Hashtable();
        // Hashtable rejects null keys and values, so an attribute with a null name or value throws
        // NullPointerException here. With duplicate names, the later attribute wins.
        for (int i = 0; i < attrs.length; ++i)
        {
            attrHashtable.put(attrs[i].getName(), attrs[i].getValue());
        }

        // get the (int) array of EKM IDs.
        int[] ekmIDs = NIfromMcConverter
                .toIntegerArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_PORT_ID));

        // get the (String) array of EKM IP addresses.
        String ekmIPAddresses[] = NIfromMcConverter
                .toStringArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_IP_ADDRESS));

        // get the (int) array of EKM port status.
        int ekmPortStatuses[] = NIfromMcConverter
                .toIntegerArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_PORT_STATUS));

        // get the (int) array of EKM port numbers.
        int ekmPortNumbers[] = NIfromMcConverter
                .toIntegerArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_PORT_NUMBER));

        // get the (int) array of EKM port conditions.
        int ekmPortConditions[] = NIfromMcConverter
                .toIntegerArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_PORT_CONDITION));

        // get the (int) array of EKM path status.
        int ekmPathStatuses[] = NIfromMcConverter
                .toIntegerArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_PATH_STATUS));

        // Column with last successful KM access time
        String lastSuccessfulAccess[] = NIfromMcConverter
                .toStringArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_LAST_SUCCESSFUL_ACCESS));

        // Column with last successful KM access time on HMC1
        String lastSuccessfulAccessOnHMC1[] = NIfromMcConverter
                .toStringArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_LAST_SUCCESSFUL_ACCESS_ON_HMC1));

        // Column with last successful KM access time on HMC2
        String lastSuccessfulAccessOnHMC2[] = NIfromMcConverter
                .toStringArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_LAST_SUCCESSFUL_ACCESS_ON_HMC2));

        // Column with last failed KM access time on HMC1
        String lastFailedAccessOnHMC1[] = NIfromMcConverter
                .toStringArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_LAST_FAILED_ACCESS_ON_HMC1));

        // Column with last failed KM access time on HMC2
        String lastFailedAccessOnHMC2[] = NIfromMcConverter
                .toStringArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_LAST_FAILED_ACCESS_ON_HMC2));

        // Column with key protocol
        String keyProtocols[] = NIfromMcConverter
                .toStringArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_KEY_PROTOCOL));

        // Column with Encryption Group Types
        String encryptionGroupTypes[] = NIfromMcConverter
                .toStringArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_ENCRYPTION_GROUP_TYPE));

        // Column with Encryption Group Ids
        String encryptionGroupIDs[] = NIfromMcConverter
                .toStringArray((CtArray) attrHashtable
                        .get(Constants.Attr.EKM_ENCRYPTION_GROUP_ID));

        // Row count comes from the ID column alone. Every other column is indexed by the same i,
        // so one that is shorter than the ID column throws ArrayIndexOutOfBoundsException out of
        // this method. If the ID column converts to null, the result is an empty list.
        int arrayLength = ekmIDs != null ? ekmIDs.length : 0;

        // Initial capacity only. The list holds exactly one server per ID.
        List ekms = new ArrayList(arrayLength);

        Calendar convertedLastAccess = null;
        Calendar convertedLastAccessOnHMC1 = null;
        Calendar convertedLastAccessOnHMC2 = null;
        Calendar convertedLastFailedAccessOnHMC1 = null;
        Calendar convertedLastFailedAccessOnHMC2 = null;
        // Initial values only matter if the loop does not run. Every iteration assigns both again
        // before use.
        NIKeyServerProtocol keyProtocol = NIKeyServerProtocol.IPP;
        NIEncryptionGroupType encryptionGroupType = NIEncryptionGroupType.DAR;

        // Reassigned on every row, in both the try and the catch path, so no row keeps the
        // previous row's lists.
        NIEncryptionGroupType[] encryptionGroupTypeArray = null;
        int[] encryptionGroupIDarray = null;

        for (int i = 0; i < arrayLength; ++i)
        {
            // Unlike the four HMC times below, this value is not passed through
            // convertNullToCalendar. Whatever stringToCalendar returns, including null, goes into
            // the server as is.
            convertedLastAccess = NIfromMcConverter
                    .stringToCalendar(lastSuccessfulAccess[i]);

            // Null access times on the HMCs are replaced by a default calendar.
            convertedLastAccessOnHMC1 = convertNullToCalendar(NIfromMcConverter
                    .stringToCalendar(lastSuccessfulAccessOnHMC1[i]));

            // Each of these four is replaced by the 1970 default from convertNullToCalendar when
            // the parsed value is null.
            convertedLastAccessOnHMC2 = convertNullToCalendar(NIfromMcConverter
                    .stringToCalendar(lastSuccessfulAccessOnHMC2[i]));

            convertedLastFailedAccessOnHMC1 = convertNullToCalendar(NIfromMcConverter
                    .stringToCalendar(lastFailedAccessOnHMC1[i]));
            convertedLastFailedAccessOnHMC2 = convertNullToCalendar(NIfromMcConverter
                    .stringToCalendar(lastFailedAccessOnHMC2[i]));

            // Any exception from valueOf, such as an unknown or missing protocol name, falls back
            // to IPP for this server only.
            try
            {
                keyProtocol = NIKeyServerProtocol.valueOf(keyProtocols[i]);
            }
            catch (Exception e)
            {
                keyProtocol = NIKeyServerProtocol.IPP;
            }

            // Types and IDs are parallel comma-separated lists, e.g. types "DAR,EDIF" and IDs
            // "1,2" give [DAR, EDIF] and [1, 2]. Any failure (a null entry, fewer IDs than types,
            // a non-numeric ID) discards both lists for this server, not just the bad element.
            try
            { // Get type list and ID list from string array.
                String typeArray[] = encryptionGroupTypes[i].split(",");
                // split does not trim. With "1, 2" the second ID " 2" fails parseInt, and the
                // whole server falls back to the default group.
                String IDArray[] = encryptionGroupIDs[i].split(",");

                encryptionGroupTypeArray = new NIEncryptionGroupType[typeArray.length];

                // Sized by the ID count, not the type count. IDs beyond the number of types stay 0
                // in the array.
                encryptionGroupIDarray = new int[IDArray.length];

                // An empty column entry splits to one empty string. It maps to DAR, then
                // parseInt("") throws, so the default group is used.
                for (int iii = 0; iii < typeArray.length; iii++)
                {
                    // check for EDIF and TCT, default to DAR
                    if (typeArray[iii].equals(NIEncryptionGroupType.EDIF.name()))
                    {
                        encryptionGroupType = NIEncryptionGroupType.EDIF;
                    }
                    else if (typeArray[iii]
                            .equals(NIEncryptionGroupType.TCT.name()))
                    {
                        encryptionGroupType = NIEncryptionGroupType.TCT;
                    }
                    else
                    {
                        // Any name other than EDIF or TCT, including " EDIF" with a leading space,
                        // is silently taken as DAR.
                        encryptionGroupType = NIEncryptionGroupType.DAR;
                    }

                    encryptionGroupTypeArray[iii] = encryptionGroupType;
                    // get IDs for type
                    encryptionGroupIDarray[iii] = Integer
                            .parseInt(IDArray[iii]);
                }
            }
            catch (Exception e)
            { // Set value to default if parsing string arrays threw an
              // exception
                encryptionGroupTypeArray = new NIEncryptionGroupType[]
                { NIEncryptionGroupType.DAR };
                // Fallback is exactly one DAR group with ID 1. Each server gets its own new
                // arrays, so servers never share them.
                encryptionGroupIDarray = new int[]
                { 1 };

            }

            // Argument order must match the NIEKMServerImpl constructor. IP, port, condition, port
            // status and path status are read at index i without length checks.
            ekms.add(new NIEKMServerImpl(new NIEKMServerID(ekmIDs[i]),
                    ekmIPAddresses[i], ekmPortNumbers[i],
                    ekmPortConditions[i], ekmPortStatuses[i],
                    ekmPathStatuses[i], convertedLastAccess,
                    convertedLastAccessOnHMC1, convertedLastAccessOnHMC2,
                    convertedLastFailedAccessOnHMC1,
                    convertedLastFailedAccessOnHMC2, keyProtocol,
                    encryptionGroupTypeArray, encryptionGroupIDarray));
        }

        return ekms;
    }

    /**
     * Convert null Calendar to base null representation
     * 
     * @param time
     *            should be null, the calendar object which will be converted.
     * @return
     *         Null calendar objects will be converted to a default object.
     *         Other objects will be returned directly.
     */
    private Calendar convertNullToCalendar(Calendar time)
    {
        // The default is local midnight on 1970-01-01, not the epoch instant. Its getTimeInMillis
        // differs from 0 by the default zone's offset. The six-argument set leaves MILLISECOND
        // unchanged, so the millisecond part comes from the current time.
        if (time == null)
        {
            // convert null
            time = Calendar.getInstance();
            time.setTimeZone(TimeZone.getDefault());
            // Set Calendar time to 1970 1 1 0:00:00.
            time.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
        }
        // A non-null argument is returned as the same object, not a copy.
        return time;
    }

    /**
     * Not supported for EKM servers.
     * 
     * @param attrs
     *            the array of attributes retrieved from querying an EKM server
     * @return always null
     * @throws NIServerException
     */
    @Override
    public NIResource toResource(McAttribute[] attrs) throws NIServerException
    {
        // Callers must handle null. EKM data comes from toResources as a list instead.
        return null;
    }

    /**
     * Not supported for EKM servers.
     * 
     * @param id
     *            the resource id
     * @exception NIServerException
     * @return always null
     */
    @Override
    public String toSelectString(NIResourceID id) throws NIServerException
    {
        // Callers must handle null; no selection string is built for EKM servers.
        return null;
    }

    /**
     * This is a convenience method to convert an EKM server object into a mc
     * action data for configuring an EKM server.
     * 
     * @param ns
     *            the EKM server based on which the configuration action object
     *            will be constructed
     * @return the action data to be used to in the resource action to configure
     *         the EKM server
     */
    public CtStructuredData toConfigureEkmPortAction(final NIEKMServer ns)
    {
        // Joined with commas and no spaces, e.g. [DAR, EDIF] becomes "DAR,EDIF". This is the form
        // toResources splits back into types. An empty array sends "", and a null array throws
        // NullPointerException.
        NIEncryptionGroupType[] encryptionGroupTypes = ns
                .getEncryptionGroupTypes();
        String typeList = "";
        for (int iii = 0; iii < encryptionGroupTypes.length; iii++)
        {
            typeList += encryptionGroupTypes[iii].name();
            if (iii + 1 < encryptionGroupTypes.length)
            { // add delimiter
                typeList += ",";
            }
        }

        logger.debug_general("EDIF Test: Encryption Group types: " + typeList);

        // Get Encryption group ID list.

        int[] encryptionGroupIDs = ns.getEncryptionGroupIDs();
        String IDList = "";

        // IDs are joined the same way, e.g. [1, 2] becomes "1,2". The two lists are sent
        // separately, so their lengths are not checked against each other here.
        for (int iii = 0; iii < encryptionGroupIDs.length; iii++)
        {
            IDList += encryptionGroupIDs[iii];
            if (iii + 1 < encryptionGroupIDs.length)
            { // add delimiter
                IDList += ",";
            }
        }

        // Strings will get passed instead of arrays.

        logger.debug_general("EDIF Test: Types: " + typeList + " ids: "
                + IDList);

        // Parameters are positional: option, IP, EKM number, port, condition, path status, key
        // protocol, type list, ID list. The path status slot is derived from the condition: 2
        // sends 30, any other condition sends 40.
        CtDataType[] parms = new CtDataType[]
        {
                new CtString(CONFIG_OPTION_VALUE_CONFIGURE),
                // create
                new CtString(ns.getIP()), new CtInt32(
                        ((NIEKMServerID) ns.getID()).getEKMNumber()),
                new CtInt32(ns.getPort()),
                new CtInt32(ns.getCondition()),
                new CtInt32(ns.getCondition() == 2 ? 30
                        : 40), new CtString(ns.getKeyProtocol().name()),
                new CtString(typeList), new CtString(IDList) };

        return new CtStructuredData(parms);
    }

    /**
     * This is a convenience method to convert an EKM server object into a mc
     * action data for deconfiguring an EKM server.
     * 
     * @param id
     *            the EKM server ID based on which the configuration action
     *            object will be constructed
     * @return the action data to be used to in the resource action to delete
     *         (deconfigure) the EKM server
     */
    public CtStructuredData toDeconfigureEkmPortAction(final NIEKMServerID id)
    {
        CtDataType[] parms = null;

        // Same leading seven positions as configure, but no type or ID lists follow. Only the
        // option and the EKM number carry data.
        parms = new CtDataType[]
        {
                new CtString(CONFIG_OPTION_VALUE_DECONFIGURE),
                // delete
                new CtString(DEFAULT_IP), // ip, it is not
                // used in delete
                // EKM case
                new CtInt32(id.getEKMNumber()), new CtInt32(DEFAULT_PORT),
                // port number, it is
                // not used in delete
                // EKM case
                new CtInt32(DEFAULT_CONDITION),
                // condition, it is
                // not used in delete
                // EKM case
                new CtInt32(DEFAULT_PATH_STATUS),
                // path status, it is
                // not used in delete
                // EKM case
                new CtString(DEFAULT_KEY_PROTOCOL)
                // key protocol, it is
                // not used in delete
                // EKM case
        };

        return new CtStructuredData(parms);
    }

    /**
     * This is a convenience method to convert an EKM server object into a mc
     * action data for modifying an EKM server.
     * 
     * @param ns
     *            the EKM server based on which the configuration action object
     *            will be constructed
     * @return the action data to be used to in the resource action to modify
     *         the EKM server
     */
    public CtStructuredData toModifyEkmPortAction(final NIEKMServer ns)
    {
        String typeList = "";
        String IDList = "";

        NIEncryptionGroupType[] encryptionGroupTypes = ns
                .getEncryptionGroupTypes();

        int[] encryptionGroupIDs = ns.getEncryptionGroupIDs();

        // Strings will get passed instead of arrays.

        for (int iii = 0; iii < encryptionGroupTypes.length; iii++)
        { // Build list.
            typeList += encryptionGroupTypes[iii].name();
            if (iii + 1 < encryptionGroupTypes.length)
            { // add delimiter
                typeList += ",";
            }
        }
        for (int iii = 0; iii < encryptionGroupIDs.length; iii++)
        {
            IDList += encryptionGroupIDs[iii];
            if (iii + 1 < encryptionGroupIDs.length)
            { // add delimiter
                IDList += ",";
            }
        }

        logger.debug_general("EDIF Test: Types: " + typeList + " IDs: " + IDList);

        CtDataType[] parms = null;
        // Nine positions in configure order. Only the EKM number, condition and the two lists
        // carry data; the rest are fixed defaults.
        parms = new CtDataType[]
        {
                new CtString(CONFIG_OPTION_VALUE_MODIFY), // modify
                new CtString(DEFAULT_IP), // ip, it is not used in modify EKM
                                          // case
                new CtInt32(((NIEKMServerID) ns.getID()).getEKMNumber()),
                new CtInt32(DEFAULT_PORT),
                // port number, it is not used in modify EKM case
                new CtInt32(ns.getCondition()),
                new CtInt32(DEFAULT_PATH_STATUS),
                // path status, it is not used in modify EKM case
                new CtString(DEFAULT_KEY_PROTOCOL),
                // key protocol, it is not used in modify EKM case
                new CtString(typeList), new CtString(IDList)
        };

        return new CtStructuredData(parms);
    }

    /**
     * This is a convenience method to convert an EKM server object into a mc
     * action data for modifying an EKM server path status.
     * 
     * @param ns
     *            the EKM server based on which the configuration action object
     *            will be constructed
     * @return the action data to be used to in the resource action to modify
     *         the EKM server path status
     */
    public CtStructuredData toModifyEkmPathStatusAction(final NIEKMServer ns)
    {
        CtDataType[] parms = null;
        // Seven positions in configure order. Only the EKM number and path summary status carry
        // data.
        parms = new CtDataType[]
        { new CtString(CONFIG_OPTION_VALUE_MODIFY_EKM_PATH_STATUS),
                // mod EKM path status
                new CtString(DEFAULT_IP), // ip, it is not used in modify EKM
                                          // path status case
                new CtInt32(((NIEKMServerID) ns.getID()).getEKMNumber()),
                new CtInt32(DEFAULT_PORT),
                // port number, it is not used in modify EKM path status case
                new CtInt32(DEFAULT_CONDITION),
                // condition, it is not used in modify EKM path status case
                new CtInt32(ns.getPathSummaryStatus()),
                new CtString(DEFAULT_KEY_PROTOCOL)
                // key protocol, it is not used in modify EKM path status case
        };

        return new CtStructuredData(parms);
    }

    /**
     * This is a convenience method to set the lastAccessTime on an EKM server
     * 
     * @param ns
     *            the EKM server based on which the configuration action object
     *            will be constructed
     * @return the structured data to configure an EKM from the given NIEKMServer
     */
    public CtStructuredData toModifyEkmLastAccessAction(final NIEKMServer ns)
    {
        CtDataType[] parms = null;
        // Two positions only: EKM number and last successful access. No HMC number is sent, unlike
        // the per-HMC actions below.
        parms = new CtDataType[]
        {
                new CtInt32(((NIEKMServerID) ns.getID()).getEKMNumber()),
                new CtString(NIfromMcConverter.calendarToString(ns
                        .getLastSuccessfulAccessDate())) };

        return new CtStructuredData(parms);
    }

    /**
     * This is a convenience method to set the last successful access on HMC
     * time on an EKM server
     * 
     * @param ns
     *            the EKM server based on which the configuration action object
     *            will be constructed
     * @return the structured data to configure an EKM from the given NIEKMServer
     */
    public CtStructuredData toModifyEkmLastSuccessfulAccessAction(
            final NIEKMServer ns)
    {
        CtDataType[] parms = null;
        // Third position is the HMC number from NISecurityUtil.getHMC(). It says which HMC's
        // successful-access column the date applies to.
        parms = new CtDataType[]
        {
                new CtInt32(((NIEKMServerID) ns.getID()).getEKMNumber()),
                new CtString(NIfromMcConverter.calendarToString(ns
                        .getLastSuccessfulAccessDate())),
                new CtInt32(NISecurityUtil.getHMC()) };

        return new CtStructuredData(parms);
    }

    /**
     * This is a convenience method to set the last failed access on HMC time on
     * an EKM server
     * 
     * @param ns
     *            the EKM server based on which the configuration action object
     *            will be constructed
     * @return the structured data to configure an EKM from the given NIEKMServer
     */
    public CtStructuredData toModifyEkmLastFailedAccessAction(
            final NIEKMServer ns)
    {
        CtDataType[] parms = null;
        // The date sent is the HMC1 failed-access date only when getHMC() returns 1. Any other
        // value sends the HMC2 date. The same getHMC() value is also sent as the third position.
        parms = new CtDataType[]
        {
                new CtInt32(((NIEKMServerID) ns.getID()).getEKMNumber()),
                new CtString(
                        NISecurityUtil.getHMC() == 1 ? NIfromMcConverter
                                .calendarToString(ns
                                        .getLastFailedAccessDateOnHMC1())
                                : NIfromMcConverter.calendarToString(ns
                                        .getLastFailedAccessDateOnHMC2())),
                new CtInt32(NISecurityUtil.getHMC()) };

        return new CtStructuredData(parms);
    }
}
