/*
 * Finds the replication paths defined from ESS logical subsystems, either by sending extended PPRC
 * query CCWs through the API client or through the ESSNI path query. It turns the per-port status
 * codes that come back into ESSPathIdentification objects, each with a live or dead state and an
 * ESCON or fibre path type. Single-path queries reconcile their ESCON and fibre results with the
 * path management database through checkPathStatus. Whole-box and per-LSS queries resolve a device
 * address and CCW device type for each LSS, collect failures as sub-results and then run the
 * element catalog's single-path check. Candidate FCP paths come from a fibre port query.
 */
package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.PathBuildException;
import com.ibm.csm.common.hw.base.PathIdentification;
import com.ibm.csm.common.hw.base.ess.ESSPPRCCandidatePath;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.HardwareException;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.PathStateProcessor;
import com.ibm.csm.server.hw.ess.ESSHardwareLayer;
import com.ibm.csm.server.hw.ess.db.ESSPathManagement;
import com.ibm.csm.server.hw.ess.db.ESSPathNotFoundException;
import com.ibm.csm.server.hw.ess.db.ESSPathUpdateException;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.util.CCWUtils;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.ResultFormatException;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.essni.NILogicalPPRCPathDataWrapper;
import com.ibm.ess.api.client.essni.NILogicalPPRCPathWrapper;
import com.ibm.ess.api.client.essni.NILogicalPathQueryResultWrapper;
import com.ibm.ess.api.client.essni.NIUnauthorizedServerExceptionWrapper;
import com.ibm.ess.api.client.essni.NIUnsupportedExceptionWrapper;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.query.FibrePortQuery;
import com.ibm.ess.api.query.PPRCQueryExtended;
import com.ibm.ess.api.query.PPRCQueryExtendedOptions;
import com.ibm.ess.api.query.result.FibrePort;
import com.ibm.ess.api.query.result.FibrePortQueryResult;
import com.ibm.ess.api.query.result.PPRCQueryExtendedResult;
import com.ibm.ess.api.query.result.PathInfoExtended;
import com.ibm.ess.api.query.result.PathQueryResult;
import com.ibm.replication.util.ElementIDUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * ESSPathStateProcessor contains the logic needed for interacting with the ESS microcode to
 * query the path states of device addresses defined to an ESS logical subsystem.
 */
public class ESSPathStateProcessor extends PathStateProcessor
{
    /**
     * apiClient instance used to issue CCW commands.
     */
    private final ESSAPIClient apiClient;
    
    /**
     * Constructor.
     * 
     * @param client  the hardware client this processor is associated with.
     * @param api     the ESS API client used to issue CCW commands.
     */
    ESSPathStateProcessor( ESSHardwareClient client, ESSAPIClient api )
    {
        // The hardware client goes to the base class. Every method here reads it back through
        // getHardwareClient() for its location, state monitor, memory map and hardware layer.
        super( client );
        
        // Only the CCW-based queries use this client. queryPathStateESSNI calls the static
        // ESSNIClient instead.
        apiClient = api;
    }
    
    /**
     * Not supported.
     * 
     * @param pathID ID information for the path to be set
     * @return null
     * @throws HardwareException Thrown from underlying code
     * @deprecated
     */
    @Override
    @Deprecated
    public PathIdentification getPathState( PathIdentification pathID ) throws HardwareException
    {
        // Always returns null, so callers get no state from this entry point. Path state is
        // available from queryPathState or queryPathStateESSNI instead.
        return null;
    }
    
