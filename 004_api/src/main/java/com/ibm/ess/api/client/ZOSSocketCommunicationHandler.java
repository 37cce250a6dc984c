package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSCCWPipeException;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.ZOSDiscoveryResult;
import com.ibm.ess.api.client.zos.ZOSFDSDHeader;
import com.ibm.ess.api.client.zos.ZOSInitRoutine;
import com.ibm.ess.api.client.zos.ZOSSDMConstants;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.query.ReadFeatureCodesCCW;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ZOSSocketCommunicationHandler is the ZOS extension to SocketCommunicationHandler.
 */
public class ZOSSocketCommunicationHandler extends SocketCommunicationHandler
    implements ZOSSDMConstants
{
    /**
     * Defines the upper limit of command prioritization.
     */
    private static final int MAX_PRIORITY_CCW_BUFFER = 32;

    /**
     * Defines the list of command ordinals which can be used regardless of queue occupancy.
     */
    private static final int[] CCW_COMMAND_PRIORITIZATION =
        new int[] {0x66, 0x67,
                   0x48, 0x49,
                   0x60, 0x61,
                   0x62, 0x63, 0x64,
                   0x76, 0x77, 0x78, 0x79
                  };

    /**
     * DSO command information list limit.
     */
    private static final int MAX_CCW_BUFFER_QUEUE_SIZE = 4096;
    
    /**
     * Defines the maximum number of commands (input to SDM subsystem) which
     * the ZOS can use.
     */
    static final int ZOS_SDM_MAX_COMMAND_IDS = 255;
    
    /**
     * This constant defines the maximum query result size returned via TCP/IP.
     */
    private static int MAX_QUERY_RESULT_SIZE = 65532; 

    /**
     * The size of the header preceding the CCW groups of a synchronous command.
     */
    private static int CCW_GROUP_HDR_SIZE = 16;

    /**
     * Whether the z/OS CCW pipe is used.
     */
    private boolean useZOS = true;

    /**
     * The cached ess configuration object.
     */
    private ESSConfig mEssConfig = null;
    /**
     * Maps LSS number to the result of the CKD check. Only true values are stored, and
     * clearIsCkdMap replaces the whole map.
     */
    private Map<Integer, Boolean> isCkd;
    
    /**
     * The cached ess name.
     */
    private final String essName;

    /**
     * The cached storage system element
     */
    private ZOSStorageSystemElement storageSystemElement = null;

    /* The following correspond to the information returned from z/OS */

    /**
     * The index for the return type within the CCW result packet information
     */
    static final int ZOS_RESULT_PACKET_INDEX_RETURN_TYPE = 0;

    /**
     * The index for the command id within the CCW result packet information
     */
    static final int ZOS_RESULT_PACKET_INDEX_COMMAND_ID = 1;

    /**
     * The index for the ccw group information (offset) within the CCW result packet information 
     * 
     */
    static final int ZOS_RESULT_PACKET_INDEX_CCW_SEQ = 2;
    /**
     * The index for the command status within the CCW result packet information
     */
    static final int ZOS_RESULT_PACKET_INDEX_COMMAND_STATUS = 3;

    /**
     * The index for the total return length within the CCW result packet information
     */
    static final int ZOS_RESULT_PACKET_INDEX_RETURN_TOTAL_SIZE_BYTES = 4;

    /**
     * The size of the integer array CCW result packet information
     */
    private static final int ZOS_RESULT_PACKET_INTEGER_SIZE = 5;

    /**
     * The byte size of the integer array CCW result packet information
     */
    static final int ZOS_RESULT_PACKET_BYTE_SIZE = 4 * ZOS_RESULT_PACKET_INTEGER_SIZE;

    /**
     * The offset of the CCW result codes within a group buffer with results
     */
    static final int CCW_CMDID_PAK_CCW_RESULT_OFFSET_BYTES = 60;

    /**
     * The offset of the CCW buffer within a group buffer with results, not counting the CCW result codes
     */
    static final int CCW_BUFFER_OFFSET_BYTES = 68;

    /**
     * The offset of the freeze time within the command buffer with results
     */
    static final int CCW_HDR_FREEZETHAW_TIME = 8;
   
    /**
     * Name for zOS CCW Pipe Error
     */
    public static final String ZOS_UNSAT_LINK_ERROR_TEXT =
        "ZOS CCW Pipe is disabled due to an unsatisfied link error." +
        "  The path to libANTKCCWP.so is incorrect.";

    /**
     * The amount of extra space in a group to store command results from z/OS.
     */
    private static final int SDM_ADJ_SIZE = 12;

    // the size of the result buffer we allocate
    static final int RESULT_BUFFER_SIZE = ((MAX_QUERY_RESULT_SIZE + ZOS_RESULT_PACKET_BYTE_SIZE + SDM_ADJ_SIZE) * 2) + 8;
    
    /**
     * The field has no initializer, so a value set while the superclass constructor ran survives.
     * Otherwise the constructor takes the wrapper from the connection.
     */
    IZOSCCWPipeWrapper zosCCWPipeWrapper;
    
    /**
     * Static, so z/OS command ids come from one counter across all handlers, not one counter per
     * handler.
     */
    private static Object zosIdsLock = new Object();
    private static int zosCmdId = 0;
    
    /**
     * The key for every ZOSConnectionManager lookup. The connection is looked up on each use
     * rather than held, so a connection that has since been removed shows up as null.
     */
    private final ZOSID zosid;
    
    /**
     * Constructor.
     * 
     * @param essname The name of the ESS for which this client is created
     * @param eventHandler The eventHandler used to handle the responses to commands
     * @param apiClient The APIClient that handles higher level function
     * @param COMMAND_TIMEOUT_SECS this is a delta time for the timeout from the current time in seconds
     * @param COMMAND_CONNECTION_TIMEOUT_SECS this is a delta time for the timeout from the current time in seconds
     * @param testConnectionMode when true, no registration for events takes place
     * @param id The id of the z/OS connection
     * @throws ClientCreationException if no connection is found for the id
     */
    public ZOSSocketCommunicationHandler(String essname,
                                         boolean useEncryption,
                                         boolean useAuthentication,
                                         EventHandler eventHandler,
                                         ESSAPIClient apiClient,
                                         int COMMAND_TIMEOUT_SECS,
                                         int COMMAND_CONNECTION_TIMEOUT_SECS,
                                         boolean testConnectionMode,
                                         boolean isSequenceNumberNeeded,
                                         int essniQueueSize,
                                         ZOSID id)
        throws ClientCreationException
    {
        // Passes no username or password. The unique name is "ZOS:" followed by the ESS name.
        this(essname,
             -1058161986,
             null, null, useEncryption, useAuthentication,
             eventHandler, apiClient, COMMAND_TIMEOUT_SECS,
             COMMAND_CONNECTION_TIMEOUT_SECS, testConnectionMode, isSequenceNumberNeeded,
             "ZOS:" + essname, essniQueueSize, id);
    }



    /**
     * Constructor.
     * 
     * @param essname The name of the ESS for which this client is created
     * @param serverPort The port of the server
     * @param username The username used to authenticate with the server
     * @param password The password used to authenticate with the server
     * @param eventHandler The eventHandler used to handle the responses to commands
     * @param apiClient The APIClient that handles higher level function
     * @param COMMAND_TIMEOUT_SECS this is a delta time for the timeout from the current time in seconds
     * @param COMMAND_CONNECTION_TIMEOUT_SECS this is a delta time for the timeout from the current time in seconds
     * @param testConnectionMode when true, no registration for events takes place
     * @param id The id of the z/OS connection
     * @throws ClientCreationException if no connection is found for the id
     */
    public ZOSSocketCommunicationHandler(String essname,
                                         int serverPort,
                                         String username,
                                         String password,
                                         boolean useEncryption,
                                         boolean useAuthentication,
                                         EventHandler eventHandler,
                                         ESSAPIClient apiClient,
                                         int COMMAND_TIMEOUT_SECS,
                                         int COMMAND_CONNECTION_TIMEOUT_SECS,
                                         boolean testConnectionMode,
                                         boolean isSequenceNumberNeeded,
                                         String uniqueName,
                                         int essniQueueSize,
                                         ZOSID id)
    throws ClientCreationException
    {
        super(essname, serverPort, username, password, useEncryption, useAuthentication,
            eventHandler, apiClient, COMMAND_TIMEOUT_SECS,
            COMMAND_CONNECTION_TIMEOUT_SECS, testConnectionMode, isSequenceNumberNeeded, uniqueName,
            essniQueueSize, id);
        
        /** Trace entry */
        Logger.entry(this, "Constructor", "entry");

        /** Define the name of this method for tracing purposes. */
        final String METHOD_NAME = "ZOSSocketCommunicationHandler<init>";
        // Both must be set before createZOSCCWPipeWrapper and registerForEvents run, because those
        // read them.
        essName = essname;
        zosid = id;

        /**
         * See if the CCW pipe is enabled
         */
        useZOS = (!isCCWPipeDisabled());

        /** Allocate isCkd Map */
        isCkd = new Hashtable<Integer, Boolean>();

        /**
         * If required allocate the CCWPipe wrapper
         */
        if (zosCCWPipeWrapper == null)
        {
            zosCCWPipeWrapper = createZOSCCWPipeWrapper();
        }
        
        IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(zosid);
        if (monitor == null) {
            Logger.error(this, METHOD_NAME, "conn is null: " + zosid);
            // Construction fails if the connection is not registered. The monitor lookup here is
            // separate from the one in createZOSCCWPipeWrapper.
            throw new ClientCreationException("Connecton not found for: " + zosid);
        }
        // The handler is added to the connection's clusters. closeClient and specificCloseClient
        // remove it again.
        monitor.addCluster(this);
        

        if (!testConnectionMode)
        {
            // Event registration happens only after the handler is attached to the connection, and
            // never in test connection mode.
            registerForEvents();
        }

        /** Trace exit */
        Logger.exit(this, METHOD_NAME ,"exit");
}

    /**
     * Creates a IZOSCCWPipeWrapper
     * 
     * @return IZOSCCWPipeWrapper or null if unable to create
     */
    protected IZOSCCWPipeWrapper createZOSCCWPipeWrapper() {
        IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
        if (conn == null) {
            Logger.error(this, "createZOSCCWPipeWrapper", "conn is null: " + zosid);
            return null;
        }
        return conn.getCCWPipeWrapper();
    }

    /**
     * Registers this handler with the event manager for the storage system element
     * discovered for this ESS name.
     */
    public void registerForEvents()
    {
        /** Define the name of this method for tracing purposes. */
        final String METHOD_NAME = "registerForEvents";

        // Failures to register are logged and returned from quietly; the handler still works
        // without events.
        if (!ZOSUtility.isConnectedTozOS(zosid))
        {
            /** Trace exit */
            Logger.exit(this, METHOD_NAME,
                    "Not Running on z/OS.  Unable to register for events.");
            return;
        }
        
        IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
        if (conn == null) {
            Logger.error(this, METHOD_NAME, "conn is null: " + zosid);
            return;
        }
        
        ZOSDiscoveryHelper helper = conn.getZOSDiscoveryHelper();
        ZOSDiscoveryResult res = helper.discover(true);
        if (!res.isSuccessful())
        {
            /** Trace exit */
            Logger.exit(this, METHOD_NAME,
                    "Discovery not successful.  Unable to register for events.");
            return;
        }

        ZOSFDSDHeader[] headers = res.getHeaders();

        if (headers.length == 0)
        {
            /** Trace exit */
            Logger.exit(this, METHOD_NAME,
                    "Discovery returned no headers.  Unable to register for events.");
            return;
        }

        // The first element whose ESS name matches wins. If none matches, storageSystemElement
        // stays null and specificCloseClient has nothing to unregister.
        for (int i = 0; i < headers.length; i++)
        {
            ZOSStorageSystemElement[] elements = headers[i].getStorageSystemElements();

            for (int j = 0; j < elements.length; j++)
            {
                try {
                    ZOSStorageSystemElement element = elements[j];
                    if (element == null)
                    {
                        continue;
                    }

                    if (essName.equals(element.getESSName()))
                    {
                        storageSystemElement = element;

                        conn.getEventManager().addZOSSocketCommunicationHandler(this, element);
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    Logger.exception(this, METHOD_NAME, e);
                }
            }
        }
    }
    
    /*
     * @see com.ibm.ess.api.client.SocketCommunicationHandler#getServerTraceString(java.lang.String,
     *      int, java.lang.String, java.lang.String)
     */
    protected String getServerTraceString(String serverHostname, int serverPort, String username,
        String password)
    {
        // Ignores all arguments, so hostnames and credentials never appear in the trace string.
        return new StringBuffer("ZOS").toString();
    }
    
    
    /**
     * Determines if the CCW pipe is disabled.
     * 
     * @return false in all cases
     */
    protected boolean isCCWPipeDisabled()
    {
        // Subclasses may override this to turn the CCW pipe off.
        return false;
    }
    
    /**
     * Invokes a single command
     * 
     * @param commandInfo   Information describing the command
     * @param ccwCommand    Information describing the CCWs in the command
     * @return              Return code for the command; 0 means success, nonzero means otherwise
     */
    protected synchronized int sendCCWCommand(
        CommandInformation commandInfo, CCWBuffer ccwCommand, boolean verifyLss, boolean issueCommitWrites)
    {
        /**
         * Define the name of this method for tracing purposes.
         */
        final String METHOD_NAME = "sendCCWCommand";

        StringBuffer logInfo = new StringBuffer("");
        logInfo.append("entry ");
        logInfo.append("useZOS=").append(useZOS).append(",");

        logInfo.append(", plxPresent = ").append(ZOSInitRoutine.isPLXPresent());
        logInfo.append(", verifyLss = ").append(verifyLss);

        Logger.debug(this, METHOD_NAME, logInfo.toString());

        long timeStamp1 = System.currentTimeMillis();
        
        int oldRC = 100;
        
        byte[] ccwBytes = ccwCommand.getCCWCommandBuffer();
        if (Logger.debugEnabled())
        {
            logInfo = new StringBuffer("");
            logInfo.append("Class of CCWBuffer ").append(ccwCommand.getClass().getName());
            logInfo.append(", ccw type = ").append(ccwCommand.getCCWType());
            logInfo.append(", commandId = ").append(commandInfo.getCommandID());
            logInfo.append(", Number CCWS = ").append(ccwCommand.getNumberCCWs());
            logInfo.append(", Buffer total size = ").append(ccwCommand.getCCWBufferTotalSize());
            logInfo.append(", Buffer actual size = ").append(ccwCommand.getCCWBufferActualSize());
            logInfo.append(", LSS Number = ").append(ccwCommand.getLSSNumber());
            Logger.debug(this, METHOD_NAME, logInfo.toString());
        }
        
        /**
         * If the CCW type is configuration, handle
         */
        if (ccwCommand.getCCWType() == FUNCTION_CONFIGURATION)
        {
            /**
             * Configuration function is not supported
             */
            Logger.warn(this, METHOD_NAME, "ZOS Configuration function not supported.");
            return 100;
        }
        
        int[] oldInfoPacket = this.setupCommandInfoPacket(commandInfo, ccwCommand);
        int[] infoPacket = new int[oldInfoPacket.length + 1];
        for(int i = 0; i < oldInfoPacket.length; i++) {
            infoPacket[i] = oldInfoPacket[i];
        }
        // The expected result size is placed in the upper 16 bits of an extra trailing int.
        // Example: 424 gives 0x01A80000. The maximum of 65532 gives 0xFFFC0000, which is negative
        // (-262144) as a Java int.
        infoPacket[infoPacket.length - 1] = this.getExpectedSize(ccwCommand) * 65536;
        // index 1 holds the command id, index 0 the command type
        int ccwCommandId = infoPacket[1];
        infoPacket[1] = this.commandIdToZOSCommandId();
        int commandID = infoPacket[1];
        
        try
        {
            // 11 is a code level query
            if ((infoPacket[0] == FUNCTION_PING)) {
                // The code level query is answered synchronously by issuing a Read Feature Codes
                // query through invokeCommand. Its return code is returned directly.
                int rc = this.performCodeLevelQuery(commandInfo);
                return rc;
            }
            
            // 1 is a command, 2 is a query
            else if ((infoPacket[0] == FUNCTION_CCW_COMMAND)
                || (infoPacket[0] == FUNCTION_CCW_QUERY))
            {
                int i;
                boolean isZdevice = false;
                // If the CKD check fails, the exception's code becomes the result and the command
                // is completed as failed. That code is then returned.
                try {
                    if (isCKD(ccwCommand)) {
                        isZdevice = true;
                    }
                } catch (ZOSCCWPipeException e) {
                    commandInfo.setResultData(e.getRc(), new byte[0]);
                    this.completeCommandAsFailure(ccwCommandId);
                    return e.getRc();
                }

                if (isZdevice)
                {
                    String encoding = "Cp1047";

                    /**
                     * Convert the sequence number to EBCDIC bytes
                     */
                    byte[] zbDeviceBox = null;
                    try
                    {
                        zbDeviceBox = getSequenceNumber().getBytes(encoding);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        /**
                         * Trace failure information.
                         */
                        this.completeCommandAsFailure(ccwCommandId);
                        Logger.error(this, "isCKD",
                            "Ebcdic character set not supported - deferring to super");
                        oldRC = 100;
                        /**
                         * Trace exit
                         */
                        Logger.exit(this, METHOD_NAME, "exit retVal = " + oldRC);
                        return oldRC;

                    }
                    int ziAdjDeviceBoxLength = this.adjBuffer((zbDeviceBox.length));

                    byte[] zbAdjDeviceBoxLength = ByteArrayConverter
                        .buildByteArrayFromInteger(ziAdjDeviceBoxLength);

                    byte[] zbOrigDeviceBoxLength = ByteArrayConverter
                        .buildByteArrayFromInteger(ziAdjDeviceBoxLength);

                    byte[] zbInfoPacket = ByteArrayConverter.buildByteArrayFromIntArray(infoPacket);

                    int zbInfoLength = zbInfoPacket.length;

                    int zbAdjInfoLength = this.adjBuffer(zbInfoLength);

                    byte[] zbinfoPakLength = ByteArrayConverter.buildByteArrayFromInteger(zbInfoLength);
                    byte[] zbAdjinfoPakLength = ByteArrayConverter
                        .buildByteArrayFromInteger(zbAdjInfoLength);

                    int zbccwBufLength = ccwCommand.getCCWIdentifierBuffer().length;

                    int zbAdjccwBufLength = this.adjBuffer(zbccwBufLength);
                    byte[] zbCCWIdPakLength = ByteArrayConverter.buildByteArrayFromInteger(zbccwBufLength);
                    byte[] zbAdjCCWIdPakLength = ByteArrayConverter.buildByteArrayFromInteger(zbAdjccwBufLength);

                    int zbCCWLength = ccwBytes.length;

                    int zbAdjCCWLength = this.adjBuffer(zbCCWLength);
                    byte[] zbAdjCCWPakLength = ByteArrayConverter
                        .buildByteArrayFromInteger(zbAdjCCWLength);

                    byte[] zbCCWPakLength = ByteArrayConverter.buildByteArrayFromInteger(zbCCWLength);

                    // Command layout: the padded box length, a second length field, the box
                    // right-aligned in its padded slot, and then for the info packet, the CCW
                    // identifiers and the CCW bytes each a padded length, a real length and data
                    // left-aligned in its padded slot. Example: a 5-byte box gets an 8-byte slot
                    // with 3 leading zero bytes.
                    byte[] zCmdBuffer = new byte[zbAdjDeviceBoxLength.length
                        + zbOrigDeviceBoxLength.length
                        + ziAdjDeviceBoxLength
                        + zbAdjinfoPakLength.length
                        + zbinfoPakLength.length
                        + zbAdjInfoLength + zbAdjCCWIdPakLength.length
                        + zbCCWIdPakLength.length + zbAdjccwBufLength
                        + zbAdjCCWPakLength.length + zbCCWPakLength.length
                        + zbAdjCCWLength];

                    // The padding bytes must be zero. New Java arrays are already zero-filled.
                    for (i = 0; i < zCmdBuffer.length; i++)
                    {
                        zCmdBuffer[i] = (byte) 0x00;
                    }

                    int currentindex = 0;

                    System.arraycopy(zbAdjDeviceBoxLength, 0, zCmdBuffer, currentindex,
                        zbAdjDeviceBoxLength.length);
                    currentindex += zbAdjDeviceBoxLength.length;

                    System.arraycopy(zbOrigDeviceBoxLength, 0, zCmdBuffer, currentindex,
                        zbOrigDeviceBoxLength.length);
                    currentindex += zbOrigDeviceBoxLength.length;

                    // Skips the leading padding so the box ends on a 4-byte boundary.
                    currentindex += (ziAdjDeviceBoxLength - zbDeviceBox.length);
                    System.arraycopy(zbDeviceBox, 0, zCmdBuffer, currentindex, zbDeviceBox.length);
                    currentindex += zbDeviceBox.length;

                    System.arraycopy(zbAdjinfoPakLength, 0, zCmdBuffer, currentindex,
                        zbAdjinfoPakLength.length);

                    currentindex += zbAdjinfoPakLength.length;
                    System
                        .arraycopy(zbinfoPakLength, 0, zCmdBuffer, currentindex, zbinfoPakLength.length);

                    currentindex += zbinfoPakLength.length;
                    System.arraycopy(zbInfoPacket, 0, zCmdBuffer, currentindex, zbInfoLength);

                    // Advances by the padded length so that the next field starts on a 4-byte
                    // boundary after any trailing zero bytes.
                    currentindex += zbAdjInfoLength;
                    System.arraycopy(zbAdjCCWIdPakLength, 0, zCmdBuffer, currentindex,
                        zbAdjCCWIdPakLength.length);

                    currentindex += zbAdjCCWIdPakLength.length;
                    System.arraycopy(zbCCWIdPakLength, 0, zCmdBuffer, currentindex,
                        zbCCWIdPakLength.length);

                    currentindex += zbCCWIdPakLength.length;
                    System.arraycopy(ccwCommand.getCCWIdentifierBuffer(), 0, zCmdBuffer, currentindex,
                        zbccwBufLength);

                    currentindex += zbAdjccwBufLength;
                    System.arraycopy(zbAdjCCWPakLength, 0, zCmdBuffer, currentindex,
                        zbAdjCCWPakLength.length);

                    currentindex += zbAdjCCWPakLength.length;
                    System.arraycopy(zbCCWPakLength, 0, zCmdBuffer, currentindex, zbCCWPakLength.length);

                    currentindex += zbCCWPakLength.length;
                    System.arraycopy(ccwBytes, 0, zCmdBuffer, currentindex, zbCCWLength);

                    /**
                     * Trace the zOS Buffer.
                     */
                    ByteArrayConverter.traceHexArray(this, zCmdBuffer.length, zCmdBuffer);
                    
                    Logger.info(this, METHOD_NAME, "zosId = " + commandID + ", ccw id = " + commandInfo.getCommandID());
                    
                        /* Check if connected to server */
                        IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
                        if (conn == null) {
                            Logger.error(this, METHOD_NAME, "Connection is null: " + zosid);
                            return 100;    
                        }
                        if (!conn.isConnected()) {
                            Logger.error(this, METHOD_NAME, "Not Connected: " + zosid);
                            return 100; 
                        }
                        Map<Integer, CommandInformation> zosOutstandingCommandIds = conn.getZOSOutstandingCommandIds();
                        // The capacity check, the send and both map insertions happen under one
                        // lock on the connection's map, which is shared by every handler on that
                        // connection. This keeps the size check and the insert consistent with
                        // each other. The results-map lock is always taken inside this one, and
                        // code taking both locks must take them in the same order.
                        synchronized (zosOutstandingCommandIds)
                        {
                            /*
                             * Check whether adding this command would exceed the outstanding command limit;
                             * the last entries are reserved for prioritized commands
                             */
                            int size = zosOutstandingCommandIds.size();
                            // The queue holds at most 4096 outstanding commands per connection.
                            // Commands that are not prioritized are refused once 4064 (4096 - 32)
                            // are outstanding, so the last 32 slots stay for the prioritized
                            // orders. A refused command gets 222.
                            if (size >= MAX_CCW_BUFFER_QUEUE_SIZE || (!this.isPrioritizedCommand(ccwBytes) && size >= MAX_CCW_BUFFER_QUEUE_SIZE - MAX_PRIORITY_CCW_BUFFER))
                            {
                                int retVal = 222;
                                Logger.info(this, METHOD_NAME, "exit retVal = " + retVal);
                                this.completeCommandAsFailure(ccwCommandId);
                                return retVal;
                            }

                            // Function 1 is used for this asynchronous path. The CKD check uses 3,
                            // and synchronous groups use the caller's function code.
                            int returnCode = zosCCWPipeWrapper.sendzOSCommand(FC_ISSUE_CCW, zCmdBuffer.length, zCmdBuffer);
                            if (returnCode != 0)
                            {
                                /*
                                 * This is an unexpected return code from the z/OS side.
                                 */

                                Logger.info(this, METHOD_NAME, "ZOS Error occurred. exit retVal = "
                                    + returnCode);
                                this.completeCommandAsFailure(ccwCommandId);
                                return returnCode;
                            }
                            // Entries are keyed by the z/OS id, not the handler's command id. They
                            // are added only after the pipe accepted the command, so a failed send
                            // leaves no map entries.
                            zosOutstandingCommandIds.put(new Integer(commandID), commandInfo);

                            /**
                             * Now place the information describing the response of this command into the
                             * registry.
                             */
                            Map<Integer, ZOSCCWResult> commandResultsMap = conn.getCommandResultsMap();
                            synchronized (commandResultsMap)
                            {
                                commandResultsMap.put(new Integer(commandID), new ZOSCCWResult(
                                    ccwCommand.getNumberCCWs(), commandInfo, ccwCommand
                                        .getCCWIdentifierBuffer(), commandID, infoPacket[0], this));
                            }
                        }
                    
                }
                else {
                    // A device that is not CKD is refused with 901. Its command information is
                    // cleaned up rather than completed as failed.
                    Logger.info(this, METHOD_NAME, "Not CKD");
                    this.cleanupCommandInfo(ccwCommandId);
                    oldRC = 901;  
                    Logger.exit(this, METHOD_NAME, "exit retVal = " + oldRC);   
                    return oldRC;  
                }
            }
            else {
                Logger.warn(this, METHOD_NAME, "Not a command or query " + infoPacket[0]);
                this.cleanupCommandInfo(ccwCommandId);
                oldRC = 100;  
                return oldRC; 
            }

            // 0 only means z/OS accepted the command. The actual result arrives later through the
            // connection's results map.
            oldRC = 0;
        }
        catch (Throwable ex)
        {
            /**
             * Indicate failure
             */
            Logger.exception(this, "sendCCWCommand(CommandInformation,CCWBuffer)", ex);
            // Any Throwable, including Errors, ends in cleanup and the return code -999.
            this.cleanupCommandInfo(ccwCommandId);
            
            Logger.error(this, "sendCCWCommand(CommandInformation,CCWBuffer)", new StringBuffer("[")
                .append(getServerString()).append("|cmdID=").append(ccwCommandId)
                .append("] Command has failed to send due to an internal error: runtime=").append(
                    System.currentTimeMillis() - timeStamp1).toString());
            Logger.exit(this, METHOD_NAME, "exit retVal = " + -999);
            return -999;
        }

        /**
         * Trace success information
         */
        Logger.info(this, "sendCCWCommand(CommandInformation,CCWBuffer)", new StringBuffer("[")
            .append(getServerString()).append("|cmdID=").append(ccwCommandId)
            .append("] Command has been sent successfully: runtime=").append(
                System.currentTimeMillis() - timeStamp1).toString());

        /** Trace exit information. */
        Logger.exit(this, METHOD_NAME, "exit retVal = " + oldRC);
        return oldRC;
    }
    
    /**
     * Allow prioritized commands (see {@link #CCW_COMMAND_PRIORITIZATION}).
     *
     * @param ccwBytes The bytes describing to the command ordinal.
     *
     * @return <code>true</code> if the command ordinal is whitelisted.
     */
    private boolean isPrioritizedCommand(byte[] ccwBytes)
    {
        if (ccwBytes == null || ccwBytes.length < 1)
        {
            return false;
        }

        /*
         * Translate the command ordinal.
         */
        int dsoOrder = ByteArrayConverter.convertByteToInt(ccwBytes[0]);

        for (int i = 0; i < CCW_COMMAND_PRIORITIZATION.length; i++)
        {
            if (dsoOrder == CCW_COMMAND_PRIORITIZATION[i])
            {
                return true;
            }
        }

        return false;
    }
    protected int performCodeLevelQuery(CommandInformation commandInfo) {
        final String METHOD_NAME = "performCodeLevelQuery";
        Logger.entry(this, "performCodeLevelQuery", "Id = " + commandInfo.getCommandID());
        // The ESS configuration is fetched once and cached for the handler's lifetime. It is
        // shared with getLssConfiguration, and this class never clears it.
        if (this.mEssConfig == null) {        
            this.mEssConfig = this.getClusterConfig(false).getEssConfig();
            if (mEssConfig == null) {
                Logger.error(this, METHOD_NAME, "No ESS Config");
                this.cleanupCommandInfo(commandInfo.getCommandID());
                return 1;
            }
        } 
        Collection<LSSConfig> lsses = mEssConfig.getAllLssConfigs();
        int lss = -1;
        int cca = -1;
        int ccwDeviceType = -1;
        if (lsses.isEmpty()) {
            Logger.error(this, METHOD_NAME, "No LSS Configs");
            this.cleanupCommandInfo(commandInfo.getCommandID());
            return 1;
        }
        Iterator<LSSConfig> itr = lsses.iterator();   
        // Uses the first LSS that has a volume. The CCW device type is 1 for fixed block and 0
        // otherwise.
        while (itr.hasNext()) {
            LSSConfig lssConfig = itr.next();
            int firstVol = lssConfig.getFirstVolumeNumber();
            if (firstVol < 0) {
                continue;
            }
            lss = lssConfig.getLssNumber();
            cca = firstVol;
            int deviceType = lssConfig.getDeviceType();
            ccwDeviceType = 0;
            if (VolumeConfig.isDeviceTypeFixedBlock(deviceType)) {
                ccwDeviceType = 1;
            }
                
            break;
        }
        if (lss < 0 || cca < 0) {
            Logger.error(this, METHOD_NAME, "No Volumes found");
            this.cleanupCommandInfo(commandInfo.getCommandID());
            return 1;
        }
        ReadFeatureCodesCCW readFeatureCodesCCW = new ReadFeatureCodesCCW(new int[0],
            ccwDeviceType, lss, cca);
        CCWReturn[] results = this.invokeCommand(lss, new CCWBuffer[] {readFeatureCodesCCW});
        if (results.length < 1) {
            Logger.error(this, METHOD_NAME, "Too few results");
            return 1;
        }
        if (results[0].getReturnCode() == 0 && results[0] instanceof ReadFeatureCodesQueryResult) {
            ReadFeatureCodesQueryResult rfrcqResult = (ReadFeatureCodesQueryResult)results[0];
            // getBytes() with no argument encodes the version string in the platform default
            // charset, not EBCDIC.
            commandInfo.setResultData(results[0].getReturnCode(), rfrcqResult.getVersionString().getBytes());
        }
        else {
            commandInfo.setResultData(results[0].getReturnCode(), results[0].getResponseData());
        }
        IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
        if (conn == null) {
            Logger.error(this, METHOD_NAME, "conn is null: " + zosid);
            return 100;
        }
        Map<Integer, ZOSCCWResult> commandResultsMap = conn.getCommandResultsMap();
        synchronized (commandResultsMap) {  
            commandResultsMap.remove(new Integer(commandInfo.getCommandID()));
            this.cleanupCommandInfo(commandInfo.getCommandID());
        }
        Logger.exit(this, METHOD_NAME, "rc = " + results[0].getReturnCode());
        return results[0].getReturnCode();
    }
    
    private int commandIdToZOSCommandId() {
        int zosCmdId;
        synchronized(zosIdsLock) {
            // Ids are shared by every handler in the JVM and run from 1 up to Integer.MAX_VALUE -
            // 101. They then start again at 1, so 0 is never handed out.
            if (ZOSSocketCommunicationHandler.zosCmdId + 1 >= Integer.MAX_VALUE - 100) {
                ZOSSocketCommunicationHandler.zosCmdId = 0;
            }
            ZOSSocketCommunicationHandler.zosCmdId++;
            zosCmdId = ZOSSocketCommunicationHandler.zosCmdId;
        }
        return zosCmdId;
    }
    
    /**
     * Determine if this is a Count, Key and Data device.
     */
    protected boolean isCKD(CCWBuffer ccwCommand) throws ZOSCCWPipeException {
        boolean returnValue = false;
        // Cache lookup by LSS number. A miss builds a request of three (padded length, length)
        // pairs followed by the padded CCW bytes, the right-aligned sequence and a single LSS
        // byte.
        Object obj = isCkd.get(new Integer(ccwCommand.getLSSNumber()));
        if (obj == null || !(obj instanceof Boolean)) {
            byte[] ccwBytes = ccwCommand.getCCWCommandBuffer();

            // Convert sequence number to EBCDIC
            String encoding = "Cp1047";
            byte[] sequence = null;
            try
            {
                sequence = getSequenceNumber().getBytes(encoding);
            }
            catch (UnsupportedEncodingException e)
            {
                Logger.error(this, "isCKD",
                    "Ebcdic character set not supported");
                return false;
            }

            // Get LSS number
            byte[] lssIntBytes = ByteArrayConverter.buildByteArrayFromInteger(ccwCommand
                .getLSSNumber());
            // Only the byte at index 3 of the built array is sent as the LSS, padded to 4 bytes.
            byte[] lssBytes = { lssIntBytes[3] };

            int adjCcwBytesLength = this.adjBuffer(ccwBytes.length);
            int adjSequenceLength = this.adjBuffer(sequence.length);
            int adjLSSLength = this.adjBuffer(lssBytes.length);

            // Create and populate new buffer
            byte[] bufAdjCcwBytesLength = ByteArrayConverter.buildByteArrayFromInteger(adjCcwBytesLength );
            byte[] bufAdjSequenceLength = ByteArrayConverter.buildByteArrayFromInteger(adjSequenceLength);
            byte[] bufAdjLSSLength = ByteArrayConverter.buildByteArrayFromInteger(adjLSSLength);
            
            byte[] bufOrigCcwBytesLength = ByteArrayConverter.buildByteArrayFromInteger(ccwBytes.length);

            byte[] bufOrigSequenceLength = ByteArrayConverter
                .buildByteArrayFromInteger(adjSequenceLength);
            byte[] bufOrigLSSLength = ByteArrayConverter.buildByteArrayFromInteger(1);

            byte[] buf = new byte[bufAdjCcwBytesLength.length + bufOrigCcwBytesLength.length
                + bufAdjSequenceLength.length + bufOrigSequenceLength.length
                + bufAdjLSSLength.length + bufOrigLSSLength.length + adjCcwBytesLength
                + adjSequenceLength + adjLSSLength];

            int currentPosition = 0;

            System.arraycopy(bufAdjCcwBytesLength, 0, buf, currentPosition,
                bufAdjCcwBytesLength.length);
            currentPosition += bufAdjCcwBytesLength.length;

            System.arraycopy(bufOrigCcwBytesLength, 0, buf, currentPosition,
                bufOrigSequenceLength.length);
            currentPosition += bufOrigSequenceLength.length;

            System.arraycopy(bufAdjSequenceLength, 0, buf, currentPosition,
                bufAdjSequenceLength.length);
            currentPosition += bufAdjSequenceLength.length;

            System.arraycopy(bufOrigSequenceLength, 0, buf, currentPosition,
                bufOrigSequenceLength.length);
            currentPosition += bufOrigSequenceLength.length;

            System.arraycopy(bufAdjLSSLength, 0, buf, currentPosition, bufAdjLSSLength.length);
            currentPosition += bufAdjLSSLength.length;

            System.arraycopy(bufOrigLSSLength, 0, buf, currentPosition, bufOrigLSSLength.length);
            currentPosition += bufOrigLSSLength.length;

            System.arraycopy(ccwBytes, 0, buf, currentPosition, ccwBytes.length);
            currentPosition += adjCcwBytesLength;

            // pad sequence
            currentPosition += adjSequenceLength - sequence.length;

            System.arraycopy(sequence, 0, buf, currentPosition, sequence.length);
            currentPosition += sequence.length;
            System.arraycopy(lssBytes, 0, buf, currentPosition, lssBytes.length);
            currentPosition += adjLSSLength;
            // Check if connected to server
            IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
            
            if (conn == null || !conn.isConnected())
            {
                Logger.info(this, "isCkd", "Not Connected To Server: " + zosid);
                return false;
            }

            int retValue;
            final int MAX_TRIES = 100;
            int tries = 0;
            // Result code 904 means SDM is not yet running. Each 904 answer sleeps 10 seconds
            // before the next try. The exception is thrown on the 101st 904, after about 1010
            // seconds. The caller sendCCWCommand is synchronized, so this handler's monitor is
            // held for the whole wait.
            do
            {
                // Ask z/OS whether the device is CKD; 904 means SDM is not yet running
                retValue = zosCCWPipeWrapper
                    .sendzOSCommand(3, buf.length, buf);

                if (retValue == RC_SDM_NOT_YET_INITIALIZED)
                {
                    try
                    {
                        Logger.info(this, "isCkd", "SDM is not yet running --- wait 10 seconds "
                            + "and try again");
                        Thread.sleep(10000);

                    }
                    catch (InterruptedException ie)
                    {
                        // An interrupt ends the retries. The interrupt status is restored and the
                        // 904 is raised to the caller.
                        Thread.currentThread().interrupt();
                        throw new ZOSCCWPipeException(RC_SDM_NOT_YET_INITIALIZED);
                    }
                }
                tries++;
                if (retValue == RC_SDM_NOT_YET_INITIALIZED && tries > MAX_TRIES)
                {
                    throw new ZOSCCWPipeException(RC_SDM_NOT_YET_INITIALIZED);
                }
            }
            while (retValue == RC_SDM_NOT_YET_INITIALIZED);

            // Check return code
            if (retValue != 0)
            {
                returnValue = false;
            }
            else
            {
                // Return code from the isCKD function (first 4 bytes)
                byte[] firstBytes = new byte[4];
                // The pipe answers in place: after the call, the first 4 bytes of buf hold the
                // result of the CKD check.
                System.arraycopy(buf, 0, firstBytes, 0, 4);
                int rc = ByteArrayConverter.getIntegerFromByteArray(firstBytes);

                // 901 means not CKD, 910 is raised to the caller, and 0 means CKD. Any other code
                // leaves returnValue false.
                if (rc == 901)
                {
                    returnValue = false;
                }
                else if (rc == 910)
                {
                    throw new ZOSCCWPipeException(910);
                }
                else if (rc == 0)
                {
                    returnValue = true;
                }
            }
            
            // Only a positive answer is cached per LSS. A false or failed answer is asked again of
            // z/OS on every call.
            if (returnValue) {
                isCkd.put(new Integer(ccwCommand.getLSSNumber()), new Boolean(returnValue));
            }
        }
        else {
            returnValue = ((Boolean)obj).booleanValue();
        }
        return returnValue;
    }
    
    protected void specificCloseClient() {
        Logger.entry(this, "specificCloseClient", "entry");
        IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
        if (conn != null) {
            conn.removeCluster(this);
            // The event manager entry exists only if registerForEvents found a matching element.
            if (storageSystemElement != null) {
                conn.getEventManager().removeZOSSocketCommunicationHandler(storageSystemElement);
            }
        }
        Logger.exit(this, "specificCloseClient", "exit");
    }
    
    /**
     * Rounds a length up to the next multiple of 4. Example: 5 gives 8, 8 stays 8 and 0 stays 0.
     * Every padded field and length in the z/OS buffers uses it.
     */
    private int adjBuffer(int test)
    {
        int ret = 0;
        int mod = 0;
        // remainder modulo 4
        mod = test % 4;
        // padding needed to reach the next multiple of 4
        mod = (4 - (mod % 4)) % 4;
        // add back
        ret = test + mod;
        return ret;
    }

    private void traceStr(String trStr)
    {
        Logger.info(this, "traceStr()", trStr);
    }

    /**
     * Method setUseZOS.
     * 
     * @param useZOS
     *            The useZOS to set.
     */
    public void setUseZOS(boolean useZOS)
    {
        this.useZOS = useZOS;
    }

    /**
     * Method isUseZOS.
     * 
     * @return Returns the useZOS.
     */
    public boolean isUseZOS()
    {
        return useZOS;
    }
    
    /**
     * Makes the next isCKD call for every LSS ask z/OS again.
     */
    public void clearIsCkdMap() {
        Logger.entry(this, "clearIsCkdMap", "entry");
        this.isCkd = new Hashtable<Integer, Boolean>();
    }

    
    protected EssConfigurationResult getClusterConfig()
    {
        return this.getClusterConfig(false);
    }

    /**
     * Retrieves the cluster configuration data from the data server.
     *
     * @return  the cluster configuration result
     */
    protected EssConfigurationResult getClusterConfig(boolean avoidPing)
    {
        Logger.entry(this, "getClusterConfig()", new StringBuffer("[").append(getServerString())
            .append("] Entering query for ESS configuration").toString());

 /*
         * Invoke ESS configuration query
         */
        ConfigQueryResult configResult = avoidPing ? ((ZOSAPIClient)(this.apiClient)).getEssConfigurationNoPing() : this.apiClient.getEssConfiguration();
        if (configResult.getReturnCode() != 0)
        {
            Logger.error(this, "getClusterConfig()", new StringBuffer("[").append(getServerString())
                .append("] Unable to query for ESS configuration: returnCode=").append(
                    configResult.getReturnCode()).toString());
            return new EssConfigurationResult(configResult.getReturnCode(), null);            
        }

        ESSConfig config = configResult.getEssConfig();

        /*
         * Verify ESS name
         */
        if (config != null && !ESSAPIClient.isValidEssName(config.getEssName()))
        {
            Logger.error(this, "getClusterConfig()", new StringBuffer("[").append(
                getServerString()).append("]-(").append(getServerHostname()).append(")").append(
                " Invalid ESS name returned from ESS configuration query: essName=").append(
                config.getEssName()).toString());
            return new EssConfigurationResult(configResult.getReturnCode(), null);            
        }

        return new EssConfigurationResult(configResult.getReturnCode(), config);
    }
    
    /**
     * Retrieves the LSS ownership configuration data from the data server.
     * 
     * @return The LSS configuration result including the server's perception of LSS ownership
     */
    protected LssConfigurationResult getLssConfiguration()
    {
        Logger.entry(this, "getLssConfiguration()", new StringBuffer("[").append(getServerString())
            .append("] Entering query for LSS configuration").toString());
        long timestamp1 = System.currentTimeMillis();
        
        
        // Uses the cached configuration if present. Otherwise it fetches it without a ping and
        // caches it, returning 1 with no LSSs when none is available.
        if (this.mEssConfig == null) {
            this.mEssConfig = this.getClusterConfig(true).getEssConfig();
            if (mEssConfig == null) {
                return new LssConfigurationResult(1, new int[0]);
            }
        }
        Collection<LSSConfig> lssConfigs = mEssConfig.getAllLssConfigs();
        int[] serverLSSs = new int[lssConfigs.size()];

        Iterator<LSSConfig> itr = lssConfigs.iterator();
        int counter = 0;
        while (itr.hasNext()) {
            LSSConfig lssConfig = itr.next();
            serverLSSs[counter] = lssConfig.getLssNumber();
            counter++;
        }

        /*
         * Construct list of "valid" LSS numbers
         */
        int serverArrLen = serverLSSs.length;
        List<Integer> validLssList = new ArrayList<Integer>(serverArrLen);
        for (int i = 0; i < serverArrLen; i++)
        {
            // An LSS number of -1 is left out of the returned list.
            if (serverLSSs[i] != -1) // indicates "unassigned"
                validLssList.add(new Integer(serverLSSs[i]));
        }

        /*
         * Construct int[] of the valid LSS numbers
         */
        int validArrLen = validLssList.size();
        int[] validLSSs = new int[validArrLen];
        for (int i = 0; i < validArrLen; i++)
            validLSSs[i] = validLssList.get(i).intValue();

        /*
         * Trace return data
         */
        long timestamp2 = System.currentTimeMillis();
        Logger.exit(this, "getLssConfiguration()", new StringBuffer("[").append(getServerString())
            .append("] Exiting query for LSS configuration; runtime=").append(
                timestamp2 - timestamp1).toString());

        return new LssConfigurationResult(0, validLSSs);
    }
    
    /**
     * No server status monitor is used in the ZOS case.
     *
     * @return  <code>null</code>
     */
    protected ServerStatusMonitor createServerStatusMonitor()
    {
        // No server status monitor is created, so the superclass must accept null here.
        return null;
    }
    protected int getExpectedSize(CCWBuffer ccwBuffer) {
        // only queries (type 2) have an expected result size
        if (ccwBuffer.getCCWType() != FUNCTION_CCW_QUERY) {
            return 0;
        }
        byte[] buf = ccwBuffer.getCCWCommandBuffer();
        // The size is chosen by the byte at index 6 of the CCW buffer. Unknown values, and buffers
        // of 6 bytes or fewer, get the 65532-byte maximum.
        if (buf.length > 6) {
            int byte6 = ByteArrayConverter.convertByteToInt(buf[6]);
            switch (byte6) {
                case 0x0F:
                    return 424;
                case 0x14:
                    return 3584;
                case 0x41:
                    return 256;
                case 0x46:  
                case 0x49:
                case 0x4C:
                case 0x51:
                    return MAX_QUERY_RESULT_SIZE;
                case 0x4A:
                    return 48;
                case 0x4B:
                    return 8;
                case 0x50:
                    return 2232;
                default:
                    return MAX_QUERY_RESULT_SIZE;
            }
        }
        else {
            return MAX_QUERY_RESULT_SIZE;
        }
    }
    
    /**
     * Does nothing in the ZOS case.
     */
    public synchronized void conditionalCommitWrites() throws IOException {
        
    }
    
    /**
     * getZOSID
     * 
     * @return the zosid
     */
    public ZOSID getZOSID(){
        return this.zosid;
    }
    
    /**
     * Method used to close the client before processing is shutdown
     */
    public void closeClient()
    {
        /** Define the name of this method for tracing purposes. */
        final String METHOD = "closeClient";

        // The superclass closes first; then the handler is detached from the connection if that
        // connection still exists.
        super.closeClient();
        
        IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(zosid);
        if (monitor == null) {
            Logger.error(this, METHOD, "conn is null: " + zosid);
            return;
        }
        monitor.removeCluster(this);
    }

    /**
     * Always returns true
     *
     * @param lssNumber ignored in the ZOS case
     *
     * @return true
     */
    protected boolean checkClusterLssOwnership(int lssNumber) {
        // LSS ownership is not checked for z/OS; every LSS is accepted.
        return true;
    }

    private int[] buildInfoPacket(CommandInformation commandInfo, CCWBuffer ccwCommand) {
        // Same packet as sendCCWCommand builds inline. Each call consumes a new z/OS id.
        int[] oldInfoPacket = this.setupCommandInfoPacket(commandInfo, ccwCommand);
        int[] infoPacket = new int[oldInfoPacket.length + 1];
        for(int i = 0; i < oldInfoPacket.length; i++) {
            infoPacket[i] = oldInfoPacket[i];
        }
        infoPacket[infoPacket.length - 1] = this.getExpectedSize(ccwCommand) * 65536;
        // index 1 holds the command id
        infoPacket[1] = this.commandIdToZOSCommandId();
        return infoPacket;
    }

    /**
     * Sends the CCW groups to z/OS synchronously and returns their results.
     */
    public final CCWReturn[] invokeSyncCommand(int functionCode, CCWBuffer[] ccwGroups, String[] boxNames,
        int timeoutValue)
    {
        /**
         * If no ccw buffers were present, create an array of command results of zero length.
         */
        if (ccwGroups == null)
        {
            return new CCWReturn[0];
        }

        /** Define the name of this method for tracing purposes. */
        final String METHOD = "invokeSyncCommand";
        
        int numGroups = ccwGroups.length;
        final String traceString = serverString + "|numGroups=" + numGroups;

        /**
         * Trace entry into this method.
         */
        Logger.entry(this, METHOD, traceString
            + " Command Starting for " + numGroups + " CCW groups");

        /**
         * Get the time the command started in order to trace the runtime characteristics.
         */
        long timeStamp1 = System.currentTimeMillis();

        // Groups and boxNames are read by the same index, so boxNames needs at least as many
        // entries as ccwGroups. A null group gets no command information.
        CommandInformation[] commandInfo = new CommandInformation[numGroups];

        /** Create a streamlined CommandInformation objects for each command */
        for (int i = 0; i < numGroups; i++)
        {
            if (ccwGroups[i] != null)
            {
                commandInfo[i] = new CommandInformation(commandIDGenerator);
            }
        }
        /**
         * Invoke the commands.
         */
        CCWReturn[] theResults = sendSyncCCWCommands(boxNames, commandInfo, ccwGroups, functionCode, timeoutValue);

        /**
         * Trace the results.
         */
        long timeStamp2 = System.currentTimeMillis();
        
        /**
         * Trace exit from this method.
         */
        Logger.exit(this, METHOD, traceString + " Command Completed; runtime="
            + (timeStamp2 - timeStamp1));

        /**
         * Return the results.
         */
        return theResults;
    }
    
    /**
     * Encapsulates the logic for creating the zOS comman buffer and sending it
     * to zOS for processing
     * 
     * @param commandInfo An array of CommandInformation objects which provide the command id for each of the commands to process.
     * @param ccwCommandGroups An array of CCWBuffer objects containing the ccws to process.
     * @param functionCode Function code for processing.
     * @return An array of CCW Return objects which indicate the results of processiong
     */
    private synchronized CCWReturn[] sendSyncCCWCommands(String[] boxNames, CommandInformation[] commandInfo, 
        CCWBuffer[] ccwCommandGroups, int functionCode, int timeoutValue)
    {
        /** Define the name of this method for tracing purposes. */
        final String METHOD = "sendSyncCCWCommands";
        int numGroups = ccwCommandGroups.length;

        StringBuffer logInfo = new StringBuffer("");
        logInfo.append("entry ");
        logInfo.append("useZOS=").append(useZOS).append(",");

        logInfo.append(", plxPresent = ").append(ZOSInitRoutine.isPLXPresent());
        logInfo.append(", functionCode = ").append(functionCode);
        logInfo.append(", number of ccw groups = ").append(numGroups);
        logInfo.append(", timeout = ").append(timeoutValue);

        Logger.debug(this, METHOD, logInfo.toString());

        long timeStamp1 = System.currentTimeMillis();
        int retVal = 0;

        CCWReturn[] theResults = new CCWReturn[numGroups];

        // each entry is a buffer for a CCW group
        List<byte[]> zbCmdGroups = new ArrayList<byte[]>(numGroups);
        int[] cmdGroupBufferLen = new int[numGroups];
        int totalBufferLen = 0;

        ZOSCCWResult[] zosCCWResults = new ZOSCCWResult[numGroups]; 
        StringBuffer traceIDs = new StringBuffer();
        int returnType = 1;
        for (int i = 0; i < numGroups; i++)
        {
            if (Logger.debugEnabled())
            {
                logInfo = new StringBuffer("");
                logInfo.append("Class of CCWBuffer ").append(ccwCommandGroups[i].getClass().getName());
                logInfo.append(", ccw type = ").append(ccwCommandGroups[i].getCCWType());
                logInfo.append(", commandId = ").append(commandInfo[i].getCommandID());
                logInfo.append(", Number CCWS = ").append(ccwCommandGroups[i].getNumberCCWs());
                logInfo.append(", Buffer total size = ").append(ccwCommandGroups[i].getCCWBufferTotalSize());
                logInfo.append(", Buffer actual size = ").append(ccwCommandGroups[i].getCCWBufferActualSize());
                logInfo.append(", LSS Number = ").append(ccwCommandGroups[i].getLSSNumber());
                logInfo.append(", ccw group number = ").append(i);
                Logger.debug(this, METHOD, logInfo.toString());
            }
            int[] infoPacket = this.buildInfoPacket(commandInfo[i],
                ccwCommandGroups[i]);

            traceIDs.append(commandInfo[i].getCommandID() + "  ");
            try
            {
                // Each group is built separately and its length recorded, so results can be split
                // back out after the single send.
                byte[] cmdGroupBuffer = buildZosCCWGroupBuffer(boxNames[i], ccwCommandGroups[i], infoPacket, true);
                cmdGroupBufferLen[i] = cmdGroupBuffer.length; 

                zbCmdGroups.add(cmdGroupBuffer);
                totalBufferLen += cmdGroupBuffer.length;

                // Trace the buffer.
                ByteArrayConverter.traceHexArray(this, cmdGroupBuffer.length, cmdGroupBuffer,
                    "zOS buffer for ccw group " + String.valueOf(i));
            }
            catch (UnsupportedEncodingException e)
            {
                Logger.error(this, METHOD, "Ebcdic character set not supported - deferring to super");
                retVal = 100;
                // An encoding failure stops building. Every group then receives a result built
                // from 100 and is cleaned up.
                break;
            }     
            // a place holder that gets filled in after processing
            zosCCWResults[i] = new ZOSCCWResult(ccwCommandGroups[i].getNumberCCWs(),
                commandInfo[i], ccwCommandGroups[i].getCCWIdentifierBuffer(), infoPacket[1], returnType, this);
        }

        if (retVal != 0)
        {
            for (int i = 0; i < numGroups; i++)
            {
                theResults[i] = ccwCommandGroups[i].buildResultData(retVal);
                cleanupCommandInfo(commandInfo[i].getCommandID());
            }
            Logger.exit(this, METHOD, "failed with return code = " + retVal);
            return theResults;
        }

        byte[] zbHeader = buildZosCCWGroupHdr(numGroups, timeoutValue);

        totalBufferLen += zbHeader.length;

        byte[] zFinalCmdBuffer = new byte[totalBufferLen];
        for (int k = 0; k < zFinalCmdBuffer.length; k++)
        {
            zFinalCmdBuffer[k] = (byte) 0x00;
        }

        int currentindex = 0;

        // copy the header into the buffer
        System.arraycopy(zbHeader, 0, zFinalCmdBuffer, currentindex, zbHeader.length);
        currentindex += zbHeader.length;

        // copy each of the groups into the buffer
        for (byte[] zbCmdGrp : zbCmdGroups)
        {
            System.arraycopy(zbCmdGrp, 0, zFinalCmdBuffer, currentindex, zbCmdGrp.length);
            currentindex += zbCmdGrp.length;
        }

        ByteArrayConverter.traceHexArray(this, zFinalCmdBuffer.length, zFinalCmdBuffer,
            "Final command buffer for zOS: ");

        // Ok, now we should have the buffer for the entire call
        int freezetimeMS = 0;
        try
        {
            if (retVal == 0)
            {
                // The whole request is sent in one call and answered in place in zFinalCmdBuffer.
                // Results are parsed from that buffer whatever this return code is, because each
                // group carries its own per-CCW status.
                int returncode = zosCCWPipeWrapper.sendzOSCommand(functionCode, zFinalCmdBuffer.length,
                    zFinalCmdBuffer);
                
                Logger.info(this, METHOD, "zosCCWPipeWrapper.sendzOSCommand return code = " + returncode);                
                
                // Trace the buffer.
                ByteArrayConverter.traceHexArray(this, zFinalCmdBuffer.length, zFinalCmdBuffer,
                    "zOS buffer with results:  ");

                byte[] freezetime = new byte[2];
                // Bytes 8 and 9 of the header are zero when sent and are read back after the call
                // as the freeze time in milliseconds.
                System.arraycopy(zFinalCmdBuffer, CCW_HDR_FREEZETHAW_TIME, freezetime, 0,
                    freezetime.length);
                freezetimeMS = ByteArrayConverter.buildIntFromTwoBytes(freezetime);

                // Groups are split back out using the lengths recorded before the send. This
                // depends on z/OS writing its results into the same buffer without changing any
                // group's size.
                int offset = zbHeader.length;
                for (int i = 0; i < numGroups; i++)
                {
                    byte[] groupBuffer = new byte[cmdGroupBufferLen[i]];
                    System.arraycopy(zFinalCmdBuffer, offset, groupBuffer, 0, groupBuffer.length);
                    
                    theResults[i] = buildReturnResults(groupBuffer, commandInfo[i], ccwCommandGroups[i], zosCCWResults[i]);
                    
                    offset += cmdGroupBufferLen[i];
                }
            }
        }
        catch (Throwable ex)
        {
            /**
             * Indicate failure
             */
            Logger.exception(this, "sendSyncCCWCommands", ex);
                       
            for (int i = 0; i < numGroups; i++)
            {
                cleanupCommandInfo(commandInfo[i].getCommandID());   
            }

            Logger.error(this, "sendSyncCCWCommands", new StringBuffer("[")
                .append(getServerString()).append("|cmdIDs=").append(traceIDs.toString())
                .append("] Command has failed to send due to an internal error: runtime=")
                .append(System.currentTimeMillis() - timeStamp1).toString());
            Logger.exit(this, "sendCCWCommand", "exit retVal = " + -999);
            retVal = -999;
        }

        if (retVal != 0)
        {
            for (int i = 0; i < numGroups; i++)
            {
                theResults[i] = ccwCommandGroups[i].buildResultData(retVal);
                cleanupCommandInfo(commandInfo[i].getCommandID());
            }
            Logger.exit(this, METHOD, "failed with return code = " + retVal);
            return theResults;
        }

        Logger.info(this, "sendSyncCCWCommands", new StringBuffer("[")
            .append(getServerString()).append("|cmdID=").append(traceIDs.toString()).append(
            "] Command has been sent successfully: runtime=").append(
            System.currentTimeMillis() - timeStamp1).append(", freeze time=").append(freezetimeMS)
            .toString());
        Logger.exit(this, METHOD, "exit");

        return theResults;
    }
    
    private byte[] buildZosCCWGroupBuffer(String deviceBox, CCWBuffer ccwCommand, int[] infoPacket, boolean  includeSense) 
        throws UnsupportedEncodingException
    {

        /** Define the name of this method for tracing purposes. */
        final String METHOD = "buildZosCCWGroupBuffer";

        String encoding = "Cp1047";

        /**
         * Convert the sequence taken from the box name to EBCDIC bytes
         */
        byte[] zbDeviceBox = getSequenceFromBoxName(deviceBox).getBytes(encoding);

        byte[] ccwBytes = ccwCommand.getCCWCommandBuffer();

        int ziAdjDeviceBoxLength = this.adjBuffer((zbDeviceBox.length));

        byte[] zbAdjDeviceBoxLength = ByteArrayConverter.buildByteArrayFromInteger(ziAdjDeviceBoxLength);

        byte[] zbOrigDeviceBoxLength = ByteArrayConverter.buildByteArrayFromInteger(ziAdjDeviceBoxLength);

        byte[] zbInfoPacket = ByteArrayConverter.buildByteArrayFromIntArray(infoPacket);

        int zbInfoLength = zbInfoPacket.length;

        int zbAdjInfoLength = this.adjBuffer(zbInfoLength);

        byte[] zbinfoPakLength = ByteArrayConverter.buildByteArrayFromInteger(zbInfoLength);
        byte[] zbAdjinfoPakLength = ByteArrayConverter.buildByteArrayFromInteger(zbAdjInfoLength);

        int zbccwBufLength = ccwCommand.getCCWIdentifierBuffer().length;

        int zbAdjccwBufLength = this.adjBuffer(zbccwBufLength);
        byte[] zbCCWIdPakLength = ByteArrayConverter.buildByteArrayFromInteger(zbccwBufLength);
        byte[] zbAdjCCWIdPakLength = ByteArrayConverter.buildByteArrayFromInteger(zbAdjccwBufLength);

        int zbCCWLength = ccwBytes.length;

        int zbAdjCCWLength = this.adjBuffer(zbCCWLength);
        byte[] zbAdjCCWPakLength = ByteArrayConverter.buildByteArrayFromInteger(zbAdjCCWLength);

        byte[] zbCCWPakLength = ByteArrayConverter.buildByteArrayFromInteger(zbCCWLength);
        
        // Reserves 32 zeroed sense bytes per CCW after the CCW data, for example 96 bytes for a
        // 3-CCW group. buildReturnResults reads the sense back from this tail, so this size and
        // its 32 * numCCWsInGrp must stay equal.
        int zbSenseLength = ccwCommand.getNumberCCWs() * 32;
        
        byte[] zCmdBuffer = new byte[zbAdjDeviceBoxLength.length + zbOrigDeviceBoxLength.length
            + ziAdjDeviceBoxLength + zbAdjinfoPakLength.length + zbinfoPakLength.length
            + zbAdjInfoLength + zbAdjCCWIdPakLength.length + zbCCWIdPakLength.length
            + zbAdjccwBufLength + zbAdjCCWPakLength.length + zbCCWPakLength.length + zbAdjCCWLength
            + zbSenseLength];

        for (int k = 0; k < zCmdBuffer.length; k++)
        {
            zCmdBuffer[k] = (byte) 0x00;
        }

        int currentindex = 0;

        System.arraycopy(zbAdjDeviceBoxLength, 0, zCmdBuffer, currentindex,
            zbAdjDeviceBoxLength.length);
        currentindex += zbAdjDeviceBoxLength.length;

        System.arraycopy(zbOrigDeviceBoxLength, 0, zCmdBuffer, currentindex,
            zbOrigDeviceBoxLength.length);
        currentindex += zbOrigDeviceBoxLength.length;

        currentindex += (ziAdjDeviceBoxLength - zbDeviceBox.length);
        System.arraycopy(zbDeviceBox, 0, zCmdBuffer, currentindex, zbDeviceBox.length);
        currentindex += zbDeviceBox.length;

        System.arraycopy(zbAdjinfoPakLength, 0, zCmdBuffer, currentindex, zbAdjinfoPakLength.length);

        currentindex += zbAdjinfoPakLength.length;
        System.arraycopy(zbinfoPakLength, 0, zCmdBuffer, currentindex, zbinfoPakLength.length);

        currentindex += zbinfoPakLength.length;
        System.arraycopy(zbInfoPacket, 0, zCmdBuffer, currentindex, zbInfoLength);

        currentindex += zbAdjInfoLength;
        System.arraycopy(zbAdjCCWIdPakLength, 0, zCmdBuffer, currentindex,
            zbAdjCCWIdPakLength.length);

        currentindex += zbAdjCCWIdPakLength.length;
        System.arraycopy(zbCCWIdPakLength, 0, zCmdBuffer, currentindex, zbCCWIdPakLength.length);

        currentindex += zbCCWIdPakLength.length;
        System.arraycopy(ccwCommand.getCCWIdentifierBuffer(), 0, zCmdBuffer, currentindex,
            zbccwBufLength);

        currentindex += zbAdjccwBufLength;
        System.arraycopy(zbAdjCCWPakLength, 0, zCmdBuffer, currentindex, zbAdjCCWPakLength.length);

        currentindex += zbAdjCCWPakLength.length;
        System.arraycopy(zbCCWPakLength, 0, zCmdBuffer, currentindex, zbCCWPakLength.length);

        currentindex += zbCCWPakLength.length;
        System.arraycopy(ccwBytes, 0, zCmdBuffer, currentindex, zbCCWLength);

        return zCmdBuffer;
    }
    
    /**
     * Builds the 16-byte header that precedes all groups of a synchronous request. The offset
     * field tells z/OS that the first group starts right after the header.
     */
    private byte[] buildZosCCWGroupHdr(int numGroups, int timeOutValue)
    {
        byte[] header = new byte[CCW_GROUP_HDR_SIZE];

        // initialize all values tp zero.
        for (int k = 0; k < header.length; k++)
        {
            header[k] = (byte) 0x00;
        }

        byte[] zbNumCCWGroups = ByteArrayConverter.buildByteArrayFromInteger(numGroups);
        byte[] zbTimeOutValue = ByteArrayConverter.buildTwoByteArrayFromInteger(timeOutValue);

        byte[] zbCCWGroupOffset = ByteArrayConverter.buildTwoByteArrayFromInteger(CCW_GROUP_HDR_SIZE);

        int currentindex = 0;

        // If the count array is 4 bytes, the count fills bytes 0-3, the timeout 4-5 and the group
        // offset 6-7, leaving 8-15 zero. Only two bytes are reserved for the timeout and for the
        // offset.
        System.arraycopy(zbNumCCWGroups, 0, header, currentindex, zbNumCCWGroups.length);
        currentindex += zbNumCCWGroups.length;

        System.arraycopy(zbTimeOutValue, 0, header, currentindex, zbTimeOutValue.length);
        currentindex += zbTimeOutValue.length;

        System.arraycopy(zbCCWGroupOffset, 0, header, currentindex, zbCCWGroupOffset.length);

        return header;
    }

    private CCWReturn buildReturnResults(byte[] zBuffer, CommandInformation commandInfo,
        CCWBuffer ccwCmdBuffer, ZOSCCWResult zosCCWResult)
    { 
        /** Define the name of this method for tracing purposes. */
        final String METHOD = "buildReturnResults";

        Logger.entry(this, METHOD, "Class of CCWBuffer " + ccwCmdBuffer.getClass().getName());

        // Trace the buffer
        ByteArrayConverter.traceHexArray(this, zBuffer.length, zBuffer, "ccw group buffer with results: ");

        int offset = 0;

        int numCCWsInGrp = ccwCmdBuffer.getNumberCCWs();

        int ccwResultAreaLength = 4 * numCCWsInGrp;

        // get a copy of the results from zOS
        offset += CCW_CMDID_PAK_CCW_RESULT_OFFSET_BYTES;

        byte[] ccwResults = new byte[ccwResultAreaLength];

        System.arraycopy(zBuffer, offset, ccwResults, 0, ccwResults.length);

        ByteArrayConverter.traceHexArray(this, ccwResults.length, ccwResults,
            "ccw result codes:  ");

        // Read the CCW buffer length that follows the result codes
        offset += ccwResultAreaLength;
        byte[] ccwBufferLen_bytes = new byte[4];
        System.arraycopy(zBuffer, offset, ccwBufferLen_bytes, 0, ccwBufferLen_bytes.length);
        int ccwBufferLength = ByteArrayConverter.getIntegerFromByteArray(ccwBufferLen_bytes);

        // The CCW buffer starts after the 4-byte length field and its partner, 68 + 4n bytes into
        // the group, and the sense data follows it. Example: with 2 CCWs and a length of 40, the
        // codes sit at 60..67, the length at 68..71, the CCW buffer at 76..115 and the sense at
        // 116..179.
        offset = CCW_BUFFER_OFFSET_BYTES + ccwResultAreaLength;
        offset += ccwBufferLength;

        byte[] senseData = new byte[32 * numCCWsInGrp];
        System.arraycopy(zBuffer, offset, senseData, 0, senseData.length);

        ByteArrayConverter.traceHexArray(this, senseData.length, senseData,
            "ccw sense bytes:   ");

        for (int j = 0; j < numCCWsInGrp; j++)
        {
            byte[] thisCCWResult = new byte[4];
            System.arraycopy(ccwResults, (j * 4), thisCCWResult, 0, thisCCWResult.length);
            int commandStatus = ByteArrayConverter.buildIntegerFromByteArray(thisCCWResult);

            byte[] returnInfo = new byte[32];
            System.arraycopy(senseData, (j * 32), returnInfo, 0, returnInfo.length);

            int ccwSequenceNumber = j + 1; // Make ccw sequence number start at 1

            StringBuffer logInfo = new StringBuffer("");
            if (Logger.debugEnabled())
            {
                logInfo.append(", commandID = " + commandInfo.getCommandID());
                logInfo.append(", ccwSequenceNumber = " + ccwSequenceNumber);
                logInfo.append(", commandStatus = " + commandStatus);
                Logger.debug(this, METHOD, logInfo.toString());

                // Trace result code and sense bytes
                ByteArrayConverter.traceHexArray(this, thisCCWResult.length, thisCCWResult,
                    "Result Code: ");
                ByteArrayConverter.traceHexArray(this, returnInfo.length, returnInfo,
                    "Sense Data: ");
            }

            // The low 16 bits are tested first. A value from 901 to 999 is reported as a device
            // problem, with the LSS in bits 16-23. Example: 0x002303A2 gives ucbError 930 and lss
            // 35.
            int ucbError = commandStatus & 0x0000FFFF;

            if (ucbError >= 901 && ucbError <= 999)
            {   // UCB-reported device problem

                // extract lss from result
                int lss = (commandStatus & 0x00FF0000) >> 16;

                Logger.info(this, METHOD, "Device problem: " + ucbError + ", Lss = " + lss);

                // For device problems the sense bytes are replaced by 32 bytes that start with
                // ucbError, so the caller sees that code rather than device sense.
                returnInfo = new byte[32];
                byte[] statusBytes = ByteArrayConverter.buildByteArrayFromInteger(ucbError);
                System.arraycopy(statusBytes, 0, returnInfo, 0, statusBytes.length);
                zosCCWResult.completeSequence(ccwSequenceNumber, ucbError, returnInfo);
            }
            else {
                // A status with the top bit set is negative as an int. It therefore skips this
                // branch and is completed like status 0 below.
                if (commandStatus > 0) {
                    
                    // extract reason and return code
                    int returnCode = (commandStatus & 0xFFFF0000) >> 16;
                    int reasonCode = commandStatus & 0x0000FFFF;
                    
                    Logger.info(this, METHOD, "AOM Error occured.  AOM Return Code = " + returnCode + ", Reason Code = " + reasonCode);  
                    
                    boolean isAllZeros = true;
                    for(int i = 0; i < returnInfo.length; i++) {
                        if (returnInfo[i] != 0) {
                            isAllZeros = false;
                            break;
                        }
                    }
                    
                    // All-zero sense would carry no information, so the raw status is written into
                    // its first bytes instead.
                    if (isAllZeros) {
                        Logger.info(this, METHOD, "Sense data was all zero, setting it to the command status");
                        byte[] statusBytes = ByteArrayConverter.buildByteArrayFromInteger(commandStatus);
                        System.arraycopy(statusBytes, 0, returnInfo, 0, statusBytes.length);
                    }
                    zosCCWResult.completeSequence(ccwSequenceNumber, commandStatus, returnInfo);
                    continue;
                }
                // For commands, as opposed to queries, the sense area is handed on zeroed when the
                // status is not an error.
                if (zosCCWResult.isCommand()) {
                    Arrays.fill(returnInfo, (byte)0);
                }
                zosCCWResult.completeSequence(ccwSequenceNumber, commandStatus, returnInfo);
                
            }            
        }
        
        // The result is built only after completeSequence has run for every CCW. Cleanup runs
        // after that, not before.
        CCWReturn result = ccwCmdBuffer.buildResultData(commandInfo.getReturnCode(), commandInfo
            .getResponseData());

        cleanupCommandInfo(commandInfo.getCommandID());

        Logger.exit(this, METHOD, "result = " + String.valueOf(result.getReturnCode()));
        return result;
    }
    
    private String getSequenceFromBoxName(String boxName)
    {
        // The sequence is the text after the first dot. Example: "ABC.12345" gives "12345" and
        // "a.b.c" gives "b". A name without a dot is used whole.
        String[] parts = boxName.split("[.]");
        if (parts.length > 1)
        {
            return parts[1];
        }
        else 
        {
            return boxName;
        }
    }
}
