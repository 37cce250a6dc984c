/*
 * Narrows the storage systems and I/O groups offered for a Metro Mirror role on SVC-style
 * hardware, using the sequence details stored under "sequence_info". getStorageDevices picks
 * cluster ids from the first MMSVCSequenceSpecifics, based on whether the role is H1 and on the
 * driver type, and resolves them through the hardware manager. getSubsystems works out which I/O
 * groups the current role may pick, given the device already chosen for the previous role, and for
 * intracluster pairs it rejects reusing a bare I/O group picked earlier. Both methods read the
 * information table that setParameters fills, so setParameters must run first. Where no rule
 * applies, they fall back to MMFilter.
 */
package com.ibm.storage.csm.gui.filter;

import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.MMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;
import java.util.Hashtable;

public class SVCMMFilter extends MMFilter {

    @Override
    public void setParameters(Hashtable<String, Object> p) {
        // The parent setup runs first, so the device type written next replaces any value the
        // parent stored under "devicetype".
        super.setParameters(p);
        information.put("devicetype", SVCECConstants.deviceSpecificTypeConstant());
    }
    
    @Override
    public StorageSystem[] getStorageDevices() {
        // Only the first MMSVCSequenceSpecifics in "sequence_info" is used, and GM specifics are
        // ignored here, unlike in getSubsystems. H1 uses the source clusters. Any other role uses
        // the target clusters for intercluster and the source clusters for intracluster, since
        // both ends sit on one cluster. No specifics, an empty cluster list or an unknown type
        // falls back to MMFilter.
        log.entry("getStorageDevices()");
        // The role must be non-null whenever a MMSVCSequenceSpecifics is found, because it is
        // compared below without a null check.
        String currentRole = (String) information.get( "role" ); //host1, host2, etc..
        
        SequenceSpecifics[] specs = (SequenceSpecifics[]) information.get("sequence_info");
        StorageSystem[] devices = null;
        MMSVCSequenceSpecifics sequenceSpecifics = null;
        // A null array is treated like an empty one, and the loop stops at the first matching
        // entry, so any later specifics are ignored.
        for ( int i=0; specs != null && i<specs.length; i++ ) {
            if ( specs[i] instanceof MMSVCSequenceSpecifics ) {
                sequenceSpecifics = (MMSVCSequenceSpecifics) specs[i];
                break;
            }
        }
        if ( sequenceSpecifics == null ) {
            log.debug( "getStorageDevices(Hashtable)", "No MMSVCSequenceSpecifics found - deferring to parent." );
            devices = super.getStorageDevices();
        }
        else {
            // The comparison ignores case, so "h1" also counts as the source role; every other
            // role value is handled as the target side.
            if ( currentRole.equalsIgnoreCase( "H1" ) ) {
                log.debug( "getStorageDevices(Hashtable)", "Looking at the HOST1 role." );
                String[] h1Clusters = sequenceSpecifics.getClusters();
                if ( h1Clusters != null && h1Clusters.length != 0 ) {
                    devices = getStorageDeviceInfoForClusters( h1Clusters );
                }
                else {
                    log.debug( "getStorageDevices(Hashtable)", "Did not find any HOST1 clusters.  Deferring to parent." );
                    devices = super.getStorageDevices();
                }
            }
            else {
                log.debug( "getStorageDevices(Hashtable)", "Looking at the HOST2 role." );
                // Find out what type of query we are dealing with (1 = intercluster, 2 = intracluster).
                if ( sequenceSpecifics.getType() == MMSVCSequenceSpecifics.INTERCLUSTER ) {
                    log.debug( "getStorageDevices(Hashtable)", "Found an INTERCLUSTER driver." );
                    String[] h2Clusters = sequenceSpecifics.getTgtClusters();
                    if ( h2Clusters != null && h2Clusters.length != 0 ) {
                        devices = getStorageDeviceInfoForClusters( h2Clusters );
                    }
                    else {
                        log.debug( "getStorageDevices(Hashtable)", "Did not find any HOST2 clusters defined.  Deferring to parent.");
                        devices = super.getStorageDevices();
                    }
                }
                else if ( sequenceSpecifics.getType() == MMSVCSequenceSpecifics.INTRACLUSTER ) {
                    log.debug( "getStorageDevices(Hashtable)", "Found an INTRACLUSTER driver." );
                    // When matching to HOST1/A, HOST2/B - all from a single cluster, use the HOST1 cluster info for the storage device info.
                    String[] h1Clusters = sequenceSpecifics.getClusters(); 
                    if ( h1Clusters != null && h1Clusters.length != 0 ) {
                        devices = getStorageDeviceInfoForClusters( h1Clusters );
                    }
                    else {
                        log.debug( "getStorageDevices(Hashtable)", "Did not find any HOST1 clusters defined.  Deferring to parent.");
                        devices = super.getStorageDevices();
                    }
                }
                else {
                    log.warn( "getStorageDevices(Hashtable)", "Unknown driver type found in the MMSVCSequenceSpecifics object: " + sequenceSpecifics.getTypeStr( sequenceSpecifics.getType() ) );
                    log.debug( "getStorageDevices(Hashtable)", "Deferring to parent.");
                    devices = super.getStorageDevices();                    
                }
            }
        }
        log.exit( "getStorageDevices()" );
        return devices;
    }
    