    /**
     * Gets the current state of a specific path.
     * 
     * @param thePath the path to query
     * @return state of the path in an ESSPathStateResult
     */
    public ESSPathStateResult queryPathState( ESSPathIdentification thePath )
    {        
        // The entry log records the hardware location and the requested path, so each exit log can
        // be paired with its request.
        HWLog.log.entry( this, "queryPathState(ESSPathIdentification)", 
                         "(" + getHardwareClient().getHardwareLocation() +
                         ") thePath=" + thePath.toString() );
        
        try
        {
            // Two default results are copied from the requested path with ports cleared and state
            // 0: esconPath with type 0 and, below, fibreSpecificPath with type 1. If the hardware
            // reports no matching path of a type, its default goes to checkPathStatus, which fills
            // it from the database or drops it.
            ESSPathIdentification fibreSpecificPath, esconPath = new ESSPathIdentification( thePath );
            esconPath.clearPathPorts();
            esconPath.setState( 0 );
            esconPath.setPathType( 0 );
    
            // Built from esconPath rather than thePath, so it starts with the same cleared ports
            // and dead state. Only the path type is then changed to 1.
            fibreSpecificPath = new ESSPathIdentification( esconPath );
            fibreSpecificPath.setPathType( 1 );
        
            // The query is addressed to a device in the source LSS, so an LSS with no known device
            // address (a negative value) cannot be queried. It ends here with IWNH1552E, whose
            // inserts are the LSS element ID and the hardware location.
            int deviceAddress = ( ( ESSStateMonitor )getHardwareClient().getStateMonitor() ).findLssDeviceAddress( thePath.getSourceBoxName(), thePath.getSourceLSS(), getHardwareClient() );
            if ( deviceAddress < 0 )
            { 
                ESSPathStateResult theResult = new ESSPathStateResult( "IWNH1552E", 
                                                                       new String[] { ESSElementCreator.getLssElementID( thePath.getSourceBoxName(), 
                                                                                                                        thePath.getSourceLSS() ),
                                                                                      getHardwareClient().getHardwareLocation() } );
                HWLog.log.exit( this, "queryPathState(ESSPathIdentification)", 
                          "(" + getHardwareClient().getHardwareLocation() +
                          ") "  +
                          ", Result=" + theResult );
                return theResult;
            }
            
            // Declared outside the try so the command built inside it is still in scope when it is
            // invoked after the catch.
            CCWBuffer pathQuery = null;
            try
            {
                // The device type is looked up with a null ESS config, unlike getCCWDeviceType,
                // which passes the memory-map config. A negative type means the device is unknown
                // and gets the same IWNH1552E result as a missing device address.
                int deviceType = ESSStateMonitor.getDeviceType( null, thePath.getSourceBoxName(), thePath.getSourceLSS(), deviceAddress );
                if ( deviceType < 0 )
                {
                    ESSPathStateResult innerResult = new ESSPathStateResult( "IWNH1552E", 
                            new String[] { ESSElementCreator.getLssElementID( thePath.getSourceBoxName(), 
                                                                             thePath.getSourceLSS() ),
                                           getHardwareClient().getHardwareLocation() } );
                    HWLog.log.trace( this, "queryAllPaths()", 
                            "(" + getHardwareClient().getHardwareLocation() +
                            ") " +
                            innerResult );
                    return innerResult;  
                }
                // The CCW device type is 1 for fixed-block devices and 0 for anything else. For
                // example, a device type that VolumeConfig reports as fixed block is sent as 1.
                int ccwDeviceType = 0;
                if ( VolumeConfig.isDeviceTypeFixedBlock( deviceType ) )
                {
                    ccwDeviceType = 1;
                }
                // The query type comes from ESSPairStateProcessor for the source box, so path and
                // pair queries on the same box are built with the same options.
                pathQuery = new PPRCQueryExtended( new int[ 0 ], 
                                                   ccwDeviceType, 
                                                   thePath.getSourceLSS(), 
                                                   deviceAddress, 
                                                   ESSPairStateProcessor.getQueryType( thePath.getSourceBoxName() ) ); 
            }
            catch ( CommandCreationException ex )
            {
                // A failure to build the command becomes IWNH1214E, with the source LSS number as
                // a decimal string. No command is sent.
                ESSPathStateResult theResult = new ESSPathStateResult( "IWNH1214E", 
                                                                       new String[] { Integer.toString( thePath.getSourceLSS() ) } );
                HWLog.log.exit( this, "queryPathState(ESSPathIdentification)", 
                                "(" + getHardwareClient().getHardwareLocation() +
                                ") " +
                                "thePath=" + thePath.toString() + ", Result=" + theResult );
                return theResult;
            }
            
            // The two timestamps only feed the runtime figure in the exit logs. They do not affect
            // the result.
            long commandRuntime1 = System.currentTimeMillis();
            // The single-command invokeCommand result is cast to the extended query result type so
            // that pathInfo and the addressed WWNN and SSID can be read.
            PPRCQueryExtendedResult ccwResult = ( PPRCQueryExtendedResult )apiClient.invokeCommand( pathQuery );
            long commandRuntime2 = System.currentTimeMillis();
            
            ESSPathStateResult theResult = new ESSPathStateResult();
            // A nonzero return code means no path data. The return code, the sense data for the
            // addressed device and its string form are copied into the result, and setMessageKey
            // chooses the message from the return code and sense data, using the path string as
            // context.
            if ( ccwResult.getReturnCode() != 0 )
            {
                theResult.setCommandReturnCode( ccwResult.getReturnCode() );
                
                byte[] senseData = ccwResult.getSenseData( deviceAddress );
                ( ( ESSHardwareClient )getHardwareClient() ).setMessageKey( theResult, ccwResult.getReturnCode(), thePath.toString(), senseData );
                
                String senseDataStr = ccwResult.getSenseDataString( deviceAddress );
                theResult.setStringReturnCode( senseDataStr );
                theResult.setByteArrayReturnInfo( senseData );
                
                HWLog.log.exit( this, "queryPathState(ESSPathIdentification)", 
                                "(" + getHardwareClient().getHardwareLocation() + ") " +
                                "thePath=" + thePath.toString() +
                                ", Result=" + theResult + ", senseDataStr=" + senseDataStr + 
                                ": runtime=" + ( commandRuntime2 - commandRuntime1 ) );
                return theResult;
            }
            // The hardware layer is read once before the loop. It supplies target WWNNs when the
            // microcode value is missing or differs.
            ESSHardwareLayer essHwl = ( ESSHardwareLayer )getHardwareClient().getHardwareLayer();
            // Collects every matching hardware entry. This list is returned only when the database
            // check throws; otherwise at most one ESCON and one fibre path are returned.
            List<ESSPathIdentification> paths = new ArrayList<ESSPathIdentification>( 16 );
            PathInfoExtended[] pathInfo = ccwResult.pathInfo();
            boolean hasEscon = false;
            boolean hasFibre = false;
            if( pathInfo != null )
            {
                for ( int i = 0, arrLen = pathInfo.length; i < arrLen; i++ )
                {
                    // The requested target box name is passed through CCWUtils.parseEssName before
                    // it is compared with the name the hardware returns. The ESSNI variant
                    // compares the name unchanged.
                    if ( pathInfo[ i ].getTargetBoxName() != null &&
                         pathInfo[ i ].getTargetBoxName().equals( CCWUtils.parseEssName( thePath.getTargetBoxName() ) ) )
                    {
                        // The source LSS is fixed by the query itself, so an entry counts only if
                        // both its target box and its target LSS match the request.
                        if ( pathInfo[ i ].getTargetLSSNumber() == thePath.getTargetLSS() )
                        {
                            // The source WWNN and SSID belong to the addressed device in the whole
                            // result, not to the entry, so they are the same for every matching
                            // entry.
                            long sourceWWNN = ccwResult.getAddressedWWNN();
                            long targetWWNN = pathInfo[ i ].getWWNNofTgtCU();
                            int sourceSSID = ccwResult.getAddressedSSID();
        
                            // WWNN rule: if the microcode value is zero or negative, the hardware
                            // layer's value is used. If the microcode value is positive and the
                            // hardware layer has a different positive value, the hardware layer
                            // wins and a warning is logged. For example, mc 0 and hwl 5 give 5; mc
                            // 7 and hwl -1 give 7; mc 7 and hwl 9 give 9.
                            if ( targetWWNN <= 0 )
                            {
                                targetWWNN = essHwl.findEssWwnn( thePath.getTargetBoxName() );
                            }
                            else
                            {
                                // if both are set and not equal, use what was found in the hardware layer
                                long hwlTargetWWNN = essHwl.findEssWwnn( thePath.getTargetBoxName() );
                                if ( hwlTargetWWNN > 0 && hwlTargetWWNN != targetWWNN )
                                {
                                    HWLog.log.warning( this, "queryPathState(ESSPathIdentification)", "(" + getHardwareClient().getHardwareLocation() +
                                                             ") The target WWNN from the HWL was different than the mc return: " +
                                                             "hwTargetWWNN=" + hwlTargetWWNN + ", mcTargetWWNN=" + targetWWNN + ", WWNNofTgtCU=" + pathInfo[ i ].getWWNNofTgtCU() );
                                    targetWWNN = hwlTargetWWNN;
                                }
                            }
                            // A negative value can remain only when the hardware-layer lookup
                            // returned one. It is clamped to 0, so the stored WWNN string is never
                            // negative.
                            if ( targetWWNN < 0 )
                            {
                                targetWWNN = 0;
                            }
        
                            //Create aPath from the given thePath but clear out the old data and add in the new data
                            ESSPathIdentification aPath = new ESSPathIdentification( thePath );
                            // Each matching entry gets its own copy of the request, with old ports
                            // and state cleared, so ports from one entry never mix with another's.
                            aPath.clearPathPorts();
                            aPath.setState( 0 );
                            int[] pathStatus = pathInfo[ i ].getPathStatus();
                            // The source ports, target ports and status codes come from the same
                            // entry and are stored together, so index j refers to one port pair
                            // and its status in all three arrays.
                            aPath.setPathPorts( pathInfo[ i ].getPathSourcePorts(), pathInfo[ i ].getPathTargetPorts(), pathStatus );
                            aPath.setSourceWWNN( Long.toString( sourceWWNN ) );
                            aPath.setSourceSSID( sourceSSID );
                            aPath.setTargetWWNN( Long.toString( targetWWNN ) );
                            aPath.setTargetSSID( pathInfo[ i ].getTargetSSID() );
                
                            // Each status sets the path type: codes 19 to 28 make the path fibre
                            // (type 1) and any other code makes it ESCON (type 0). The matching
                            // shared variable is then pointed at aPath. The overall state comes
                            // from getOverAllPathState, and the loop stops at the first live port.
                            // For example, statuses [19, 2] stop at j=0 with type 1 and state 1,
                            // leaving esconPath at its default.
                            for ( int j = 0, statusLen = pathStatus.length; j < statusLen; j++ )
                            {
                                switch( pathStatus[ j ] )
                                {
                                    case 19:
                                    case 20:
                                    case 21:
                                    case 22:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                    case 28: 
                                        aPath.setPathType( 1 );
                                        hasFibre = true;
                                        fibreSpecificPath = aPath;
                                        break;
                                    default:
                                        aPath.setPathType( 0 );
                                        hasEscon = true;
                                        esconPath = aPath;
                                        break;
                                }
                                
                                // Once the path is live it is not set back to dead by a later
                                // port. With the break below, the first live status decides the
                                // state.
                                if ( aPath.getState() != 1 )
                                {
                                    aPath.setState( getOverAllPathState( pathStatus[ j ] ) );
                                }
                                if ( aPath.getState() == 1 )
                                {
                                    break;
                                }
                            }
                            
                            // The whole path is logged only when a source or target port list
                            // fails PathQueryResult.isPortListNormal.
                            if ( isPrintingOfDebugInfoNeeded(aPath) ) printDebugPath(aPath);
                            
                            paths.add( aPath );
                        }
                    }
                }
            }
    
            // A type that was seen on the hardware is written to the database. A type that was not
            // seen is rebuilt from the database as dead, or becomes null if the database has no
            // such path.
            try
            {
                esconPath = checkPathStatus( hasEscon, esconPath );
                fibreSpecificPath = checkPathStatus( hasFibre, fibreSpecificPath );
            }
            catch ( HardwareException ex )
            {
                // If the database lookup fails, the method returns every matching hardware entry
                // unreconciled rather than failing the whole query.
                HWLog.log.exit( this, "queryPathState(PathIdentification)", 
                                "(" + getHardwareClient().getHardwareLocation() +
                                ") " +
                                "Error checking paths against path database; will return the " + paths.size() + 
                                " path(s) that were returned from hardware" );
                return new ESSPathStateResult( paths.toArray( new ESSPathIdentification[ paths.size() ] ) );
            }
            // The result holds at most two paths, the ESCON one first and then the fibre one. A
            // type whose check returned null is left out.
            List<ESSPathIdentification> pathList = new ArrayList<ESSPathIdentification>( 2 );
            if ( esconPath != null )
            {
                pathList.add( esconPath );
                HWLog.log.trace( this, "queryPathState(PathIdentification)", 
                                "(" + getHardwareClient().getHardwareLocation() +
                                ") " +
                                "Path information:  thePath=" + thePath.getPathString() +
                                ", esconPath=" + esconPath.getPathString() );
            }
            if ( fibreSpecificPath != null )
            {
                pathList.add( fibreSpecificPath );
                HWLog.log.trace( this, "queryPathState(PathIdentification)", 
                                "(" + getHardwareClient().getHardwareLocation() +
                                ") " +
                                "Path information:  thePath=" + thePath.getPathString() +
                                ", fibrePath=" + fibreSpecificPath.getPathString() );
            }
    
            int pathListSize = pathList.size();
    
            HWLog.log.exit( this, "queryPathState(PathIdentification)", 
                            "(" + getHardwareClient().getHardwareLocation() +
                            ") " +
                            "Returning " + pathListSize + " paths to the user" + 
                            ": runtime=" + ( commandRuntime2 - commandRuntime1 ) );
            // With nothing to return, the caller's own thePath object is marked dead and returned,
            // so the caller always gets one path back on this branch.
            if( pathListSize == 0 )
            {
                thePath.setState( 0 );
                return new ESSPathStateResult( new ESSPathIdentification[] { thePath } );
            }
         
            return new ESSPathStateResult( pathList.toArray( new ESSPathIdentification[ pathListSize ] ) );
        }
        catch ( ResultFormatException rfe )
        {
            // A malformed CCW result, from reading path info or the addressed fields, becomes
            // IWNH1215E with no inserts.
            HWLog.log.exception( this, "queryPathState", rfe );
            return new ESSPathStateResult( "IWNH1215E", 
                                           new String[ 0 ] );
        }
    }
    
