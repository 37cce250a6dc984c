package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapResult;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapsResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCIncrementStatusResult;
import com.ibm.csm.common.iface.hw.ess.IAsyncPPRC;
import com.ibm.csm.common.iface.hw.ess.IFlashCopy;
import com.ibm.csm.common.iface.hw.ess.IPPRC;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.query.ReadCSBitmapQuery;
import com.ibm.ess.api.query.ReadCSBitmapQueryOptions;
import com.ibm.ess.api.query.XDCIncrementStatus;
import com.ibm.ess.api.query.result.ReadCSBitmapQueryResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Hardware client for ESS boxes that sends CCW commands through apiClient. It answers increment
 * status and change-recording bitmap queries and reports results as message keys with inserts.
 */
public class ESSHardwareClient extends HardwareClient implements IAsyncPPRC, IFlashCopy, IPPRC {

  /**
   * Every CCW command in this class is sent through this client.
   */
  private ESSAPIClient apiClient;

  // *************************************************************
  public QueryXDCIncrementStatusResult queryXDCIncrementStatus(SessionFlags flags, int sessionNumber, 
	                                                 String essName, int lssNumber, int ssid){
    // This entry trace text is reused as the prefix of every exit trace in this method.
    StringBuffer traceBuffer = new StringBuffer( "(" ).append( getHardwareLocation() )
                                 .append( ") Command Information: sessionNumber=" ).append( sessionNumber )
                                 .append( ", essName="                            ).append( essName )
                                 .append( ", lssNumber=0x"                        ).append( Integer.toHexString( lssNumber ) )
                                 .append( ", ssid=0x"                             ).append( Integer.toHexString( ssid ) )
			                           .append( ", flags="                              ).append( flags.toString() );
    
    HWLog.log.entry( this, "queryXDCIncrementStatus(SessionFlags,int,String,int,int)", traceBuffer.toString() );

    // verify that the lss number exists on the box
    int deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber, this);

