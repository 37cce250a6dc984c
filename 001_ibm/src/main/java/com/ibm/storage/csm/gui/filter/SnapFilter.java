/*
 * Filters storage systems and pools for snapshot sessions on XIV-type hardware. setParameters
 * stamps the XIV device type into the shared information table. getStorageDevices lists the
 * systems already in the session, or every XIV system when the query fails or finds none.
 * getSubsystems runs the base query unless the session has both a grouping and copysets, in which
 * case the grouping is offered as the single pool.
 */
package com.ibm.storage.csm.gui.filter;

import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * 
 * Logical Flow of logic:
 * 
 *      if there are copysets and a session grouping, operate on the pool
 *      else
 *          do the standard processing
 *
 */
public class SnapFilter extends Filter {

        @Override
        public void setParameters(Hashtable<String, Object> p) {
                super.setParameters(p);
                // Override specific type sent to server for this type of filtering
                information.put( "devicetype", XIVECConstants.deviceSpecificTypeConstant() );
        }
        
    @Override
    public StorageSystem[] getStorageDevices() {
        String METHOD = "getStorageDevices";
        log.entry(METHOD);
        Session session = (Session) information.get("session");
        StorageSystem[] devices = null;
        
        // Any result type other than INFO counts as a failure and widens the list to every XIV
        // system.
        HWQueryResult hwResult = StorageDeviceHandler.getSystems( session.getSessionName() );
        if ( hwResult.getResultType() != CmdResult.INFO ) {
            log.error(METHOD, "Query for storage devices associated with session returned an error, returning all SVC devices");
            devices = CSMSystem.getHWManager().getAllXIVStorageSystems();
        }
        else if ( hwResult.getElementIDs() != null && hwResult.getElementIDs().length != 0 ) {
           String deviceIDs[] = hwResult.getElementIDs();
           StringBuffer foundDevices = new StringBuffer("Found devices in session: "); //used for logging
           devices = new StorageSystem[ deviceIDs.length ];
           // Element ids keep their query order. getName is called on every resolved entry, so
           // each id must be known to the hardware manager.
           for ( int i=0; i<deviceIDs.length; i++ ) {
               devices[i] = CSMSystem.getHWManager().getStorageSystem( deviceIDs[i] );
               if (i != 0 ) {
                   foundDevices.append(", ");
               }
               foundDevices.append (devices[i].getName());
           }
           log.debug(METHOD, foundDevices.toString() );
        }
        else {
            log.debug(METHOD, "no storage devices are currently in the session, return all devices");
            devices = CSMSystem.getHWManager().getAllXIVStorageSystems();
        }    
        log.exit(METHOD, "returning " + devices.length + " devices", new Object[0]);
        return devices;
    }

    @Override
    public GUIXMLResult getSubsystems(Hashtable<String, Object> params) {
        String METHOD = "getSubsystems";
        log.entry(METHOD);
        log.debug(METHOD, super.paramsToString(params));
                
        Session sess = (Session) params.get("session");
        String poolName = sess.getGrouping();
        String storageSystemId = (String) params.get("H1");
        
        GUIXMLResult result = new GUIXMLResult( "IWNG9998E", null );
        // A session with no grouping, or one without copysets, takes the basic query for the
        // device selected under the current role.
        if ( poolName == null || !sess.hasCopysets() ) {
            //do the base query
            String role=(String)params.get( "role" );
            String storageSystemName=(String)params.get( role );
            log.debug(METHOD, "no pool storageSystemName = " + storageSystemName + "; id = " + storageSystemId);
            result = super.basicQuery( storageSystemName, sess, null );
        }
        else {
            //do the pool query
            log.debug(METHOD, "has copysets and a pool " + poolName + "; system ID = " + storageSystemId);
            // Overwrites "H1" in the caller's table with the pool name, so later readers of params
            // see the pool instead of the system id read above.
            params.put("H1", poolName);
            
            //what we have to set here is the pool name to subsystems
            StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem( storageSystemId );
            // The full pool list is only logged. The result holds just the session's grouping,
            // marked IWNG3000I with the session name as insert.
            String allPools[] = storageSystem.getSubsystems();
            log.debug(METHOD, "all pools = " + Arrays.toString (allPools));
            result = new GUIXMLResult("IWNG3000I", new String[]{sess.getSessionName()});
            result.setXMLData (storageSystem.subsystemsToXML( new String[] { poolName } ));
        }
        log.exit(METHOD);
        return result;
    }

    
    @Override
    public GUIXMLResult getVolumes(String key, ClientProcessor client) {
            // Passes the shared information table instead of caller parameters, so setParameters
            // must have run before this call.
            return getVolumes(information, key, client);
    }
    



}