    /**
     * ESSNI variant of queryPathState. It queries the connection at connectionLocation with the
     * source box, LSS and SSID instead of sending a CCW. It maps the NI path states and reason
     * codes onto the same numeric port statuses that the CCW path uses, and then follows the same
     * database reconciliation and return rules.
     */
    public ESSPathStateResult queryPathStateESSNI( final String connectionLocation, final ESSPathIdentification thePath )
    {
        // The generated ID appears only in the entry log, so it can link that log line with
        // records made by the NI layer.
        String queryID = HardwareLayer.createGUID();
        
        HWLog.log.entry( this, "queryPathStateESSNI", "(" + getHardwareClient().getHardwareLocation() +
                ") Command Information: " +
                "thePath=" + thePath.toString() + ", " +
                "connectionLocation=" + connectionLocation + ", " +
                "queryID=" + queryID );
        
        //Set the current path state on the return variable
        ESSPathIdentification fibreSpecificPath, esconPath = new ESSPathIdentification( thePath );
        esconPath.clearPathPorts();
        esconPath.setState( 0 );
        esconPath.setPathType( 0 );
        
        fibreSpecificPath = new ESSPathIdentification( esconPath );
        fibreSpecificPath.setPathType( 1 );
        
        
        // A non-null theResult after the try means the query failed. It is returned as is, and the
        // path mapping below is skipped.
        ESSPathStateResult theResult = null;
        
        NILogicalPathQueryResultWrapper result = null;
        String[] inserts = new String[ 0 ];
        String essName = thePath.getSourceBoxName();
        
        try
        {
            // A null reply gives IWNH1005E with the box name. An unsuccessful reply gives
            // IWNH9998E for a negative code or IWNH1002E otherwise; both take the code and box
            // name as inserts and carry the code as the command return code.
            result = ESSNIClient.queryPPRCPaths( connectionLocation, 
                                                 essName, 
                                                 thePath.getSourceLSS(), 
                                                 thePath.getSourceSSID() );
            
            if ( result == null ) {
                theResult = new ESSPathStateResult( "IWNH1005E", 
                                                    new String[] { essName } );
            } else if ( !result.isSuccessful() ) {
                int code = result.getCode();
                inserts = new String[] { Integer.toString( code ), essName };
                
                if ( code < 0 )
                    theResult = new ESSPathStateResult( "IWNH9998E", 
                                                        inserts );
                else
                    theResult = new ESSPathStateResult( "IWNH1002E", 
                                                        inserts );
                
                theResult.setCommandReturnCode( code );
                
                HWLog.log.error( this, "queryPathStateESSNI", "Result failed with code: " + result.getCode() );
            }
        }
        catch ( NIUnsupportedExceptionWrapper e )
        {   
            // The two specific NI exceptions get their own keys, IWNH1501E and IWNH1045E. The
            // general Exception catch comes after them and maps everything else to IWNH1005E.
            Log.exception( this, "queryPathStateESSNI", e );
            theResult = new ESSPathStateResult( "IWNH1501E", 
                                                new String[] { essName } );
        }
        catch ( NIUnauthorizedServerExceptionWrapper e )
        {
            Log.exception( this, "queryPathStateESSNI", e );
            theResult = new ESSPathStateResult( "IWNH1045E", 
                                                new String[] { essName } );
        }
        catch( Exception e )
        {
            Log.exception( this, "queryPathStateESSNI", e );
            theResult = new ESSPathStateResult( "IWNH1005E", 
                                                new String[] { essName } );
        }
        if ( theResult != null )
        {
            HWLog.log.exit( this, "queryPathStateESSNI", "(" + getHardwareClient().getHardwareLocation() +
                            ") " +
                            "thePath=" + thePath.toString() + ", Result=" + theResult );
            return theResult;
        }
        
        //Result was successful!
        ESSHardwareLayer essHwl = ( ESSHardwareLayer )getHardwareClient().getHardwareLayer();
        // As in queryPathState, this list of all matches is used only when the database check
        // throws.
        List<ESSPathIdentification> paths = new ArrayList<ESSPathIdentification>( 16 );
        Collection<NILogicalPPRCPathWrapper> pathResults = result.getLogicalPPRCPaths();
        boolean hasEscon = false;
        boolean hasFibre = false;
        
        if( pathResults != null )
        {
            for ( NILogicalPPRCPathWrapper pathInfo : pathResults )
            { //For each element in the path result
                // The target box name is compared without parseEssName here, so the request must
                // use the same form the NI layer returns.
                if ( pathInfo.getTarget().getBoxName() != null &&
                     pathInfo.getTarget().getBoxName().equals( thePath.getTargetBoxName() ) )
                { //As long as the target box name is not null and is equal to the target of the path
                    if ( pathInfo.getTarget().getLSS() == thePath.getTargetLSS() )
                    { //As long as the LSS matches
                        // Unlike the CCW variant, the WWNNs and SSIDs are read per entry, from the
                        // entry's own source and target objects.
                        long sourceWWNN = pathInfo.getSource().getWWNN();
                        long targetWWNN = pathInfo.getTarget().getWWNN();
                        int sourceSSID = pathInfo.getSource().getSSID();
                        int targetSSID = pathInfo.getTarget().getSSID();
    
                        // Same WWNN preference as the CCW branch: a nonpositive NI value falls
                        // back to the hardware layer, and a differing positive hardware-layer
                        // value replaces it. The warning prints the NI value in both of its last
                        // two fields.
                        if ( targetWWNN <= 0 )
                        { //If the target WWNN doesn't exist
                            targetWWNN = essHwl.findEssWwnn( thePath.getTargetBoxName() );
                        }
                        else
                        { //Target WWNN does exist; if it differs from the HWL, use what was found in the hardware layer
                            long hwlTargetWWNN = essHwl.findEssWwnn( thePath.getTargetBoxName() );
                            if ( hwlTargetWWNN > 0 && hwlTargetWWNN != targetWWNN )
                            { //If the WWNN value is different than the one in the HWL
                                HWLog.log.warning( this, "queryPathStateESSNI", "(" + getHardwareClient().getHardwareLocation() +
                                        ") The target WWNN from the HWL was different than the mc return: " +
                                        "hwTargetWWNN=" + hwlTargetWWNN + ", mcTargetWWNN=" + targetWWNN + ", " +
                                        "WWNNofTgtCU=" + targetWWNN );
                                targetWWNN = hwlTargetWWNN;
                            }
                        }
    
                        // Clamped to 0 so a negative hardware-layer result is never stored as the
                        // WWNN string.
                        if ( targetWWNN < 0 )
                            targetWWNN = 0;
    
                        //Create aPath from the given thePath but clear out the old data and add in the new data
                        ESSPathIdentification aPath = new ESSPathIdentification( thePath );
                        aPath.clearPathPorts();
                        aPath.setState( 0 );
                        
                        // The four per-port arrays are sized from the path data count, and j
                        // advances once per data entry, so index j refers to the same port in all
                        // of them.
                        Collection<NILogicalPPRCPathDataWrapper> pathData = pathInfo.getPPRCPataData();
                        int dataLen = pathData.size();
                        int[] pathState = new int[ dataLen ];
                        int[] sourcePortID = new int[ dataLen ];
                        int[] targetPortID = new int[ dataLen ];
                        boolean[] isEsconPort = new boolean[ dataLen ];
                        // existingPath becomes true only if at least one port maps to a defined
                        // status. If none does, the entry is dropped and the defaults go to the
                        // database check instead.
                        int j = 0;
                        boolean existingPath = false;
                        for ( NILogicalPPRCPathDataWrapper pd : pathData )
                        {   
                            //Get port type information for esconPort and fibre paths
                            boolean isEscon = pd.isESCONPort();
                            isEsconPort[ j ] = isEscon;
                            
                            // map the NI path state and reason code onto the bitmap port states
                            if ( pd.getPathState() == 1 )
                            {
                                // NI state 1 with a nonzero reason code maps to status 1 for an
                                // ESCON port or 19 for a fibre port, both of which
                                // getOverAllPathState treats as live. A reason code of 0 leaves
                                // the status at 0 and does not mark the path as existing.
                                if ( pd.getReasonCode() != 0 ) {
                                    existingPath = true;
                                    if ( isEscon )
                                    {
                                        pathState[ j ] = 1;
                                    } else {
                                        pathState[ j ] = 19;
                                    }
                                }
                            }
                            else if ( pd.getPathState() == 2 )
                            {
                                // NI state 2 maps reason codes onto CCW-style statuses: 2 to 9
                                // keep their value, 10 becomes 16, 14 to 19 become 20 to 25, 252
                                // to 254 become 28 down to 26, and 255 becomes 10. For example,
                                // reason 15 gives 21, which the CCW branch classes as fibre.
                                // Reason 0 gives 0 without marking the path as existing.
                                switch ( pd.getReasonCode() )
                                {
                                    case 0 :
                                        pathState[ j ] = 0;
                                        break;
                                    case 2 :
                                        pathState[ j ] = 2; 
                                        existingPath = true;
                                        break;
                                    case 3 :
                                        existingPath = true;
                                        pathState[ j ] = 3;
                                        break;
                                    case 4 :
                                        existingPath = true;
                                        pathState[ j ] = 4;
                                        break;
                                    case 5 :
                                        existingPath = true;
                                        pathState[ j ] = 5;
                                        break;
                                    case 6 :
                                        existingPath = true;
                                        pathState[ j ] = 6;
                                        break;
                                    case 7 :
                                        existingPath = true;
                                        pathState[ j ] = 7;
                                        break;
                                    case 8 :
                                        pathState[ j ] = 8;
                                        existingPath = true;
                                        break;
                                    case 9 :
                                        existingPath = true;
                                        pathState[ j ] = 9;
                                        break;
                                    case 10 :
                                        pathState[ j ] = 16;
                                        existingPath = true;
                                        break;
                                    case 14 :
                                        pathState[ j ] = 20;
                                        existingPath = true;
                                        break;
                                    case 15 :
                                        existingPath = true;
                                        pathState[ j ] = 21;
                                        break;
                                    case 16 :
                                        existingPath = true;
                                        pathState[ j ] = 22;
                                        break;
                                    case 17 :
                                        existingPath = true;
                                        pathState[ j ] = 23;
                                        break;
                                    case 18 :
                                        existingPath = true;
                                        pathState[ j ] = 24;
                                        break;
                                    case 19:
                                        existingPath = true;
                                        pathState[ j ] = 25;
                                        break;
                                    case 252:
                                        pathState[ j ] = 28;
                                        existingPath = true;
                                        break;
                                    case 253:
                                        pathState[ j ] = 27;
                                        existingPath = true;
                                        break;
                                    case 254:
                                        existingPath = true;
                                        pathState[ j ] = 26;
                                        break;
                                    case 255:
                                        pathState[ j ] = 10;
                                        existingPath = true;
                                        break;
                                    default :
                                        // Reason codes not listed above, including 1 and 11 to 13,
                                        // leave the status at 0 and do not mark the path as
                                        // existing.
                                        pathState[ j ] = 0;
                                        break;
                                }
                            }
                            // A port ID of -1 is not copied, so that slot keeps the Java default
                            // of 0 from array creation.
                            int sourcePort = pd.getSourcePortID();
                            int targetPort = pd.getTargetPortID();
                            if( sourcePort != -1 ) sourcePortID[ j ] = sourcePort;
                            if( targetPort != -1 ) targetPortID[ j ] = targetPort;
                            j++;
                        }
                        // The ports, WWNNs and SSIDs are set only on paths with at least one
                        // defined port, and only such paths are added to the list.
                        if ( existingPath )
                        {
                            aPath.setPathPorts( sourcePortID, targetPortID, pathState );
                            aPath.setSourceWWNN( Long.toString( sourceWWNN ) );
                            aPath.setSourceSSID( sourceSSID );
                            aPath.setTargetWWNN( Long.toString( targetWWNN ) );
                            aPath.setTargetSSID( targetSSID );
                            
                            // Here the path type comes from the port's ESCON flag rather than from
                            // the status code range used by the CCW branch. State is 1 if the
                            // port's status is live and 0 otherwise, and the loop stops at the
                            // first live port. For example, a single fibre port with NI state 1
                            // and reason 3 maps to 19, so the path gets type 1 and state 1.
                            for ( j = 0; j < dataLen; j++ )
                            {
                                if ( isEsconPort[ j ] ) {
                                    aPath.setPathType( 0 );
                                    hasEscon = true;
                                    esconPath = aPath;
                                } else {
                                    aPath.setPathType( 1 );
                                    hasFibre = true;
                                    fibreSpecificPath = aPath;
                                }
                                
                                if ( aPath.getState() != 1 )
                                {
                                    if ( getOverAllPathState( pathState[ j ] ) == 1 )
                                    {
                                        aPath.setState( 1 );
                                    } else {
                                        aPath.setState( 0 );
                                    }
                                }
                                if ( aPath.getState() == 1 )
                                {
                                    break;
                                }
                            }
                            
                            // As in the CCW branch, the path is logged only when a port list is
                            // not normal.
                            if ( isPrintingOfDebugInfoNeeded(aPath) ) printDebugPath(aPath);
                            
                            paths.add( aPath );
                        }
                    }
                }
            }
        }
        
        //Check for error with path in hardware and override and stored values
        try
        {
            // Same reconciliation as in queryPathState: a type seen on the hardware is stored, a
            // type not seen is rebuilt from the database as dead, and null means the database has
            // no such path.
            esconPath = checkPathStatus( hasEscon, esconPath );
            fibreSpecificPath = checkPathStatus( hasFibre, fibreSpecificPath );
        }
        catch ( HardwareException ex )
        {
            // A database error falls back to returning every matching NI entry without
            // reconciliation.
            HWLog.log.exit( this, "queryPathStateESSNI", "(" + getHardwareClient().getHardwareLocation() +
                    ") " +
                    "Error checking paths against path database; will return the " + paths.size() + 
                    " path(s) that were returned from hardware" );
            return new ESSPathStateResult( paths.toArray( new ESSPathIdentification[ paths.size() ] ) );
        }
        // The ESCON path is added before the fibre path, and each null type is skipped.
        List<ESSPathIdentification> pathList = new ArrayList<ESSPathIdentification>( 2 );
        if ( esconPath != null )
        {
            pathList.add( esconPath );
            HWLog.log.trace( this, "queryPathStateESSNI", "(" + getHardwareClient().getHardwareLocation() +
                             ") " +
                             "Path information:  thePath=" + thePath.getPathString() +
                             ", esconPath=" + esconPath.getPathString() );
        }
        
        if ( fibreSpecificPath != null )
        {
            pathList.add( fibreSpecificPath );
            HWLog.log.trace( this, "queryPathStateESSNI", "(" + getHardwareClient().getHardwareLocation() +
                             ") " +
                             "Path information:  thePath=" + thePath.getPathString() +
                             ", fibrePath=" + fibreSpecificPath.getPathString() );
        }
        
        int pathListSize = pathList.size();
        
        HWLog.log.exit( this, "queryPathStateESSNI", "(" + getHardwareClient().getHardwareLocation() +
                        ") " +
                        "Returning " + pathListSize + " paths to the user" );
        // If both types came back null, the caller's thePath is marked dead and returned as the
        // only path.
        if( pathListSize == 0 )
        {
            thePath.setState( 0 );
            return new ESSPathStateResult( new ESSPathIdentification[] { thePath } );
        }
        
        //Return results to the interface layer
        return new ESSPathStateResult( pathList.toArray( new ESSPathIdentification[ pathListSize ] ) );
    }
    