    // return some error if lss number does not exist
    if( deviceAddress < 0 ){
      QueryXDCIncrementStatusResult theResult = new QueryXDCIncrementStatusResult( "IWNH1552E", new String[] {
    		  ESSElementCreator.getLssElementID( essName, lssNumber ), getHardwareLocationAlias() } );
      HWLog.log.exit( this, "queryXDCIncrementStatus(SessionFlags,int,String,int,int)", new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
      return theResult;
    }

    // get the device type of the lss
    ESSConfig essBitmap = getESSConfig();
    // A negative device type means the LSS type could not be determined, which is reported as
    // IWNH1039E.
    int deviceType = ESSStateMonitor.getDeviceType( essBitmap, essName, lssNumber );
    if(deviceType < 0){
      QueryXDCIncrementStatusResult theResult = new QueryXDCIncrementStatusResult( "IWNH1039E", new String[] {
    		  ESSElementCreator.getLssElementID( essName, lssNumber ), getHardwareLocationAlias() } );
      HWLog.log.exit( this, "queryXDCIncrementStatus(SessionFlags,int,String,int,int)", new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
      return theResult;
    }

    // determine if the device type is a fixed block device
    int ccwDeviceType = 0;
    // The command takes 1 for fixed-block devices and 0 otherwise.
    if( VolumeConfig.isDeviceTypeFixedBlock( deviceType ) ){
      ccwDeviceType = 1;
    }

    // build the ccw buffer
    CCWBuffer command = null;
    try{
      command = new XDCIncrementStatus( flags.getAllOptionsArray(), ccwDeviceType, sessionNumber, lssNumber, deviceAddress );
    }
    catch( CommandCreationException ex ){
      // Command construction failures are returned as IWNH1551E with the exception message as the
      // last insert. No command is sent.
      QueryXDCIncrementStatusResult theResult = new QueryXDCIncrementStatusResult( "IWNH1551E", new String[] {
    		  ESSElementCreator.getLssElementID( essName, lssNumber ), getHardwareLocationAlias(),
    		  ex.getMessage() } );
      HWLog.log.exit( this, "queryXDCIncrementStatus(SessionFlags,int,String,int,int)",
          new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
      return theResult;
    }

    // invoke the command
    long commandRuntime1 = System.currentTimeMillis();
    CCWReturn ccwResult = apiClient.invokeCommand( command );
    long commandRuntime2 = System.currentTimeMillis();

    // initialize variables used to build the HWCmd Result
    StringBuffer returnCodeTracer = new StringBuffer();
    QueryXDCIncrementStatusResult theResult = null;
    theResult = new QueryXDCIncrementStatusResult();

    // evaluate the returned ccwBuffer
    if( ccwResult.getReturnCode() != 0 ){
      theResult.setCommandReturnCode( ccwResult.getReturnCode() );
      byte[] senseData = ccwResult.getSenseData( deviceAddress );
      setMessageKey( theResult, ccwResult.getReturnCode(), ESSElementCreator.getLssElementID( essName, lssNumber ), senseData );
      String senseDataStr = ccwResult.getSenseDataString( deviceAddress );
      theResult.setStringReturnCode( senseDataStr );
      theResult.setByteArrayReturnInfo( senseData );

      // assemble the result to display to caller
        returnCodeTracer.append( senseDataStr ).append( '|' );
    }
    else{
      // the query was successful, populate the bitmap
      theResult.setBitmapStream( ByteArrayConverter.buildIntArrayFromByteArray( ccwResult.getResponseData() ) );
    }
    HWLog.log.exit( this, "queryXDCIncrementStatus(SessionFlags,int,String,int,int)", new StringBuffer( traceBuffer.toString() ).append( ", Result=" )
        .append( theResult ).append( ", CommandRuntime=" ).append( commandRuntime2 - commandRuntime1 )
        .append( ", ReturnCodes=" ).append( returnCodeTracer ).toString() );
    return theResult;
  }

  // **************************************************************
  // Query the bitmap of a single volume
  // queryCSBitmaps
  //     (int[]                    options,
  //      String                   essName,
  //      int                      lssNumber,
  //      int                      ssid,
  //      int                      volID,
  //      ReadCSBitmapQueryOptions bitmapType,
  //      int                      companionVol,
  //      int                      companionLSS,
  //      String                   companionESSName)
  public QueryCSBitmapsResult queryCSBitmaps
    (int[]                    options,
     String                   essName,
     int                      lssNumber,
     int                      ssid,
     int                      volID,
     ReadCSBitmapQueryOptions bitmapType,
     int                      companionVol,
     int                      companionLSS,
     String                   companionESSName) {
    // A single volume is wrapped in a one-element array so the shared implementation handles both
    // forms.
    return queryCSBitmaps( options, essName, lssNumber, ssid, new int[]{volID},
        bitmapType, companionVol, companionLSS, companionESSName );
  }

  // **************************************************************
  // Query the bitmaps of multiple volumes without a companion volume
  // queryCSBitmaps
  //     (int[]                    options,
  //      String                   essName,
  //      int                      lssNumber,
  //      int                      ssid,
  //      int[]                    volIDs,
  //      ReadCSBitmapQueryOptions bitmapType)
  public QueryCSBitmapsResult queryCSBitmaps
    (int[]                    options,
     String                   essName,
     int                      lssNumber,
     int                      ssid,
     int[]                    volIDs,
     ReadCSBitmapQueryOptions bitmapType) {
    // A null companion ESS name makes buildReadCSBitmapQuery use the form without companion
    // fields, so the 0 values are not used.
    return queryCSBitmaps( options, essName, lssNumber, ssid, volIDs,
        bitmapType, 0, 0, null );
  }

  // **************************************************************
  // Base implementation of the single/multiple volume bitmap query
  // queryCSBitmaps
  //     (int[]                    options,
  //      String                   essName,
  //      int                      lssNumber,
  //      int                      ssid,
  //      int[]                    volIDs,
  //      ReadCSBitmapQueryOptions bitmapType,
  //      int                      companionVol,
  //      int                      companionLSS,
  //      String                   companionESSName)
  private QueryCSBitmapsResult queryCSBitmaps
    (int[]
     options,
     String                   essName,
     int                      lssNumber,
     int                      ssid,
     int[]                    volIDs,
     ReadCSBitmapQueryOptions bitmapType,
     int                      companionVol,
     int                      companionLSS,
     String                   companionESSName) {
    final String METHOD = "queryCSBitmaps";
    HWLog.log.entry(this, METHOD, "options: " + options +
        " essName: " + essName +
        " lssNumber: " + lssNumber +
        " ssid: " + ssid +
        " volIDs: " + volIDs +
        " bitmapType: " + bitmapType );

    // set debug variable based on the value in com.ibm.server.queryCSBitmap.debug
    // When set to true, additional trace statements are logged
    boolean debug = CSMConfiguration.get( "com.ibm.server.queryCSBitmap.debug", false );

    // The overall result starts as IWNH1000I. It is switched to IWNH1001E only when a command
    // returns a non-zero code. Per-volume outcomes go into theResults.
    QueryCSBitmapsResult overallResult =
        new QueryCSBitmapsResult( "IWNH1000I", new String[0] );

    // get the configurations we need to validate the query
    ESSConfig essBitmap =
        ( ( ESSMemoryMap ) getMemoryMap() ).getEssBitmap();


    // initialize variables used to build the QueryCSBitmapsResult
    QueryCSBitmapResult[] theResults =
        new QueryCSBitmapResult[ volIDs.length];
    // Collects the sense-data strings of every failing command, each followed by '|', for the exit
    // trace.
    StringBuffer returnCodeTracer = new StringBuffer();
    StringBuffer traceBuffer =
        new StringBuffer( "(" ).append( getHardwareLocation() )
                .append( ") Command Information: essName=" ).append( essName )
                .append( ", options="  ).append( options.toString() );

    // Before entering the query, we need to validate if the query bitmap if it is flashcopy
    // because it is disabled by default.
    boolean allowFCbitmapQuery =  CSMConfiguration.get(
        "com.ibm.server.queryCSBitmap.allowFCbitmapQuery", false );

    // FlashCopy target bitmap queries are refused unless the allowFCbitmapQuery property is true.
    // The method then returns IWNH1214E before any command is sent and without per-volume results.
    if ( allowFCbitmapQuery == false &&
        bitmapType.equals( ReadCSBitmapQueryOptions.BITMAP_TYPE_FLASHCOPY_TARGET ) ) {
      overallResult.setMsgKey( "IWNH1214E" );
      if ( debug ) {
        HWLog.log.trace( this, METHOD, "Flashcopy bitmap query is disabled" );
      }
      HWLog.log.exit( this, "queryCSBitmaps",
          new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( overallResult )
              .append( ", CommandRuntime=" )
              .append( ", ReturnCodes=" ).append( returnCodeTracer ).toString() );
      return overallResult;
    }
    // loop through the volume IDs
    for ( int volToQuery = 0; volToQuery < volIDs.length; volToQuery++ ) {
      // Reset for each volume. It only gets a value from a successful group-zero
      // ReadCSBitmapQueryResult.
      long totalTracksForVolume = 0;
      // set the ccw command for cylinder group zero
      ReadCSBitmapQuery[] cylGrpZeroQuery = new ReadCSBitmapQuery[1];

      // get the deviceType
      int deviceType = ESSStateMonitor.getDeviceType( essBitmap, essName, lssNumber,
          volIDs[volToQuery] );
      // A negative device type records IWNH1039E for this volume only. The overall message key is
      // not changed.
      if ( deviceType < 0 ) {
        theResults[volToQuery] = new QueryCSBitmapResult( "IWNH1039E", new String[]{
          ESSElementCreator.getLssElementID(essName, lssNumber ),
          getHardwareLocationAlias() } );
        HWLog.log.error( this, "queryCSBitmaps",
            new StringBuffer( traceBuffer.toString() ).append( ", Result=" )
                .append( theResults[volToQuery] ).toString() );
        continue;
      }

      // determine if the device type is a fixed block device
      int ccwDeviceType = 0;
      // The command takes 1 for fixed-block devices and 0 for all other device types.
      if ( VolumeConfig.isDeviceTypeFixedBlock( deviceType ) ) {
        ccwDeviceType = 1;
      }
      if( debug ){
        HWLog.log.trace(this, METHOD, "deviceType: " + deviceType + " ccwDeviceType: " + ccwDeviceType);
      }

      // build the ccw buffer
      try {
        cylGrpZeroQuery[0] = buildReadCSBitmapQuery(options,
            ccwDeviceType,
            lssNumber,
            volIDs[volToQuery],
            0,
            bitmapType,
            companionVol,
            companionLSS,
            companionESSName);
      } catch ( CommandCreationException ex ) {
        // The per-volume result is created with IWNH1214E and then given the key IWNH1001E. The
        // overall result is left unchanged and the next volume is tried.
        theResults[volToQuery] = new QueryCSBitmapResult( "IWNH1214E", new String[0] );
        theResults[volToQuery].setMsgKey( "IWNH1001E" );
        HWLog.log.error( this, METHOD, theResults[volToQuery].toString() );
        continue;
      }

      // call the query to get cylinder group zero
      if( debug ){
       HWLog.log.trace(this, METHOD, "about to invoke ccw");
      }
      // One command is sent, so the result array is read at index 0 only.
      CCWReturn[] ccwResult =  apiClient.invokeCommand( lssNumber, cylGrpZeroQuery );
      if ( ccwResult[0].getReturnCode() != 0 ) {
        if( debug ){
          HWLog.log.trace(this, METHOD, "the ccw query failed");
        }
        overallResult.setMsgKey( "IWNH1001E" );
        overallResult.setInserts( new String[0] );
        theResults[volToQuery] = new QueryCSBitmapResult();
        theResults[volToQuery].setCommandReturnCode( ccwResult[0].getReturnCode() );
        // Sense data is looked up by volume ID here, while queryXDCIncrementStatus looks it up by
        // device address.
        byte[] senseData = ccwResult[0].getSenseData( volIDs[volToQuery] );
        setMessageKey( theResults[volToQuery], ccwResult[0].getReturnCode(),
            ESSElementCreator.getLssElementID( essName, lssNumber ), senseData );
        theResults[volToQuery].addCCWResponseBytes( ccwResult[0].getResponseData() );
        String senseDataStr = ccwResult[0].getSenseDataString( volIDs[volToQuery] );
        theResults[volToQuery].setStringReturnCode( senseDataStr );
        theResults[volToQuery].setByteArrayReturnInfo( senseData );

        // assemble the result to display to caller
        returnCodeTracer.append( senseDataStr ).append( '|' );
      } else {
        // the query was successful
        if( debug ){
          HWLog.log.trace(this, METHOD, "the ccw query was successful");
        }
        theResults[volToQuery] = new QueryCSBitmapResult();
        // bitmapFound stays true when the return is not a ReadCSBitmapQueryResult. In that case
        // totalTracksForVolume stays 0, so no further groups are queried.
        boolean bitmapFound = true;
        if (ccwResult[0] instanceof ReadCSBitmapQueryResult) {
          ReadCSBitmapQueryResult readCSbitmapQuery =
              (ReadCSBitmapQueryResult) ccwResult[0];
          if (readCSbitmapQuery.wasFailureRetrievingBitmap()) {
            if (readCSbitmapQuery.wasNoBitmapFound()) {
              if( debug ){
                HWLog.log.trace(this, METHOD, "there was no bitmap found for vol: " + volIDs[volToQuery]);
              }
              theResults[volToQuery].setBitmapNotFound(true);
              bitmapFound = false;
            }
            if (readCSbitmapQuery.wasBitmapUnAvailable()) {
              if( debug ){
                HWLog.log.trace(this, METHOD, "bitmap was unavailable for vol: " + volIDs[volToQuery]);
              }
              theResults[volToQuery].setBitmapUnavailable(true);
              bitmapFound = false;
            }
          }
          totalTracksForVolume =
              readCSbitmapQuery.getTotalNumberTracksForVolume();
          if( debug ){
            HWLog.log.trace(this, METHOD, "total tracks for the volume is " + totalTracksForVolume);
          }
        }
        // Group zero's response bytes are added before those of any later group, in group order.
        theResults[volToQuery].addCCWResponseBytes( ccwResult[0].getResponseData() );
        // Only invoke remaining calls if a BITMAP was found
        if ( bitmapFound ) {
          // split bitmap query into multiple cylinder groups if needed
          int numCylGroupsNeeded = determineNumCylinderGroups( totalTracksForVolume );
          if( debug ){
            HWLog.log.trace(this, METHOD, "number of cylinder groups for the volume: " + numCylGroupsNeeded);
          }
          // Group zero was already read by the first command, so only numCylGroupsNeeded - 1 more
          // queries are built and sent in one call.
          if ( numCylGroupsNeeded > 1 ) {
            ReadCSBitmapQuery[] remainingCylGrps =
                new ReadCSBitmapQuery[numCylGroupsNeeded - 1];
            // cylpos advances only when a query was built, so built queries stay packed at the
            // front of remainingCylGrps.
            int cylpos = 0;
            for (int cylGrpNum = 1; cylGrpNum < numCylGroupsNeeded; cylGrpNum++) {
              try {
                if( debug ){
                  HWLog.log.trace(this, METHOD, "building ccw query for cylgrp " + cylGrpNum);
                }
                remainingCylGrps[cylpos] =
                  buildReadCSBitmapQuery( options,
                      ccwDeviceType,
                      lssNumber,
                      volIDs[volToQuery],
                      0,
                      bitmapType,
                      companionVol,
                      companionLSS,
                      companionESSName);
                cylpos++;
              } catch (CommandCreationException ex) {
                theResults[volToQuery] = new QueryCSBitmapResult( "IWNH1214E", new String[0] );
                theResults[volToQuery].setMsgKey( "IWNH1001E" );
                HWLog.log.error( this, METHOD, theResults[volToQuery].toString() );
              }
            }
            // call the invokeCommand again with all the remaining ccws
            if( debug ){
              HWLog.log.trace(this, METHOD, "About to invoke CCW for remaining cylinder groups ");
            }
            CCWReturn[] ccwResultForRemaingCylGrps =
                apiClient.invokeCommand(lssNumber, remainingCylGrps);
            if( debug ){
              HWLog.log.trace(this, METHOD, "Complete the call for CCW on remaining cylinder groups");
            }
            // check all the returns
            for (int cylGrpResult = 0; cylGrpResult < ccwResultForRemaingCylGrps.length; cylGrpResult++) {
              if (ccwResultForRemaingCylGrps[cylGrpResult].getReturnCode() != 0) {
                if( debug ){
                  HWLog.log.trace(this, METHOD, "the query for volume " + volIDs[volToQuery] +
                      " and cylgrp " + (cylGrpResult+1) + " was not successful");
                }
                // Any failing later group marks the overall result as IWNH1001E. Each failure
                // overwrites the volume's return code and sense data, so the last failing group is
                // what remains.
                overallResult.setMsgKey("IWNH1001E");
                overallResult.setInserts(new String[0]);
                theResults[volToQuery].addCCWResponseBytes(ccwResultForRemaingCylGrps[cylGrpResult].getResponseData());
                theResults[volToQuery]
                    .setCommandReturnCode(ccwResultForRemaingCylGrps[cylGrpResult].getReturnCode());
                byte[] senseData =  ccwResultForRemaingCylGrps[cylGrpResult].getSenseData(volIDs[volToQuery]);
                setMessageKey(theResults[volToQuery],
                    ccwResultForRemaingCylGrps[cylGrpResult].getReturnCode(),
                    ESSElementCreator.getLssElementID(essName, lssNumber), senseData);
                String senseDataStr = ccwResultForRemaingCylGrps[cylGrpResult].getSenseDataString( volIDs[volToQuery] );
                theResults[volToQuery].setStringReturnCode( senseDataStr );
                theResults[volToQuery].setByteArrayReturnInfo( senseData );
                // assemble the result to display to caller
                returnCodeTracer.append(senseDataStr).append('|');
              } else {
                if( debug ){
                  HWLog.log.trace(this, METHOD, "the query for " + volIDs[volToQuery] +
                      " and cylgrp " + (cylGrpResult + 1) + " was successful");
                }
                if (ccwResultForRemaingCylGrps[cylGrpResult] instanceof ReadCSBitmapQueryResult) {
                  ReadCSBitmapQueryResult readCSbitmapQuery =
                      (ReadCSBitmapQueryResult) ccwResultForRemaingCylGrps[cylGrpResult];
                  // update bitmapNotFound and bitmapUnavail from this read
                  if (readCSbitmapQuery.wasFailureRetrievingBitmap()) {
                    if (readCSbitmapQuery.wasNoBitmapFound()) {
                      theResults[volToQuery].setBitmapNotFound(true);
                    }
                    if (readCSbitmapQuery.wasBitmapUnAvailable()) {
                      theResults[volToQuery].setBitmapUnavailable(true);
                    }
                  }
                }
                // This is a successful query.
                theResults[volToQuery]
                    .addCCWResponseBytes(ccwResultForRemaingCylGrps[cylGrpResult].getResponseData());
              }
            }
          }
        }
      }
    }

    overallResult.setTheResults( theResults );

    HWLog.log.exit( this, "queryCSBitmaps", new StringBuffer( traceBuffer.toString() ).append(
        ", Result=" ).append( overallResult ).append( ", CommandRuntime=" )
        .append( ", ReturnCodes=" ).append( returnCodeTracer ).toString() );
    return overallResult;
  }

  /**
   * Builds one bitmap query. A null or empty companion ESS name selects the constructor without
   * companion fields, and companionVolID and companionLSS are then dropped. The cylinderGroup
   * argument is not passed on.
   */
  private ReadCSBitmapQuery buildReadCSBitmapQuery
    ( int[]                    options,
      int                      deviceType,
      int                      lssNumber,
      int                      volID,
      int                      cylinderGroup,
      ReadCSBitmapQueryOptions bitmapType,
      int                      companionVolID,
      int                      companionLSS,
      String                   companionESSName)
    throws CommandCreationException {

    // the query is always built for cylinder group 0
    if (companionESSName == null || companionESSName.equals( "" )) {
      return new ReadCSBitmapQuery(options, deviceType, lssNumber, volID,
          0, bitmapType);

    } else {
      return new ReadCSBitmapQuery(options, deviceType, lssNumber, volID,
          0, bitmapType, companionVolID, companionLSS,
          companionESSName);
    }
  }

  /**
   * Works out how many cylinder groups a volume's bitmap query spans from its total track count.
   * Group zero is counted, so a result of 1 means no further queries.
   */
  private int determineNumCylinderGroups( long totalNumTracks ) {
    final String METHOD = "determineNumCylinderGroups";
    HWLog.log.entry( this, METHOD, "totalNumTracks: " + totalNumTracks );

    // Zero or negative track counts need no groups. This also covers volumes whose result carried
    // no track count.
    if( totalNumTracks <= 0 ) {
      return 0;
    }
    // Tracks are divided by 15 into numCyl and numCyl by 32747 into groups, both with integer
    // division. For example, 491206 tracks gives numCyl 32747 and one group, and the remainder of
    // 1 adds a second group, so 2 is returned.
    long numCyl = totalNumTracks / 15;
    // The cast applies to numCyl before the division, so the group count is an int division of the
    // truncated cylinder count.
    int numGrps = ( int ) numCyl / 32747;
    // Only a remainder of tracks modulo 15 adds a group. For example, exactly 491205 tracks gives
    // numCyl 32747 with no remainder, so 1 is returned.
    if ( ( totalNumTracks % 15 ) > 0 ) {
      HWLog.log.exit( this, METHOD, "numGrps: " + ( numGrps + 1 ) );
      return ++numGrps;
    }
    HWLog.log.exit( this, METHOD, "numGrps: " + numGrps );
    return numGrps;
  }




  // find the capacity of a single ESS element
  private Capacity getCapacity( ESSVolumeIdentification key ) {

    final String METHOD = "getCapacity";

    // The key's string form is used as the element ID for the database lookup.
    String elementID = key.toString();

    Element element = ECDBCmdHandler.findElementByElementID( elementID );
    if ( null == element ) {
      HWLog.log.error( this, METHOD, "Element not found" );
      // A capacity of -1 cylinders is returned when the element is not found in the database.
      return new Capacity( CapacityType.CYLINDERS, -1 );
    }
    return Capacity.fromElement( element );
  }


  @Override
  public DeviceMemoryMap getMemoryMap() {

    BoxManager boxManager = getBoxManager();

    // Returns null when no box manager or state monitor is attached. Otherwise the state monitor
    // supplies the map for this client.
    if( null == boxManager ) {
      return null;
    }

    StateMonitor stateMonitor = boxManager.getStateMonitor();

    if( null == stateMonitor ) {
      return null;
    }

    return stateMonitor.getMemoryMap( this );
  }
}