    /**
     * Resolves each cluster id through the hardware manager and keeps only those it finds, in
     * input order. For example, three ids with one unknown yield a two-element array. An
     * all-unknown list returns an empty array rather than null and only logs a warning, so callers
     * do not fall back to the parent in that case. The array itself must be non-null.
     */
    private StorageSystem[] getStorageDeviceInfoForClusters( String[] clusters ) {
        log.entry( "getStorageDevicesInfoForClusters(String[])" );
        StorageSystem device = null;
        ArrayList<StorageSystem> clusterList = new ArrayList<StorageSystem>();
        int fetched = 0;
        for ( int i=0; i<clusters.length; i++ ) {
            log.debug( "getStorageDevicesInfoForClusters(Hashtable)", "Fetching " + clusters[i] );
            device = CSMSystem.getHWManager().getStorageSystem( clusters[i] );
            if ( device != null ) {
                clusterList.add( device );
                fetched++;
            }
        }
        if ( fetched == 0 ) {
            log.warn( "getStorageDevicesInfoForClusters(Hashtable)", "Didn't fetch any clusters from the storage subsystem." );
        }
        StorageSystem[] devices = clusterList.toArray( new StorageSystem[ clusterList.size() ] );
        log.exit( "getStorageDevicesInfoForClusters(String[])" );
        return devices;
    }