    /**
     * Logs the full path at info level. It is called only when isPrintingOfDebugInfoNeeded flags
     * an abnormal port list.
     */
    protected void printDebugPath( final ESSPathIdentification aPath )
    {
        HWLog.log.info( this, "printDebugPath", "" + aPath );
    }

    /**
     * A null path gives false. Otherwise the method returns true when the source or target port
     * list is not normal according to PathQueryResult.isPortListNormal.
     */
    protected static boolean isPrintingOfDebugInfoNeeded( final ESSPathIdentification aPath )
    {
        boolean false_true = false;
        
        if ( aPath == null )
            false_true = false;
        else if ( PathQueryResult.isPortListNormal( aPath.getPathSourcePorts() )  && 
                  PathQueryResult.isPortListNormal( aPath.getPathTargetPorts() ) )
            false_true = false;
        else
            false_true = true; //something was not right
        
        return false_true;
    }
    
    /**
     * A null path gives false. Otherwise the method returns true if either port list holds the
     * value that isPortInvalid rejects. checkPathStatus uses this to replace the hardware path
     * with the stored one.
     */
    protected static boolean isEitherPortListInvalid( final ESSPathIdentification aPath )
    {
        boolean true_false = false;
        
        if ( aPath == null )
            true_false = false;
        else if ( isPortListInvalid( aPath.getPathSourcePorts() )  || 
                  isPortListInvalid( aPath.getPathTargetPorts() ) )
            true_false = true;
        else
            true_false = false;
        
        return true_false;
    }
    
    /**
     * Returns true at the first rejected port. An empty list gives false.
     */
    protected static boolean isPortListInvalid( final int[] portList )
    {
        for( int port : portList )
        {
            if ( isPortInvalid( port ) ) return true;
        }
        return false;
    }
    
    /**
     * Exactly 65535 is rejected; every other value, including -1 and 0, passes.
     */
    protected static boolean isPortInvalid( final int port )
    {
        return port == 65535;
    }
    
    /**
     * Gets the paths that are defined to every LSS of the ESS.
     * <br>
     * Failures for individual LSSs are collected as sub-results; if there are any,
     * the result is flagged with IWNH1001E.
     * 
     * @return an ESSPathStateResult containing the found paths and any failures
     */
    public ESSPathStateResult queryAllPaths()
    { 
        // The ESS config comes from the memory map. If the first read is null, the devices in the
        // memory map are logged and getEssBitmap is called a second time before giving up.
        ESSConfig essConfig = null;
        if ( null != getHardwareClient() && null != getHardwareClient().getMemoryMap() )
        {
            essConfig = ( (ESSMemoryMap) getHardwareClient().getMemoryMap() ).getEssBitmap();
            if ( null == essConfig )
            {
                ESSMemoryMap essMap = (ESSMemoryMap) getHardwareClient().getMemoryMap();
                HWLog.log.entry(this, "queryAllPaths()" , "Devices in memMap \n" + Arrays.toString(essMap.getAllDevices() ));
                essConfig = essMap.getEssBitmap();
            }
        }
        if ( essConfig == null )
        {
            // Without an ESS config no LSS can be listed, so IWNH1037E is returned with the
            // hardware location alias and the location.
            return new ESSPathStateResult( "IWNH1037E", 
                                           new String[] { getHardwareClient().getHardwareLocationAlias(), 
                                                          getHardwareClient().getHardwareLocation() } );
        }
        
        String traceStr = "(" + getHardwareClient().getHardwareLocation() +
                ") " +
                "Querying all paths for the ESS " + essConfig.getEssName();
        HWLog.log.entry( this, "queryAllPaths()", traceStr );
        
        ESSPathStateResult theResult = new ESSPathStateResult();
        // Three lists are appended together, and only when a CCW is built. Index i in the batched
        // results therefore matches the same LSS's device address and LSS config. An LSS that
        // fails early adds only to failureList.
        List<ESSPathStateResult> failureList = new ArrayList<ESSPathStateResult>();
        List<PPRCQueryExtended> pathQueryCCWs = new ArrayList<PPRCQueryExtended>();
        List<Integer> deviceAddresses = new ArrayList<Integer>();
        List<LSSConfig> lssConfigInfo = new ArrayList<LSSConfig>();
        
        // The query options depend only on the box, so they are computed once and reused for every
        // LSS command.
        PPRCQueryExtendedOptions queryType = ESSPairStateProcessor.getQueryType( essConfig.getEssName() );
        for( Iterator<LSSConfig> iterator = essConfig.getAllLssConfigs().iterator(); iterator.hasNext(); )
        {
            LSSConfig lssConfig = iterator.next();
            
            // The device address is looked up with the LSS's own ESS name. A negative value
            // records IWNH1552E for that LSS and moves on to the next one instead of ending the
            // query.
            int deviceAddress = ( ( ESSStateMonitor )getHardwareClient().getStateMonitor() ).findLssDeviceAddress( lssConfig.getEssConfig().getEssName(), lssConfig.getLssNumber(), getHardwareClient() );
            
            if ( deviceAddress < 0 )
            { 
                ESSPathStateResult innerResult = new ESSPathStateResult( "IWNH1552E", 
                                                                        new String[] { ESSElementCreator.getLssElementID( lssConfig.getEssConfig().getEssName(), 
                                                                                                                         lssConfig.getLssNumber() ),
                                                                                       getHardwareClient().getHardwareLocation() } );
                HWLog.log.trace( this, "queryAllPaths()", 
                        "(" + getHardwareClient().getHardwareLocation() +
                        ") " +
                        innerResult );
                failureList.add( innerResult );
                continue;  
            }
            
            try
            {
                // getCCWDeviceType returns -1 for an unknown device type. That LSS is recorded
                // with the same IWNH1552E failure and skipped.
                int ccwDeviceType = getCCWDeviceType( essConfig, lssConfig.getLssNumber(), deviceAddress );
                if ( ccwDeviceType < 0 )
                {
                    ESSPathStateResult innerResult = new ESSPathStateResult( "IWNH1552E", 
                            new String[] { ESSElementCreator.getLssElementID( lssConfig.getEssConfig().getEssName(), 
                                                                             lssConfig.getLssNumber() ),
                                           getHardwareClient().getHardwareLocation() } );
                    HWLog.log.trace( this, "queryAllPaths()", 
                            "(" + getHardwareClient().getHardwareLocation() +
                            ") " +
                            innerResult );
                    failureList.add( innerResult );
                    continue;  
                }
                // The command, device address and config are appended in the same step, keeping
                // the three lists aligned.
                pathQueryCCWs.add( new PPRCQueryExtended( new int[ 0 ], 
                                                          ccwDeviceType, 
                                                          lssConfig.getLssNumber(), 
                                                          deviceAddress, 
                                                          queryType ) );
                deviceAddresses.add( deviceAddress );
                lssConfigInfo.add( lssConfig );
            }
            catch ( CommandCreationException ex )
            {
                // A command-building failure records IWNH1214E with the LSS number, and nothing is
                // added to the aligned lists.
                ESSPathStateResult innerResult = new ESSPathStateResult( "IWNH1214E", 
                                                                         new String[] { Integer.toString( lssConfig.getLssNumber() ) } );
                HWLog.log.trace( this, "queryAllPaths()", 
                                 "(" + getHardwareClient().getHardwareLocation() +
                                 ") " +
                                 "Error building CCW for the LSS " + lssConfig.getLssNumber() + 
                                 ", Result=" + innerResult.toString() );
                failureList.add( innerResult );
            }
        }
        
        // All LSS queries are sent in one batched invokeCommand call, so the runtime in the exit
        // log covers the whole batch.
        CCWBuffer[] pathQueries = pathQueryCCWs.toArray( new CCWBuffer[ pathQueryCCWs.size() ] );
        long commandRuntime1 = System.currentTimeMillis();
        CCWReturn[] ccwResults = apiClient.invokeCommand( pathQueries );
        long commandRuntime2 = System.currentTimeMillis();
        
        // Each result is matched to deviceAddresses and lssConfigInfo by the same index i, so the
        // alignment of those lists is what ties a result to its LSS.
        int arrLen = ccwResults.length;
        List<ESSPathIdentification> pathList = new ArrayList<ESSPathIdentification>();
        for ( int i = 0; i < arrLen; i++ )
        {
            int returnCode = ccwResults[ i ].getReturnCode();
        
            if ( returnCode != 0 )
            {
                ESSPathStateResult failureResult = new ESSPathStateResult();
                
                failureResult.setCommandReturnCode( returnCode );
                
                // Sense data is read for the failed LSS's device address. The message key is
                // chosen with the LSS element ID, built from the LSS number stored in the matching
                // query, as context.
                int deviceAddress = deviceAddresses.get( i ).intValue();
                byte[] senseData = ccwResults[ i ].getSenseData( deviceAddress );
                ( ( ESSHardwareClient )getHardwareClient() ).setMessageKey( failureResult, 
                                                                            returnCode, 
                                                                            ESSElementCreator.getLssElementID( essConfig.getEssName(), 
                                                                            pathQueries[ i ].getLSSNumber() ), 
                                                                            senseData );
                String senseDataStr = ccwResults[ i ].getSenseDataString( deviceAddress );
                failureResult.setStringReturnCode( senseDataStr );
                failureResult.setByteArrayReturnInfo( senseData );
                
                HWLog.log.trace( this, "queryAllPaths()", 
                                 "(" + getHardwareClient().getHardwareLocation() +
                                 ") " +
                                 "FailureResult=" + failureResult + ", returnCode=" + returnCode + 
                                 ", senseDataStr=" + senseDataStr );
                failureList.add( failureResult );
            }
            else
            {
                // A successful result is cast to the extended query result and turned into paths.
                // Those paths are reconciled with the database one by one inside
                // buildPathsFromPathQueryResult.
                ESSPathIdentification[] paths = buildPathsFromPathQueryResult( ( PPRCQueryExtendedResult )ccwResults[ i ], lssConfigInfo.get( i ) );
                pathList.addAll( Arrays.asList( paths ) );
            }
        }
        
        // The single-path check runs after the paths are gathered. Any Throwable from it is logged
        // and swallowed, so the path result is still returned.
        try
        {
            ( (ESSElementCatalogPopulator) getHardwareClient().getStateMonitor().getECPopulator() ).checkForSinglePathCondition();
        }
        catch( Throwable e )
        {
            Log.exception( this, "queryAllPaths", e );
        }
        
        int pathSize = pathList.size();
        int failureSize = failureList.size();
        
        // Paths found on LSSs that succeeded are returned even when others failed. For example,
        // with three LSSs where one has no device address, the paths of the other two are returned
        // with one sub-result and the key IWNH1001E.
        theResult.setThePaths( pathList.toArray( new ESSPathIdentification[ pathSize ] ) );
        if ( !failureList.isEmpty() )
        {
            theResult.setMsgKey( "IWNH1001E" );
            theResult.setInserts( new String[ 0 ] );
            theResult.setTheResults( failureList.toArray( new ESSPathStateResult[ failureSize ] ) );
        }
        HWLog.log.exit( this, "queryAllPaths()", 
                        "(" + getHardwareClient().getHardwareLocation() +
                        ") " +
                        "Returning " + pathSize + " paths to the user with " + failureSize + " failures" + 
                        ": theResult=" + theResult.toString() + 
                        ": runtime=" + ( commandRuntime2 - commandRuntime1 ) );
        return theResult;
    }
    
