package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.filter.Filter;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Every handler takes the same four arguments and returns a String. Queries fill ${data}, and
 * sometimes ${message}, then return Response.xml. Add, update, remove and copier requests return
 * the command identifier or command XML directly.
 */
public class StorageDeviceRequestHandler
        extends AbstractRequestHandler {

    /**
     * getStorageSystemOverview()
     * Returns an overview of the PST copier, the hardware connections
     * and the storage systems
     * 
     * @param parms
     * @param additionalArgs
     * @param client
     * @param inserts
     * @return String
     * @throws Exception
     */
    public String getStorageSystemOverview(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Initialize variables
        String PSTCopierResult = hwManager.getPSTCopierStateAsXML();
        // The connection result is kept as an object because its messages become ${message} below.
        // Only this result feeds the message; messages from the storage system result are not
        // shown.
        GUIXMLResult connectionResult = hwManager.getHWConnectionOverviewAsXML();
        GUIXMLResult storageSystemResult = hwManager.getStorageSystemOverviewAsXML(client.getLocale());

        // Return hw XML
        inserts.put("${data}", 
        		PSTCopierResult +
        		connectionResult.getXMLData() +
                storageSystemResult.getXMLData() +
                hwManager.getPSTCopierModeAsXML()
        );
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, connectionResult));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * ServerDetails()
     * Returns the status of the storage device connections
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of the XML response
     * @throws Exception
     */
    public String ServerDetails(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult connectionResult = hwManager.getHWConnectionOverviewAsXML();

        getHealthOverviewInfo(inserts);
        inserts.put("${data}", connectionResult.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, connectionResult));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * getAvailableStorageSystemTypes()
     * Returns a list of the available storage system types
     * 
     * @param parms the parms object
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of the XML response
     * @throws Exception
     */
    public String getAvailableStorageSystemTypes(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get the available storage system types
        GUIXMLResult storageSystemResult = hwManager.getAvailableStorageSystemTypes();

        // Return hw XML
        inserts.put("${data}", storageSystemResult.getXMLData());
        // Only ${data} is set here; no ${message} is added.
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * getStorageSystemDetails()
     * This method retrieves the details of a single storage system
     * 
     * @param parms the parms object
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of the XML response
     * @throws Exception
     */
    public String getStorageSystemDetails(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Initialize variables
        String storageSystemName = getArg(parms, "storageSystemName");

        // Check validity of input parameters
        if (storageSystemName == null) {
            // The error is written to both logs before the localized error response is returned.
            String message = MessageProvider.getMessage("IWNG5002E", null, client.getLocale());
            log.error("getStorageSystemDetails()", message);
            xmlLog.error("getStorageSystemDetails()", message);
            return getErrorMessage("IWNG5002E", null, client, "getStorageSystemDetails()");
        }

        // The details result is returned without checking it for an error.
        GUIXMLResult result = hwManager.getStorageSystemDetails(storageSystemName);

        // Return hw XML
        inserts.put("${data}", result.getXMLData());
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Returns the URL-decoded value of the named argument, or null if it is missing
     */
    private String decodeArg(Map<String, String[]> parms, String name) throws Exception {
        // URL decoding uses UTF-8, so "%2B" becomes "+" while a bare "+" becomes a space; "a+b"
        // decodes to "a b". A malformed escape such as a lone "%" throws IllegalArgumentException
        // out of the calling handler. Only the add methods decode passwords this way.
        String value = getArg(parms, name);
        return value == null ? null : URLDecoder.decode(value, "UTF-8");
    }

    /**
     * addESSStorageDevice()
     * This method adds a new ESS storage device
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the add job
     * @throws Exception
     */
    public String addESSStorageDevice(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String commandName = getArg(parms, "type");
        // Credentials come from additionalArgs, not from parms. The "type" parm is used only as
        // the insert of the error message.
        Map<String, String[]> addParms = convertAdditionalArgsToMap(additionalArgs);
        String cluster0IP = getArg(addParms, "cluster0IP");
        String cluster1IP = getArg(addParms, "cluster1IP");
        String cluster0Port = getArg(addParms, "cluster0Port");
        String cluster1Port = getArg(addParms, "cluster1Port");
        String cluster0UserName = getArg(addParms, "cluster0UserName");
        String cluster1UserName = getArg(addParms, "cluster1UserName");
        String cluster0Password = decodeArg(addParms, "cluster0Password");
        String cluster1Password = decodeArg(addParms, "cluster1Password");

        // Check paramters
        if (cluster0IP == null || cluster1IP == null || cluster0Port == null || cluster1Port == null || cluster0UserName == null
                || cluster1UserName == null || cluster0Password == null || cluster1Password == null) {
            return getErrorMessage("IWNG5014E", new String[] { commandName }, client, "addESSStorageDevice()");
        }

        // Call HW manager and add ESS
        String commandIdentifier = CSMSystem.getHWManager().addHWConnectionESS(client, cluster0IP, cluster1IP, cluster0Port, cluster1Port,
         cluster0UserName, cluster1UserName, cluster0Password, cluster1Password);
        log.info("addESSStorageDevice()", "Adding ESS, command identifier is " + commandIdentifier);

        // The command identifier is returned as the whole response, not wrapped in Response.xml,
        // and neither password is logged.
        return commandIdentifier;
    }

    /**
     * addHMCDevice()
     * This method adds a new HMC
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the add job
     * @throws Exception
     */
    public String addHMCDevice(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String commandName = getArg(parms, "type");
        Map<String, String[]> addParms = convertAdditionalArgsToMap(additionalArgs);
        String cluster0IP = getArg(addParms, "cluster0IP");
        // cluster1IP is optional for an HMC and is passed through even when null. Only cluster0
        // credentials exist.
        String cluster1IP = getArg(addParms, "cluster1IP");
        String cluster0UserName = getArg(addParms, "cluster0UserName");
        String cluster0Password = decodeArg(addParms, "cluster0Password");

        // Check paramters
        if (cluster0IP == null || cluster0UserName == null || cluster0Password == null) {
            return getErrorMessage("IWNG5014E", new String[] { commandName }, client, "addESSStorageDevice()");
        }

        // Call HW manager and add HMC
        String commandIdentifier = CSMSystem.getHWManager().addHWConnectionHMC(client, cluster0IP, cluster1IP,
         cluster0UserName, cluster0Password);
        log.info("addESSStorageDevice()", "Adding HMC, command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * addSVCStorageDevice()
     * This method adds a new SVC
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the add job
     * @throws Exception
     */
    public String addSVCStorageDevice(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String commandName = getArg(parms, "type");
        Map<String, String[]> addParms = convertAdditionalArgsToMap(additionalArgs);
        String svcIP = getArg(addParms, "svcIP");
        String userName = getArg(addParms, "userName");
        String password = decodeArg(addParms, "password");

        // Check paramters
        if (svcIP == null || userName == null || password == null) {
            return getErrorMessage("IWNG5015E", new String[] { commandName }, client, "addSVCStorageDevice()");
        }

        // Call HW manager and add SVC
        String commandIdentifier = CSMSystem.getHWManager().addHWConnectionSVC(client, svcIP, userName, password);
        log.info("addSVCStorageDevice()", "Adding SVC, command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * addXIVStorageConnection()
     * This method adds a new XIV connection
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the add job
     * @throws Exception
     */
    public String addXIVStorageConnection(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        Map<String, String[]> addParms = convertAdditionalArgsToMap(additionalArgs);
        String ip = getArg(addParms, "ip");
        String userName = getArg(addParms, "userName");
        String password = decodeArg(addParms, "password");

        // Check paramters
        if (ip ==null || userName == null || password == null) {
            return getErrorMessage("IWNG5029E", new String[] {}, client, "addXIVStorageDevice()");
        }

        // Call HW manager and add XIV
        String commandIdentifier = CSMSystem.getHWManager().addHWConnectionXIV(client, ip, userName, password);
        log.info("addXIVStorageConnection()", "Adding XIV, command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * getConnectionDetails()
     * Gets the details for the specified connection
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the connection details
     * @throws Exception
     */
    public String getConnectionDetails(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String connectionName = getArg(parms, "connectionName");

        // Check parameters
        if (connectionName == null) {
            return getErrorMessage("IWNG5002E", null, client, "getConnectionDetails()");
        }

        // Only result type 2 is treated as an error and answered with the result's own message key
        // and inserts.
        GUIXMLResult result = CSMSystem.getHWManager().getConnectionDetails(connectionName, client.getLocale());

        // Result type 2 is an error
        if (result.getResultType() == CmdResult.ERROR) {
            return getErrorMessage(result.getMsgKey(), result.getInserts(), client, "getConnectionDetails");
        }
        // Return results
        inserts.put("${data}", result.getXMLData());
        // For any other result type, the data and its long message are both returned.
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * updateESSDirectConnection()
     * Updates the specified ESS connection object
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the update job
     * @throws Exception
     */
    public String updateESSDirectConnection(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String commandName = getArg(parms, "type");
        Map<String, String[]> addParms = convertAdditionalArgsToMap(additionalArgs);
        String connectionName = getArg(addParms, "connectionName");
        String cluster0IP = getArg(addParms, "cluster0IP");
        String cluster1IP = getArg(addParms, "cluster1IP");
        String cluster0Port = getArg(addParms, "cluster0Port");
        String cluster1Port = getArg(addParms, "cluster1Port");
        String cluster0UserName = getArg(addParms, "cluster0UserName");
        String cluster1UserName = getArg(addParms, "cluster1UserName");
        // Unlike addESSStorageDevice, both passwords here are read without URL decoding. They are
        // also left out of the required-parameter check below, so a null password reaches
        // updateHWConnectionESS as is.
        String cluster0Password =getArg(addParms, "cluster0Password");
        String cluster1Password = getArg(addParms, "cluster1Password");

        // Check parameters
        if (cluster0IP == null || cluster1IP == null || cluster0Port == null || cluster1Port == null || cluster0UserName == null
                || cluster1UserName == null || connectionName == null) {
            return getErrorMessage("IWNG5016E", new String[] { commandName }, client, "modifyESSStorageDevice()");
        }

        // Call HW manager and update ESS
        String commandIdentifier = CSMSystem.getHWManager().updateHWConnectionESS(client, 
         connectionName, cluster0IP, cluster1IP, cluster0Port, cluster1Port,
         cluster0UserName, cluster1UserName, cluster0Password, cluster1Password);
        log.info("modifyESSStorageDevice()", "Modifying ESS, command identifier is " + commandIdentifier);

        return commandIdentifier;

    }

    /**
     * updateHMCConnection()
     * Updates the specified HMC connection object
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the update job
     * @throws Exception
     */
    public String updateHMCConnection(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String commandName = getArg(parms, "type");
        Map<String, String[]> addParms = convertAdditionalArgsToMap(additionalArgs);
        String connectionName = getArg(addParms, "connectionName");
        String cluster0IP = getArg(addParms, "cluster0IP");
        String cluster1IP = getArg(addParms, "cluster1IP");
        String cluster0UserName = getArg(addParms, "cluster0UserName");
        // The password is read without URL decoding and is not required, so it may be null.
        // cluster1IP is optional as well and is passed through even when null.
        String cluster0Password = getArg(addParms, "cluster0Password");

        // Check parameters
        if (cluster0IP == null || cluster0UserName == null || connectionName == null) {
            return getErrorMessage("IWNG5016E", new String[] { commandName }, client, "modifyHMCStorageDevice()");
        }

        // Call HW manager and update HMC
        String commandIdentifier = CSMSystem.getHWManager().updateHWConnectionHMC(client, 
        		connectionName, cluster0IP, cluster1IP,
         cluster0UserName, cluster0Password);
        log.info("addESSStorageDevice()", "Modifying HMC, command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * updateSVCDirectConnection()
     * Updates the specified SVC connection object
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the update job
     * @throws Exception
     */
    public String updateSVCDirectConnection(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String commandName = getArg(parms, "type");
        Map<String, String[]> addParms = convertAdditionalArgsToMap(additionalArgs);
        String svcIP = getArg(addParms, "svcIP");
        String userName = getArg(addParms, "userName");
        // The password is read without URL decoding and may be null; only svcIP, userName and
        // connectionName are checked.
        String password = getArg(addParms, "password");
        // connectionName names the existing connection. updateHWConnectionSVC takes it first and
        // the IP last, after the credentials, which is not the argument order of
        // addHWConnectionSVC.
        String connectionName = getArg(addParms, "connectionName");

        // Check parameters
        if (svcIP == null || userName == null || connectionName == null) {
            return getErrorMessage("IWNG5017E", new String[] { commandName }, client, "modifySVCStorageDevice()");
        }

        // Call HW manager and update SVC
        String commandIdentifier = CSMSystem.getHWManager().updateHWConnectionSVC(client, 
         connectionName, userName, password, svcIP);
        log.info("modifySVCStorageDevice()", "Modifying SVC, command identifier is " + commandIdentifier);
        
        return commandIdentifier;
    }

    /**
     * updateXIVConnection()
     * Updates the specified XIV connection object
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the update job
     * @throws Exception
     */
    public String updateXIVConnection(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        Map<String, String[]> addParms = convertAdditionalArgsToMap(additionalArgs);
        String ip = getArg(addParms, "ip");
        String userName = getArg(addParms, "userName");
        // The password is not URL-decoded, but unlike the SVC and ESS updates it is required by
        // the check below.
        String password = getArg(addParms, "password");
        String connectionName = getArg(addParms, "connectionName");

        // Check parameters
        if (ip == null || userName == null || connectionName == null || password == null) {
            return getErrorMessage("IWNG5029E", new String[] { }, client, "updateXIVDirectConnection()");
        }

        // Call HW manager and update XIV
        String commandIdentifier = CSMSystem.getHWManager().updateHWConnectionXIV(client, 
         connectionName, userName, password, ip);
        log.info("modifyXIVStorageDevice()", "Modifying XIV, command identifier is " + commandIdentifier);
        
        return commandIdentifier;
    }

    /**
     * removeStorageDevice()
     * Removes the hardware connection named by the device parameter
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the removal
     * @throws Exception
     */
    public String removeStorageDevice(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String commandName = getArg(parms, "type");
        // The connection name is read from the "device" parm. removeStorageConnection does the
        // same removal but reads "connectionName".
        String connectionName = getArg(parms, "device");

        // Check parameters
        if (connectionName == null) {
            return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "removeStorageDevice()");
        }
        log.info("removeStorageDevice()", "Removing connection " + connectionName);
        String commandIdentifier = hwManager.removeHWConnectionCommand(client, connectionName).getXMLData();
        return commandIdentifier;
    }

    /**
     * Removes a hardware connection named by the "connectionName" parm. The reply is the XML of
     * the removal command, not a Response.xml page.
     */
    public String removeStorageConnection(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String commandName = getArg(parms, "type");
        String connectionName = getArg(parms, "connectionName");

        // Check parameters
        if (connectionName == null) {
            return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "removeStorageConnection()");
        }
        log.info("removeStorageConnection()", "Removing connection " + connectionName);
        String commandIdentifier = hwManager.removeHWConnectionCommand(client, connectionName).getXMLData();
        return commandIdentifier;
    }

    /**
     * refreshStorageDevice()
     * Refreshes device configuration of the specified storage system
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the refresh
     * @throws Exception
     */
    public String refreshStorageDevice(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String commandName = getArg(parms, "type");
        // Validation happens in two steps. A missing name gives IWNG5013E, and a name with no
        // matching storage system gives IWNG3003E.
        String storageSystemName = getArg(parms, "storageSystemName");

        // Check parameters
        if (storageSystemName == null) {
            return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "refreshStorageDevice()");
        }

        // Obtain the storage system reference
        StorageSystem storageSystem = hwManager.getStorageSystem(storageSystemName);

        // Check storage system reference
        if (storageSystem == null) {
            return getErrorMessage("IWNG3003E", new String[] { }, client, "refreshStorageDevice()");
        }
        
        log.info("refreshStorageDevice()", "Refreshing device configuration for " + storageSystemName);
        String commandIdentifier = hwManager.refreshDeviceConfiguration(client, storageSystem);
        return commandIdentifier;
    }

    /**
     * reconnectStorageDevice()
     * Contacts the specified storage system again by refreshing its device configuration
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the refresh
     * @throws Exception
     */
    public String reconnectStorageDevice(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");
        String storageSystemName = getArg(parms, "storageSystemName");
        if (storageSystemName == null) {
            return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "reconnectStorageDevice()");
        }
        StorageSystem storageSystem = hwManager.getStorageSystem(storageSystemName);
        if (storageSystem == null) {
            return getErrorMessage("IWNG3003E", new String[] { }, client, "reconnectStorageDevice()");
        }
        log.info("reconnectStorageDevice()", "Reconnecting " + storageSystemName);
        return hwManager.refreshDeviceConfiguration(client, storageSystem);
    }

    /**
     * createPEPackage()
     * Creates the PE Package for the specified storage system
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the package creation
     * @throws Exception
     */
    public String createPEPackage(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String commandName = getArg(parms, "type");
        String storageSystemName = getArg(parms, "storageSystemName");
        // packageType is not validated and may be passed as null.
        String packageType = getArg(parms, "packageType");

        // Check parameters
        if (storageSystemName == null) {
            return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "createPEPackage()");
        }

        // Obtain the storage system reference
        StorageSystem storageSystem = hwManager.getStorageSystem(storageSystemName);

        // Check storage system reference
        if (storageSystem == null) {
            return getErrorMessage("IWNG3003E", new String[] { }, client, "createPEPackage()");
        }
        
        log.info("createPEPackage()", "Creating PE Package for " + storageSystemName);
        String commandIdentifier = hwManager.createPEPackage(client, storageSystem, packageType);
        return commandIdentifier;
    }
    
    /**
     * removeStorageSystem()
     * Removes the specified storage system
     * 
     * @param parms the parms object
     * @param additionalArgs
     * @param client the remote client object
     * @param inserts the map of HTTP inserts (return)
     * @return a String of XML representing the removal
     * @throws Exception
     */
    public String removeStorageSystem(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String commandName = getArg(parms, "type");
        String storageSystemName = getArg(parms, "storageSystemName");

        // Check parameters
        if (storageSystemName == null) {
            return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "removeStorageSystem()");
        }

        // Obtain the storage system reference
        StorageSystem storageSystem = hwManager.getStorageSystem(storageSystemName);

        // Check storage system reference
        if (storageSystem == null) {
            return getErrorMessage("IWNG3003E", new String[] { }, client, "removeStorageSystem()");
        }
        
        log.info("removeStorageSystem()", "Removinging storage system " + storageSystemName);
        String commandIdentifier = hwManager.removeStorageSystem(client, storageSystem);
        return commandIdentifier;
    }

    /**
     * getAllStorageSystems()
     * Returns a list of all of the storage systems in 
     * the directory
     * 
     * @param parms
     * @param additionalArgs
     * @param client
     * @param inserts
     * @return
     * @throws Exception
     */
    public String getAllStorageSystems(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get underlying storage system list
        String deviceList = CSMSystem.getHWManager().getAllStorageSystemsAsXML();
        inserts.put("${data}", deviceList);
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * getVolumes()
     * This method retrieves all of the volumes which
     * are associated with the specified storage system or LSS.
     * 
     * @param parms
     * @param additionalArgs
     * @param client
     * @param inserts
     * @return
     * @throws Exception
     */
    public String getVolumes(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String METHOD = "getVolumes"; //$NON-NLS-1$
        // Get paramters
        String storageSystemName = getArg(parms, "storageSystemName"); //$NON-NLS-1$
        String lssName = getArg(parms, "lss"); //$NON-NLS-1$
        String key = getArg(parms, "tableKey"); //$NON-NLS-1$
        String start = getArg(parms, "start");
        String stop = getArg(parms, "stop");
        String sortDir = getArg(parms, "sortDirection");
        String primSort = getArg(parms, "primarySort");
        String secSort = getArg(parms, "secondarySort");
        
        // Paging and sorting defaults apply only when a parameter is absent. An empty or
        // non-numeric value such as "", "abc" or " 5" is not replaced; it fails Integer.valueOf
        // and is answered with IWNG6015E below.
        if (start == null) {
            start = "0";
        }
        if (stop == null) {
            stop = "99";
        }
        if (sortDir == null) {
            sortDir = "1";
        }
        if (primSort == null) {
            primSort = "0";
        }
        if (secSort == null) {
            secSort = "0";
        }
        
        GUIXMLResult result = null;
        try {
            // Get the HardwareManager
            if (lssName == null) {
                // Without an lss argument the storage system name is passed with the flag false.
                // storageSystemName is not checked, so a null name reaches getAllVolumes.
                result = CSMSystem.getHWManager().getAllVolumes(storageSystemName, false, key, client,
                		Integer.valueOf(start).intValue(),
                		Integer.valueOf(stop).intValue(),
                		Integer.valueOf(sortDir).intValue(),
                		Integer.valueOf(primSort).intValue(),
                		Integer.valueOf(secSort).intValue());
            }
            else {
                // With an lss argument the LSS name replaces the storage system name and the flag
                // is true; storageSystemName is then ignored.
                result = CSMSystem.getHWManager().getAllVolumes(lssName, true, key, client,
                		Integer.valueOf(start).intValue(),
                		Integer.valueOf(stop).intValue(),
                		Integer.valueOf(sortDir).intValue(),
                		Integer.valueOf(primSort).intValue(),
                		Integer.valueOf(secSort).intValue());
            }
        }
        catch (NumberFormatException nfe) {
            // Only a bad integer is turned into a GUI error here. Any other exception from
            // getAllVolumes propagates, so result is never null when the code below runs.
            log.error(METHOD, nfe.toString());
            return getErrorMessage("IWNG6015E", new String[] {/*bad integer, no parms*/}, client, METHOD);
        }
        inserts.put("${data}", result.getXMLData()); //$NON-NLS-1$
        return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$
    }
    
    
    /**
     * getSSList()
     * Obtain a list of storage subsystems, either by filter
     * or by device type (ESS, SVC or All).
     * 
     * @param parms the parms from the HTTP request
     * @param additionalArgs
     * @param client the ClientProcessor for this request
     * @param inserts the inserts map
     * @return String of Subsystems represented as XML
     * @throws Exception
     */
    public String getSSList(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String METHOD = "getSSList"; //$NON-NLS-1$
        // Get parms
        String deviceType = getArg(parms, "deviceType"); //$NON-NLS-1$
      String deviceList = null;

      // Check if this is a filter request
      if (deviceType == null) {
            // filter request
          Hashtable<String, Object> parameters = new Hashtable<String, Object>();
          // A null deviceType means a filter request, and the filter arguments are taken from
          // parms. deviceType values are compared in this order: ESS, then SVC types as decided by
          // SVCUtils, then All. Any other value is rejected with IWNG5024E naming it.
          getFilterArgs(parameters, parms);
          GUIXMLResult result = system.getStorageSubsystems(parameters);
          // Errors from the subsystem query become a GUI error message. The by-type branches below
          // return their XML without an error check.
          if (result.isError()) {
              return getErrorMessage(result.getMsgKey(), result.getInserts(), client, "getSSList"); //$NON-NLS-1$
          }
          deviceList = result.getXMLData();
      }
      else {
          // Determine what type of device we're looking for
          if (deviceType.equalsIgnoreCase("ESS")) { //$NON-NLS-1$
              // The ESS match ignores case, so "ess" and "Ess" are accepted.
              deviceList = CSMSystem.getHWManager().getAllESSDSStorageSystemsAsXML();
          }
          else if (SVCUtils.isSVCDeviceType(deviceType)) {
              deviceList = CSMSystem.getHWManager().getAllSVCStorageSystemsAsXML();
          }
          else if (deviceType.equalsIgnoreCase("All")) { //$NON-NLS-1$
              deviceList = CSMSystem.getHWManager().getAllStorageSystemsAsXML();
          }
          else {
              return getErrorMessage("IWNG5024E", new String[] { deviceType },
                      client, METHOD);
          }
      }

      // Return storage list
      inserts.put("${data}", deviceList);
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Lists the subsystems compatible with a session, taken from the filter arguments, headed by a
     * parent element naming the storage system for the requested role.
     */
    public String getLSSList(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String METHOD = "getLSSList";
        Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        getFilterArgs(parameters, parms);
        String sessionName = (String) parameters.get("session"); //$NON-NLS-1$
        Session session = system.getSession(sessionName);
        if (session == null) {
            return getErrorMessage("IWNG3001E", new String[] {sessionName}, client, METHOD);
        }
        String role = (String) parameters.get("role"); //$NON-NLS-1$
        // The "role" filter argument names the key under which the storage system name is stored.
        // For example, role "H1" makes the name the value of the "H1" filter argument. role must
        // be present, because Hashtable.get(null) throws NullPointerException. If the role's entry
        // is absent, the parent element contains the text null.
        String storageSystemName = (String) parameters.get(role);

        // Only the session is validated. The compatible subsystems are returned without an error
        // check.
        GUIXMLResult result = session.getCompatibleSubsystems(parameters);
        
        String parentStorageSystem = XMLUtils.createOpenTag("parent") //$NON-NLS-1$
                + storageSystemName
                + XMLUtils.createCloseTag("parent"); //$NON-NLS-1$
        
        // The parent element comes before the LSS list inside ${data}.
        String lssList = result.getXMLData();
        inserts.put("${data}", parentStorageSystem + lssList);
        return xformat.getFormattedXML("Response.xml",inserts);        
    }
    
    
    /**
    * getLSSList2()
    * This method returns the list of LSSs for the specified device
    * 
    * @param parms the parms object
    * @param client the remote client object
    * @param additionalArgs
    * @param inserts the map of HTTP inserts (return)
    * @return a String of the XML response
    * @throws Exception
 */
   public String getLSSList2(Map<String, String[]> parms, String additionalArgs,
        ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
    // Initialize variables
    String deviceName = getArg(parms, "device"); //$NON-NLS-1$

    // Check parameters
    if (deviceName == null) {
           return getErrorMessage("IWNG5002E", null, client, "getLSSList2()"); //$NON-NLS-1$
    }
    // A device that names no known storage system is answered with IWNG3003E.
    StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(deviceName);
    if (storageSystem == null) {
           return getErrorMessage("IWNG3003E", new String[] { }, client, "getLSSList2()"); //$NON-NLS-1$
    }
    String lssList = storageSystem.getSubsystemsAsXML(Filter.LSS_TO_RETURN.ALL);
    inserts.put("${data}", lssList);  //$NON-NLS-1$
    return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$
   }
   
    /**
     * Lists volumes from the filter arguments, headed by a parent element naming the storage
     * system for the requested role.
     */
    public String getVolumeList(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String METHOD = "getVolumeList";
        Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        getFilterArgs(parameters, parms);
        String key = getArg(parms, "tableKey");

        // Debug information start
        Object[] entries = parameters.entrySet().toArray(new Object[parameters.size()]);
        StringBuffer debugtext = new StringBuffer();
        debugtext.append("Params: { ");
        for (int i=0; i < entries.length; i++){
            if (i != 0)
                debugtext.append(", ");
            debugtext.append(entries[i]);
        }
        debugtext.append(" }");
        // This is logged before the client is added under "user", so the client object never
        // appears in the debug text. The text is built even when debug logging is off. Example
        // output: "Params: { session=S1, role=H1 }".
        log.debug("getVolumeList()", debugtext.toString());
        // Debug informaion end
        
        // Add the requesting client to the parameters
        parameters.put("user", client);

        // getVolumesForSubsystem receives the client twice: in the parameters under "user" and as
        // an argument.
        GUIXMLResult result = system.getVolumesForSubsystem(parameters, key, client);
        if (result.isError()) {
            return getErrorMessage(result.getMsgKey(), result.getInserts(), client, "getVolumeList");
        }
        String volList = result.getXMLData();
        
        //Set the parent value
        String role = (String) parameters.get("role");
        // Same lookup as getLSSList: the role value is itself the key of the parent name. A
        // missing role throws, and a missing entry makes the parent text null.
        String parent = (String)parameters.get(role);
        String parentXML = XMLUtils.createOpenTag("parent")
                + parent
                + XMLUtils.createCloseTag("parent");
        
        inserts.put("${data}", parentXML + volList);
        return xformat.getFormattedXML("Response.xml",inserts);        
    }

    /**
     * getVolumesInLSS()
     * Returns a list of volumes in an LSS
     * 
     * @param parms
     * @param additionalArgs
     * @param client
     * @param inserts
     * @return
     * @throws Exception
     */
    public String getVolumesInLSS(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // lss is not checked, so a null value is passed to getVolumesInLSS.
        String lssID = getArg(parms, "lss"); //$NON-NLS-1$
        String volList = system.getVolumesInLSS(lssID, client.getLocale());
        // Return volume list
        inserts.put("${data}", volList); //$NON-NLS-1$
        return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$
    }
    
    /**
     * Matches the volumes whose IDs are the values in additionalArgs against the filter in the
     * "filter" parm.
     */
    public String matchVolumesWithFilter(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parameters
        String filter = getArg(parms, "filter");

        // Parse out the element ID's from the array
        String[] params = additionalArgs.split("&");
        ArrayList<String> elementList = new ArrayList<String>();
        for (int i = 0; i < params.length; i++) {
            String[] parts = params[i].split("=", 2);
            if (parts != null && parts.length >= 2) {
                elementList.add(parts[1]);
            }
        }
        String[] elementIDs = new String[elementList.size()];
        for (int i = 0; i < elementList.size(); i++) {
            elementIDs[i] = elementList.get(i).toString();
        }
        
        // Call System manager and match the volumes with the filter
        String key = getArg(parms, "tableKey");
        // The response is the XML of the match command, not a Response.xml page.
        String commandIdentifier = system.matchVolumesWithFilter(client, elementIDs, filter, key).getXMLData();
        log.info("matchVolumesWithFilter()", "Matching copy sets with filter, command identifier is " + commandIdentifier);
        
        return commandIdentifier;
    }
   
    /**
     * protectVolumes()
     * Protects the volumes identified by the table key
     * 
     * @param parms the parms
     * @param client the remote client object
     * @param inserts the inserts which will be put into the response file
     * @return the String of XML representing the task ID which was kicked off
     * @throws Exception 
     */
    public String protectVolumes(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception { 
        // tableKey is not checked and may be null.
        String tableKey = getArg(parms, "tableKey");
        
        // Call System manager and protect the volumes
       String commandIdentifier = system.protectVolumes(client, tableKey).getXMLData();
        log.info("protectVolumes()", "Protecting volumes, command identifier is " + commandIdentifier);
       return commandIdentifier;
    }

    /**
     * getSessionSSList()
     * Obtain a list of storage systems available for this session
     * @param parms the parms from the HTTP request
     * @param client the ClientProcessor for this request
     * @param inserts the inserts map
     * @return String of Subsystems represented as XML
     * @throws Exception
     */
    public String getSessionSSList(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        // Get parms
        String sessionName = getArg(parms, "session"); //$NON-NLS-1$
        // Only the session is required; the role is fixed to H1 in the call below.
        if (sessionName == null) {
            return getErrorMessage("IWNG5003E", null,
                    client, "getSessionSSList()"); //$NON-NLS-1$
        }
        // Get the storage systems of the session for role H1
        GUIXMLResult result = CSMSystem.getHWManager().getStorageSystemsBySessionAndRoleAsXML(sessionName, "H1"); //$NON-NLS-1$
        // Return compatible storage list
        inserts.put("${data}", result.getXMLData()); //$NON-NLS-1$
        // The result's long message goes into ${message} next to the data.
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result)); //$NON-NLS-1$
        return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$
    }
    
    /**
     * getSessionLSSList()
     * Obtain a list of LSSs available for this session for a given storage system
     * @param parms the parms from the HTTP request
     * @param client the ClientProcessor for this request
     * @param inserts the inserts map
     * @return String of Subsystems represented as XML
     * @throws Exception
     */
    public String getSessionLSSList(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Initialize variables
        String sessionName = getArg(parms, "session");  //$NON-NLS-1$
        if (sessionName == null) {
            return getErrorMessage("IWNG5003E", null,
                    client, "getSessionLSSList()");  //$NON-NLS-1$
        }
        // The session is checked before the device, so a request missing both gets IWNG5003E.
        String deviceName = getArg(parms, "device"); //$NON-NLS-1$
        if (deviceName == null) {
            return getErrorMessage("IWNG5002E", null,
                    client, "getSessionLSSList()"); //$NON-NLS-1$
        }
        // Get LSSes available to this session for the specified storage system
        StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(deviceName);
        if (storageSystem == null) {
            return getErrorMessage("IWNG3003E", new String[] { }, client, "getSessionLSSList()"); //$NON-NLS-1$
        }
        String lssList = storageSystem.getSubsystemsAsXML(sessionName);
        inserts.put("${data}", lssList);  //$NON-NLS-1$
        return xformat.getFormattedXML("Response.xml", inserts);  //$NON-NLS-1$
    }
    
    /**
     * getSessionVolumeList()
     * Obtain a list of volumes available for this session
     * @param parms the parms from the HTTP request
     * @param client the ClientProcessor for this request
     * @param inserts the inserts map
     * @return String of volumes represented as XML
     * @throws Exception
     */
    public String getSessionVolumeList(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Get parms
        String sessionName = getArg(parms, "session"); //$NON-NLS-1$
        if (sessionName == null) {
            return getErrorMessage("IWNG5003E", null,
                    client, "getSessionVolumeList()"); //$NON-NLS-1$
        }
        String deviceName = getArg(parms, "device"); //$NON-NLS-1$
        String LSSName = getArg(parms, "lss"); //$NON-NLS-1$
        if (deviceName == null || LSSName == null) {
            return getErrorMessage("IWNG5002E", null,
                    client, "getSessionVolumeList()"); //$NON-NLS-1$
        }
        String volList = system.getVolumesForSubsystem(deviceName, LSSName, sessionName, client.getLocale());
        // Return volume list
        inserts.put("${data}", volList); //$NON-NLS-1$
        return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$
    }

   /**
     * getVolumeDetail()
     * Obtain information about one volume
     * @param parms the parms from the HTTP request
     * @param client the ClientProcessor for this request
     * @param inserts the inserts map
     * @return String with the volume information
     * @throws Exception
     */
    public String getVolumeDetail(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        //Initialize the necesary variables
        String volumeName = getArg(parms, "volume"); //$NON-NLS-1$
        String single = getArg(parms, "single"); //$NON-NLS-1$
        // parseBoolean is true only for "true" in any case. A null, "yes" or "1" gives false.
        boolean isSingle = Boolean.parseBoolean(single);
        
        //Check validity of parameter
        if (volumeName == null) {
            String message = MessageProvider.getMessage("IWNG5021E", null, client.getLocale()); //$NON-NLS-1$
            log.error("getPage()", message); //$NON-NLS-1$
            xmlLog.error("runCommand()", message); //$NON-NLS-1$
            return getErrorMessage("IWNG5021E", null, client, "getVolumeDetail()"); //$NON-NLS-1$
        }
        // Retrieve the volume information
       String commandIdentifier = system.getVolumeInfo(volumeName, isSingle, client);
        
       return commandIdentifier;
    }
   
    /**
     * getLocations()
     * This method gets the list of all locations and, if a session
     * is given, the dynamic image of that session
     * 
     * @param parms
     * @param additionalArgs
     * @param client
     * @param inserts
     * @return
     */
    public String getLocations(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        StringBuffer xml = new StringBuffer();
        xml.append(CSMSystem.getHWManager().getAllLocationsAsXML());
        if (sessionName != null) {
            // The session image is appended after the locations. An unknown session name is not
            // checked here.
            xml.append(system.getDynamicSessionImage(sessionName).getXMLData());
        }
        inserts.put("${data}", xml.toString());
        return XMLFormatter.getInstance().getFormattedXML("Response.xml", inserts);
    }

    /**
     * modifyLocation()
     * Sets the location of the specified device
     * @param parms the parms from the HTTP request
     * @param client the ClientProcessor for this request
     * @param inserts the inserts map
     * @return String result of setting the location
     * @throws Exception
     */
    public String modifyLocation(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        //Initialize the necesary variables
        String deviceName = getArg(parms, "device"); //$NON-NLS-1$
        // The device is checked first, so a request missing both values reports IWNG5002E.
        String location = getArg(parms, "location"); //$NON-NLS-1$
        
        //Check validity of parameters
        if (deviceName == null) {
            String message = MessageProvider.getMessage("IWNG5002E", null, client.getLocale()); //$NON-NLS-1$
            log.error("getPage()", message); //$NON-NLS-1$
            xmlLog.error("runCommand()", message); //$NON-NLS-1$
            return getErrorMessage("IWNG5002E", null, client, "modifyLocation()"); //$NON-NLS-1$
        }
        if (location == null) {
            String message = MessageProvider.getMessage("IWNG5029E", null, client.getLocale()); //$NON-NLS-1$
            log.error("getPage()", message); //$NON-NLS-1$
            xmlLog.error("runCommand()", message); //$NON-NLS-1$
            return getErrorMessage("IWNG5029E", null, client, "modifyLocation()"); //$NON-NLS-1$
        }
        // Set the location of the device
       return CSMSystem.getHWManager().setLocation(client, deviceName, location);
    }

    /**
     * Both the device and the connectionName are required. The reply is the command identifier
     * from the hardware manager.
     */
    public String removeZOSStorageSystem(Map<String, String[]> parms, String additionalArgs,
        ClientProcessor client, Hashtable<String, String> inserts) throws Exception {

       //Initialize the necesary variables
       String deviceName = getArg(parms, "device"); //$NON-NLS-1$
       String connectionName = getArg(parms, "connectionName");
       
       //Check validity of parameter
       if (deviceName == null || connectionName == null) {
           String message = MessageProvider.getMessage("IWNG5002E", null, client.getLocale());  //$NON-NLS-1$
           log.error("getPage()", message); //$NON-NLS-1$
           xmlLog.error("runCommand()", message); //$NON-NLS-1$
           return getErrorMessage("IWNG5002E", null, client, "removeZOSStorageSystem()"); //$NON-NLS-1$
       }
       // Remove the z/OS storage system
      String commandIdentifier = CSMSystem.getHWManager().removeZOSStorageSystem(
           client, deviceName, connectionName);
       
      return commandIdentifier;
    }

    /**
     * Starts a query for z/OS candidate storage systems. The request takes no parameters, and the
     * reply is the command identifier.
     */
    public String getZOSCandidates(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
       
      String commandIdentifier = CSMSystem.getHWManager().queryZOSCandidateStorageSystems(client);
         
      return commandIdentifier;
    }

    /**
     * Adds the z/OS candidate storage systems listed in additionalArgs.
     */
    public String addZOSCandidates(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
      // The z/OS candidates arrive as one string in additionalArgs, separated by "#". For example,
      // "A#B#C" gives three names and "A#B#" gives two, because split drops trailing empty
      // entries. An empty string still gives one empty name, and a null additionalArgs throws
      // before the hardware manager is called.
      String[] storageSystems = additionalArgs.split("#"); //$NON-NLS-1$
      String commandIdentifier = CSMSystem.getHWManager().addZOSCandidateStorageSystems(
           client, storageSystems);
      return commandIdentifier;
    }
    
  public String enablePSTCopier(Map<String, String[]> parms, String additionalArgs,
          ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
    // mode is passed unchecked and may be null.
    String mode = getArg(parms, "mode");
    String commandIdentifier = CSMSystem.getHWManager().enablePSTCopier(client, mode);
    return commandIdentifier;
  }

  /**
   * Disables the PST copier. The request takes no parameters.
   */
  public String disablePSTCopier(Map<String, String[]> parms, String additionalArgs,
          ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
    String commandIdentifier = CSMSystem.getHWManager().disablePSTCopier(client);
    return commandIdentifier;
  }

  /**
   * Adds the comma-separated device IDs in the "ids" parm to the PST copier.
   */
  public String addSystemToPSTCopier(Map<String, String[]> parms, String additionalArgs,
          ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
      String deviceIDs = getArg(parms, "ids");    //$NON-NLS-1$    
      // ids must be present, because a null value throws on split. Entries are not trimmed, so "1,
      // 2" yields "1" and " 2".
      String[] deviceIDList = deviceIDs.split(","); //$NON-NLS-1$       
      log.debug("getPage()", "Adding the following device IDs to PST Copier: " + deviceIDs); //$NON-NLS-1$        
      String commandIdentifier = CSMSystem.getHWManager().addSystemToPSTCopier(client, deviceIDList);
      return commandIdentifier;
  }

  /**
   * Removes a storage system from the PST copier after confirming it exists.
   */
  public String removeSystemFromPSTCopier(Map<String, String[]> parms, String additionalArgs,
          ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
    // Get parameters
    String commandName = getArg(parms, "type");
    String storageSystemName = getArg(parms, "storageSystemName");

    // Check parameters
    if (storageSystemName == null) {
        return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "removeSystemFromPSTCopier()");
    }

    // Obtain the storage system reference
    StorageSystem storageSystem = hwManager.getStorageSystem(storageSystemName);

    // Check storage system reference
    if (storageSystem == null) {
        return getErrorMessage("IWNG3003E", new String[] { }, client, "removeSystemFromPSTCopier()");
    }
    
    log.info("removeSystemFromPSTCopier()", "Removing storage system " + storageSystemName + " from PST copier");
    // The StorageSystem lookup only validates the name; the copier receives the name, not the
    // object.
    String commandIdentifier = CSMSystem.getHWManager().removeSystemFromPSTCopier(client, storageSystemName);
    return commandIdentifier;
  }

  /**
   * Returns the advanced settings of one storage system; storageSystemName is required.
   */
  public String getStorageAdvancedSettings(Map<String, String[]> parms, String additionalArgs,
      ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
      // Get parms
      String storageSystemName = getArg(parms, "storageSystemName"); //$NON-NLS-1$

      if (storageSystemName == null) {
          String message =  MessageProvider.getMessage("IWNG5002E", null, client.getLocale()); //$NON-NLS-1$
          log.error("getStorageAdvancedSettings()", message); //$NON-NLS-1$
          xmlLog.error("runCommand()", message); //$NON-NLS-1$
          return getErrorMessage("IWNG5002E", null, client, "getStorageAdvancedSettings()"); //$NON-NLS-1$
      }
      
      // The result is returned without an error check, and its message is not added to ${message}.
      GUIXMLResult result = hwManager.getStorageAdvancedSetting(client, storageSystemName);

      // Return storage XML data
      inserts.put("${data}", result.getXMLData()); //$NON-NLS-1$
      return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$
  }
   
}