    @Override
    public GUIXMLResult getSubsystems( Hashtable<String,Object> params ) {
        // Starts from a success result and replaces it with an error or a parent result where a
        // rule applies. The previous role's selection is read from params, while the current role
        // and its device come from the information table.
        log.entry( "getSubsystems(Hashtable)" );
        log.debug( "getSubsystems(Hashtable)", paramsToString( params ) );
        GUIXMLResult result = new GUIXMLResult( "IWNG3500I",  new String[]{} );

        String role = (String) information.get( "role" );
        String currDevice = (String) information.get( role );
        String previousRole = getPreviousRole();
        // A missing previous role is logged and turned into an empty key so the lookup below still
        // runs. In the branch without sequence details, that empty role later sends the call to
        // the parent.
        if ( previousRole == null || previousRole.equals( "" ) ) {
            log.error( "getSubsystems(Hashtable)", "Previous role is not defined.  Current role is: " + role );
            previousRole = "";
        }
        String previousDevice = (String) params.get( previousRole );
        SequenceSpecifics[] specs = null;
        specs = (SequenceSpecifics[]) params.get("sequence_info");
        MMSVCSequenceSpecifics sequenceSpecifics = null;
        // Unlike getStorageDevices, a GMSVCSequenceSpecifics is also accepted. It is copied into
        // an MMSVCSequenceSpecifics carrying the same five values, so both driver kinds share the
        // logic below.
        for ( int i=0; specs != null && i<specs.length; i++ ) {
            if ( specs[i] instanceof MMSVCSequenceSpecifics ) {
                // If it's the MM version, that's perfect, use it.
                sequenceSpecifics = (MMSVCSequenceSpecifics) specs[i];
                break;
            }
            else if ( specs[i] instanceof GMSVCSequenceSpecifics ) {
                // If it's the GM version, convert it to a MMSVC version
                GMSVCSequenceSpecifics gmsvcseq = (GMSVCSequenceSpecifics) specs[i];
                sequenceSpecifics = new MMSVCSequenceSpecifics( gmsvcseq.getType(), 
                                                                gmsvcseq.getClusters(), 
                                                                gmsvcseq.getTgtClusters(), 
                                                                gmsvcseq.getSrcIoGroup(), 
                                                                gmsvcseq.getCgName() );
                break;
            }
        }
        
        if ( sequenceSpecifics != null ) {
            String iogroup = null;
            // Driver can be one of Intercluster (1) or Intracluster (2) types.
            if ( sequenceSpecifics.getType() == MMSVCSequenceSpecifics.INTRACLUSTER ) {
                log.debug( "getSubsystems(Hashtable)", "Found INTRACLUSTER driver type." );
                // Only the intracluster driver sets iogroup, which later limits the choice to the
                // source I/O group. If the previous role picked a subsystem id rather than a
                // volume, the pair would share one I/O group on one cluster, so IWNG3501E is
                // returned at once.
                iogroup = sequenceSpecifics.getSrcIoGroup();
                if( previousDevice != null &&
                    ElementIdUtils.isSubsystemId( previousDevice ) ) {
                    // We were able to get HOST1 SUBSYSTEM.  Therefore its
                    // an error
                    log.error( "getSubsystems(Hashtable)", "The previous role only selected an IOGROUP.  Cannot match to the same IOGROUP as it will fail." );
                    result = new GUIXMLResult( "IWNG3501E", new String[]{} );
                    return result;
                }
            }
            else if ( sequenceSpecifics.getType() == MMSVCSequenceSpecifics.INTERCLUSTER ) {
                log.debug( "getSubsystems(Hashtable)", "Found an INTERCLUSTER driver type." );
            }
            else {
                log.warn( "getSubsystems(Hashtable)", "Unknown driver type of: " + sequenceSpecifics.getTypeStr( sequenceSpecifics.getType() ) );
            }
            
            // Retrieving the iogroup for HOST2 then...
            String clusterKey = ElementIdUtils.getDeviceId( currDevice );
            StorageSystem device = CSMSystem.getHWManager().getStorageSystem( clusterKey );
            if ( device == null ) {
                log.error( "getSubsystems(Hashtable)", clusterKey + " was not found." );
                result.setMsgKey( "IWNG3003E" );
                result.setInserts( new String[]{ clusterKey } );
            }
            else {
                // iogroup is set only for the intracluster driver. In that case, when a cluster list
                // is present, exactly that one IOGROUP is offered; otherwise all IOGROUPs are listed.
                if ( iogroup != null && sequenceSpecifics.getClusters() != null
                        && sequenceSpecifics.getClusters().length != 0 ) {
                    // Build the subsystem id from the parts of the first cluster id and the source iogroup
                    String[] devIdParts = sequenceSpecifics.getClusters()[0].split( ":" );
                    // The first cluster id needs at least three colon-separated parts. For a
                    // cluster id "A:B:C" and source I/O group "0", this gives "A:IOGROUP:C:0", and
                    // only that I/O group is serialized.
                    String iogroupId = devIdParts[0] + ":IOGROUP:" + devIdParts[2] + ":" + iogroup;
                    result.setXMLData( device.subsystemsToXML( new String[]{ iogroupId } ) );
                }
                else {
                    // Intercluster, unknown types and intracluster without a cluster list all list
                    // every I/O group of the device.
                    result.setXMLData( device.getSubsystemsAsXML( Filter.LSS_TO_RETURN.ALL ) );
                }
            }
        }
        else {
            log.debug( "getSubsystems(Hashtable)", "No sequence specifics returned" );
            // Without sequence details, the decision rests on the previous role. No previous role
            // goes to the parent, the same cluster as the current device restricts the choice, and
            // a different cluster goes to the parent.
            if ( previousRole == null || previousRole.equals( "" ) ) {
                log.error( "getSubsystems(Hashtable)", "No previous role could be found... weird - will call parent to handle." );
                result = super.getSubsystems( params );
            }
            else if( ElementIdUtils.getDeviceId( currDevice ).equalsIgnoreCase(ElementIdUtils.getDeviceId( previousDevice ) )  ) {
                    String iogroup = null;
                    // A subsystem id means only an I/O group was picked earlier, which is
                    // rejected. A volume id yields the I/O group holding it, and that group
                    // becomes the only one offered; for example, a volume in group G on the same
                    // cluster allows only G. Any other id leaves iogroup null, and the result
                    // stays the initial IWNG3500I without XML data.
                    if( ElementIdUtils.isSubsystemId( previousDevice )  ) {
                        log.error( "getSubsystems(Hashtable)", "The previous role only selected an IOGROUP.  Cannot match to the same IOGROUP as it will fail." );
                        result = new GUIXMLResult( "IWNG3501E", new String[]{} );
                    }
                    else if ( ElementIdUtils.isVolumeId( previousDevice ) ){
                        iogroup = ElementIdUtils.getSubsystemIdFromVolumeId( previousDevice );
                    }
                    else {
                        log.error( "getSubsystems(Hashtable)", "PreviousDevice '" + previousDevice + "' is neither a subsystem nor volume id." );
                        iogroup = null;
                    }
                    log.debug( "getSubsystems(Hashtable)", "iogroup = " + iogroup );
                    if ( iogroup != null ) {
                        String deviceId = ElementIdUtils.getDeviceId( previousDevice );
                        // The device is looked up from the previous device's id, which names the
                        // same cluster as the current device apart from case.
                        StorageSystem device = CSMSystem.getHWManager().getStorageSystem( deviceId );
                        if ( device == null ) {
                            log.error( "getSubsystems(Hashtable)", "Could not find storage device " + deviceId + "!  Deferring to parent." );
                            result = super.getSubsystems( params );
                        }
                        else {
                            // same iogroup is the only legal value
                            log.debug( "getSubsystems(Hashtable)", "Found an intracluster attempt - must be the same IOGROUP...");
                            result = new GUIXMLResult( "IWNG3500I", new String[]{} );
                            result.setXMLData( device.subsystemsToXML( new String[]{ iogroup } ) );
                        }                        
                    }
            }
            else { // Previous role is on a different cluster
                log.debug( "getSubsystems(Hashtable)", ElementIdUtils.getDeviceId( currDevice ) + ", and " + ElementIdUtils.getDeviceId( (String) params.get(previousRole)));
                result = super.getSubsystems( params );
            }
        }
                
        // Every assignment above produces a result object or a parent result, so this branch runs
        // only when a parent call returned null. In that case, the current device's I/O groups are
        // listed in full, or the parent is called again if the device is unknown.
        if ( result == null ) {
            log.debug( "getSubsystems(Hashtable)", "The devices are not the same or we are not looking at HOST 2" );
            StorageSystem device = CSMSystem.getHWManager().getStorageSystem( ElementIdUtils.getDeviceId( currDevice) );
            if ( device != null ) {
                log.debug( "getSubsystems(Hashtable)", "Retrieving IOGROUPS from device...");
                result = new GUIXMLResult( "IWNG3500I", new String[]{} );
                result.setXMLData( device.getSubsystemsAsXML( Filter.LSS_TO_RETURN.ALL ) );
            }
            else {
                log.error( "getSubsystems(Hashtable)", "Couldn't find device " + ElementIdUtils.getDeviceId( previousDevice ) );
                log.error( "getSubsystems(Hashtable)", "deferring decision to parent..." );
                result = super.getSubsystems( params );
            }
        }
        log.exit( "getSubsystem(Hashtable)" );
        return result;
    }

}