    /** 
     * Will return all paths defined for a specific source LSS as an ESSPathStateResult.
     * <br>
     * All the paths in the result array will have the same source LSS, SSID, WWNN and box name. 
     * The paths will contain no additional information about the state of the pair.
     * 
     * @param sourceLSS the source LSS to get paths on.
     * @return returns result of getting the path with a secondary result if input param is bad or if ESS fails to give path state
     */
    public ESSPathStateResult queryAllPaths( final int sourceLSS )
    { 
        // Unlike the all-LSS form, a null config is not re-read here before IWNH1037E is returned.
        ESSConfig essConfig = null;
        if ( null != getHardwareClient() && null != getHardwareClient().getMemoryMap() )
            essConfig = ((ESSMemoryMap) getHardwareClient().getMemoryMap()).getEssBitmap();
        if ( essConfig == null )
        {
            return new ESSPathStateResult( "IWNH1037E", 
                                           new String[] { getHardwareClient().getHardwareLocationAlias(), 
                                                          getHardwareClient().getHardwareLocation() } );
        }    
        
        HWLog.log.entry( this, "queryAllPaths(int)", 
                         "(" + getHardwareClient().getHardwareLocation() +
                         ") " +
                         "Querying all paths for the ESS " + essConfig.getEssName() + 
                         " and LSS " + sourceLSS );
        
        // A missing device address returns IWNH1552E with an empty path array, so callers can read
        // the paths without a null check.
        int deviceAddress = ( ( ESSStateMonitor )getHardwareClient().getStateMonitor() ).findLssDeviceAddress( essConfig.getEssName(), sourceLSS, getHardwareClient() );
        if ( deviceAddress < 0 )
        { 
            ESSPathStateResult result = new ESSPathStateResult( "IWNH1552E", 
                                                                new String[] { ESSElementCreator.getLssElementID( essConfig.getEssName(), sourceLSS ),
                                                                               getHardwareClient().getHardwareLocation() } );
            result.setThePaths( new ESSPathIdentification[ 0 ] );
            HWLog.log.exit( this, "queryAllPaths(int)", 
                            "(" + getHardwareClient().getHardwareLocation() +
                            ") " +
                            result.toString() );
            return result;
        }
        
        // The LSS config is needed by buildPathsFromPathQueryResult. An LSS missing from the
        // config gets the same IWNH1552E result with empty paths.
        LSSConfig lssConf = essConfig.getLss( sourceLSS ); 
        if ( lssConf == null )
        {
            ESSPathStateResult result = new ESSPathStateResult( "IWNH1552E", 
                                                                new String[] { ESSElementCreator.getLssElementID( essConfig.getEssName(), sourceLSS ),
                                                                               getHardwareClient().getHardwareLocation() } );
        
            result.setThePaths( new ESSPathIdentification[ 0 ] );
            HWLog.log.exit( this, "queryAllPaths(int)", 
                            "(" + getHardwareClient().getHardwareLocation() +
                            ") " +
                            "Failure getting the LSS config: " + result.toString() );
            return result;
        }
        
        PPRCQueryExtended query;
        try
        {
            // A negative device type returns IWNH1552E for this LSS straight away.
            int ccwDeviceType = getCCWDeviceType( essConfig, sourceLSS, deviceAddress );
            if ( ccwDeviceType < 0 )
            {
                ESSPathStateResult innerResult = new ESSPathStateResult( "IWNH1552E", 
                        new String[] { ESSElementCreator.getLssElementID( essConfig.getEssName(), 
                                                                         sourceLSS ),
                                       getHardwareClient().getHardwareLocation() } );
                HWLog.log.trace( this, "queryAllPaths()", 
                        "(" + getHardwareClient().getHardwareLocation() +
                        ") " +
                        innerResult );
                return innerResult;  
            }
            // Built the same way as in the all-LSS loop: an empty first array, the CCW device
            // type, the LSS, the device address and the box's query type.
            query = new PPRCQueryExtended( new int[ 0 ], ccwDeviceType, sourceLSS, deviceAddress, ESSPairStateProcessor.getQueryType( essConfig.getEssName() ) );
        }
        catch ( CommandCreationException ex )
        {
            // A command-building failure returns IWNH1214E with the LSS number and an empty path
            // array, before anything is sent.
            ESSPathStateResult result = new ESSPathStateResult( "IWNH1214E", 
                                                               new String[] { Integer.toString( sourceLSS ) } );
    
            result.setThePaths( new ESSPathIdentification[ 0 ] );
            
            HWLog.log.exit( this, "queryAllPaths(int)", 
                            "(" + getHardwareClient().getHardwareLocation() +
                            ") " +
                    "Error building CCW for the LSS " + sourceLSS + ", Result=" +
                    result.toString() );
            return result;
        }
    
        long commandRuntime1 = System.currentTimeMillis();
        // Only one CCW is sent, through the single-command invokeCommand, and its result is cast
        // to the extended query result.
        PPRCQueryExtendedResult pathResult = ( PPRCQueryExtendedResult )apiClient.invokeCommand( query );
        long commandRuntime2 = System.currentTimeMillis();
        
        int returnCode = pathResult.getReturnCode();
        
        // A nonzero return code returns a result with no paths, carrying the return code, sense
        // data and a message chosen by setMessageKey with the LSS element ID.
        if ( returnCode != 0 )
        {
            ESSPathStateResult failureResult = new ESSPathStateResult();
            failureResult.setCommandReturnCode( returnCode );
            byte[] senseData = pathResult.getSenseData( deviceAddress );
            ( ( ESSHardwareClient )getHardwareClient() ).setMessageKey( failureResult, 
                                                                        returnCode, 
                                                                        ESSElementCreator.getLssElementID( essConfig.getEssName(), query.getLSSNumber() ), 
                                                                        senseData );
    
            failureResult.setThePaths( new ESSPathIdentification[ 0 ] );
            String senseDataStr = pathResult.getSenseDataString( deviceAddress );
            failureResult.setStringReturnCode( senseDataStr );
            failureResult.setByteArrayReturnInfo( senseData );
            HWLog.log.exit( this, "queryAllPaths(int)", 
                            "(" + getHardwareClient().getHardwareLocation() + ")" +
                            " FailureResult=" + failureResult.toString() +
                            ", returnCode=" + returnCode + ", senseDataStr=" + senseDataStr +  
                            ": runtime=" + ( commandRuntime2 - commandRuntime1 ) );
            
            return failureResult;
        }
        
        ESSPathStateResult theResult = new ESSPathStateResult();
        // Each built path has already been checked against the database by
        // buildPathsFromPathQueryResult.
        theResult.setThePaths( buildPathsFromPathQueryResult( pathResult, lssConf ) );
        
        // As in the all-LSS query, the single-path check runs after the paths are built, and any
        // Throwable from it is only logged.
        try
        {
            ( (ESSElementCatalogPopulator) getHardwareClient().getStateMonitor().getECPopulator() ).checkForSinglePathCondition();
        }
        catch( Throwable e )
        {
            Log.exception( this, "queryAllPaths", e );
        }
    
        HWLog.log.exit( this, "queryAllPaths(int)", 
                        "(" + getHardwareClient().getHardwareLocation() +
                        ") " +
                        "Returning " + theResult.getThePaths().length + " paths to the user" + 
                        ": theResult=" + theResult.toString() + 
                        ": runtime=" + ( commandRuntime2 - commandRuntime1 ) ); 
        return theResult;
    }
    
    /**
     * Returns -1 when the device type is unknown, 1 for a fixed-block device and 0 otherwise. It
     * passes the ESS config to getDeviceType, unlike queryPathState, which passes null.
     */
    private int getCCWDeviceType( final ESSConfig essConfig, final int lss, final int deviceAddress )
    {
        int deviceType = ESSStateMonitor.getDeviceType( essConfig, essConfig.getEssName(), lss, deviceAddress );
        if ( deviceType < 0 )
        { 
            return -1;
        }
        int ccwDeviceType = 0;
        if ( VolumeConfig.isDeviceTypeFixedBlock( deviceType ) )
        {
            ccwDeviceType = 1;
        }
        
        return ccwDeviceType;
    }
    
    /**
     * Builds an array of ESSPathIdentifications from the given PPRCQueryExtendedResults.
     * 
     * @param ccwPathQueryResult  the PPRCQueryExtendedResult
     * @param lssConfig           the information about the LSS it was queried on
     * @return an array of ESSPathIdentifications that is the same length as the number of paths in the result
     */
    protected ESSPathIdentification[] buildPathsFromPathQueryResult( final PPRCQueryExtendedResult ccwPathQueryResult, final LSSConfig lssConfig )
    {
        // Used only as the method name in the ResultFormatException log.
        final String METHOD = "buildPathsFromPathQueryResult";
        
        try
        {
            PathInfoExtended[] pathInfo = ccwPathQueryResult.pathInfo();
            // A result with no path info yields an empty array rather than null.
            if ( pathInfo == null ) return new ESSPathIdentification[ 0 ];
            
            // The ESS config supplies the machine type used to build the source box name of every
            // path.
            ESSConfig essConfig = ( (ESSMemoryMap) getHardwareClient().getMemoryMap() ).getEssBitmap();
            ESSHardwareLayer essHwl = ( ESSHardwareLayer )getHardwareClient().getHardwareLayer();
            int arrLen = pathInfo.length;
            ESSPathIdentification[] thePaths = new ESSPathIdentification[ arrLen ];
            for ( int i = 0; i < arrLen; i++ )
            {
                // A null or blank target box name becomes "UNKNOWN"; any other name is trimmed.
                String targetBoxName = pathInfo[ i ].getTargetBoxName();
                if ( targetBoxName == null || targetBoxName.trim().length() == 0 )
                    targetBoxName = "UNKNOWN";
                else
                    targetBoxName = targetBoxName.trim();
                int queryTgtMachineType = pathInfo[ i ].getTargetMachineType();
                // The source fields are read from the addressed device of the whole result, so
                // every path built here has the same source box, LSS, SSID and WWNN.
                String sourceSequenceNumber = ccwPathQueryResult.getAddressedBoxName();
                int sourceLSS = ccwPathQueryResult.getAddressedLSS();
                int sourceSSID = ccwPathQueryResult.getAddressedSSID();
                long sourceWWNN = ccwPathQueryResult.getAddressedWWNN();
                long targetWWNN = pathInfo[ i ].getWWNNofTgtCU();
                
                // A blank source sequence number also becomes "UNKNOWN" before it is combined with
                // the machine type.
                if ( sourceSequenceNumber == null || sourceSequenceNumber.trim().length() == 0 )
                    sourceSequenceNumber = "UNKNOWN";
                
                // The device type comes from the hardware layer by box name. If that gives
                // "UNKNOWN", it is derived from the machine type in the query result. The final
                // target name combines this type with the box name.
                String deviceType = essHwl.findEssDeviceType( targetBoxName );
                if ( deviceType.equals( "UNKNOWN" ) )
                {
                    deviceType = ElementIDUtils.getCUTypeAsString( queryTgtMachineType );
                }
                targetBoxName = ESSStateMonitor.buildEssName( deviceType, targetBoxName );
                
                // Same WWNN preference as the single-path queries, but the hardware layer is
                // searched with the name just built from device type and box name.
                if ( targetWWNN <= 0 )
                {
                    targetWWNN = essHwl.findEssWwnn( targetBoxName );
                }
                else
                {
                    // if both are set and not equal, use what was found in the hardware layer
                    long hwlTargetWWNN = essHwl.findEssWwnn( targetBoxName );
                    if ( hwlTargetWWNN > 0 && hwlTargetWWNN != targetWWNN )
                    {
                        HWLog.log.warning( this, "buildPathsFromPathQueryResult(PathQueryResult)", "(" + getHardwareClient().getHardwareLocation() +
                                           ") The target WWNN from the HWL was different than the mc return: " +
                                           "hwTargetWWNN=" + hwlTargetWWNN + ", mcTargetWWNN=" + targetWWNN + ", WWNNofTgtCU=" + pathInfo[ i ].getWWNNofTgtCU() );
                        targetWWNN = hwlTargetWWNN;
                    }
                }
                // A negative WWNN is clamped to 0. Otherwise, if the built name still contains
                // "UNKNOWN", the element catalog is searched by WWNN for a box name, and "UNKNOWN"
                // is kept if none is found.
                if ( targetWWNN < 0 )
                {
                    targetWWNN = 0;
                }
                else if ( targetBoxName.contains( "UNKNOWN" ) ) {
                    targetBoxName = findBoxNameFromWWNN( targetWWNN, "UNKNOWN" );
                }
                // The path is keyed by the built source name, the addressed SSID and LSS, and the
                // target name, SSID and LSS from this entry.
                thePaths[ i ] = new ESSPathIdentification( ESSStateMonitor.buildEssName( essConfig.getMachineType(), sourceSequenceNumber ), 
                                                           sourceSSID, sourceLSS, targetBoxName, pathInfo[ i ].getTargetSSID(), pathInfo[ i ].getTargetLSSNumber() );
                // Each path starts dead, then receives plant-of-manufacture and machine type
                // fields for both ends.
                thePaths[ i ].setState( 0 );
                thePaths[ i ].setSourcePlantOfManufacture( ccwPathQueryResult.getAddressedPlantOfManufacture() );
                thePaths[ i ].setTargetPlantOfManufacture( pathInfo[ i ].getTargetPlantOfManufacture() );
                thePaths[ i ].setSourceMachineType( ccwPathQueryResult.getAddressedMachineType() );
                thePaths[ i ].setTargetMachineType( pathInfo[ i ].getTargetMachineType() );
                
                int[] pathStatus = pathInfo[ i ].getPathStatus();
                thePaths[ i ].setPathPorts( pathInfo[ i ].getPathSourcePorts(), pathInfo[ i ].getPathTargetPorts(), pathStatus );
                thePaths[ i ].setSourceWWNN( Long.toString( sourceWWNN ) );
                thePaths[ i ].setTargetWWNN( Long.toString( targetWWNN ) );
                // Same classification as in queryPathState: codes 19 to 28 make the path fibre and
                // others make it ESCON, and the loop stops at the first live port. No shared ESCON
                // or fibre variable is set here; each path stands alone.
                for ( int j = 0, statusLen = pathStatus.length; j < statusLen; j++ )
                {
                    switch( pathStatus[ j ] )
                    {
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28: 
                            thePaths[ i ].setPathType( 1 );
                            break;
                        default:
                            thePaths[ i ].setPathType( 0 );
                            break;
                    }
                    if ( thePaths[ i ].getState() != 1 )
                    {
                        thePaths[ i ].setState( getOverAllPathState( pathStatus[ j ] ) );
                    }
                    if ( thePaths[ i ].getState() == 1 )
                    {
                        break;
                    }
                }
                
                // A separate copy of the path is kept so that it can be put back if the database
                // check throws.
                ESSPathIdentification tempPath = new ESSPathIdentification( thePaths[ i ] );
                try
                {
                    // Each path is passed with inServer true, so it is written to the database. If
                    // a port list holds the rejected value, the stored path replaces it. A null
                    // return (no stored path) keeps the hardware version.
                    ESSPathIdentification resultPath = checkPathStatus( true, thePaths[ i ] );
                    if ( resultPath != null )
                    {
                        thePaths[ i ] = resultPath;
                    }
                }
                catch ( HardwareException ex )
                {
                    HWLog.log.exception( this, "buildPathsFromPathQueryResult(PathQueryResult)", ex );
                    HWLog.log.exit( this, "buildPathsFromPathQueryResult(PathQueryResult)", 
                                    "(" + getHardwareClient().getHardwareLocation() +
                                    ") " +
                                    "Error checking paths against path database; will return " + 
                                    "the path as is: " + tempPath.toString() );
                    thePaths[ i ] = tempPath;
                }
            }
            
            return thePaths;
        }
        catch ( ResultFormatException rfe )
        {
            // A malformed result discards every path built so far and returns an empty array.
            HWLog.log.exception( this, METHOD, rfe );
            return new ESSPathIdentification[ 0 ];
        }
    }
    
    /**
     * The default value is returned when no catalog element has this WWNN, and also on any other
     * Throwable, including a ParseException from an element ID with no separator.
     */
    private String findBoxNameFromWWNN( final long wwnn, final String defaultValue )
    {
        String name = defaultValue;
        try {
            Element essElement = findElementByWWNN( wwnn );
            
            name = parseBoxNameFromElement( essElement );
        }
        catch (NoSuchElementException nsee) {
            HWLog.log.error(this, "findBoxNameFromWWNN", nsee.getMessage());
        }
        catch (Throwable t) {
            HWLog.log.exception(this, "findBoxNameFromWWNN", t);
        }
        return name;
    }
    
    /**
     * The catalog is searched by NICKNAME equal to the WWNN in decimal and BASETYPE equal to the
     * device box constant. The first entity found is used.
     */
    private Element findElementByWWNN( final long wwnn ) throws NoSuchElementException
    {
        Element element = null;
        
        try 
        {
            Hashtable<String, String> queryArgs = new Hashtable<String, String>();
            queryArgs.put( "NICKNAME", Long.toString( wwnn ) );
            queryArgs.put( "BASETYPE", ECConstants.deviceBoxConstant() );
            
            HWLog.log.debug(this, "findElementByWWNN", "Looking for element with wwnn of " +  wwnn);
            ElementCatalogResult ecResult = CSM.getECMgr().getElement( queryArgs );
            
            // If the catalog returns no entities, or the lookup throws (the exception is logged),
            // element stays null and NoSuchElementException is thrown below.
            if ((ecResult.getEntities() != null) && (ecResult.getEntities().length > 0)) {
                element = (Element)ecResult.getEntities()[0];
            }
        }
        catch (Throwable t) 
        {
            HWLog.log.exception(this, "findElementByWWNN", t);
        }
    
        if (element == null) {
            throw new NoSuchElementException("Could not find element for WWNN " + wwnn);
        }
        
        return element;
    }
    
    /**
     * Parses the ESS name from the element id.
     * <br>
     * The name is the part of the element id after the last element id separator.
     * 
     * @param essElement the element to parse the id from
     * @return  the parsed String value
     * @throws ParseException if the element id contains no separator
     */
    private String parseBoxNameFromElement( final Element essElement ) throws ParseException
    {
        // Returns the text after the last separator. For an ID of the form A, separator, B,
        // separator, C it returns C. An ID that ends with the separator gives an empty string.
        String elementID = essElement.getElementID();
        int lastDelim = elementID.lastIndexOf( ECConstants.stringSeparator() );
        if ( lastDelim < 0 )
        {
            throw new ParseException( "Could not find '" + ECConstants.stringSeparator() + "' in the element id", lastDelim );
        }
        return elementID.substring( lastDelim + 1 );
    }
    
    /**
     * Reconciles a path with the path management database.
     * <br>
     * If the path was returned from the server, the database is updated with it; if its port lists
     * are invalid, the stored path is returned instead.
     * Otherwise, the old path info is read from the database and merged into the given path,
     * which is then returned as dead; null is returned if the database has no such path.
     * 
     * @param inServer indicates if the paths were returned from the servers
     * @param thePath the path to set the data into
     * @return the path with the data set, or null
     * @throws HardwareException IWNH1215E if the database path could not be built
     */
    private ESSPathIdentification checkPathStatus( final boolean inServer, ESSPathIdentification thePath ) throws HardwareException
    {
        // thePath must not be null, because getPathString is called on it before any other step.
        HWLog.log.entry( this, "checkPathStatus(boolean,ESSPathIdentification)", 
                "(" + getHardwareClient().getHardwareLocation() +
                ") " +
                "Entering method with parameters: " + 
                "thePath=" + thePath.getPathString() + ", inServer=" + inServer );
        
        // The two branches differ in who is the source of truth: when inServer is true the
        // hardware path is written to the database, and when it is false the database supplies
        // ports and WWNNs for a path the hardware did not report.
        if ( inServer )
        {
            HWLog.log.trace( this, "checkPathStatus(boolean,PathIdentification)", "(" + getHardwareClient().getHardwareLocation() +
                    ") " +
                    "Path " + thePath.toString() + " with type " + thePath.getPathType() + 
                    " was on the server; update database with new path" );
            
            // A hardware path with a rejected port is not stored. The stored path with the same
            // path string and type at this hardware location is returned instead, or null if that
            // path cannot be built or found.
            if ( isEitherPortListInvalid( thePath ) )
            {
                HWLog.log.trace( this, "checkPathStatus(boolean,PathIdentification)", 
                        "thePath has -1 for one or more ports - using db instead" );
                
                try
                {
                    thePath = getPath( thePath.toString(), thePath.getPathType(), getHardwareClient().getHardwareLocation() );
                    
                    HWLog.log.exit( this, "checkPathStatus(boolean,ESSPathIdentification)", 
                            "(" + getHardwareClient().getHardwareLocation() +
                            ") " +
                            "Database update skipped; Exiting method with parameters: " + 
                            "thePath=" + thePath.getPathString() + ", inServer=" + inServer );
                    
                    return thePath;
                }
                catch ( PathBuildException pbe )
                {
                    HWLog.log.exception( this, "checkPathStatus(boolean,PathIdentification)", pbe );
                    return null;
                }
                catch ( ESSPathNotFoundException epnfe )
                {
                    HWLog.log.exception( this, "checkPathStatus(boolean,PathIdentification)", epnfe );
                    return null;
                }
            }
            
            try
            {
                // An update failure is logged but does not change the return value. The hardware
                // path is still returned.
                updatePath( thePath, getHardwareClient().getHardwareLocation(), false );
            }
            catch ( ESSPathUpdateException ex )
            {
                HWLog.log.trace( this, "checkPathStatus(boolean,PathIdentification)", 
                        "(" + getHardwareClient().getHardwareLocation() + ") " +
                        "Error updating the path " + thePath + " with type " + 
                        thePath.getPathType() + " in the path management database: " + 
                        ex.getMessage() );
                HWLog.log.exception( this, "checkPathStatus(boolean,PathIdentification)", ex );
            }
            
            HWLog.log.exit( this, "checkPathStatus(boolean,ESSPathIdentification)", 
                    "(" + getHardwareClient().getHardwareLocation() +
                    ") " +
                    "Database update complete; Exiting method with parameters: " + 
                    "thePath=" + thePath.getPathString() + ", inServer=" + inServer );
            
            //since (inServer == true), we return the path, which has already been updated from the server
            return thePath;
        }
        
        // From here on the hardware did not report this path type, so the stored version decides
        // whether the path is returned at all.
        HWLog.log.trace( this, "checkPathStatus(boolean,PathIdentification)", 
                "(" + getHardwareClient().getHardwareLocation() + ") " + 
                "Path " + thePath.toString() + " with type " + thePath.getPathType() + 
                " was not in server, get old path from db (if exists)" );
        
        ESSPathIdentification aPath = null;
        try
        {
            // A path that is not in the database leaves aPath null without failing. A
            // PathBuildException becomes HardwareException IWNH1215E, which the callers catch to
            // fall back to the raw hardware paths.
            aPath = getPath( thePath.toString(), thePath.getPathType(), getHardwareClient().getHardwareLocation() );
        }
        catch ( ESSPathNotFoundException ex )
        {
            HWLog.log.trace( this, "checkPathStatus(boolean,PathIdentification)", 
                    "(" + getHardwareClient().getHardwareLocation() + ") " + 
                    "Unable to get the path state for the path " + thePath.toString() + 
                    " with type " + thePath.getPathType() + 
                    " from the path management database (path was not defined on the hardware): " + 
                    ex.getMessage() );
            //Ignore this exception because it means no path found in database matching what comes from the box as not valid
        }
        catch ( PathBuildException ex )
        {
            HWLog.log.trace( this, "checkPathStatus(boolean,PathIdentification)", "(" + getHardwareClient().getHardwareLocation() +
                    ") " +
                    "Unable to get the path state for the path " + thePath.toString() + 
                    " with type " + thePath.getPathType() + 
                    " from the path management database (path was not defined on the hardware): " + 
                    ex.getMessage() );
            HWLog.log.exception( this, "checkPathStatus(boolean,PathIdentification)", ex );
            throw new HardwareException( "IWNH1215E", new String[ 0 ], "error" );
        }
        // The stored ports are added to thePath together with the stored type and WWNNs, and the
        // state is forced to 0, because a path the hardware did not report is treated as dead.
        if ( aPath != null )
        {
            thePath.addPathPorts( aPath.getPathSourcePorts(), aPath.getPathTargetPorts() );
            thePath.setPathType( aPath.getPathType() );
            thePath.setState( 0 ); //default to dead
            thePath.setSourceWWNN( aPath.getSourceWWNN() );
            thePath.setTargetWWNN( aPath.getTargetWWNN() );
        
            HWLog.log.exit( this, "checkPathStatus(boolean,ESSPathIdentification)", 
                    "(" + getHardwareClient().getHardwareLocation() +
                    ") " +
                    "Exiting method with parameters: " + 
                    "thePath=" + thePath.toString() + 
                    ", inServer=" + inServer + "; " + 
                    "Resulting path from the database: aPath=" + aPath.getPathString() );
            return thePath;
        }
        HWLog.log.exit( this, "checkPathStatus(boolean,ESSPathIdentification)", 
                "(" + getHardwareClient().getHardwareLocation() +
                ") " +
                "Exiting method with parameters: " + 
                "thePath=" + thePath.toString() + ", inServer=" + inServer + "; " +
                "There was no path found in the database: return null" );
        // Null tells the caller to leave this path type out of its result.
        return null;
    }
    
    /**
     * Updates the database with information about a path between two LSS's.
     * 
     * @param thePath the path to get the required parameters information from
     * @param hardwareLocation hardware location associated with the paths
     * @param autoGenerated whether the path was generated automatically
     * @throws ESSPathUpdateException if the path could not be updated in the database
     */
    public void updatePath( final ESSPathIdentification thePath, final String hardwareLocation, final boolean autoGenerated ) throws ESSPathUpdateException
    {
        ESSPathManagement.updatePath( thePath, hardwareLocation, autoGenerated );
    }
    
    /**
     * Uses the path string form of a PathIdentification
     * to look up a path and return the path.
     * 
     * @param pathString a String form of a PathIdentification
     * @param pathType used to identify the path desired in the database
     * @param hardwareLocation   used to identify the path desired in the database
     * @return a PathIdentification that is the path that matches the string
     * @throws PathBuildException indicates a database error occurred while looking for the path
     * @throws ESSPathNotFoundException indicates a path was not found for the attributes specified in the string
     */
    public ESSPathIdentification getPath( final String pathString, final int pathType, final String hardwareLocation ) throws PathBuildException, ESSPathNotFoundException
    {
        // Delegates to ESSPathManagement. Paths are looked up by path string, path type and
        // hardware location.
        return ESSPathManagement.getPath( pathString, pathType, hardwareLocation );
    }
    
    /**
     * Not supported for the ESS.
     *  
     * @return an empty array
     * @throws HardwareException Not thrown from this implementation
     */
    @Override
    public GenericPathIdentification[] queryAllGenericPaths() throws HardwareException
    {
        // Always returns an empty array, never null.
        return new GenericPathIdentification[ 0 ];
    }
    
    /**
     * Builds the generic paths from a path.
     * <br>
     * One generic path is built for each distinct detailed port state; ports sharing a state
     * are counted on the same generic path as good or error paths.
     * 
     * @param thePath the path to build
     * @return the generic paths, one per distinct detailed port state
     */
    protected static GenericPathIdentification[] buildGenericPath( final ESSPathIdentification thePath )
    {
        // The generic source and target IDs are the box name, GenericPathIdentification.SEPARATOR
        // and the LSS as an uppercased hex string from ESSStateMonitor.toLssHexString.
        String sourceID = new StringBuffer( thePath.getSourceBoxName() ).append( GenericPathIdentification.SEPARATOR )
                          .append( ESSStateMonitor.toLssHexString( thePath.getSourceLSS() ).toUpperCase() )
                          .toString();
        String targetID = new StringBuffer( thePath.getTargetBoxName() ).append( GenericPathIdentification.SEPARATOR )
                          .append( ESSStateMonitor.toLssHexString( thePath.getTargetLSS() ).toUpperCase() )
                          .toString();
        int[] detailedPathStates = thePath.getPathPortStates();
        boolean[] autoGenerated = thePath.getAutoGenerated();
        
        int arrLen = detailedPathStates.length;
        
        // One generic path is kept per distinct detailed state. Ports with equal states have equal
        // overall states, so each generic path counts its ports as either all good or all errors.
        // For example, states [1, 1, 5] give key 1 with 2 paths and 2 good, and key 5 with 1 path
        // and 1 error.
        Map<Integer,GenericPathIdentification> pathMap = new Hashtable<Integer,GenericPathIdentification>( 16 );
        for ( int i = 0; i < arrLen; i++ )
        {
            Integer pathKey = detailedPathStates[ i ];
            if( pathMap.containsKey( pathKey ) )
            {
                GenericPathIdentification genPath = pathMap.get( pathKey );
                genPath.setNumberOfPaths( genPath.getNumberOfPaths() + 1 );
                
                if ( genPath.getState() == 1 )
                {
                    genPath.setNumberOfGoodPaths( genPath.getNumberOfGoodPaths() + 1 );
                }
                else
                {
                    genPath.setNumberOfErrorPaths( genPath.getNumberOfErrorPaths() + 1 );
                }
            }
            else
            {
                GenericPathIdentification newPath = new GenericPathIdentification( ESSECConstants.deviceTypeConstant(), 
                                                                                  sourceID, 
                                                                                  targetID, 
                                                                                  autoGenerated[ i ] );  
                newPath.setNumberOfPaths( 1 );
                newPath.setPathType( thePath.getPathType() );
                newPath.setDetailedState( detailedPathStates[ i ] );
                newPath.setState( getOverAllPathState( detailedPathStates[ i ] ) );
                newPath.setNumberOfGoodPaths( newPath.getState() == 1 ? 1 : 0 );
                newPath.setNumberOfErrorPaths( newPath.getState() == 1 ? 0 : 1 );
                pathMap.put( pathKey, newPath );
            }
        }
        
        // The order of the returned array follows the Hashtable's value order, not the port order.
        return pathMap.values().toArray( new GenericPathIdentification[ pathMap.size() ] );
    }
    
    /**
     * Returns the candidate FCP paths from the source LSS to the target WWNN.
     * <br>
     * The path type will be ignored and ONLY FCP paths will be returned; only source ports
     * with status 0 are included.
     * <br>
     * The failure IWNH1214E is returned for an invalid targetWWNN.
     * 
     * @param pathType indicates path type - but won't be used
     * @param sourceBoxName the box name of the ESS that contains the source LSS
     * @param sourceLSS the source LSS(LCU) number that the user wants this path to run from
     * @param sourceSSID the source SSID number that the user wants this path to run from
     * @param sourceWWNN the source WWNN; replaced by the one returned from the query
     * @param targetBoxName the box name of the ESS that contains the target LSS
     * @param targetLSS the target LSS(LCU) number that the user wants this path to go to
     * @param targetSSID the target SSID number that the user wants this path to go to
     * @param targetWWNN the target WWNN for the target logical subsystem
     * @return a result holding the candidate ESSPPRCCandidatePaths
     */
    public final QueryCandidatePathsResult queryCandidatePaths( final int pathType, 
                                                                final String sourceBoxName, 
                                                                final int sourceLSS, 
                                                                final int sourceSSID, 
                                                                String sourceWWNN, 
                                                                final String targetBoxName, 
                                                                final int targetLSS, 
                                                                final int targetSSID, 
                                                                final String targetWWNN )
    {
        // The trace text holds every argument, so the entry log and each exit log describe the
        // same request.
        StringBuffer traceBuffer = new StringBuffer( "pathType=" ).append( pathType )
                                  .append( ", sourceBoxName=" ).append( sourceBoxName )
                                  .append( ", sourceLSS=" ).append( sourceLSS )
                                  .append( ", sourceSSID=" ).append( sourceSSID )
                                  .append( ", sourceWWNN=" ).append( sourceWWNN )
                                  .append( ", targetBoxName=" ).append( targetBoxName )
                                  .append( ", targetLSS=" ).append( targetLSS )
                                  .append( ", targetSSID=" ).append( targetSSID )
                                  .append( ", targetWWNN=" ).append( targetWWNN );
        long timestamp1 = System.currentTimeMillis();
        HWLog.log.entry( this, "queryCandidatePaths(int,String,int,int,String,String,int,int,String)", 
                        "(" + getHardwareClient().getHardwareLocation() +
                        ") " +
                        "Querying candidate paths for the trace information: " + traceBuffer );
        
        // The fibre port query is sent to a device in the source LSS. A missing device address
        // returns IWNH1552E before anything is parsed or sent.
        int deviceAddress = ( ( ESSStateMonitor )getHardwareClient().getStateMonitor() ).findLssDeviceAddress( sourceBoxName, sourceLSS, getHardwareClient() );
        if ( deviceAddress < 0 )
        { 
            QueryCandidatePathsResult theResult = new QueryCandidatePathsResult( "IWNH1552E", 
                                                                            new String[] { ESSElementCreator.getLssElementID( sourceBoxName, sourceLSS ), 
                                                                                           getHardwareClient().getHardwareLocation() } );
            HWLog.log.exit( this, "queryCandidatePaths(int,String,int,int,String,String,int,int,String)", 
                            "(" + getHardwareClient().getHardwareLocation() +
                            ") " +
                            ", Result=" + theResult );
            return theResult;
        }
        
        QueryCandidatePathsResult theResult = new QueryCandidatePathsResult();
        
        FibrePortQuery fibreQuery = null;
        try
        {
            // Long.parseLong throws NumberFormatException for a null or non-numeric targetWWNN.
            // The catch takes that together with any command-building error and returns IWNH1214E,
            // for example when targetWWNN is "abc".
            fibreQuery = new FibrePortQuery( new int[ 0 ],
                                             sourceLSS,
                                             Long.parseLong( targetWWNN ),
                                             deviceAddress );
        }
        catch ( Exception ex )
        {
            QueryCandidatePathsResult errorResult = new QueryCandidatePathsResult( "IWNH1214E", new String[] { targetWWNN } );
            HWLog.log.exit( this, "queryCandidatePaths(int,String,int,int,String,String,int,int,String)", 
                            "(" + getHardwareClient().getHardwareLocation() +
                            ") " +
                    "The targetWWNN of " + targetWWNN + 
                    " was an invalid value for the trace information: " + traceBuffer + 
                    ", Result=" + errorResult );
            return errorResult;
        }
        // Only one fibre port query is sent, and its result is cast to FibrePortQueryResult to
        // read the ports and source WWNN.
        FibrePortQueryResult portQueryResult = ( FibrePortQueryResult )apiClient.invokeCommand( fibreQuery );
        
        // A nonzero return code returns the result with no candidate paths. The message key is
        // chosen with a path string built from the source and target arguments as context.
        if ( portQueryResult.getReturnCode() != 0 )
        {
            theResult.setCommandReturnCode( portQueryResult.getReturnCode() );
            byte[] senseData = portQueryResult.getSenseData( deviceAddress );
            ( ( ESSHardwareClient )getHardwareClient() ).setMessageKey( theResult, 
                                                                        portQueryResult.getReturnCode(), 
                                                                        new ESSPathIdentification( sourceBoxName, sourceSSID, sourceLSS, targetBoxName, targetSSID, targetLSS ).toString(), 
                                                                        senseData );
            String senseDataStr = portQueryResult.getSenseDataString( deviceAddress );
            theResult.setStringReturnCode( senseDataStr );
            theResult.setByteArrayReturnInfo( senseData );
            HWLog.log.exit( this, "queryCandidatePaths(int,String,int,int,String,String,int,int,String)", 
                            "(" + getHardwareClient().getHardwareLocation() +
                            ") " +
                            "Query failed for the trace information: " + traceBuffer + ", Result=" + theResult + 
                            ", senseDataStr=" + senseDataStr + ", returnCode=" + portQueryResult.getReturnCode() );
            return theResult;
        }
        
        // pathType is ignored, and every candidate is created with the type "FCP".
        String candidateType = "FCP";
        // The sourceWWNN argument is replaced by the WWNN the query returned, so the caller's
        // value is used only in the trace.
        sourceWWNN = Long.toString( portQueryResult.getSourceWWNN() );
        FibrePort[] sourcePorts = portQueryResult.getPorts();
        // A null port array is treated as empty, which ends with an empty candidate list.
        if ( sourcePorts == null )
            sourcePorts = new FibrePort[ 0 ];
        int arrLen = sourcePorts.length;
        List<ESSPPRCCandidatePath> candidatePathList = new ArrayList<ESSPPRCCandidatePath>();
        StringBuffer candidatePathTrace = new StringBuffer( "CandidatePaths=" );
        // One candidate is made for each pair of source port and target port. Every candidate is
        // traced, but only those whose source port status is 0 are kept. The trace index is the
        // kept-list size at that moment, so excluded candidates share an index. For example, port
        // A with status 0 and targets [1, 2] plus port B with status 3 and target [1] give three
        // traced candidates and two returned.
        for ( int i = 0; i < arrLen; i++ )
        {
            if ( sourcePorts[ i ] != null )
            {
                int[] sourceTargetPorts = sourcePorts[ i ].getTgtPorts();
                
                if ( sourceTargetPorts != null )
                {
                    int tgtArrLen = sourceTargetPorts.length;
                    for ( int j = 0; j < tgtArrLen; j++ )
                    {
                        ESSPPRCCandidatePath candidatePath = new ESSPPRCCandidatePath( candidateType,
                                                                                       sourceBoxName,
                                                                                       sourceLSS,
                                                                                       sourceSSID,
                                                                                       sourceWWNN,
                                                                                       sourcePorts[ i ].getSrcPort(),
                                                                                       targetBoxName,
                                                                                       targetLSS,
                                                                                       targetSSID,
                                                                                       targetWWNN,
                                                                                       sourceTargetPorts[ j ],
                                                                                       sourcePorts[ i ].getSrcStatus() );
                        candidatePathTrace.append( "[" ).append( candidatePathList.size() ).append( "]" ).append( candidatePath.toString() ).append( "," );
                        if ( sourcePorts[ i ].getSrcStatus() == 0 )
                        {
                            candidatePathList.add( candidatePath );
                        }
                    }
                }
            }
        }
        
        int numPaths = candidatePathList.size();
        // The kept candidates are returned as an array, which is empty rather than null when none
        // qualify.
        theResult.setCandidatePaths( candidatePathList.toArray( new ESSPPRCCandidatePath[ numPaths ] ) );
        long timestamp2 = System.currentTimeMillis();
        HWLog.log.exit( this, "queryCandidatePaths(int,String,int,int,String,String,int,int,String)", 
                        "(" + getHardwareClient().getHardwareLocation() +
                        ") " +
                        "Candidate path query successful for the trace information: " + traceBuffer + 
                        ": There were " + numPaths + " candidate paths => " + candidatePathTrace + 
                        ": Result=" + theResult + 
                        ", runtime=" + ( timestamp2 - timestamp1 ) );
        return theResult;
    }
    
    /**
     * Returns the overall path state from an ESS bitmap state. Good paths go to LIVE
     * 
     * @param portState the mc bitmap state which is port specific
     * @return a corresponding PortIdentification state.
     */
    protected static int getOverAllPathState( final int portState )
    {
        // Only statuses 1 and 19 count as live (1); every other value, including codes such as 20
        // from the fibre range, gives dead (0).
        switch ( portState )
        {
            case 1:
            case 19:
                return 1;
            default:
                return 0;
        }
    }
}
