package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.svc.SVCAddChangeVolumePoller;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.ThreadService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.options.CyclePeriodOption;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.policy.status.WaitingForPreparedMessage;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.session.driver.internal.SVCContinuousPairStateLogic;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.MMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.hw.svc.ClusterNotFoundException;
import com.ibm.csm.server.hw.svc.SVCDataExposureMonitor;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.svc.cli.api.command.ModifyRemoteCopyCommand;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.results.svc.SVCConsistencyGroupResult;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.util.thread.Work;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.iface.SVCMgrInterface;
import java.util.Vector;
import com.ibm.csm.common.results.RMCmdResult;
import java.util.Collections;
import com.ibm.csm.common.hw.base.svc.SVCEventLogEntry;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Driver for remote copy relationships on SVC hardware. createPair creates the relationship, adds
 * change volumes, sets the cycling options and starts the resync, in that order.
 */
public class SVCMMDriver extends SVCBaseDriver implements MMInterface
{
    private static final long serialVersionUID = 1L;
    public static final int NOT_SET = -2;

    protected enum SVCRemoteCopyCopyType 
    { 
    	MetroMirror,
    	GlobalMirror 
    };

    protected int type = 0;
    protected String ioGroup = null;
    protected String tgtIOGroup = null;
    protected int driverStatus = 0;

    public static final int MASTER_SOURCE = 0;
    public static final int MASTER_TARGET = 1;
    
    /* Pair errors returned from the hardware. */
    private static final String HW_ERR_98C8_RELATIONSHIP_IS_OFFLINE = "CMMVC5989E";         // Relationship is offline
    /**
     * Sent with IWNR2108E when an existing relationship has a different copy type that is not 0.
     */
    private static final String HW_ERR_98CF_RELATIONSHIP_WRONG_COPY_TYPE = "CMMVC6238E";     // Relationship is wrong copy type
    
    public static final String MASTER_VDISK_ALREADY_IN_RELATIONSHIP = "CMMVC5957E";    // Master vdisk is already in a relationship
    public static final String AUXILIARY_VDISK_ALREADY_IN_RELATIONSHIP = "CMMVC5958E";                // Auxiliary vdisk is already in a relationship
    public static final String MASTER_OR_AUXILIARY_VDISK_ALREADY_IN_RELATIONSHIP = "CMMVC6216E"; // Master and/or auxiliary vdisk is already in a relationship
    /**
     * Listed in ALREADY_IN_RELATIONSHIP_CODES, so reaching the object limit is grouped with the
     * already-in-relationship codes.
     */
    public static final String MAX_OBJECTS_REACHED = "CMMVC6425E";
    public static final String CONSISTENCY_GROUP_NOT_IN_CORRECT_STATE = "CMMVC5977E";                // The consistency group is not in the correct state to perform the specified action
    public static final String OBJECT_DOESNT_EXIST = "CMMVC5753E";
    public static final String PAIR_NOT_IN_CORRECT_STATE = "CMMVC5982E";
    
    // Codes that mean a vdisk is already in a relationship
    private static final List<String> ALREADY_IN_RELATIONSHIP_CODES  = Arrays.asList(MASTER_VDISK_ALREADY_IN_RELATIONSHIP, AUXILIARY_VDISK_ALREADY_IN_RELATIONSHIP,MASTER_OR_AUXILIARY_VDISK_ALREADY_IN_RELATIONSHIP,MAX_OBJECTS_REACHED);
    /* License capacity error and warning codes. */
    public static final String LICENSE_CAPACITY_ERROR = "CMMVC6370E";
    public static final String LICENSE_CAPACITY_WARNING= "CMMVC6375W";
    /**
     * The warning code is grouped with the error code in one list.
     */
    private static final List<String> LICENSE_CAPACITY_RETURN_CODES  = Arrays.asList(LICENSE_CAPACITY_ERROR, LICENSE_CAPACITY_WARNING);

    public static final String RELATIONSHIP_AND_CG_STATE_DOES_NOT_MATCH = "CMMVC5968E";

    public static final String FILTER_KEY_TIMESTAMP = "last_timestamp";
    public static final String FILTER_KEY_OBJECT_NAME = "object_name";
    public static final String FILTER_KEY_STATUS = "status";
    public static final String FILTER_VALUE_ALERT = "alert";
    public static final String FILTER_EQUAL = "=";
    public static final String FILTER_GT_EQUAL = ">=";

    private static final int ERROR_CODE_1720 = 1720;
    private static final int ERROR_CODE_1920 = 1920;
    
    /*
     * Define a pool of pooled processing threads to be shared by all SVC MM events within this JVM.
     */
    private static final ThreadService eventThreadPool = ThreadService.getThreadService( "CSMSRV", RMLog.log );
    public String masterchangeSeq = null;
    public String auxchangeSeq = null;

    /*
     * AddChangeVolumes poller object - used for asynchronous polling of addchangevolume jobs 
     */
    private transient SVCAddChangeVolumePoller svcAddChangeVolumePoller = null;
    private transient volatile Object svcAddChangeVolumePollerLock = null;

	// Track Auto Restart retries
    private transient RetryLimitValidator autoRestartRetries = null;
    /**
     * These fields are transient, so they come back null after deserialization. The name-only
     * constructor also leaves autoRestartRetries null.
     */
    private transient String lastAutoRestartEventProcessed = null;
    
    /**
     * Create an instance of the SVCMMDriver without a session or sequence.
     * 
     * @param name
     *           The name of the driver.
     */
    public SVCMMDriver( String name )
    {
        // This constructor does not set type, the change volume sequence names or the IO groups.
        super( name, null, null );
    }

    /**
     * Create an instance of the SVCMMDriver as specified.
     * 
     * @param driverName
     *          The name of the driver.
     * @param sessionName
     *          The name of the session.
     * @param sequenceName
     *          The name of the sequence.
     */
	public SVCMMDriver( String driverName, String sessionName, String sequenceName )
	{
		super( driverName, sessionName, sequenceName );
		Log.entry( this, "<constructor>", driverName );

        // 2 = intracluster, 1 = intercluster
        if ( sourceSystemName.equals( targetSystemName ))
        	type = 2;
        else
        	type = 1;
        
	    // Set the change volume sequence names.
        CopyRules rules = getStateMgr().getCopyRules();
        Sequence mySeq = rules.getSequence(sequenceName);
        // Either name is null when the sequence has no entry under that key. createChangeVolumes
        // uses both names to find the session's change volume pairs.
        masterchangeSeq = mySeq.relatedSequences.get( "GM_MASTER_CHANGE_RELATIONSHIP" ); 
        auxchangeSeq = mySeq.relatedSequences.get( "GM_AUX_CHANGE_RELATIONSHIP" ); 

        // Create autoRestartconfigs object
        this.autoRestartRetries = new RetryLimitValidator();

        // Both IO groups are seeded from the first pair of the driver only. With no pairs they
        // stay null, and createPair looks them up again.
        if( ioGroup == null || tgtIOGroup == null )
        {
            /* Lets see what we can do here, we may need to find the IO group */
            Collection<PairLocal> pairLocals = getPairsInDriver();
            
            if( !pairLocals.isEmpty() )
            {
                Iterator iterator = pairLocals.iterator();
                
                if( iterator.hasNext() )
                {
                    PairLocal pairLocal = (PairLocal) iterator.next();

                	ioGroup = getIOGroup( pairLocal.getSourceID() );  
                	tgtIOGroup = getIOGroup( pairLocal.getTargetID() );  
                }
            }
        }

		Log.exit( this, "<constructor>" );
    }

    /**
     * Always returns an empty result array. flags and timestamp are not read.
     */
    public CmdResult[] administerPath( CmdFlags flags, String timestamp ) throws ControlException
    {
        CmdResult[] cmdResults = null;

        cmdResults = new CmdResult[0];

        return( cmdResults );
    }

    /**
     * Perform a Create Pair operation on this device driver.
     * 
     * @param pair The pair that we want to 'create'.
     * @param flags
     * @param timestamp
     * @return
     * @throws ControlException
     */
    @Override
    public CmdResult[] createPair( PairLocal pair, CmdFlags flags, String timestamp ) throws ControlException
    {
        String METHOD = "createPair";
        Log.entry( this, METHOD, pair.getSourceID(), pair.getTargetID(), flags);

        Date cmdDate = RMUtil.parseFormattedDate( timestamp );

        // Null flags become defaults, so that getCopyType and isOptionSet below can be called.
        if (flags == null)
            flags = new CmdFlags();

        List<PairLocal> pairs = new ArrayList<PairLocal>(1);
        pairs.add(pair);

        ResultPackage resultPack = new ResultPackage( pairs, cmdDate);

        CommandResult hwResult = null;
        String conGroupName = getHwConsistencyGroupName();
        String potentialIOGroupSrc = null;
        String potentialIOGroupTgt = null;
        StateMgr stm = getStateMgr();

        int copyType = getCopyType(flags);

        boolean sequenceDirection;
        try
        {
            // false means the sequence runs h2->h1. A database failure becomes IWNR2999E before
            // any hardware call.
            sequenceDirection = SessionDBCmdHandler.findSequenceDirection(
                    this.sessionName, this.sequenceName);
        } catch (CSMDBException e)
        {
            Log.exception(this, METHOD, e);
            throw new ControlException("IWNR2999E", new String[0]);
        }
        Log.trace(this, METHOD, "copytype: " + copyType + "  sequenceDirection:" + sequenceDirection);
        boolean seqShadowing = Repository.pair.findPairsAreAnyInSequenceShadowing(sequenceName, sessionName);
        
        try
        {
            SVCVolumeIdentification srcVol = new SVCVolumeIdentification( pair.getSourceID() );
            SVCVolumeIdentification tgtVol = new SVCVolumeIdentification( pair.getTargetID() );

            // Lookups are kept in locals and copied to the fields only once the code after the try
            // block is reached. A HWException returns before that point, so the fields keep their
            // old values.
            if( ioGroup == null || tgtIOGroup == null )
            {
            	potentialIOGroupSrc = getIOGroup( pair );
            	potentialIOGroupTgt = getIOGroup( pair.getTargetID() );
            }

            // Only a pair in a consistency group, in a sequence where some pairs are shadowing,
            // goes to the hardware. Any other pair is just reported with IWNR2001I.
            if(conGroupName != null && seqShadowing )
            {
                // In the reverse direction, creation is refused unless
                // ALLOW_START_WITH_PRODUCTION_ROLE_TARGET is set.
                if(sequenceDirection == false && !flags.isOptionSet( ContinuousCmdOption.ALLOW_START_WITH_PRODUCTION_ROLE_TARGET))
            {
                Log.trace(this, METHOD, "Can not create pair since sequence is running h2->h1");
                resultPack.setMessage( pair, "IWNR2734E", new String[]{this.sessionName,pair.getCopysetID(),pair.getSourceID(),pair.getTargetID(),stm.getActiveHostLocation()});
                return( resultPack.cmdExit() );
            }
            // Map the source ID of the single pair to the pair for result processing

            HashMap<String, PairLocal> sourceIDMapToPairLocal = new HashMap<String, PairLocal>(1);

            // 101 = create, 4 = start (resync)
            RemoteCopyFlags rcFlagsCreate = new RemoteCopyFlags(101, copyType);
            RemoteCopyFlags rcFlagsResync = new RemoteCopyFlags(4, copyType);

            SVCVolumeIdentification[] sourceSVCs = null;
            SVCVolumeIdentification[] targetSVCs = null;

            // The driver is master on the target side and the sequence runs reverse, so the target
            // volume is sent as the source. The map key follows that swap.
            if(!sequenceDirection && this.driverStatus == MASTER_TARGET)
            {

                sourceSVCs = new SVCVolumeIdentification[]{tgtVol};
                targetSVCs = new SVCVolumeIdentification[]{srcVol};
                sourceIDMapToPairLocal.put(pair.getTargetID(), pair);
            } else
            {
                sourceSVCs = new SVCVolumeIdentification[]{srcVol};
                targetSVCs = new SVCVolumeIdentification[]{tgtVol};
                sourceIDMapToPairLocal.put(pair.getSourceID(), pair);
            }

            Log.trace(this, METHOD, "issuing create in createPair GroupName: " + conGroupName );        
            hwResult = hwRemoteCopyCmd( rcFlagsCreate, sourceSVCs, targetSVCs, "Create");

            Log.trace(this, METHOD, "Create pairs hwResult: " + hwResult.toString());
            // resultPair runs only when the hardware returned per-volume results.
            if (hwResult.getTheResults() != null)
                resultPack = resultPair(sourceIDMapToPairLocal, hwResult,
                        resultPack,
                        101);

            // Change volumes are added only after a successful create, master (7) before auxiliary
            // (8). On a failing entry the pair is deleted and the error returned, so no resync is
            // issued.
            if (hwResult.isSuccessful() && isChangeVolume()){
                // 7 = master change volume, 8 = auxiliary change volume
                CommandResult masterChangeVolResult = addChangeVolumes( 7, pairs);
                if(!masterChangeVolResult.isSuccessful()){
                    if(checkCvResult(pair, masterChangeVolResult, 7, resultPack) == null){
                        return( handleBadReturnCode( resultPack, masterChangeVolResult ));
                    } else {
                        return( resultPack.cmdExit() );
                    }
                }

         		// Check result of creation of Auxillary Change Volume
        		// ---------------------------------------------------
                
                CommandResult auxChangeVolResult = addChangeVolumes( 8, pairs);
                if(!auxChangeVolResult.isSuccessful()){
                    if(checkCvResult(pair, auxChangeVolResult, 8, resultPack) == null){
                        return( handleBadReturnCode( resultPack, auxChangeVolResult ));
                    } else {
                        return( resultPack.cmdExit() );
                    }                       
                }            
            }

            // The resync follows a successful create. The branch below can also force it after a
            // failed create.
            boolean issueResync = hwResult.isSuccessful();

            // Only the first result is examined, since this command carries a single pair.
            if (gotErrorButHasResults(hwResult))
            {/* like if pair is already in there */
                
				// Check for "MASTER_VDISK_ALREADY_IN_RELATIONSHIP" or "AUXILIARY_VDISK_ALREADY_IN_RELATIONSHIP" result
				// -----------------------------------------------------------------------------------------------------
            	
                CommandResult specificResult = hwResult.getTheResults()[0];

                if (relationshipAlreadyExists( specificResult))
				{
                    // The query uses getCopyType() without the flags, so it can differ from
                    // copyType used in the create.
                    RelationshipResult relResult = hwQueryRemoteCopyPairs( sourceSVCs, targetSVCs, getCopyType());
                    Log.trace( this, METHOD, "Result from relationship query - "+relResult);
					if ( relResult.isSuccessful())
					{
                        SVCContinuousRelationship theRelationship = getTheRelationships(relResult);

                        if (theRelationship != null)
                        {
                            int pairState = theRelationship.getNativeState();
                            // A relationship found with copy type 0 gets no message and no resync.
                            if (theRelationship.getCopyType() != getCopyType())
                            {
                                // copy type 0 is not reported as an error
                                if (theRelationship.getCopyType() != 0)
                                {
                                    Log.trace( this, METHOD, "The relationship queried does not have the right copy type.");
                                    resultPack.setMessage( pair, "IWNR2108E", new String[]{SVCMMDriver.HW_ERR_98CF_RELATIONSHIP_WRONG_COPY_TYPE, this.sequenceName });
                                }
                            } else
                            {
                                // Only a relationship outside any consistency group is resynced or
                                // adopted here.
                                if (theRelationship.getConsistencyGroup() == null)
                                {
                                    switch (pairState)
                                    {
                                    // States 0, 4 and 7 get a resync forced with option 503.
                                    // Change volumes are checked or created first, and an error
                                    // there returns before the resync.
                                    case 0:
                                    case 4:
                                    case 7:
                                    	issueResync = true;
                                    	rcFlagsResync.addOption( 503 ); // force the resync

                			            if (isChangeVolume())
                                        {
                                            ResultPackage resultPackCV = createChangeVolumes(resultPack, theRelationship, pair);
                                            if(resultPackCV != null)
                                                return( resultPackCV.cmdExit() );
                                        }
                                        break;
                                    // States 2, 5 and 9 are adopted without a resync. The pair is
                                    // marked Preparing with IWNR2023I, and its state is copied
                                    // from the hardware relationship.
                                    case 2:
                                    case 5:
                                    case 9:
                    					resultPack.setMessage( pair, "IWNR2001I" );

                            		    String scriptPath = "Preparing";
                						
                                        Repository.pair.updatePairInformation(pair, scriptPath, "", 
                                        		pair.getIsNew(), "", false, true, new CmdResult("IWNR2023I", new String[]{}));
                                        
                				    	if (isChangeVolume())
                                        {
                                            ResultPackage resultPackCV = createChangeVolumes(resultPack, theRelationship, pair);
                                            if(resultPackCV != null)
                                                return( resultPackCV.cmdExit() );
                                        }
                                        changePairState( pair,(Relationship<?, ?>)theRelationship );
                                        break;
                                    // Any other state only logs a warning. issueResync stays
                                    // false.
                                    default:
                                        Log.warning( this, METHOD, "Do not understand pairState of: "+pairState);
                                        break;
                                    }
                                } else
                                {
                                	/* the pair belongs to a consistency group, so it is not resynced here */
                                    Log.trace(this, METHOD, "Pair " + srcVol + "->" + tgtVol + " is not in a state to be resynced (" + pairState + ")");
                                }
                            }
                        }
                    }
                } else if (isCreatePairResultSuccessful(specificResult))
                {
                    // Since create pair call indicates successful attempt with required resync, then we can 
                    // just push the resync through !
                    issueResync = true;
                }
            }

            if (issueResync)
            {
            	/* pair now exists */
	
                // okay now lets check for autocycling mode
	            if (isChangeVolume())
                {
	                // A null flag means that option is not set. The mode is changed before the
	                // period, and both changes come before the resync.
	                RemoteCopyFlags cyclingModeFlag = getCyclingModeFlag(stm.getCopyRules());
	                RemoteCopyFlags cyclingPeriodFlag = getCyclePeriodFlag(stm.getCopyRules());
	
	                try
                    {      
	                	// Set the cycling mode flag if required
	                	// -------------------------------------
	                	
		                if(cyclingModeFlag != null)
                        {
		                    hwResult = hwRemoteCopyCmd( cyclingModeFlag, sourceSVCs, targetSVCs, "Change Cycling Mode" );
		                    // A failing result returns here without the resync.
		                    if( !hwResult.isSuccessful())
		                        return( handleBadReturnCode( resultPack, hwResult ));
		                }
		                
		            	// Set the cycling period flag if required
		                // ---------------------------------------
		                
		                if(cyclingPeriodFlag != null)
                        {
		                    hwResult = hwRemoteCopyCmd( cyclingPeriodFlag, sourceSVCs, targetSVCs, "Change Cycling Period" );
		                    if( !hwResult.isSuccessful())
		                        return( handleBadReturnCode( resultPack, hwResult ));
		                }
                    }
                    catch( HWException e )
                    {
                    	// A HWException here is only logged. The resync below is still issued.
                    	Log.error( this, METHOD, "Unable to set Cycling Options for change volumes.");
                    	Log.exception( this, METHOD, e );
                    }
	            }
	
                hwResult = hwRemoteCopyCmd( rcFlagsResync, sourceSVCs, targetSVCs, "Resync" );

                Log.trace(this, METHOD, "sync pairs hwResult: " + hwResult.toString());

            	if (hwResult.getTheResults() != null)
                    resultPack = resultPair( sourceIDMapToPairLocal, hwResult, resultPack, 4);
                
                // A failed resync is rolled back with deletePair. The result package still carries
                // the resync errors.
                if ( !hwResult.isSuccessful())
                    deletePair( pair, flags, timestamp );
                else
                {
                    resultPack.setMessage( pair, "IWNR2001I" );
                    addDetailedStatusMessage( flags );
                }

            } else {
            	addDetailedStatusMessage( flags );
            			
            }

            return( resultPack.cmdExit() );
        } // end if
    else
    {
        Log.trace(this, METHOD, "called for pair without group");
        resultPack.setMessage( pair, "IWNR2001I" );
        // Reached for a pair without a consistency group. type is derived here only if the
        // constructor left it at 0.
        if (this.type == 0)
        {
            if (srcVol.getSystemName().equals( tgtVol.getSystemName()))
            {
                Log.trace(this, METHOD, "setting type to intracluster");
                this.type = 2;
            }
            else
            {
                Log.trace(this, METHOD, "setting type to intercluster");
                this.type = 1;
            }
        }
    }
    } catch (VolumeBuildException e)
    {

        // The error is recorded and execution falls through to the IO group update and the normal
        // return.
        Log.exception(this, METHOD, e);
        resultPack.setMessage( pair, "IWNR2999E" );

    } catch (HWException hwe)
    {
        // The exception results replace the package. The IO group fields are not updated on this
        // path.
        Log.exit(this, METHOD);
        return( saveExceptionResults( resultPack, hwe ));
    }

    if(potentialIOGroupSrc != null) {
    	// found a value , lets update the IOGroup
    	ioGroup = potentialIOGroupSrc;
    }
    if(potentialIOGroupTgt != null) {
    	// found a value , lets update the target IOGroup
    	tgtIOGroup = potentialIOGroupTgt;
    }

    Log.exit(this, METHOD);
    return( resultPack.cmdExit() );
}
    /**
     * Deletes the pair after a failed change volume creation and records the first failing result.
     *
     * @param pair
     * @param changeVolResult
     * @param masterOrAux 7 for the master change volume, otherwise auxiliary
     * @param resultPack
     * @return the result package with the error message, or null if no failing result was found
     */
    private ResultPackage checkCvResult(PairLocal pair, CommandResult changeVolResult, int masterOrAux, ResultPackage resultPack)
    {
        // The pair is deleted on the hardware before the results are examined. Only the first
        // failing entry is reported: IWNR2748E for master (7), IWNR2756E for any other value. null
        // is returned when no entry failed, and the pair is deleted anyway.
        String METHOD = "checkCvResult";
        if(masterOrAux == 7)
            Log.trace(this, METHOD, "Failed to create Master Change Volume: " + changeVolResult.toString());
        else
            Log.trace(this, METHOD, "Failed to create Auxillary Change Volume: " + changeVolResult.toString());              
        
        CommandResult cvResults[] = changeVolResult.getTheResults();
        
        // delete pair
        hwDeletePair( pair );
        
        // handle error
        for (CommandResult cvResult: cvResults) {
            if (!cvResult.isSuccessful()) {
                
                // The hardware message key is upper-cased and trimmed before it goes into the
                // message.
                String result1 = cvResult.getMsgKey().toUpperCase().trim();      
                
                if(masterOrAux == 7) {                 
                    Log.debug(this, METHOD, "Master change result: " + result1);
                    resultPack.setMessage(pair , "IWNR2748E", new String[] { pair.getSourceID(), pair.getTargetID(), result1 } );
                } else {
                    // Aux Change Volume
                    Log.debug(this, METHOD, "Auxiliary change result: " + result1);
                    resultPack.setMessage(pair, "IWNR2756E", new String[] { pair.getSourceID(), pair.getTargetID(), result1 });
                }
                
                return resultPack;
            } // if                                                                  
        } // for                                 
        
        return null;   
    }    
    /**
     * Creates missing change volumes for the relationship or checks that the existing ones match the session.
     *
     * @param resultPack
     * @param theRelationship
     * @param pair
     * @return the result package with an error message, or null
     */
	private ResultPackage createChangeVolumes(ResultPackage resultPack, SVCContinuousRelationship theRelationship, PairLocal pair)
	{
	    // Compares the change volumes on the hardware relationship with the change volume pairs of
	    // the session, found by the master and auxiliary change sequences.
	    String METHOD = "createChangeVolumes";
	    List<PairLocal> pairs = new ArrayList<PairLocal>();
	    pairs.add(pair);
	    
	    PairLocal changeVolMaster = Repository.pair.findPairBySourceAndSequence( pair.getSourceID(), sessionName, masterchangeSeq);
	    PairLocal changeVolTarget = Repository.pair.findPairBySourceAndSequence(pair.getTargetID(), sessionName, auxchangeSeq);
	    
	    Log.trace(this, METHOD, "Hardware Master Change Volume: " + theRelationship.getMaster_change_vdisk_name() + " Session Master Change Volume: " + changeVolMaster.getTargetNickname());
	    Log.trace(this, METHOD, "Hardware Target Change Volume: " + theRelationship.getAux_change_vdisk_name() + " Session Target Change Volume: " + changeVolTarget.getTargetNickname());
	    
	    
	    // Can change volumes be found ?
	    // -----------------------------
	    
	    if(theRelationship.getMaster_change_vdisk_name() == null || theRelationship.getAux_change_vdisk_name() == null || theRelationship.getMaster_change_vdisk_name().equals(" ")
	            || theRelationship.getAux_change_vdisk_name().equals(" ")){
	        
	        // Reached when either change volume name is null or a single space. Both change
	        // volumes are then added, master first.
	        try {
	       
	        // 7 = master change volume, 0 = successful result type
	        CommandResult masterChangeVolResult = addChangeVolumes( 7, pairs );
	        // A failing master add returns before the auxiliary one is tried. Only the first
	        // failing entry is reported.
	        if(masterChangeVolResult.getResultType() != CmdResult.INFO) {
	            Log.trace(this, METHOD, "Failed to create Master Change Volume: " + masterChangeVolResult.toString());
	            
	            CommandResult cvResults[] = masterChangeVolResult.getTheResults();
	            
	            // handle error
	            for (CommandResult cvResult: cvResults) {
	                if (cvResult.getResultType() != CmdResult.INFO) {
                        String result = cvResult.getMsgKey().toUpperCase().trim();
                        Log.debug(this, METHOD, "Master change result: " + result);
                        resultPack.setMessage(pair , "IWNR2748E", new String[] { pair.getSourceID(), pair.getTargetID(), result } );
                        return resultPack;	                    
	                }                    
	            }                        
	        }
	        
	        // Create Auxilliary Change Volume
	        // -------------------------------
                
	        CommandResult auxChangeVolResult = addChangeVolumes(8, pairs);
                // Same handling for the auxiliary change volume, reported as IWNR2756E.
                if (auxChangeVolResult.getResultType() != CmdResult.INFO) {
                    Log.trace(this, METHOD, "Failed to create Auxilliary Change Volume: " + auxChangeVolResult.toString());
                    
                    CommandResult cvResults[] = auxChangeVolResult.getTheResults();
                    
                    // handle error
                    for (CommandResult cvResult: cvResults) {
                        if (cvResult.getResultType() != CmdResult.INFO) {
                            String result = cvResult.getMsgKey().toUpperCase().trim();
                            Log.debug(this, METHOD, "Auxiliary change result: " + result);
                            resultPack.setMessage(pair, "IWNR2756E", new String[] { pair.getSourceID(), pair.getTargetID(), result });
                            return resultPack;                      
	                    }                    
	                }                                     
	            }
	        } catch (Exception e)
            {
	            // Any exception while adding is only logged, and null is returned, so the caller
	            // carries on.
	            Log.exception( this, METHOD, e );
	        } 
	    } else {
		
	    // When both names are present they must equal the target nicknames of the session's change
	    // volume pairs, master checked first. A mismatch gives IWNR2749E naming the change volume
	    // pair.
	    if(!theRelationship.getMaster_change_vdisk_name().equals(changeVolMaster.getTargetNickname())) {
	        resultPack.setMessage( pair, "IWNR2749E", new String[]{ changeVolMaster.getSourceID(), changeVolMaster.getTargetID() } );
	        return resultPack;
	    } else if(!theRelationship.getAux_change_vdisk_name().equals(changeVolTarget.getTargetNickname())) {
            resultPack.setMessage( pair,"IWNR2749E", new String[]{ changeVolTarget.getSourceID(), changeVolTarget.getTargetID() } );
	        return resultPack; 
	    }
	    
	    }// else
	    // null tells the caller to continue with the resync or the state update.
	    return null;
	}
   
	
  private boolean gotErrorButHasResults(CommandResult hwResult)
  { // a failed command whose first result still carries inserts
	return( (!hwResult.isSuccessful())&&
			(hwResult.getTheResults()!=null)&&
			(hwResult.getTheResults().length>0)&&
			(hwResult.getTheResults()[0]).getInserts()!=null&&
			(hwResult.getTheResults()[0]).getInserts().length>0
	      );
  }
	
	
  private SVCContinuousRelationship getTheRelationships(RelationshipResult relResult)
  {
  	// Only the first relationship of the result is examined; a null or empty array fails here.
  	Relationship<SVCVolumeIdentification, SVCVolumeIdentification> relationship = 
  		 relResult.getTheRelationships()[0];
  	 if(relationship instanceof SVCContinuousRelationship )
  	 {
       return (SVCContinuousRelationship)relationship;
  	 }
  	 else
  	 {
  	   // Null means the first relationship is not a continuous one.
  	   return null;
  	 }
  }
  

  /**
   * True once a change-volume sequence name has been set.
   */
  private boolean isChangeVolume() {
	    return masterchangeSeq != null;
	  }	  
	  
  private RemoteCopyFlags getCyclingModeFlag(CopyRules rules)
  {
    final String METHOD = "getCyclingModeFlag";
    RemoteCopyFlags rcFlagsMode = new RemoteCopyFlags(5);
    EnableChangeVolumeOption changeVolumeOption = (EnableChangeVolumeOption) rules.getOptions().get("Enable Change Volumes");
    // An absent option gives null, not a NONE flag, so a session that never set cycling is told
    // apart from one that turned it off.
    if(changeVolumeOption != null)
    {
      if(changeVolumeOption.isSet())
      {
        rcFlagsMode.setCycle_mode(RemoteCopyFlags.CYCLE_MODE_MULTI);
      }
      //explicitly set
      else
      {
        rcFlagsMode.setCycle_mode(RemoteCopyFlags.CYCLE_MODE_NONE);
      }
      Log.trace(this, METHOD, "Cycling Mode: "+rcFlagsMode.getCycle_mode());
      return rcFlagsMode;
    }
    //case where the cycling mode is not set for the session
    Log.exit(this, METHOD, "No cycling mode for the session");
    return null;
  }
  
  private RemoteCopyCGFlags getCycleModeFlagCG(CopyRules rules)
  {
    final String METHOD = "getCycleModeFlagCG";
    RemoteCopyCGFlags rcCGFlagsMode = new RemoteCopyCGFlags(5);
    EnableChangeVolumeOption changeVolumeOption = (EnableChangeVolumeOption) rules.getOptions().get("Enable Change Volumes");
    // Same rule as getCyclingModeFlag, for consistency group commands.
    if(changeVolumeOption != null)
    {
      if(changeVolumeOption.isSet())
      {
        rcCGFlagsMode.setCycle_mode(RemoteCopyCGFlags.CYCLE_MODE_MULTI);
      }
      //explicitly set
      else
      {
        rcCGFlagsMode.setCycle_mode(RemoteCopyCGFlags.CYCLE_MODE_NONE);
      }
      Log.trace(this, METHOD, "Cycling Mode: "+rcCGFlagsMode.getCycle_mode());
      return rcCGFlagsMode;
    }
    //case where the cycling mode is not set for the session
    Log.exit(this, METHOD, "No cycling mode for the session");
    return null;
  }
  
  private RemoteCopyFlags getCyclePeriodFlag(CopyRules rules)
  {
    final String METHOD = "getCyclePeriodFlag";
    RemoteCopyFlags rcFlagsPeriod = new RemoteCopyFlags(6);
    CyclePeriodOption cyclePeriodOption = (CyclePeriodOption) rules.getOptions().get("Cycle Period");
    // Null when the session has no cycle period, so the caller can tell no period apart from a
    // period of any value.
    if(cyclePeriodOption != null)
    {
      rcFlagsPeriod.setCycle_period(cyclePeriodOption.getCyclePeriod());
      Log.trace(this, METHOD, "Cycle Period: "+rcFlagsPeriod.getCycle_period());
      return rcFlagsPeriod;
    }
    //case where the cycling period is not set for the session
    Log.exit(this, METHOD, "No cycling period for the session");
    return null;
  }
  
  private RemoteCopyCGFlags getCyclePeriodFlagCG(CopyRules rules)
  {
    final String METHOD = "getCyclePeriodCG";
    RemoteCopyCGFlags rcCGFlagsPeriod = new RemoteCopyCGFlags(6);
    CyclePeriodOption cyclePeriodOption = (CyclePeriodOption) rules.getOptions().get("Cycle Period");
    // Same rule as getCyclePeriodFlag, for consistency group commands.
    if(cyclePeriodOption != null)
    {
      rcCGFlagsPeriod.setCycle_period(cyclePeriodOption.getCyclePeriod());
      Log.trace(this, METHOD, "Cycle Period: "+rcCGFlagsPeriod.getCycle_period());
      return rcCGFlagsPeriod;
    }
    Log.exit(this, METHOD, "No cycle period for this session");
    return null;
  }
	
    /**
   * Returns the IOGroup ID taken from the parent ID of the pair's source element in the ECMgr.
   */
  private String getIOGroup(PairLocal pair)
  {
    final String METHOD = "getIOGroup";
    Log.entry(this, METHOD);
    
    String ioGroup = null;
    ECMgr ecMgr = CSM.getECMgr();
    // Only the first entity of the source element is used, so the lookup must return at least one.
    Element e = (Element)ecMgr.getElement(pair.getSourceID()).getEntities()[0];
    String parentID = e.getParentID();
    
    // StringTokenizer skips empty fields, so "a::b:c:7" yields the tokens a, b, c, 7 and the IO
    // group is "7".
    StringTokenizer st = new StringTokenizer(parentID, ":");
    try{
      st.nextToken();
      st.nextToken();
      st.nextToken();
      // The IO group is the fourth colon-separated field; with fewer than four fields the
      // exception is logged and null is returned.
      ioGroup = st.nextToken();
    }
    catch(NoSuchElementException nse)
    {
      Log.exception(this, METHOD, nse);
    }
    Log.trace(this, METHOD, "ioGroup= "+ioGroup);
    Log.exit(this, METHOD);
    return ioGroup;    
  }
  
  //Same as getIOGroup(PairLocal), looked up by the element ID only.
  private String getIOGroup(String pairID)
  {
    final String METHOD = "getIOGroupByStr";
    Log.entry(this, METHOD);
    
    String ioGroup = null;
    ECMgr ecMgr = CSM.getECMgr();
    Element e = (Element)ecMgr.getElement(pairID).getEntities()[0];
    String parentID = e.getParentID();
    
    StringTokenizer st = new StringTokenizer(parentID, ":");
    try{
      st.nextToken();
      st.nextToken();
      st.nextToken();
      ioGroup = st.nextToken();
    }
    catch(NoSuchElementException nse)
    {
      Log.exception(this, METHOD, nse);
    }
    Log.trace(this, METHOD, "ioGroup= "+ioGroup);
    Log.exit(this, METHOD);
    return ioGroup;    
  }
  
  protected void addDetailedStatusMessage(CmdFlags flags)
  {
    final String METHOD = "addDetailedStatusMessage";
    Log.entry(this, METHOD);
    
    StateMgr sm = getStateMgr();
    // A missing StateMgr only logs a warning; the command itself goes ahead.
    if(sm == null)
    {
      Log.warning(this, METHOD, "StateMgr for "+sessionName+" is null.");
    }
    else if(flags.isOptionSet(ContinuousCmdOption.SYNCHRONOUS))
    {
      sm.addStatusMessage(new WaitingForPreparedMessage(sequenceName));
    }
    
    Log.exit(this, METHOD);
  }
  
  
  /**
   * Deletes a single pair by handing it to deletePairs.
   */
  @Override
  public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException
  {
    final String METHOD = "deletePair";
    Log.entry(this, METHOD, sessionName, driverName, sequenceName, pair.getSourceID(), pair.getTargetID(), flags);
    ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
    pairs.add(pair);
    // A single pair goes through the same path as a list, including the last-pair check that may
    // delete the consistency group.
    return deletePairs(pairs, flags, timestamp);
  }
  
  /**
   * Deletes the given pairs. Pairs removed from the hardware are placed in the
   * "Defined" state; when the last pairs of the driver go, the consistency group
   * is deleted as well.
   */
  @Override
  public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException
  {
    final String METHOD = "deletePairs";
    Log.entry(this, METHOD, sessionName, driverName, sequenceName, flags);
    ResultPackage resultPack = new ResultPackage(pairs, RMUtil.parseFormattedDate(timestamp));
    CommandResult hwResult;
    SVCRemoteCopyConsistencyGroup consistGroup = getConsistencyGroup();
    Log.trace(this, METHOD, "cgName: "+consistGroup+", driverStatus = "+driverStatus);
    
    // Every pair leaves the consistency group before any detach is issued; the first failure
    // returns at once, so pairs already removed stay out of the group.
    for (PairLocal pair: pairs)
    {
      if(consistGroup!=null && pair.getIsInHWConsistencyGroup())
      {
        //pairs need to be removed from consistency group, if one exists
        hwResult = hwRemoveFromConsistencyGroup(pair);
        if(!hwResult.isSuccessful())
        {
          Log.exit(this, METHOD, "Unable to remove pair from consistency group.");
          return handleBadReturnCode(resultPack, hwResult);
        }  
      }
    }
    
    ArrayList<PairLocal> pairsToDelete = new ArrayList<PairLocal>();
    for (PairLocal pair: pairs)
    {
      Log.trace(this, METHOD, "pairState: "+pair.getState()+", soft delete = "+flags.getSoftDelete());
      // Only pairs in these states are detached on the hardware, and never on a soft delete; all
      // others get an informational message and keep their relationship.
      if((pair.getState().equals("Prepared") || pair.getState().equals("Preparing") ||
          pair.getState().equals("Suspended") || 
          (pair.getState().equals("Target Available") && pair.getIsInHWConsistencyGroup() && pair.getIsConsistent()))
          && !flags.getSoftDelete())
      {
        pairsToDelete.add(pair);
      }
      else
      {
        //there's no detach for this pair, so don't bother putting it in the list
        resultPack.setMessage(pair, "IWNR2002I", new String[]{"", pair.getSequenceName()});
      }
    }
    
    
    
    if(!pairsToDelete.isEmpty())
    {
      hwResult = hwDeletePairs(pairsToDelete);
      if(!hwResult.isSuccessful())
      {
        Log.exit(this, METHOD, "Unable to remove relationship from hardware.");
        return handleBadReturnCode(resultPack, hwResult);
      }
      else
      {
        for (PairLocal pair : pairsToDelete)
        {
          // The stored state becomes "Defined" only after the whole detach succeeded; a failed
          // detach leaves every stored state unchanged.
          Repository.pair.updatePairInformation(pair, "Defined", true, "",
              false, false, false);
        }
      }
    }

    
    
    int numPairsInDriver = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
    Log.trace(this, METHOD, "NumpairsInDriver: "+numPairsInDriver+" pairs.size(): "+pairs.size());
    // The consistency group is dropped only when this call covers every pair the driver holds;
    // deleting a subset leaves it in place.
    boolean isLastPair = (numPairsInDriver == pairs.size());
    if(isLastPair)
    {
      Log.trace(this, METHOD,"delete will remove the last pair...delete the consistency group");
      // The result of the group delete is not checked here, but the driver is reset to its
      // no-group values either way.
      hwDeleteConsistencyGroup();    
      driverStatus = 0;   // no consistency group
      type = 0;   // no consistency group
    }
    Log.exit(this, METHOD);
    return resultPack.cmdExit();
  }
  
 
  
  /**
   * Removes the pair's relationship from the hardware consistency group.
   * 
   * @param pair
   * @return hwResult
   */
  protected <P extends PairLocal>CommandResult hwRemoveFromConsistencyGroup(P pair)
  {
    final String METHOD = "hwRemoveFromConsistencyGroup";
    Log.entry(this, METHOD);
    CommandResult hwResult = null;
    
    RemoteCopyCGFlags rcCGFlagsResync = new RemoteCopyCGFlags(1);
    try{
      SVCContinuousRelationship relationship = buildRelationship(pair);
      hwResult = hwRemoteCopyGroupCmd(rcCGFlagsResync, getConsistencyGroup(), relationship, "Remove_Pair");
    }
    catch(HWException hwe)
    {
      Log.exception(this, METHOD, hwe);
      // Exceptions become failed results so the caller's isSuccessful check handles every failure
      // the same way.
      hwResult = new CommandResult(hwe.msgID, new String[]{});
    }
    catch(VolumeBuildException vbe)
    {
      Log.exception(this, METHOD, vbe);
      // A volume that cannot be built is reported under a single generic message.
      hwResult = new CommandResult("IWNR2999E", new String[]{});
    }
    
    Log.exit(this, METHOD, hwResult);
    return hwResult;
  }
  
  /**
   * Deletes a single pair from the hardware.
   */
  protected CommandResult hwDeletePair(PairLocal pair)
  {
    final String METHOD = "hwDeletePair";
    Log.entry(this, METHOD);
    ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
    pairs.add(pair);
    return hwDeletePairs(pairs);
  }
  
  /**
   * 
   * Will remove a group of relationships from the hardware.
   * 
   * @param pairs
   * @return hwResult
   */
  protected CommandResult hwDeletePairs(ArrayList<PairLocal> pairs)
  {
    final String METHOD = "hwDeletePairs";
    Log.entry(this, METHOD);
    
    CommandResult result = null;
    
    // one detach command with a single flags object for all the pairs
    RemoteCopyFlags rcFlagsDetach = new RemoteCopyFlags(2, getCopyType());
    // The same flags object and option apply to every pair in the single detach command.
    rcFlagsDetach.addOption(503);

    try{
      // Volumes are passed in hardware order, reversed when the master is at the target.
      result = hwRemoteCopyCmd(rcFlagsDetach, pairs, isMasterAtTarget(), "Detach");
      Log.trace(this, METHOD, "hwResult: "+result.toString());
      if (result.getTheResults() != null && result.getTheResults().length > 0)
        Log.trace(this, METHOD, "Results for deleting pairs: "+result.getTheResults()[0].toString());
    }
    catch(HWException hwe)
    {
      Log.exception(this, METHOD, hwe);
      result = new CommandResult(hwe.msgID, new String[]{});
    }
    catch(VolumeBuildException vbe)
    {
      Log.exception(this, METHOD, vbe);
      result = new CommandResult("IWNR2999E", new String[]{});
    }
    
    Log.exit(this, METHOD, result);
    return result;
  }
  
  protected CommandResult hwDeleteConsistencyGroup()
  {
    final String METHOD = "hwDeleteConsistencyGroup";
    Log.entry(this, METHOD);
    SVCRemoteCopyConsistencyGroup consistencyGroup = getConsistencyGroup();
    
    // With no group stored there is nothing to delete, and the call reports success.
    if(consistencyGroup == null)
    {
      Log.exit(this, METHOD, "Consistency group does not exist.");
      return new CommandResult("IWNH1000I", new String[]{});
    }
    
    CommandResult result = null;
    RemoteCopyCGFlags deleteFlags = new RemoteCopyCGFlags(101);
    try{
      result = hwRemoteCopyGroupCmd(deleteFlags, consistencyGroup, null, "Delete_CG");
      Log.trace(this, METHOD, "deleting cg hwResult: "+result.toString());
    }
    catch(HWException hwe)
    {
      Log.exception(this, METHOD, hwe);
      result = new CommandResult(hwe.msgID, new String[]{});
    }

    //this is for the case where the consistency group does not exist (it's already been deleted)
    if( "IWNH1403E".equals(result.getMsgKey()) && Arrays.asList(result.getInserts()).contains(OBJECT_DOESNT_EXIST))
    {
      Log.trace(this, METHOD, "It appears the consistency group does not exist, treating as success.");
      result.setMsgKey("IWNH1000I");                    
    }
    
    if (result.isSuccessful())
    {
      // clear out the name on the driver
      updateConsistencyGroup(null);
    }
    
    Log.exit(this, METHOD, result);
    return result;
  }
  
  /**
   * 
   * This method updates the hardware consistency group name stored for the driver.
   * If the consistency group is null, the name is cleared.
   * 
   * @param consistencyGroup
   * @return updated - success or not
   */
  protected boolean updateConsistencyGroup(SVCRemoteCopyConsistencyGroup consistencyGroup)
  {
    final String METHOD = "updateConsistencyGroup";
    Log.entry(this, METHOD, consistencyGroup);
    boolean updated = false;
    SessionDBCmdHandler dbh = null;
    try{
      dbh = new SessionDBCmdHandler();
      // A null group stores a null name, which clears it for this driver.
      String groupName = consistencyGroup == null ? null : consistencyGroup.getCGroupName();
      
      Repository.driver.updateDriverHWCGName(driverName, sessionName, groupName, sequenceName, dbh);
      updated = true;
    }
    catch(CSMDBException csmdbe)
    {
      Log.exception(this, METHOD, csmdbe);
    }
    finally{
      try
      {
        // The handler is closed whether or not the update worked; a failed close is only logged
        // and does not change the returned value.
        if (dbh != null)
        {
          dbh.close();

        }
      }
      catch (CSMDBException e){Log.exception(this, METHOD, e);}
    }
    
    Log.exit(this, METHOD, updated);
    return updated;
  }
  
  /**
   * Create a SVCContinuousRelationship.  The SVCContinuousRelationship will be
   * used within the remote copy commands.
   * 
   * @param pair - the pair for the relationship
   * @return relationship
   */
  protected SVCContinuousRelationship buildRelationship(PairLocal pair) throws VolumeBuildException
  {
    final String METHOD = "buildRelationship";
    SVCContinuousRelationship relationship = null;
    
    SVCVolumeIdentification sourceVolume = new SVCVolumeIdentification(pair.getSourceID());
    SVCVolumeIdentification targetVolume = new SVCVolumeIdentification(pair.getTargetID());
   
    // With the master at the target, the target volume is passed first so the relationship matches
    // the hardware's master and auxiliary order.
    if(isMasterAtTarget())
    {
      Log.trace(this, METHOD, "Master target is set...reverse source and target");
      relationship = new SVCContinuousRelationship(targetVolume, sourceVolume, 
      		null, getCopyType());
    }
    else{ 
    relationship = new SVCContinuousRelationship(sourceVolume,targetVolume, 
    		null, getCopyType());
    }
    return relationship;
  }
  
  protected boolean isMasterAtTarget()
  {
    return driverStatus == 1;
  }
  
  /**
   * Queries the hardware for the relationships of the given pairs.
   * 
   * @param pairs - the pairs to query
   * @param reversePair - whether source and target are swapped on the hardware
   * @return resultTable - the relationships found, keyed by pair; empty if the query
   *         returned nothing or failed
   */
  protected Hashtable<PairExtended, Relationship> hwQueryPairs(Collection<PairExtended> pairs,  boolean reversePair)
  {
    final String METHOD = "hwQueryPairs";
    Log.entry(this, METHOD, pairs, reversePair);
    Hashtable<PairExtended, Relationship> resultTable = new Hashtable<PairExtended, Relationship>(pairs.size());
    Hashtable<String, PairExtended> pairTable = new Hashtable<String, PairExtended>(pairs.size());
    
    String sourceID, targetID;
    for(PairExtended pEx : pairs)
    {
      sourceID = (!reversePair) ? pEx.getSourceID() : pEx.getTargetID();
      targetID = (!reversePair) ? pEx.getTargetID() : pEx.getSourceID();
      
      // The key is source ID followed by target ID, swapped when reversePair is set so it matches
      // the order the hardware reports; the lookup below must build the key the same way or no
      // relationship will match.
      pairTable.put(sourceID + targetID, pEx);
    }
    
    try{
      RelationshipResult relResult = 
    	hwQueryRemoteCopyPairs(pairs, reversePair, getCopyType());
      if( relResult!=null && 
      	    relResult.getTheRelationships()!=null &&
      	    relResult.getTheRelationships().length>0
          )
      {
        Relationship[] relationships = relResult.getTheRelationships();
        RelationshipResult[] relResults = relResult.getTheResults();
        
        if(relationships.length != pairTable.size())
        {
          Log.warning(this, METHOD, "size of relationship and pairTable is not equal.");
        }
        
        for(int i = 0; i < relationships.length; i++)
        {
          if(relationships[i] == null)
          {
            Log.trace(this, METHOD, "null at Relationship[] index "+i);
          }
          else{
            //get the source and target (remember if they are reversed, you have to reverse the source and target
            sourceID = relationships[i].getSource().toString();
            targetID = relationships[i].getTarget().toString();
            
            //check to see if something strange has happened (where relResults is tied to relationships array)
            if(relResults != null && relResults[i] != null && !relResults[i].isSuccessful())
            {
              Log.trace(this, METHOD, sourceID+" got a "+relResults[i].toString()+" when querying the hardware. Not going to use the information.");
            }
            else
            {
              // Relationships whose source and target match no requested pair are dropped, so the
              // returned table may hold fewer entries than pairs.
              PairExtended pEx = pairTable.get(sourceID + targetID);
              if(pEx != null)
              {
                resultTable.put(pEx, relationships[i]);
              }
            }
            
          }
        }
      }
      else{
        Log.trace(this, METHOD, "Results from HW query was null or contained nothing.");
        return resultTable;
      }
    }
    catch(HWException hwe)
    {
      Log.exception(this, METHOD, hwe);
    }
    catch(VolumeBuildException vbe)
    {
      Log.exception(this, METHOD, vbe);
    }

    Log.exit(this, METHOD);
    return resultTable;
  }


	/**
	 * This holds the new pair values produced when a pair is added to the CG. msgKey is "" unless
	 * the six-argument constructor is used.
	 */
	private static class NewPairInfo
	{
		String newState = null;
		boolean newIsConsistent;
		boolean newIsShadowing;
		boolean newIsError;
		String newTimestamp;
		String msgKey = "";

		NewPairInfo(String newState, boolean newIsConsistent, boolean newIsShadowing, boolean newIsError, String newTimestamp)
		{
			this.newState = newState;
			this.newIsConsistent = newIsConsistent;
			this.newIsShadowing = newIsShadowing;
			this.newIsError = newIsError;
			this.newTimestamp = newTimestamp;
		}

		NewPairInfo(String newState, boolean newIsConsistent, boolean newIsShadowing, boolean newIsError, String newTimestamp, String msgKey)
		{
			this.newState = newState;
			this.newIsConsistent = newIsConsistent;
			this.newIsShadowing = newIsShadowing;
			this.newIsError = newIsError;
			this.newTimestamp = newTimestamp;
			this.msgKey = msgKey;
		}
	}

	/**
	 * Called when a pair state change event has been obtained from the hardware monitor.
	 *
	 * @param pair
	 * @param newRelState
	 *           Relationship between Hardware Objects
	 * @return
	 */
	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship<?, ?> newRelState)
	{
		final String METHOD = "changePairState";
		Log.entry(this, METHOD);
		Log.trace(this, METHOD, "Relationship Information:", new String[] {
			"source: " + ((SVCVolumeIdentification) newRelState.getSource()).toString(),
			"target: " + ((SVCVolumeIdentification) newRelState.getTarget()).toString(),
			"Pair state from DB: " + pair.getState(),
			"Pair pending state from DB: " + pair.getPendingState(),
			"Pair isinHWcg: " + pair.getIsInHWConsistencyGroup(),
			"Copy Type: " + this.getCopyType(),
			"HW event state: " + newRelState.getPairState(),
			"HW state change reason code: " + newRelState.getStateChangeReasonCode(),
			"HW event source state: " + newRelState.getSourceState(),
			"HW event target state: " + newRelState.getTargetState(),
			"HW event copy type: " + newRelState.getCopyType(),
			"HW event came from poller: " + newRelState.wasStateChangeGeneratedByPoller(),
			"Sequence for pair: " + sequenceName
		});

		Date cmdDate = new Date();

		PairExtended pEx = null;
		pEx = new PairExtended(pair);

		PairLocal original = null;
		// This copy is taken before any change, so the event can report the old state.
		original = new PairLocal(pair);

		SVCContinuousPairStateLogic pairLogic = new SVCContinuousPairStateLogic(sessionName, pEx, newRelState);

		// A null return tells changePairStates to skip notifying the listener.
		if (pairLogic.isDuplicateEvent()) {
			Log.exit(this, METHOD, "Event is a duplicate event. Throwing the event out.");
			return null;
		}

		if(!pairLogic.isEventExpected()) {
			Log.trace(this, METHOD, "Received an unexpected event from the hardware.");
			Log.trace(this, METHOD, "State change was an unexpected event generated by CIM Agent - need to requery.");
			ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(1);
			pairs.add(pEx);
			boolean reversePair = (this.driverStatus == 1);
			// The result is keyed by the PairExtended instances passed in, so the lookup must use
			// the same pEx object.
			Hashtable<PairExtended, Relationship> table = hwQueryPairs(pairs, reversePair);
			Relationship<?, ?> rel = table.get(pEx);

			if (rel == null) {
				Log.exit(this, METHOD, "Couldn't find the relationship - dropping event.");
				return null;
			}
			newRelState = rel;

			// The hardware query takes time, so the pair is read again from the repository. The
			// logic is then rebuilt from the fresh record and the queried relationship, and the
			// duplicate check is repeated against it.
			PairLocal newPair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
			pEx = new PairExtended(newPair);
			pairLogic = new SVCContinuousPairStateLogic(sessionName, pEx, newRelState);

			if (pairLogic.isDuplicateEvent()) {
				Log.exit(this, METHOD, "Due to the delay in the query, this is now a duplicate event");
				return null;
			}
		}

		// The message ID depends only on the stored state being "Unknown", whatever the event.
		if("Unknown".equals(pEx.getState()))
		{
			pEx.setNewMsgID("IWNR2071I", cmdDate);
		}

		NewPairInfo newPairInfo = null;

		// A pair that is already in the hardware CG gets no database update unless the event is a
		// deletion.
		if (pairLogic.addToHWCG() && !pairLogic.isDeletionEvent()) {
			// isLastCVPairToAddToCG runs first for every pair, including pairs that are not change
			// volumes, because it writes "Waiting to Add" to the database. Swapping the two
			// operands would skip that write for other pairs and change when the last pair is
			// detected.
			if (!isLastCVPairToAddToCG(pEx) && isChangeVolume()) {
				Log.trace(this, METHOD, "Still more Change Volume pairs to wait on before adding pairs to CG");
				pEx.setNewMsgID("IWNR2079I", cmdDate);
			} else {
				SVCRemoteCopyConsistencyGroup cg = getConsistencyGroup();
				// With no consistency group the add is only traced, and a generic event is
				// returned.
				if (cg == null) {
					Log.trace(this, METHOD, "Need to add pair to the cg but cg was null!!");
				} else if (isChangeVolume() && "GM".equals(StateMgr.getStateMgr(getSessionName()).getSequenceInfo(getSequenceName()).getBaseCopyType())) {
					Log.trace(this, METHOD, "Need to add change volume pair. Verifying if poller exists");
					// The null check and creation happen under the shared lock, so concurrent
					// events create at most one poller for this driver.
					synchronized(this.getSVCAddChangeVolumePollerLock()) {
						if (this.svcAddChangeVolumePoller == null) {
							Log.trace(this, METHOD, "Pair is change volume. Creating poller to monitor states to determine if pairs can be added to cg");
							this.svcAddChangeVolumePoller = new SVCAddChangeVolumePoller(this.driverName, this.sessionName, this.sequenceName);
							// The configured value is in seconds and is raised to at least 5
							// before conversion to milliseconds. For example, the default 30 gives
							// 30000 ms, and a setting of 2 gives 5000 ms. The first run is
							// scheduled with no delay.
							long interval = 1000L * Math.max(CSMConfiguration.get("com.ibm.csm.server.session.driver.SVCMMDriver.addChangeVolumePollerInterval", 30L), 5L);
							SchedulerService.getScheduler("CSMSEC").schedule(this.svcAddChangeVolumePoller, 0L, interval);
						}
					}
				} else {
					Log.trace(this, METHOD, "Attempt to add pair to the cg");
					newPairInfo = addPairToCG(pair, newRelState.getPairState(), cg);
				}
			}
		} else if (!pairLogic.isInHWConsistencyGroup() || pairLogic.isDeletionEvent()) {
			pEx.setNewIsShadowing(pairLogic.isShadowing());
			pEx.setNewState(pairLogic.getPairState());
			pEx.setNewPendingState(pairLogic.getPendingState());
			pEx.setNewIsConsistent(pairLogic.isConsistent());
			pEx.setNewIsNew(pairLogic.isNew());
			pEx.setNewIsInHWConsistencyGroup(pairLogic.isInHWConsistencyGroup());
			if (pairLogic.getLastResultMessage() != null) {
				Log.trace(this, METHOD, ""+pairLogic.getLastResultMessage());
				pEx.setNewMsgID(pairLogic.getLastResultMessage().getMsgKey(), cmdDate);
				pEx.setLastResult(pairLogic.getLastResultMessage());
			}
			updatePairInDB(pEx);
		}

		StateChangeEvent sce = null;
		Log.trace(this, METHOD, "pairLogic.isDeletionEvent() = " + pairLogic.isDeletionEvent() + ", pairLogic.isCGRemovalEvent() = " + pairLogic.isCGRemovalEvent() + ", pairLogic.isEventExpected() = " + pairLogic.isEventExpected());
		// There are three event shapes: the result of a CG add, a full old/new event for an
		// unexpected event with a result message, or an empty event so the listener is still
		// notified.
		if (newPairInfo != null)
		{
			boolean old_isError = false;
			// The old error flag means a result type above zero. The new flag means any nonzero
			// result type.
			if (pair.getLastResult().getResultType() > CmdResult.INFO) {
				old_isError = true;
			}
			sce = new StateChangeEvent(null,
				original.getState(), original.getIsConsistent(), original.getIsShadowing(), old_isError, original.getTimestamp(), // old PairState
				newPairInfo.newState, newPairInfo.newIsConsistent, newPairInfo.newIsShadowing, newPairInfo.newIsError, newPairInfo.newTimestamp
			);
		}
		else if (pairLogic.getLastResultMessage() != null && !pairLogic.isEventExpected())
		{
			boolean oldIsError = false;
			if (pair.getLastResult().getResultType() > CmdResult.INFO) {
				oldIsError = true;
			}
			sce = new StateChangeEvent(null,
				original.getState(), original.getIsConsistent(), original.getIsShadowing(), oldIsError, original.getTimestamp(), // old PairState
				pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), (pEx.getLastResult().getResultType() != CmdResult.INFO), pEx.getNewTimestamp()
			);
		}
		else
		{
			// just fire an event anyways
			sce = new StateChangeEvent(null);
		}
		Log.exit(this, METHOD);
		return sce;
	}

	// Returns true if this pair is the last waiting "Change Volume" pair in the sequence. False otherwise
	private boolean isLastCVPairToAddToCG(PairExtended pair) {
		final String METHOD = "isLastCVPairToAddToCG";
		Log.trace(this, METHOD, "Checking if pair source: " + pair.getSourceID() + " pair target: " + pair.getTargetID() + " is last CV");
		// The pair marks itself before the scan so that it counts as waiting. If no pairs are
		// outside the CG, the loop is empty and the method returns true.
		pair.setNewPendingState("Waiting to Add");
		updatePairInDB(pair);

		for (PairLocal pairNotInCG : Repository.pair.findPairsByDriverByInCG(driverName, sessionName, sequenceName, false)) {
			if (!(pairNotInCG.getPendingState().equals("Waiting to Add"))) {
				Log.exit(this, METHOD, "Pair with source " + pairNotInCG.getSourceID() + " and target " + pairNotInCG.getTargetID() + " has not reached Prepared yet...keep waiting...");
				return false;
			}
		}
		Log.exit(this, METHOD, "true");
		return true;
	}

	/**
	 * Call changePairState on its set of updated pairs.
	 */
	@Override
	public void changePairStates(Collection<PairEvent> pairEvents, StateChangeEventListener listener)
	{
		final String METHOD = "changePairStates";
		Log.entry(this, METHOD);

		// A null collection notifies nothing. An empty collection also produces no events.
		if (pairEvents == null) {
			Log.exit(this, METHOD, "pairEvents was null.");
			return;
		}

		Log.trace(this, METHOD, "Processing " + pairEvents.size() + " events ...");
		Collection<PairEvent> pairEventsThatNeedQuery = new ArrayList<PairEvent>();
		Collection<PairEvent> pairEventsWithoutQuery = new ArrayList<PairEvent>();

		// group the items that need to be pulled for an additional hardware query
		for (PairEvent event: pairEvents) {
			// Events that need a hardware query are grouped, so one query covers all of them
			// instead of one query per event.
			if (needsToIssueHwQuery(event.getPair(), event.getRelationship())) {
				pairEventsThatNeedQuery.add(event);
			} else {
				pairEventsWithoutQuery.add(event);
			}
		}

		// service not-requiring-query events individually
		for (PairEvent pevent: pairEventsWithoutQuery) {
			StateChangeEvent event = this.changePairState(pevent.getPair(), pevent.getRelationship());
			if (event == null) {
				continue;
			}
			listener.stateChangeEvent(getRefToDriverLocal(), event);
		}

		// service the requiring-query events in bulk
		if (!pairEventsThatNeedQuery.isEmpty()) {
			// Dropped events are left out of the returned collection, so it holds no nulls.
			Collection<StateChangeEvent> events = this.changePairStateBulk(pairEventsThatNeedQuery);
			for (StateChangeEvent event: events) {
				listener.stateChangeEvent(getRefToDriverLocal(), event);
			}
		}
		Log.exit(this, METHOD);
	}

	/**
	 * Called when multiple pair state change events have been obtained from the hardware monitor.
	 * Will issue a common hardware query on all listed pairs.
	 *
	 * @param pairEventsThatNeedQuery List of Relationship between Hardware Objects
	 * @return
	 */
	private Collection<StateChangeEvent> changePairStateBulk(Collection<PairEvent> pairEventsThatNeedQuery)
	{
		final String METHOD = "changePairStateBulk";
		Log.entry(this, METHOD);

		Date cmdDate = new Date();

		Collection<StateChangeEvent> sces = new ArrayList<StateChangeEvent>();
		// These lists grow in step, so index i in both always refers to the same event.
		ArrayList<PairLocal> originalPairs = new ArrayList<PairLocal>();
		ArrayList<PairExtended> updatedPairs = new ArrayList<PairExtended>();

		for (PairEvent pairEvent: pairEventsThatNeedQuery) {
			PairLocal pair = pairEvent.getPair();
			Relationship<?,?> newRelState = pairEvent.getRelationship();

			Log.trace(this, METHOD, "Relationship Information:", new String[] {
				"source: " + ((SVCVolumeIdentification) newRelState.getSource()).toString(),
				"target: " + ((SVCVolumeIdentification) newRelState.getTarget()).toString(),
				"Pair state from DB: " + pair.getState(),
				"Pair pending state from DB: " + pair.getPendingState(),
				"Pair isinHWcg: " + pair.getIsInHWConsistencyGroup(),
				"Copy Type: " + this.getCopyType(),
				"HW event state: " + newRelState.getPairState(),
				"HW state change reason code: " + newRelState.getStateChangeReasonCode(),
				"HW event source state: " + newRelState.getSourceState(),
				"HW event target state: " + newRelState.getTargetState(),
				"HW event copy type: " + newRelState.getCopyType(),
				"HW event came from poller: " + newRelState.wasStateChangeGeneratedByPoller(),
				"Sequence for pair: " + sequenceName
			});

			PairExtended pEx = new PairExtended(pair);
			updatedPairs.add(pEx);

			PairLocal original = new PairLocal(pair);
			originalPairs.add(original);
		}

		// Only events judged unexpected reach this method, so these messages apply to every pair
		// here.
		Log.trace(this, METHOD, "Received an unexpected event from the hardware.");
		Log.trace(this, METHOD, "State change was an unexpected event generated by CIM Agent - need to requery.");
		boolean reversePair = (this.driverStatus == 1);
		Hashtable<PairExtended, Relationship> table = hwQueryPairs(updatedPairs, reversePair);
		for (int i = 0; i < updatedPairs.size(); i++)
		{
			PairExtended pEx = updatedPairs.get(i);
			PairLocal original = originalPairs.get(i);
			// This is a fresh copy of the pre-query snapshot. It is passed to addPairToCG and used
			// for the old error flag.
			PairLocal pair = new PairLocal(original);
			Relationship<?,?> newRelState = table.get(pEx);

			if (null == newRelState) {
				Log.warning(this, METHOD, "Couldn't find the relationship - dropping event." + pair.getSourceID() + "->" + pair.getTargetID() + ":" + pair.getState());
				continue;
			}

			PairLocal newPair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
			// Only the bulk path drops the event when the stored state no longer matches the state
			// captured before the query. The single-event path accepts the refreshed record as it
			// is.
			if (!pEx.getState().equals(newPair.getState())) {
				Log.warning(this, METHOD, "Some other code changed the pair state - dropping event. " + pair.getSourceID());
				continue;
			}
			pEx = new PairExtended(newPair);

			if("Unknown".equals(pEx.getState()))
			{
				pEx.setNewMsgID("IWNR2071I", cmdDate);
			}

			SVCContinuousPairStateLogic pairLogic = new SVCContinuousPairStateLogic(sessionName, pEx, newRelState);
			if (pairLogic.isDuplicateEvent()) {
				Log.warning(this, METHOD, "Due to the delay in the query, this is now a duplicate event");
				continue;
			}

			NewPairInfo newPairInfo = null;

			if (pairLogic.addToHWCG() && !pairLogic.isDeletionEvent()) {
				if (!isLastCVPairToAddToCG(pEx) && isChangeVolume()) {
					Log.trace(this, METHOD, "Still more Change Volume pairs to wait on before adding pairs to CG");
					pEx.setNewMsgID("IWNR2079I", cmdDate);
				} else {
					SVCRemoteCopyConsistencyGroup cg = getConsistencyGroup();
					if (cg == null) {
						Log.trace(this, METHOD, "Need to add pair to the cg but cg was null!!");
					} else if (isChangeVolume() && "GM".equals(StateMgr.getStateMgr(getSessionName()).getSequenceInfo(getSequenceName()).getBaseCopyType())) {
						Log.trace(this, METHOD, "Need to add change volume pair. Verifying if poller exists");
						synchronized(this.getSVCAddChangeVolumePollerLock()) {
							if (this.svcAddChangeVolumePoller == null) {
								Log.trace(this, METHOD, "Pair is change volume. Creating thread to monitor states to determine if pairs can be added to cg");
								this.svcAddChangeVolumePoller = new SVCAddChangeVolumePoller(this.driverName, this.sessionName, this.sequenceName);
								long interval = 1000L * Math.max(CSMConfiguration.get("com.ibm.csm.server.session.driver.SVCMMDriver.addChangeVolumePollerInterval", 30L), 5L);
								SchedulerService.getScheduler("CSMSEC").schedule(this.svcAddChangeVolumePoller, 0L, interval);
							}
						}
					} else {
						Log.trace(this, METHOD, "Attempt to add pair to the cg");
						newPairInfo = addPairToCG(pair, newRelState.getPairState(), cg);
					}
				}
			} else if (!pairLogic.isInHWConsistencyGroup() || pairLogic.isDeletionEvent()) {
				pEx.setNewIsShadowing(pairLogic.isShadowing());
				pEx.setNewState(pairLogic.getPairState());
				pEx.setNewPendingState(pairLogic.getPendingState());
				pEx.setNewIsConsistent(pairLogic.isConsistent());
				pEx.setNewIsNew(pairLogic.isNew());
				pEx.setNewIsInHWConsistencyGroup(pairLogic.isInHWConsistencyGroup());
				if (pairLogic.getLastResultMessage() != null) {
					Log.trace(this, METHOD, ""+pairLogic.getLastResultMessage());
					pEx.setNewMsgID(pairLogic.getLastResultMessage().getMsgKey(), cmdDate);
					pEx.setLastResult(pairLogic.getLastResultMessage());
				}
				updatePairInDB(pEx);
			}

			StateChangeEvent sce = null;
			Log.trace(this, METHOD, "pairLogic.isDeletionEvent() = " + pairLogic.isDeletionEvent() + ", pairLogic.isCGRemovalEvent() = " + pairLogic.isCGRemovalEvent() + ", pairLogic.isEventExpected() = " + pairLogic.isEventExpected());
			if (newPairInfo != null)
			{
				boolean old_isError = false;
				// In the CG-add case here, the old error flag comes from isSuccessful rather than
				// from the result type.
				if (!pair.getLastResult().isSuccessful()) {
					old_isError = true;
				}
				sce = new StateChangeEvent(null,
					original.getState(), original.getIsConsistent(), original.getIsShadowing(), old_isError, original.getTimestamp(), // old PairState
					newPairInfo.newState, newPairInfo.newIsConsistent, newPairInfo.newIsShadowing, newPairInfo.newIsError, newPairInfo.newTimestamp
				);
				sces.add(sce);
			}
			else if (pairLogic.getLastResultMessage() != null && !pairLogic.isEventExpected())
			{
				boolean oldIsError = false;
				if (pair.getLastResult().getResultType() > CmdResult.INFO) {
					oldIsError = true;
				}
				sce = new StateChangeEvent(null,
					original.getState(), original.getIsConsistent(), original.getIsShadowing(), oldIsError, original.getTimestamp(), // old PairState
					pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), (pEx.getLastResult().getResultType() != CmdResult.INFO), pEx.getNewTimestamp()
				);
				sces.add(sce);
			}
			else
			{
				// just fire an event anyways
				sce = new StateChangeEvent(null);
				sces.add(sce);
			}
		}
		Log.exit(this, METHOD);
		return sces;
	}

	/**
	 * A duplicate returns false, so the event takes the individual path, where changePairState
	 * discards it again. Only expected, non-duplicate events avoid the bulk query.
	 */
	private boolean needsToIssueHwQuery(PairLocal pair, Relationship<?,?> newRelState) {
		final String METHOD = "needsToIssueHwQuery";
		PairExtended pEx = new PairExtended(pair);

		SVCContinuousPairStateLogic pairLogic = new SVCContinuousPairStateLogic(sessionName, pEx, newRelState);

		if (pairLogic.isDuplicateEvent()) {
			Log.exit(this, METHOD, "Event is a duplicate event. Throwing the event out.");
			return false;
		}

		if(!pairLogic.isEventExpected()) {
			return true;
		}
		return false;
	}


    /**
     * Convenience overload that always passes false as the third argument.
     */
    protected CommandResult addChangeVolumes( int command, Collection<PairLocal> pairs ) throws HWException,
            VolumeBuildException
    {
        return addChangeVolumes( command, pairs, false );
    }

    // Driver method for add pair to consistancy group
    private NewPairInfo addPairToCG( PairLocal pair, String currPairState, SVCRemoteCopyConsistencyGroup sGroup )
    {
        // Moves a pair into sGroup only when the pair is DUPLEX and the group's native state is 2,
        // 9 or 8. Returns null when nothing was added.
        String METHOD = "addPairToCG";
        Log.entry( this, METHOD, "pair source: " + pair.getSourceID() + " , pair target: " + pair.getTargetID()
                        + " , currPairState: " + currPairState + " sGroup: " + sGroup );
        ArrayList<PairExtended> pairs = null;
        QueryConsistencyGroupResult qResult = null;
        boolean reversePair = false;
        // The group is re-read from the hardware only when the pair is not yet in a hardware group
        // and a group was supplied. Otherwise sGroup is used exactly as passed in.
        if( pair.getIsInHWConsistencyGroup() == false
                && sGroup != null )
        {
            // query the state of the CG on the hw
            try
            {
                qResult = hwQueryGroup( sGroup );
            } catch ( HWException hwe )
            {
                Log.exception( this, "addPairToCG: exception querying for cg", hwe );
                // this will cause a retry later
                return null;
            }
            // Replaces the caller's group object with the one the hardware reports, so the native
            // state checked below is current.
            sGroup = (SVCRemoteCopyConsistencyGroup) qResult.getTheConsistencyGroup();
        } else
        {
            Log.trace( this, METHOD, "can't add pair to the cg, both are not sync" );
            if( sGroup == null )
            {
                return null;
            }
        }

        int nativeGroupState = sGroup.getNativeState();

        Log.trace( this, METHOD, " state of cg on the hw, nativeGroupState = "
                        + nativeGroupState );
        String pairCGID = null;
        try
        {
            // query the state of the pair on the hw
            PairExtended pEx = new PairExtended( pair );
            pairs = new ArrayList<PairExtended>( 1 );
            pairs.add( pEx );
            // The pair query uses reversed roles when the driver runs in reversed order.
            reversePair = driverStatus == 1;
            Hashtable<PairExtended, Relationship> table =
                    hwQueryPairs( pairs, reversePair );
            Relationship<?, ?> rel = table.get( pEx );
            // If the hardware returns no relationship, currPairState keeps the caller's value and
            // pairCGID stays null. In that case the already-a-member shortcut below is skipped.
            if( rel != null )
            {
                SVCContinuousRelationship scr = (SVCContinuousRelationship) rel;
                currPairState = scr.getPairState();
                scr.getConsistencyGroup();
                pairCGID = scr.getConsistencyGroup();
            }
        } catch ( Exception e )
        {
            Log.exception( this, METHOD, e );
            // this will cause a retry later
        }

        if( ("DUPLEX".equals( currPairState ))
                && ((nativeGroupState == 2)
                || (nativeGroupState == 9) || (nativeGroupState == 8) ) )
        {
            if( sGroup != null && pairCGID != null )
            {
                // Group IDs are compared ignoring case. If the pair is already in this group, it
                // is recorded as Prepared without any hardware command, and its out-of-sync count
                // is reset to 0 at the current time.
                if ( sGroup.getSystemConsistencyGroupID().equalsIgnoreCase ( pairCGID )  )
                {
                    // the pair is already in this CG on the hw
                    Repository.pair.updatePairInformation(pair, "Prepared", "", false, "", true, true, new CmdResult( "IWNR2075I", new String[]
                            {
                        sessionName, pair.getCopysetID(), pair.getSourceID(), pair.getTargetID(), sequenceName
                            } ), 0, true,pair.getDirection() );
                    PairLocal cachedPair = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
                    cachedPair.addOutOfSyncCount(0L, System.currentTimeMillis());
                    return new NewPairInfo( "Prepared", true, true, false, "" );
                }
            }

            // The return value is not used.
            hwStateToDriverState( nativeGroupState );

            // set once the CG has been fractured or found empty
            boolean isCGFractured = false;

            NewPairInfo newPairInfo = null;

            ResultPackage resultPack = null;
            CommandResult hwResult = null;
            Collection<PairLocal> pairsInCG = null;
            Collection<PairLocal> pairsNotInCG = null;
            // The fracture-and-restart sequence runs only for change volumes whose base copy type
            // is "GM". Every other case goes straight to the overload that takes a
            // QueryConsistencyGroupResult.
            if( isChangeVolume()
                    && "GM".equals( StateMgr.getStateMgr( getSessionName() ).getSequenceInfo( getSequenceName() ).getBaseCopyType() ) )
            {
                // CV - for global mirror
                resultPack = new ResultPackage( Repository.pair.findPairsByDriver( driverName, sessionName, sequenceName ), new Date() );
                pairsInCG = Repository.pair.findPairsByDriverByInCG( driverName, sessionName, sequenceName, true );
                pairsNotInCG = Repository.pair.findPairsByDriverByInCG( driverName, sessionName, sequenceName, false );

                // States 9 and 2 require fracturing the group before pairs are added. State 8,
                // logged as an empty group, needs no fracture. Any other state returns null
                // without touching the hardware.
                if( nativeGroupState == 9
                        || nativeGroupState == 2 )
                {
                    // fracture the CG before the new pairs are added
                    Log.trace( this, METHOD, "Attempting to fracture the CG" );
                    RemoteCopyCGFlags rcCGFlagsFracture = new RemoteCopyCGFlags( 3 );
                    try
                    {
                        hwResult = hwRemoteCopyGroupCmd( rcCGFlagsFracture, sGroup, null, "Fracture" );
                        Log.trace( this, METHOD, "The hardware command fracture CG returned: " + hwResult.toString() );
                    } catch ( HWException hwe )
                    {
                        Log.trace( this, METHOD, "The fracture failed, cannot add pairs to CG" );
                        return null;
                    }
                    // A nonzero result type means failure. The error goes to the pairs that are
                    // not in the group, and nothing has been added yet.
                    if( hwResult.getResultType() != CmdResult.INFO )
                    {
                        resultPack.setMessages( pairsNotInCG, "IWNR2074E" );
                        Log.trace( this, METHOD, "there was an error trying to fracture the CG" );
                        return null;
                    }
                    // update the state of the pairs in the CG to reflect the
                    // fracture that we just did
                    pairs = new ArrayList<PairExtended>( pairsInCG.size() );
                    pairs.addAll( PairCollections.toPairExtendedCollection( pairsInCG ) );
                    for ( PairExtended pEx : pairs )
                    {
                        pEx.setNewState( "Suspended" );
                        pEx.setNewPendingState( "" );
                        pEx.setNewIsShadowing( false );
                        pEx.setLastResult( new CmdResult( "IWNR2081I", new String[]
                                {
                            sessionName, pair.getCopysetID(), pair.getSourceID(), pair.getTargetID(), sequenceName
                                } ) );
                        updatePairInDB( pEx );

                    }

                    /*
                     * New change volume startup:
                     * Now that all of the pair are out of the CG, we will
                     * start all of the pairs that are out of the CG.
                     * Then we can issue the group start.
                     */
                    isCGFractured = true;
                } else if( nativeGroupState == 8 )
                {
                    Log.trace( this, METHOD, "The CG is Empty, do not need to fracture" );
                    isCGFractured = true;
                } else
                {
                    Log.trace( this, METHOD, "The CG is not Consistent Copying or Empty... not doing anything" );
                    return null;
                }

                // These one-element lists are reused for every pair through set(0). The
                // one-element arrays are sized so that toArray fills them instead of allocating
                // new ones.
                ArrayList<SVCVolumeIdentification> sourceList = new ArrayList<SVCVolumeIdentification>( 1 );
                ArrayList<SVCVolumeIdentification> targetList = new ArrayList<SVCVolumeIdentification>( 1 );
                try
                {
                    sourceList.add( new SVCVolumeIdentification( pair.getSourceID() ) );
                    targetList.add( new SVCVolumeIdentification( pair.getTargetID() ) );
                } catch ( VolumeBuildException e )
                {
                    resultPack.setMessage( pair, "IWNR2999E" );
                }

                SVCVolumeIdentification[] sourceSVCVolList = new SVCVolumeIdentification[1];
                SVCVolumeIdentification[] targetSVCVolList = new SVCVolumeIdentification[1];

                // Fracture each pair that needs to be fractured
                Collection<PairLocal> pairsToFracture = new ArrayList<PairLocal>( pairsNotInCG );
                Collection<PairLocal> pairsLeftToFracture = null;
                // Repeats until every out-of-group pair has been fractured and its aux change
                // volume is found stopped. A pair that has to be restarted is queued again for the
                // next pass.
                while( !pairsToFracture.isEmpty() )
                {
                    Log.trace( this, METHOD, "number of pairs to fracture: " + pairsToFracture.size() );
                    pairsLeftToFracture = new ArrayList<PairLocal>( pairsToFracture );
                    // Iterates over a copy because pairsToFracture is both removed from and added
                    // to inside the loop.
                    for ( PairLocal pairNotInCG : pairsLeftToFracture )
                    {
                        try
                        {
                            SVCVolumeIdentification sourceSVC = new SVCVolumeIdentification( pairNotInCG.getSourceID() );
                            SVCVolumeIdentification targetSVC = new SVCVolumeIdentification( pairNotInCG.getTargetID() );

                            sourceList.set( 0, sourceSVC );
                            targetList.set( 0, targetSVC );

                            try
                            {
                                RemoteCopyFlags rcFlagsStop = new RemoteCopyFlags( 3 );
                                new RemoteCopyFlags( 3, new int[]
                                        { 505 } );
                                hwResult = hwRemoteCopyCmd( rcFlagsStop, sourceList.toArray( sourceSVCVolList ),
                                        targetList.toArray( targetSVCVolList ), "Fracture" );
                                Log.trace( this, METHOD, "issued fracture hwResult: " + hwResult.toString() );
                            } catch ( HWException hwe )
                            {
                                Log.exception( this, "addPairToCG: exception trying to fracture pairs to add to CG", hwe );
                            }
                            // Any nonzero result type ends the whole add with null. Pairs already
                            // fractured stay Suspended.
                            if( hwResult.getResultType() != CmdResult.INFO )
                            {
                                resultPack.setMessage( pairNotInCG, hwResult.getTheResults()[0].getMsgKey() );
                                Log.trace( this, METHOD, "there was an error trying to fracture a pair" );
                                return null;
                            }
                            PairExtended pEx = new PairExtended( pairNotInCG );
                            pEx.setNewState( "Suspended" );
                            pEx.setNewPendingState( "" );
                            pEx.setNewIsShadowing( false );
                            pEx.setLastResult( new CmdResult( "IWNR2080I", new String[]
                                    {
                                sessionName, pairNotInCG.getCopysetID(), pairNotInCG.getSourceID(), pairNotInCG.getTargetID(), sequenceName
                                    } ) );
                            updatePairInDB( pEx );
							// The pair is removed before the aux check. A successful resync puts
							// it back, so it is fractured again on the next pass.
							pairsToFracture.remove( pairNotInCG );
							
							// The pair is resynced only when its aux change volume is not in the
							// stopped state. A failed resync returns null.
							if ( !isAuxCVPairStoppedState ( pairNotInCG ) )
							{
								Log.trace( this, METHOD, "restarting pair because aux fc is not in correct state for pair: " + pairNotInCG.toString() );
								// Resync the out-of-CG pair.
								RemoteCopyFlags rcFlagsResync = new RemoteCopyFlags( 4 );
								rcFlagsResync.addOption( 503 );
								try
								{
									hwResult = hwRemoteCopyCmd( rcFlagsResync, sourceList.toArray( sourceSVCVolList ), targetList.toArray( targetSVCVolList ),
											"RESYNC ALL" );
									Log.trace( this, METHOD, "RESYNC_ALL hwResult: " + hwResult.toString() );
								} catch ( HWException hwe )
								{
									Log.exception( this, "addPairToCG: exception trying to restart pair to add to CG", hwe );
									return null;
									
								}
								if( hwResult.getResultType() == CmdResult.INFO )
								{
									pEx = new PairExtended( pairNotInCG );
									pEx.setNewState( "Preparing" );
									pEx.setNewPendingState( "Prepared" );
									pEx.setNewIsNew( true );
									pEx.setNewTimestamp( "" );
									pEx.setNewIsConsistent( false );
									pEx.setNewIsShadowing( true );
									pEx.setNewMsgID( "IWNR2023I", new Date() );
									updatePairInDB( pEx );
									// Put back on the list so it can be checked for fractured
									// state.
									pairsToFracture.add( pairNotInCG );
								} else
								{
									resultPack.setMessage( pairNotInCG, hwResult.getTheResults()[0].getMsgKey() );
									Log.trace( this, METHOD, "there was an error trying to restart a pair" );
									// There was an error resyncing the pair.
									return null;
								}
							}
                        } catch ( VolumeBuildException vbe )
                        {
                            resultPack.setMessage( pair, "IWNR2999E" );
                        }
                    }
                    // Waits 10 s (10 * 1000 ms) only when pairs are still queued. An interrupt is
                    // logged and the loop continues.
                    if( !pairsToFracture.isEmpty() )
                    {
                        // Wait for any out-of-CG pairs to fracture.
                        try
                        {
                            // Wait 10 seconds
                            Thread.sleep( 10 * 1000 );
                        } catch ( InterruptedException e )
                        {
                            Log.exception( this, "addPairToCGexception trying to sleep while adding cv pairs", e );
                            // Doesn't matter that this was interrupted; the thread should
                            // wake
                        }
                    }
                }

                // global mirror
                CopyRules rules = getStateMgr().getCopyRules();
                // A null flag means that option is left unchanged. Cycling mode is set before
                // cycle period, and both apply only to the pairs not yet in the group.
                RemoteCopyFlags cyclingModeFlag = getCyclingModeFlag( rules );
                RemoteCopyFlags cyclingPeriodFlag = getCyclePeriodFlag( rules );
                // for change volume, need to set the cycling mode and cycle period options
                try
                {
                    if( cyclingModeFlag != null )
                    {
                        hwResult = hwRemoteCopyCmd( cyclingModeFlag, pairsNotInCG, "Change Cycling Mode" );
                    }
                    if( cyclingPeriodFlag != null )
                    {
                        hwResult = hwRemoteCopyCmd( cyclingPeriodFlag, pairsNotInCG, "Change Cycling Period" );
                    }
                } catch ( HWException hwe )
                {
                    Log.exception( this, "addPairToCG", hwe );
                    Log.error( this, "addPairToCG", "Unable to set options for change volumes." );
                } catch ( VolumeBuildException e )
                {
                    Log.exception( this, "addPairToCG", e );
                    Log.error( this, "addPairToCG", "Unable to set options for change volumes." );
                }

                // When neither flag was issued, hwResult still holds the result of the last
                // fracture or resync command.
                if( hwResult.getResultType() != CmdResult.INFO )
                {
                    resultPack.setMessages( pairsNotInCG, "IWNR2074E" );
                    Log.trace( this, METHOD, "there was an error trying to change the cycle mode or cycle period" );
                    return null;
                }
                // All of the pairs that are not in the CG have been
                // fractured and restarted.

                for ( PairLocal pairNotInCG : pairsNotInCG )
                {
                    newPairInfo = addPairToCG( pairNotInCG, currPairState, qResult );
                }

                // Every path that reaches this point has already set isCGFractured.
                if( isCGFractured )
                {
                    // resync all pairs in cg
                    RemoteCopyCGFlags rcCGFlagsResync = new RemoteCopyCGFlags( 4 );
                    rcCGFlagsResync.addOption( 508 );
                    // From here on, errors are reported only against the pairs that were just
                    // added.
                    resultPack = new ResultPackage( pairsNotInCG, new Date() );
                    try
                    {
                        hwResult = hwRemoteCopyGroupCmd( rcCGFlagsResync, sGroup, null, "RESYNC ALL" );
                        Log.trace( this, METHOD, "RESYNC_ALL hwResult: " + hwResult.toString() );
                        // The in-group pairs are read again after the resync, so newly added pairs
                        // are also marked Preparing with Prepared pending.
                        pairsInCG = Repository.pair.findPairsByDriverByInCG( driverName, sessionName, sequenceName, true );
                        pairs = new ArrayList<PairExtended>( pairsInCG.size() );
                        pairs.addAll( PairCollections.toPairExtendedCollection( pairsInCG ) );
                        for ( PairExtended pEx : pairs )
                        {
                            pEx.setNewState( "Preparing" );
                            pEx.setNewPendingState( "Prepared" );
                            pEx.setNewIsNew( true );
                            pEx.setNewTimestamp( "" );
                            pEx.setNewIsConsistent( false );
                            pEx.setNewIsShadowing( true );
                            pEx.setNewMsgID( "IWNR2023I", new Date() );
                            updatePairInDB( pEx );
                        }
                    } catch ( HWException hwe )
                    {
                        resultPack.setMessages( pairsNotInCG, "IWNR2074E" );
                        Log.trace( this, METHOD, "The resync failed, cannot add pairs to CG" );
                        return null;
                    }
                }
                // Null when pairsNotInCG was empty.
                return newPairInfo;
            } else
            {

                // Not a global mirror volume change
                return addPairToCG( pair, currPairState, qResult );
            }
        } else
        {
            Log.trace( this, METHOD, "can't add pair to the cg, both are not sync" );
            return null;
        }

    }

    // Driver method for add pair to consistancy group
    private NewPairInfo addPairToCG( PairLocal pair, String currPairState, QueryConsistencyGroupResult qResult )
    {
        String METHOD = "addPairToCG";
        Log.entry( this, METHOD, "pair source: " + pair.getSourceID() + " , pair target: " + pair.getTargetID()
                        + " , currPairState: " + currPairState + " CG: " + qResult.getTheConsistencyGroup() );
        // The target group comes from the query result, not from the caller's group object.
        SVCRemoteCopyConsistencyGroup sGroup = (SVCRemoteCopyConsistencyGroup) qResult.getTheConsistencyGroup();

        Log.trace( this, METHOD, "need to add pair to the group" );
        // add the pair to the group
        RemoteCopyCGFlags rcCGFlagsAdd = new RemoteCopyCGFlags( 0 );
        CommandResult hwResult = null;
        try
        {
            // add the pair
            SVCVolumeIdentification sourceSVCvol = null;
            SVCVolumeIdentification targetSVCvol = null;

            // In reversed order, the volumes are swapped and option 502 is added. Option 502 is
            // added only in this case.
            if( driverStatus == 1 )
            {
                // swap source and target vols
                sourceSVCvol = new SVCVolumeIdentification( pair.getTargetID() );
                targetSVCvol = new SVCVolumeIdentification( pair.getSourceID() );
                rcCGFlagsAdd.addOption( 502 );
            } else
            {
                // use source and target vols normal order
                sourceSVCvol = new SVCVolumeIdentification( pair.getSourceID() );
                targetSVCvol = new SVCVolumeIdentification( pair.getTargetID() );
            }
            SVCContinuousRelationship relationship = new SVCContinuousRelationship( sourceSVCvol, targetSVCvol, null, getCopyType() );
            hwResult = hwRemoteCopyGroupCmd( rcCGFlagsAdd, sGroup, relationship, "Add_Pair" );
        } catch ( HWException hwe )
        {
            Log.exception( this, "addPairToCG: exception adding pair to the cg", hwe );
            return null;
        } catch ( VolumeBuildException e )
        {
            Log.exception( this, "addPairToCG: exception building volumes", e );
            return null;
        }
        // On failure, the pair's last result records IWNR2074E together with the hardware return
        // code.
        if( hwResult.getResultType() != CmdResult.INFO )
        {
            Log.trace( this, METHOD, "unable to add pair to the cg" );
            // log message
            CmdResult lastResult = new CmdResult( "IWNR2074E", new String[]
                    {
                sessionName, pair.getCopysetID(), pair.getSourceID(), pair.getTargetID(),
                String.valueOf( hwResult.getCommandReturnCode() ), sequenceName
                    } );
            pair.setLastResult( lastResult );
            Repository.pair.updatePairLastResult( pair );

            // CMMVC5968E is reported to the caller as Prepared, consistent and not in error, with
            // the key carried in msgKey.
            if( hwResult.getMsgKey().equals( RELATIONSHIP_AND_CG_STATE_DOES_NOT_MATCH ) )
            {
                return new NewPairInfo( "Prepared", true, true, false, "", RELATIONSHIP_AND_CG_STATE_DOES_NOT_MATCH );
            } else if( !"Preparing".equals( pair.getState() ) )
            {
                Log.trace( this, METHOD, "unable to add pair to cg even though it is prepared...yet our db does not have it preparing...change state to preparing" );
                Repository.pair.updatePairInformation( pair, "Preparing", 
                		"Prepared", true, "", false, true, lastResult );
            }

            // other messages, keep trying
            return new NewPairInfo( "Preparing", false, true, true, "" );
        } else
        {
            // we successfully added the pair
            // update pair information
           Repository.pair.updatePairInformation( pair, "Prepared", "", false, "", true, true, 
            		new CmdResult( "IWNR2075I", new String[]{sessionName, pair.getCopysetID(), pair.getSourceID(), 
            							pair.getTargetID(), sequenceName } ), 0, true,pair.getDirection() );

            // The out-of-sync count is reset on the cached copy found by source, target and
            // session.
            PairLocal cachedPair = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
            cachedPair.addOutOfSyncCount(0L, System.currentTimeMillis());
            return new NewPairInfo( "Prepared", true, true, false, "" );
        }
    }


    /**
     * Adds change volumes to the given volume copy pairs.
     * 
     * @param command
     * @param pairs
     * @param masterTgt
     * @return
     * @throws HWException
     * @throws VolumeBuildException
     */
    protected CommandResult addChangeVolumes(int command, Collection<PairLocal> pairs, boolean masterTgt)
            throws HWException, VolumeBuildException
    {
        final String METHOD = "addChangeVolumes";
        Log.entry(this, METHOD, command);
        // Only commands 7 and 8 are accepted. Anything else fails here, before any pair is looked
        // up.
        if (command != 7 && command != 8)
        {
            throw new IllegalArgumentException("command type " + command + " is not valid");
        }

        // One slot per pair, filled in the same order the pairs are iterated. A pair without a
        // change volume leaves its slot null, so the positions still line up with the pairs.
        String[] changevols = new String[pairs.size()];
        RemoteCopyFlags addChangeFlags = command == 7 ? new RemoteCopyFlags(
                7 ) : new RemoteCopyFlags( 8 );
        // Option 507 is added only for command 8, and only when type is 1.
        if (command == 8 && type == 1)
        {
            addChangeFlags.addOption( 507 );
        }

        boolean reverseDirection = false;
        int i = 0;
        for (PairLocal pair : pairs)
        {
            PairLocal changeVolPair = null;
            Log.trace(this, METHOD, "Pair to add a change volume to is " + pair.toString());
            // The lookup swaps sides with masterTgt. When masterTgt is false, command 7 looks up
            // the source with masterchangeSeq and command 8 the target with auxchangeSeq. When it
            // is true, command 7 looks up the target with auxchangeSeq and command 8 the source
            // with masterchangeSeq.
            if (!masterTgt)
            {
                if (command == 7)
                {
                    changeVolPair = Repository.pair.findPairBySourceAndSequence(
                            pair.getSourceID(), sessionName, masterchangeSeq );
                }
                else
                {
                    changeVolPair = Repository.pair.findPairBySourceAndSequence(
                            pair.getTargetID(), sessionName, auxchangeSeq );
                }
            }
            else
            {
                // masterTgt is the same for every pair, so this ends up true for the whole command
                // or for none of it.
                reverseDirection = true;
                if (command == 7)
                {
                    changeVolPair = Repository.pair.findPairBySourceAndSequence(
                            pair.getTargetID(), sessionName, auxchangeSeq );
                }
                else
                {
                    changeVolPair = Repository.pair.findPairBySourceAndSequence(
                            pair.getSourceID(), sessionName, masterchangeSeq );
                }
            }
            if (changeVolPair != null)
            {
                Log.trace(this, METHOD, "Change Volume Found for the pair is " + changeVolPair.toString());
                SVCVolumeIdentification changeVolSVC = new SVCVolumeIdentification(changeVolPair.getTargetID());
                // The hardware command gets the change volume's device ID as a decimal string, not
                // its name.
                String changeVolName = Integer.toString(changeVolSVC.getDeviceID());
                changevols[i] = changeVolName;
            }
            else
            {
                Log.trace(this, METHOD, "no change volumes found");
            }
            // Advanced for every pair, found or not, so slot i always belongs to the i-th pair.
            i++;
        }
        addChangeFlags.setChangeNames( changevols );
        return hwRemoteCopyCmd(addChangeFlags, pairs, reverseDirection, "add change volumes");
    }

    /**
     * Change the consistency group state.
     */
    @Override
    public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event)
    {
        final String METHOD = "changeConsistencyGroupState";

        ConsistencyGroup consistencyGroup = event.getConsistencyGroup();

        Log.entry(this, METHOD, "consistencyGroup = " + consistencyGroup
                + ", copyType = " + consistencyGroup.getCopyType());

        if (!(consistencyGroup instanceof SVCRemoteCopyConsistencyGroup))
        {
            Log.exit(this, METHOD, "consistency group is not the right type");
            return null;
        }
        else
        {
            StateChangeEvent sce = null;
            String reportingSystem = null;
            String serverTime = null;
            SVCConsistencyGroup.PrimaryCluster primary = null;
            // Start with the native state carried by the event...
            int nativeGroupState = ( (SVCRemoteCopyConsistencyGroup) consistencyGroup ).getNativeState();
            Log.trace(this, METHOD, "nativeState from event: " + nativeGroupState);
            try
            {
                // make sure the CG is still available
                SVCRemoteCopyConsistencyGroup cg = getConsistencyGroup();
                if (cg == null)
                {
                    Log.exit(this, METHOD, "no longer have a consistency group");
                    return null;
                }

                // re-query the CG information, the server time, primary and
                // reporting system are passed on to hwStateToDriverState
                QueryConsistencyGroupResult qResult = null;
                boolean sequenceDirection = getSequenceDirection();

                // The query adds option 507 only when driverStatus 0 comes with direction false,
                // or driverStatus 1 comes with direction true. Every other combination uses the
                // plain query.
                if (((driverStatus == 0) && !sequenceDirection)
                        || ((driverStatus == 1) && sequenceDirection))
                {

                    RemoteCopyCGFlags queryFlags = new RemoteCopyCGFlags(
                            -2, new int[]
                                    { 507 });

                    qResult = hwQueryGroup(queryFlags, cg);
                }
                else
                {
                    qResult = hwQueryGroup(cg);
                }

                // only use the queried consistency group if the query succeeded
                if (!qResult.isSuccessful())
                {
                    Log.trace(this, METHOD, "the query failed"
                            + "...data may be stale, cannot use event state "
                            + nativeGroupState + " which was passed in.  Result: "
                            + qResult.toString());
                    return null;
                }
                else
                {
                    // Override the native state from the event with the
                    // freshly queried one.
                    cg = (SVCRemoteCopyConsistencyGroup) qResult.getTheConsistencyGroup();
                    Log.trace(this, METHOD, "updating native group state to: "
                            + cg.getNativeState());
                    nativeGroupState = cg.getNativeState();

                    // Set stuff for hwStateToDriverState function.
                    serverTime = cg.getServerDateString();
                    primary = cg.getPrimary();
                    reportingSystem = qResult.getQueriedCluster();

                    // ----------Handle cycling mode and period stuff---------
                    try
                    {
                        // Update cycling mode and period if necessary...
                        CopyRules rules = getStateMgr().getCopyRules();
                        // Skipped when there are no copy rules, or when the native state is 4 or
                        // 7.
                        if (rules != null && shouldCyclingOptionsChange(nativeGroupState))
                        {
                            // Whether the cycle period may be updated as well
                            boolean updateModeAndPeriod = true;
                            EnableChangeVolumeOption cvOption =
                                    (EnableChangeVolumeOption) rules.getOptions().get(
                                            "Enable Change Volumes" );
                            // If the session has no change-volume option, updateModeAndPeriod
                            // stays true and the cycle period is still checked.
                            if (cvOption != null)
                            {
                                String hwCyclingMode = cg.getCyclingMode();
                                Log.trace(this, METHOD, "the hw cycling mode is set to " + hwCyclingMode);
                                // A cycling mode other than multi or none, including null, blocks
                                // both the mode update and the period update.
                                if (isCyclingModeFromHWValid(hwCyclingMode))
                                {
                                    // User to HW..
                                    String expectedCyclingMode = cyclingModeString(cvOption.isSet());
                                    // The sync runs from hardware to session. On a mismatch, the
                                    // session option is overwritten with the hardware's mode, and
                                    // nothing is sent to the hardware.
                                    if (hwCyclingMode != null && !hwCyclingMode.equals(expectedCyclingMode))
                                    {
                                        Log.trace(this, METHOD, "HW cycling mode is "
                                                + hwCyclingMode + " but we expected it to be " + expectedCyclingMode
                                                + "...need to update the session options");

                                        // HW to User.
                                        getSessionMgr().setOptionsAndDescription(
                                                sessionName,
                                                null,
                                                new Options[]
                                                        { new EnableChangeVolumeOption(cyclingModeBoolean(hwCyclingMode))});
                                    }
                                }
                                else
                                {
                                    updateModeAndPeriod = false;
                                    Log.trace(this, METHOD,
                                            "HW did not return a supported cycling mode,"
                                                    + " group may be empty...do not update the mode");
                                }
                            }
                            CyclePeriodOption cyclePeriodOption =
                                    (CyclePeriodOption) rules.getOptions().get(
                                            "Cycle Period" );
                            if (cyclePeriodOption != null && updateModeAndPeriod)
                            {
                                int hwCyclingPeriod = cg.getCyclePeriod();
                                Log.trace(this, METHOD, "the hw cycling period is set to " + hwCyclingPeriod);
                                int expectedCyclingPeriod = cyclePeriodOption.getCyclePeriod();
                                // Same direction as the mode: the session's cycle period is set to
                                // the hardware's value. For example, hardware 300 against session
                                // 600 stores 300.
                                if (hwCyclingPeriod != expectedCyclingPeriod)
                                {
                                    Log.trace(this, METHOD, "HW cycling perid is " + hwCyclingPeriod
                                            + " but we expected it to be " + expectedCyclingPeriod
                                            + "...need to update the session options");
                                    getSessionMgr().setOptionsAndDescription(
                                            sessionName,
                                            null,
                                            new Options[]
                                                    { new CyclePeriodOption(hwCyclingPeriod)});
                                }

                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.exception(this, METHOD, e);
                    }
                }
            }
            catch (Exception e)
            {
                Log.error(this, METHOD, "Error querying current cg state.");
                Log.exception(this, METHOD, e);
                return null;
            }
            // Reached only after a successful query, so the state, server time, primary and
            // reporting system all come from the hardware.
            sce = hwStateToDriverState(nativeGroupState, serverTime, primary, reportingSystem);
            Log.exit(this, METHOD);
            return sce;
        }
    }

    /**
     * Returns false only for native states 4 and 7. Every other state, including unknown ones,
     * allows the update.
     */
    private boolean shouldCyclingOptionsChange(int nativeGroupState)
    {
        boolean change = true;
        switch (nativeGroupState)
        {
        case 4:
        case 7:
            change = false;
            break;
        default:
            change = true;
            break;
        }
        return change;
    }

    /**
     * True only for the multi and none modes. A null mode gives false.
     */
    private boolean isCyclingModeFromHWValid(String cyclingMode)
    {
        if (!ModifyRemoteCopyCommand.CYCLING_MODE_MULTI.equals(cyclingMode)
                && !ModifyRemoteCopyCommand.CYCLING_MODE_NONE.equals(cyclingMode))
        {
            return false;
        }
        return true;
    }

    private String cyclingModeString(boolean cyclingMode)
    {
        if (cyclingMode)
        {
            return ModifyRemoteCopyCommand.CYCLING_MODE_MULTI;
        }
        return ModifyRemoteCopyCommand.CYCLING_MODE_NONE;
    }

    /**
     * Only the multi mode maps to true. Null or any other string maps to false.
     */
    private boolean cyclingModeBoolean(String cyclingMode)
    {
        if (ModifyRemoteCopyCommand.CYCLING_MODE_MULTI.equals(cyclingMode))
        {
            return true;
        }
        return false;
    }

    @Override
    public CmdResult[] setOptions()
    {
        return null;
    }

    /**
     * Get the specialized sequence specifics
     */
    @Override
    public SequenceSpecifics getSequenceSpecifics() throws ControlException
    {
        final String METHOD = "getSequenceSpecifics";
        try
        {
            Element sourceElement = SVCMemoryMap.getClusterElementByID(sourceSystemName);
            Element targetElement = SVCMemoryMap.getClusterElementByID(targetSystemName);
            Log.trace(this, METHOD, ("src ioGroup = " + ioGroup));
            Log.trace(this, METHOD, ("tgt ioGroup = " + tgtIOGroup));

            MMSVCSequenceSpecifics specifics = null;
            // The global-mirror specifics are attempted only on change-volume capable hardware.
            // Otherwise the default specifics below are always used.
            if (isChangeVolumeCapable())
            {
                // consistencyGroup can be null
                SVCRemoteCopyConsistencyGroup consistencyGroup = getConsistencyGroup();
                RemoteCopyCGFlags queryFlags = new RemoteCopyCGFlags(
                        -2 );

                // Query from the master or the auxiliary side depending on
                // the sequence direction
                if (getSequenceDirection())
                {
                    queryFlags.addOption( 509 );
                }
                else
                {
                    queryFlags.addOption( 510 );
                }

                QueryConsistencyGroupResult qr = CSM.getSvcHwMgr().queryConsistencyGroup( queryFlags, consistencyGroup );

                int monitorQueryInterval = SVCDataExposureMonitor.getSVCDateExposureIntervalTime();

                String cgName = null; // could be null
                if (consistencyGroup != null)
                {
                    cgName = consistencyGroup.getConsistencyGroupName();
                }

                // If it was not a successful query, or if it did not have the
                // stats that were expected, then go the default and let it
                // report it isn't available...
                if (qr != null && qr.isSuccessful())
                {
                    SVCRemoteCopyConsistencyGroup cg = (SVCRemoteCopyConsistencyGroup) qr.getTheConsistencyGroup();
                    if (cg.getFreezeTime() != null)
                    {
                        specifics =
                                new GMSVCSequenceSpecifics(type,
                                        new String[]
                                            { sourceElement.getElementID()},
                                        new String[]
                                            { targetElement.getElementID()},
                                        ioGroup,
                                        tgtIOGroup,
                                        monitorQueryInterval,
                                        cg.getDataExposureTime(),
                                        cgName);

                        if (cg.getFreezeTime() != null)
                        {
                            specifics.setFreeze_time_found( true );
                        }
                    }
                }
            }

            // The default specifics carry no consistency group name.
            if (specifics == null)
            {
                // Default specifics, used unless the GM attributes were found
                specifics =
                        new MMSVCSequenceSpecifics(type,
                                new String[]
                                    { sourceElement.getElementID()},
                                new String[]
                                    { targetElement.getElementID()},
                                ioGroup,
                                tgtIOGroup,
                                null);
            }

            return specifics;
        }
        catch (ClusterNotFoundException cnfe)
        {
            Log.exception(this, METHOD, cnfe);
            throw new ControlException("IWNH1204E",
                    new String[]
                        { cnfe.getDeviceName()});
        }
    }

    /**
     * Queries the consistency group and the pairs outside of it and updates
     * their states.
     */
    @Override
    public void stateCheck()
    {
        final String METHOD = "stateCheck";
        Log.entry( this, METHOD );

        // Sanity check to see if we need to do this at all.
        if (isSessionInactive())
        {
            Log.exit( this, METHOD, "SessionMgr is inactive." );
            return;
        }

        SVCRemoteCopyConsistencyGroup sGroup = getConsistencyGroup();
        Collection<PairLocal> pairs =
                Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
        // store all results into a package so exceptions can be caught
        // without loss of other results.
        ResultPackage resultPack = new ResultPackage(pairs, new Date());

        ArrayList<SVCVolumeIdentification> sourceList =
                new ArrayList<>( pairs.size() );
        ArrayList<SVCVolumeIdentification> targetList =
                new ArrayList<>( pairs.size() );

        QueryConsistencyGroupResult qResult = null;
        if (sGroup == null)
        {
            Log.trace( this, METHOD, "Consistency group is null" );
        }
        else // Rattle the group for some updated data...
        {

            try
            {
                qResult = hwQueryGroup( sGroup );
            }
            catch (HWException hwe)
            {
                Log.exception( this, METHOD + ":Query", hwe );
                updatePairsInCGForFailedStateCheck();
                return;
            }
            if (qResult.isSuccessful())
            {
                sGroup = (SVCRemoteCopyConsistencyGroup) qResult.getTheConsistencyGroup();
                int nativeGroupState = sGroup.getNativeState();
                Log.trace( this, METHOD, "nativeState " + sGroup.getNativeState() );
                hwStateToDriverState( nativeGroupState );
            }
            else
            {
                // IWNH1400E means the group is gone from the hardware, so it is reported with
                // native state -1. Any other failure marks the group's pairs as failed, but the
                // non-group pairs are still queried.
                if ("IWNH1400E".equals( qResult.getMsgKey() ))
                {
                    Log.trace( this, METHOD, "CG no longer exists on hw, update its state and pair states" );
                    hwStateToDriverState( -1 );
                }
                else
                {
                    // Can still update pairs and tell them about the CG state
                    // even if the hw query failed...
                    updatePairsInCGForFailedStateCheck();
                    Log.trace( this, METHOD, "Error on Query Group" );
                }
            }
        }

        // Now take care of non cg pairs
        Collection<PairLocal> pairsToQuery = new ArrayList<PairLocal>();
        SVCVolumeIdentification sourceSVC = null;
        SVCVolumeIdentification targetSVC = null;
        Collection<PairLocal> pairsNotInCG = Repository.pair.findPairsByDriverNotInCG( driverName, sessionName,
                sequenceName );
        for (PairLocal pair : pairsNotInCG)
        {
            try
            {
                // The pair is queued after its volume IDs are built. A VolumeBuildException
                // records IWNR2999E for that pair and moves on to the next one.

                if (isMasterAtTarget())
                {
                    sourceSVC = new SVCVolumeIdentification( pair.getSourceID() );
                    targetSVC = new SVCVolumeIdentification( pair.getTargetID() );

                    sourceList.add( sourceSVC );
                    targetList.add( targetSVC );
                }
                else
                {
                    sourceSVC = new SVCVolumeIdentification( pair.getSourceID() );
                    targetSVC = new SVCVolumeIdentification( pair.getTargetID() );

                    sourceList.add( sourceSVC );
                    targetList.add( targetSVC );
                }
                pairsToQuery.add( pair );
            }
            catch (VolumeBuildException vbe)
            {
                resultPack.setMessage( pair, "IWNR2999E" );
                // continue...try to get the rest of the pairs...
                continue;
            }
        }

        if (!pairsToQuery.isEmpty())
        {
            // Results are matched to pairs by position. The i-th result is paired with the i-th
            // entry of pairsToQuery, so both must keep the same order.
            Iterator<PairLocal> iterQueryPair = pairsToQuery.iterator();
            RelationshipResult qPairResult;
            try
            {

                SVCVolumeIdentification[] sourceSVCs =
                        new SVCVolumeIdentification[sourceList.size()];
                sourceSVCs = sourceList.toArray( sourceSVCs );
                SVCVolumeIdentification[] targetSVCs =
                        new SVCVolumeIdentification[targetList.size()];
                targetSVCs = targetList.toArray( targetSVCs );
                Log.trace( this, METHOD, "issuing query pairs in stateCheck "
                        + " sGroup: " + sGroup );
                qPairResult =
                        hwQueryRemoteCopyPairs(sourceSVCs, targetSVCs, getCopyType());
            }
            catch (HWException hwe)
            {
                saveExceptionResults( resultPack, hwe );

                Collection<PairExtended> unknownPairs =
                        new ArrayList<PairExtended>();
                for (PairLocal pair : pairsNotInCG)
                {
                    unknownPairs.add(new PairExtended(pair));
                }
                setPairsAsUnknown( unknownPairs );
                Log.exception( this, METHOD + ":IndividualQuery", hwe );
                return;
            }

            Relationship[] relationships = qPairResult.getTheRelationships();

            // Without per-pair results, no pair state is updated.
            if (qPairResult.getTheResults() != null)
            {
                RelationshipResult[] theResults = qPairResult.getTheResults();
                ArrayList<PairExtended> unknownPairs =
                        new ArrayList<PairExtended>();
                for (int i = 0; i < theResults.length; i++)
                {
                    PairLocal queryPair = iterQueryPair.next();

                    // make sure to only update the pair state if result
                    // was successful
                    if (theResults[i].isSuccessful())
                    {
                        Log.trace( this, METHOD, "query was successful for pair "
                                + relationships[i] );
                        int nativeGroupState =
                                ( (SVCContinuousRelationship) relationships[i] ).getNativeState();
                        // A pair in the Defined state is reported with native state -1, the same
                        // value used for a group missing from the hardware.
                        if ("Defined".equals( relationships[i].getPairState() ))
                        {
                            nativeGroupState = -1;
                        }
                        // sGroup is either the freshly queried group, the cached one if that query
                        // failed, or null when there is no group.
                        hwStateToDriverState( queryPair, nativeGroupState, sGroup );
                    }
                    else
                    {
                        // Mark the pair unknown
                        Log.trace( this, METHOD, "error on query for pair "
                                + queryPair.getSourceID() + " => "
                                + queryPair.getTargetID() + ", error = "
                                + theResults[i].getMsgKey() );
                        unknownPairs.add( new PairExtended( queryPair ) );
                    }
                }
                // Failed pairs are set unknown in one call after the loop.
                if (!unknownPairs.isEmpty())
                {
                    setPairsAsUnknown( unknownPairs );
                }
            }

        }
        Log.exit( this, METHOD );
    }

    /**
     * Reflects license capacity return codes not as returned errors, but as
     * successful pair creations instead.
     */
    protected boolean isCreatePairResultSuccessful(final CommandResult result)
    {
        // A missing result is never a success.
        if (result == null)
        {
            return false;
        }
        if (!result.isError())
        {
            return true;
        }
        // An error result counts as success only when its message key is one of the license
        // capacity codes.
        return LICENSE_CAPACITY_RETURN_CODES.contains( result.getMsgKey() );
    }

    /**
     * Starts all pairs of this driver.
     */
    @Override
    public CmdResult[] start(final CmdFlags flags, final String timestamp)
            throws ControlException
    {
        // Starts every pair of this driver in this session and sequence, whether or not it is in
        // the consistency group.
        Log.entry( this, "start(CmdFlags, timestamp)" );
        return start(Repository.pair.findPairsByDriver(driverName, sessionName,
                sequenceName), flags, timestamp );
    }



//--------------------------------------------------------------------------


 //----------------------------------------------------------------------------

  /**
* This method initiates the Synchronous Mirroring between the local and remote
* volumes.  If the group does not yet exist, it creates a group first.<BR>
* <br>The following checks need to occur:<br>
* Status of the group:<br>
*  INVALID: not yet created<br>
* 0 - CONSISTENT_DISCONNECTED     -- can issue state change cmds, failover, and failback<br>
* 2 - CONSISTENT_SYNCHRONIZED     -- can issue state change cmds, failover, and failback<br>
* 5 - IDLING (only for GM)               -- can issue state change cmds, failover, and failback<br>
* 9 - CONSISTENCE_STOPPED         -- can issue state change cmds, failover, and failback<br>
* 7 - DISCONNECTED                -- ?<br>
* 4 - INITIALLY_SYNCHRONIZED      -- ?<br>
* 3 - INCONSISTENT_STOPPED        -- ?<br>
* 6 - DANGLING                    -- IBM Specific, ?<br>
* 8 - BUSY NEED TO RE-PROBE       -- IBM Specific, ?<br>
* <br>
* No pairs: Create pairs,then set synchronized<br>
* <br>
*/
  private CmdResult[] start(Collection<PairLocal> pairs, CmdFlags flags, String timestamp)
      throws ControlException {

    final String METHOD = "start";       // The name of this method.

    //------------------------------------------------------------------------

    Log.entry(this, METHOD);

    //------------------------------------------------------------------------
    // Declare the local variables.
    //------------------------------------------------------------------------

    String systemName;               // The system name.
    String tgtSystemName;              // The target system name.
    HashMap<String, PairLocal> sourceIDMapToPairLocal;
    SVCRemoteCopyConsistencyGroup sGroup; // svc cg name

    PairLocal pair;
    boolean emptyGroup;

    boolean pendingMasterTgt = false;
    int copyType;
    boolean sequenceDirection; //house the direction of the sequence
    CopyRules rules;

    //------------------------------------------------------------------------
    // Convert the incoming information.
    //------------------------------------------------------------------------
    boolean assimilatedPairs = false;
    // Every message set during this start carries this date.
    Date cmdDate = RMUtil.parseFormattedDate(timestamp);
    CommandResult hwResult = null;
    // The result package is built over every incoming pair. Pairs that are never touched end with
    // no specific message.
    ResultPackage resultPack = new ResultPackage(pairs, cmdDate);
    ArrayList<PairLocal> pairsToResync = new ArrayList<PairLocal>();
    ArrayList<PairLocal> pairsToStart = new ArrayList<PairLocal>(pairs.size());

    //------------------------------------------------------------------------
    // Determine whether to create a new consistency group or whether to use
    // an existing one.  Also, determine whether to use a remote consistency
    // group.
    //------------------------------------------------------------------------
    systemName = sourceSystemName;
    tgtSystemName = targetSystemName;

    Log.trace(this, METHOD, "systemName: " + systemName
        + " tgtsystemName: " + tgtSystemName);

    // create a small repository to hold sourceID and pairlocal
    sourceIDMapToPairLocal = new HashMap<String, PairLocal>();

    //start with empty group set to true
    emptyGroup = true;
    QueryConsistencyGroupResult qResult;

    sGroup = getConsistencyGroup();

    copyType = getCopyType(flags);
    rules = getStateMgr().getCopyRules();
    sequenceDirection = getSequenceDirection();

    Log.trace(this, METHOD,
        pairs.size() + " pairs  copytype: " + copyType
        + " sequenceDirection:" + sequenceDirection
        + " driverState = " + driverStatus);

    //----------------------------------------------------------------------------
    // Get the status of the consistency group
    //----------------------------------------------------------------------------
    if (sGroup != null) {
      qResult = null;

      try {
        qResult = hwQueryGroup(sGroup);
      } catch (HWException hwe) {
        return saveExceptionResults(resultPack, hwe);
      }

      // The query key IWNH1400E is taken to mean the group no longer exists on the hardware.
      // sGroup is cleared so a new group is created. Any other nonzero result aborts the whole
      // start.
      if (qResult.getMsgKey().equals("IWNH1400E")) {
        sGroup = null;
      } else {
        if (qResult.getResultType() != CmdResult.INFO) {
          return handleBadReturnCode(resultPack, new CommandResult(qResult
                                                                       .
                                                                       getMsgKey
                                                                           (), 
              qResult.getInserts()));
        }
        sGroup = (SVCRemoteCopyConsistencyGroup) qResult.getTheConsistencyGroup();
      }

      // check if any pairs are in the cg

      Log.trace(this, METHOD,
          " check if any pairs are in the cg");

      // Whether the group is empty comes from the repository count of this driver's pairs in the
      // group, not from the hardware.
      if (Repository.pair.findNumPairsInDriverInCG
          (sessionName, driverName, sequenceName) > 0) {
        Log.trace(this, METHOD,
            " There was a pair in the cg ");
        emptyGroup = false;
      } else {
        Log.trace(this, METHOD,
            " no pairs were in the cg");
      }
    }
    Log.trace(this, METHOD,
        " sGroup: " + sGroup
        + " , emptyGroup=" + emptyGroup);

    //------------------------------------------------------------------------
    // Delete the existing consistency group if the pairs will be swapped.
    //------------------------------------------------------------------------
    if (driverStatus == 1 && sGroup != null && sequenceDirection) {

      Log.trace(this, METHOD,
          " Master/Tgt & sGroup: " + sGroup
          + " Must delete CG and pairs first");
      // since we are attempting to reverse the relationship we must first detach pairs
      RemoteCopyCGFlags rcCGFlagsDetach = new RemoteCopyCGFlags(2);
      rcCGFlagsDetach.addOption(508);
      try {
        hwResult = hwRemoteCopyGroupCmd
            (rcCGFlagsDetach, sGroup, null, "Detach all Pairs");
        Log.trace(this, METHOD,
            "    hwResult: " + hwResult.toString());
      } catch (HWException hwe) {
        return saveExceptionResults(resultPack, hwe);
      }

      if (hwResult.getResultType() != CmdResult.INFO) {
        return handleBadReturnCode(resultPack, hwResult);
      }

      // have to delete the CG here because it will not be deleted later if group is not empty
      hwResult = hwDeleteConsistencyGroup();

      Log.trace(this, METHOD,
          "    hwResult: " + hwResult.toString());
      if (hwResult.getResultType() != CmdResult.INFO) {
        return handleBadReturnCode(resultPack, hwResult);
      }

      sGroup = null;
      driverStatus = 0;
    }

    //----------------------------------------------------------------------------
    // Create and map the list of pairs to send out - and - add pairs to list if
    // they are currently suspended
    //----------------------------------------------------------------------------
    // this is used later on in awhile

    addPairsToSourceIDMAP(pairs, sourceIDMapToPairLocal, pendingMasterTgt);

    //----------------------------------------------------------------------------
    // If the group exists and it is not empty ...
    //----------------------------------------------------------------------------
    if (sGroup != null && (sGroup == null || emptyGroup == false)) {
      Log.trace(this, METHOD,

          " existing group ");
      boolean instantDuplex = false;

      qResult = null;
      // still have the group so it already exists - make sure to get the group first
      if (sGroup == null) {
        sGroup = getConsistencyGroup();
        try {
          qResult = hwQueryGroup(sGroup);
        } catch (HWException hwe) {
          return saveExceptionResults(resultPack, hwe);
        }

        if (qResult.getResultType() != CmdResult.INFO) {
          Log.trace(this, METHOD,
              "Failed the query for the consistency group status");
          return handleBadReturnCode(resultPack, new CommandResult
              (qResult.getMsgKey(), qResult.getInserts()));
        }
        sGroup = (SVCRemoteCopyConsistencyGroup)
            qResult.getTheConsistencyGroup();
      }

      // check the groups status to see
      // if it is already duplex or was suspended and can be spun
      int nativeGroupState = sGroup.getNativeState();

      //----------------------------------------------------------------------------
      // Resync the CG if it is not already synchronized, stopped or idling.
      //----------------------------------------------------------------------------
      if (!(nativeGroupState == 2
          || nativeGroupState == 9
          || nativeGroupState == 5)) {

        // Cycle mode and period are pushed to the group before the resync, so the restart uses the
        // current copy rules.
        if (isChangeVolume()) {
          updateCGCycleModeCyclePeriod(rules, sGroup);
        }

        // group needs to be re-synced so attempt a RESYNC_ALL
        // the preexisting pairs will be added in do /rcrelationship along with a new pair

        RemoteCopyCGFlags rcCGFlagsResync =
            new RemoteCopyCGFlags(4);
        // always force the command down
        rcCGFlagsResync.addOption(508);

        // make sure all target volumes are primary if issuing resync in the 
        // non restricted direction OR if the restricted direction is 
        // TARGET_MASTER and a reverse is being issued ...
        if ((driverStatus == 0) && (sequenceDirection == 
                false)) {
          rcCGFlagsResync.addOption(502);
        }

        try {
          hwResult = hwRemoteCopyGroupCmd
              (rcCGFlagsResync, sGroup, null, "Resync_All");
          Log.trace(this, METHOD,
              "existing group RESYNC_ALL hwResult: " + hwResult.toString());

          // once it returns get the status to determine if it went in suspended
          if (hwResult.getResultType() == CmdResult.INFO) {
            qResult = hwQueryGroup(sGroup);
            sGroup = (SVCRemoteCopyConsistencyGroup)
                qResult.getTheConsistencyGroup();
          }

          if (hwResult.getResultType() != CmdResult.INFO) {
            return handleBadReturnCode(resultPack, hwResult);
          }

          nativeGroupState = sGroup.getNativeState();
          Log.trace(this, METHOD,
              "existing group RESYNC_ALL nativeGroupState: " + nativeGroupState);

          // attempt to instant duplex the pairs in disconnected
          if (nativeGroupState == 2
              || nativeGroupState == 9) {
            // the pairs are now duplex
            instantDuplex = true;
          }

        } catch (HWException hwe) {
          return saveExceptionResults(resultPack, hwe);
        }
        // perform the appropriate updates if in instant duplex
        if (instantDuplex) {
          // throw event
          new CGEventThrower(sGroup);

          // need to set all of the pairs in the DB to duplex

          Collection<PairExtended> pairsInCG =
              PairCollections.toPairExtendedCollection
                  (PairCollections.getPairsInCG(pairs));
          PairExtended pEx;

          for (Iterator<PairExtended> i = pairsInCG.iterator();
               i.hasNext();) {
            pEx = i.next();
            pEx.setNewState("Prepared");
            pEx.setNewPendingState("");
            pEx.setNewIsNew(false);
            pEx.setNewTimestamp("");
            pEx.setNewIsConsistent(true);
            pEx.setNewIsShadowing(true);
            pEx.setNewMsgID("IWNR2023I", cmdDate);
          }

          updatePairsInDB(pairsInCG);

          // Record the out-of-sync count for the pairs in the CG.
          Collection<PairLocal> oosPairs =
              Repository.pair.findPairsByDriverByInCG
                  (driverName, sessionName, sequenceName, true);
          long now = System.currentTimeMillis();
          for (PairLocal pl : oosPairs) {
            // Pairs that are duplex at once record an out-of-sync count of 0.
            pl.addOutOfSyncCount(0L, now);
          }
        } else {  // all other group states...
          // Only pairs already in the hardware group get IWNR2108E. A positive return code is
          // shown in hex, so 31 appears as "1f". Otherwise the message key is used.
          if (!hwResult.isSuccessful()) {
            for (Iterator<PairLocal> i = pairs.iterator();
                 i.hasNext();) {
              pair = i.next();

              if (pair.getIsInHWConsistencyGroup()) {
                // use the command return code when there is one,
                // otherwise the message key

                if (hwResult.getCommandReturnCode() > 0) {
                  resultPack.setMessage(pair, "IWNR2108E",
                      new String[] {Integer.toHexString(hwResult.
                          getCommandReturnCode()),
                                    sequenceName});
                } else {
                  resultPack.setMessage(pair, "IWNR2108E",
                      new String[] {hwResult.getMsgKey(), sequenceName});
                }
              }
            }
            return handleBadReturnCode(resultPack, hwResult);
          } else {

            Collection<PairExtended> pairsInCG =
                PairCollections.toPairExtendedCollection
                    (PairCollections.getPairsInCG(pairs));

            PairExtended pEx;

            for (Iterator<PairExtended> i = pairsInCG.iterator();
                 i.hasNext();) {
              pEx = i.next();
              // After a resync that is not yet duplex, the pairs go to Preparing with Prepared
              // pending. The whole source size is recorded as out of sync.
              pEx.setNewState("Preparing");
              pEx.setNewPendingState("Prepared");
              pEx.setNewIsNew(true);
              pEx.setNewTimestamp("");
              pEx.setNewIsConsistent(false);
              pEx.setNewIsShadowing(true);
              pEx.setNewMsgID("IWNR2023I", cmdDate);
            }

            updatePairsInDB(pairsInCG);

            // Record the out-of-sync count for the pairs in the CG.
            Collection<PairLocal> oosPairs =
                Repository.pair.findPairsByDriverByInCG
                    (driverName, sessionName, sequenceName, true);
            long now = System.currentTimeMillis();
            for (PairLocal pl : oosPairs) {
              pl.addOutOfSyncCount(pl.getSourceSize().getValue(), now);
            }

          }
        }

      }

      // check the groups status to see if it is already duplex or was suspended and
      // could not spun

      if (nativeGroupState == 2
          || nativeGroupState == 9
          || instantDuplex
          || nativeGroupState == 5) {
        // now get pairs that are defined and add to cg

        Log.trace(this, METHOD, " group is duplex, looking for defined/suspended pairs ");
        HashMap<String, PairLocal> createdSourceList =
            new HashMap<String, PairLocal>();
        HashMap<String, PairLocal> startedSourceList =
            new HashMap<String, PairLocal>();

        String sourceID;
        String targetID;
        ArrayList<SVCVolumeIdentification> sourceListCreate =
            new ArrayList<SVCVolumeIdentification>();
        ArrayList<SVCVolumeIdentification> targetListCreate =
            new ArrayList<SVCVolumeIdentification>();

        ArrayList<SVCVolumeIdentification> sourceListResync =
            new ArrayList<SVCVolumeIdentification>();
        ArrayList<SVCVolumeIdentification> targetListResync =
            new ArrayList<SVCVolumeIdentification>();

        SVCVolumeIdentification sourceSVCCreate;
        SVCVolumeIdentification targetSVCCreate;
        SVCVolumeIdentification sourceSVCResync;
        SVCVolumeIdentification targetSVCResync;

        for (Iterator<PairLocal> i = pairs.iterator();
             i.hasNext();) {
          pair = i.next();

          // A pair outside the hardware group in state Defined or Target Available goes onto both
          // the create list and the resync list. A Suspended pair goes only onto the resync list.
          if (!pair.getIsInHWConsistencyGroup()) {

            // ok we found a pair and it is not in group - is it defined or suspended
            Log.trace(this, METHOD,
                " found a pair and it's state is =" + pair.getState());
            if (pair.getState().equalsIgnoreCase("Defined")
                || (pair.getState().equalsIgnoreCase("Target Available"))) {
              // this pair still needs to be created

              try {
                sourceID = pair.getSourceID();
                targetID = pair.getTargetID();
                sourceSVCCreate = new SVCVolumeIdentification(sourceID);
                targetSVCCreate = new SVCVolumeIdentification(targetID);
                // When reversed, the target volume is sent in the source position. The map is
                // keyed by that volume, so a result reporting it can be traced back to the pair.
                if (driverStatus == 1) {
                  Log.trace(this, METHOD,
                      " added pair to create list in reverse (Master/Tgt)");
                  sourceListCreate.add(targetSVCCreate);
                  targetListCreate.add(sourceSVCCreate);

                  // no need for the islands of information so store pointer to sourceID

                  createdSourceList.put(pair.getTargetID(), pair);
                } else {
                  Log.trace(this, METHOD, " added pair to create list");
                  sourceListCreate.add(sourceSVCCreate);
                  targetListCreate.add(targetSVCCreate);

                  // no need for the islands of information so store pointer to sourceID

                  createdSourceList.put(pair.getSourceID(), pair);
                }
              } catch (VolumeBuildException vbe) {
                resultPack.setMessage(pair, "IWNR2999E");
              }
            }
            // if the pairs wasn't suspended at master or it is getting duplex issue a create first
            if ("Defined".equals(pair.getState())
                || "Suspended".equals(pair.getState())
                || "Target Available".equals(pair.getState())) {
              // this pair still needs to be resynced
              try {
                sourceID = pair.getSourceID();
                targetID = pair.getTargetID();
                sourceSVCResync = new SVCVolumeIdentification(sourceID);
                targetSVCResync = new SVCVolumeIdentification(targetID);

                if (driverStatus == 1) {
                  Log.trace(this, METHOD,
                      " added pair to resync list in reverse (Master/Tgt)");
                  sourceListResync.add(targetSVCResync);
                  targetListResync.add(sourceSVCResync);

                  // no need for the islands of information so store pointer to sourceID

                  startedSourceList.put(pair.getTargetID(), pair);
                } else {
                  Log.trace(this, METHOD, " added pair to resync list");
                  sourceListResync.add(sourceSVCResync);
                  targetListResync.add(targetSVCResync);

                  // no need for the islands of information so store pointer to sourceID

                  startedSourceList.put(pair.getSourceID(), pair);
                }
              } catch (VolumeBuildException vbe) {
                resultPack.setMessage(pair, "IWNR2999E");
              }
            }
          } else {
            // this was a pair in the cg so check if it was suspended so we can
            // mark dirty and then make it Prepared

            if ("Suspended".equals(pair.getState())) {
              String state = "Preparing";
              String pendState = "Prepared";
              boolean pairIsConsistent = false;

              if (nativeGroupState == 2
                  || nativeGroupState == 9
                  || instantDuplex) {
                state = "Prepared";
                pendState = "";
                pairIsConsistent = true;
              }

              Repository.pair.updatePairInformation
                  (pair, state, false, "", pairIsConsistent, true, true);
              pair.setPendingState(pendState);
              Repository.pair.updatePairPendingState(pair);

              resultPack.setMessage(pair, "IWNR2011I");
            }
          }
        }

        // now go through each list depending on what is inside.
        //  the first one in has to be the master for the list
        // this will create the rcrelationship
        SVCVolumeIdentification[] sourceSVCs;
        SVCVolumeIdentification[] targetSVCs;

        RemoteCopyFlags rcFlagsCreate;

        if (sourceListCreate.size() > 0) {
          Log.trace(this, METHOD, " create list was not empty");

          // With the driver forward and the sequence running backwards, new relationships are
          // refused. The method returns at once with IWNR2734E, before any resync of the other
          // pairs.
          if ((driverStatus == 0) && (sequenceDirection == false)) {
            Log.trace(this, METHOD, "Can not create pair(s) since sequence is running h2->h1");
            setPairErrorMessages(createdSourceList, "IWNR2734E", resultPack, 101);
            return resultPack.cmdExit();
          }

          // only create the relationship
          rcFlagsCreate = new RemoteCopyFlags(101, copyType);

          try {
            sourceSVCs = new SVCVolumeIdentification[sourceListCreate.size()];
            sourceSVCs = sourceListCreate.toArray(sourceSVCs);
            targetSVCs = new SVCVolumeIdentification[targetListCreate.size()];
            targetSVCs = targetListCreate.toArray(targetSVCs);

            Log.trace(this, METHOD,
                "issuing create in start for pairs not in cg: "
                    + sGroup);
            hwResult = hwRemoteCopyCmd
                (rcFlagsCreate, sourceSVCs, targetSVCs, "Create");
            Log.trace(this, METHOD,
                "added pairs hwResult: " + hwResult.toString());
          } catch (HWException hwe) {
            return saveExceptionResults(resultPack, hwe);
          }

          // With no per-pair results, a nonzero result fails the command as a whole. With per-pair
          // results, each pair is resulted and then sorted into failed, detach, already-existing
          // or change-volume lists.
          if (hwResult.getTheResults() == null
              && hwResult.getResultType() != CmdResult.INFO) {
            return handleBadNonPairReturnCode(resultPack, hwResult);
          } else if (hwResult.getTheResults() != null) {

            //----------------------------------------------------------------------------
            // Result the pairs.
            //----------------------------------------------------------------------------
            resultPack = resultPair
                (createdSourceList, hwResult, resultPack, 101);

            CommandResult theResults[] = hwResult.getTheResults();
            ArrayList<PairLocal> failedPairs =
                new ArrayList<PairLocal>(theResults.length);
            ArrayList<PairLocal> pairsToDetach =
                new ArrayList<PairLocal>(theResults.length);
            ArrayList<PairLocal> alreadyExistingPairs =
                new ArrayList<PairLocal>(theResults.length);

            ArrayList<PairLocal> pairsToCreateCV =
                new ArrayList<PairLocal>(theResults.length);

            for (int i = 0; i < hwResult.getTheResults().length; i++) {
              Log.trace(this, METHOD,
                  "Create pairs Results for pair: "
                      + theResults[i].getStorageIdentifier().toString()
                      + " "
                      + theResults[i].getMsgKey());
              Log.trace(this, METHOD,
                  "create pairs inserts: ", theResults[i].getInserts());

              pair = createdSourceList.get(theResults[i]
                                               .getStorageIdentifier().
                                                   toString());

              // A result that names the other volume of the pair is matched by scanning the
              // original pairs on both IDs, ignoring case. A result that matches no pair is
              // skipped.
              if (pair == null) {
                //there may be a target volume here instead of a source volume.
                Log.debug(this, METHOD,
                    "Looking at target volume for the pair - " + theResults[i]
                    .getStorageIdentifier());
                for (PairLocal pairFromOriginalList : pairs) {
                  if (pairFromOriginalList.getSourceID().
                      equalsIgnoreCase
                          (theResults[i].
                              getStorageIdentifier().toString())
                      || pairFromOriginalList.
                      getTargetID().equalsIgnoreCase
                      (theResults[i]
                           .getStorageIdentifier().
                               toString())) {
                    Log.debug(this, METHOD,
                        "Found pair in original list - using original pair");
                    pair = pairFromOriginalList;
                    break;
                  }
                }
                if (pair == null) {
                  // the hardware layer gave us an unexpected pair; drop through as something may 
                  // be broken.
                  Log.error(this, METHOD,
                      "HWLAYER returned an unexpected PAIR!!!");
                  continue;
                }
              }

              // if success update success list and continue
              if (!isCreatePairResultSuccessful(theResults[i])) {
                /* check if there is error msgs from storage controller and 
                 * also, check if it already exists */
                if (theResults[i].getInserts() != null 
                    && theResults[i].getInserts().length != 0) {
                  String hwReturnCode = theResults[i].getMsgKey();
                  Log.debug(this, METHOD,
                      "hwReturnCode = " + hwReturnCode);

                  // CMMVC5989E means the relationship must be detached as well as reported as
                  // failed.
                  if (hwReturnCode.equalsIgnoreCase(HW_ERR_98C8_RELATIONSHIP_IS_OFFLINE)) {
                    pairsToDetach.add(pair);
                    failedPairs.add(pair);
                  } else if (relationshipAlreadyExists(theResults[i])) {
                    // pair failed, but the relationship already exists;
                    // it is checked below
                    Log.debug(this, METHOD,
                        "Pair problem, but relationship already exists for "
                            + pair.getSourceID() + "->" + pair.getTargetID());
                    alreadyExistingPairs.add(pair);
                  } else {
                    failedPairs.add(pair);
                  }
                } else {
                  Log.info
                      (this,
                          METHOD,
                          "ERROR - No Inserts for the command result "
                          + "- no hwReturnCode can be detected! pair = "
                          + theResults[i].getStorageIdentifier());
                  failedPairs.add(pair);
                }
              } else {
                pairsToCreateCV.add(pair);
              }
            }

            if (!pairsToDetach.isEmpty()) {
              // Detach problems are only logged. The start carries on with the resync of the
              // remaining pairs.
              RemoteCopyFlags rcFlagsDetach = new RemoteCopyFlags(2, copyType);
              rcFlagsDetach.addOption(503);
              Log.debug(this, METHOD,
                  "Detaching pairs that failed but need to be detached...");
              try {
                hwRemoteCopyCmd(rcFlagsDetach, pairsToDetach, pendingMasterTgt, "Detach");
              } catch (VolumeBuildException vbe) {
                Log.error(this, METHOD, 
                    "Unable to build one or more volumes while attempting to detach pairs from hardware - pairs " +
                    "will not be detached.");
                Log.exception(this, METHOD, vbe);
                
              } catch (HWException hwe) {
                Log.error(this, METHOD, 
                    "A hardware exception occurred while attempting to detach pairs from the hardware");
                Log.exception(this, METHOD, hwe);
              }
              
            }


            if (!alreadyExistingPairs.isEmpty()) {
              try {
                // Relationships are matched to alreadyExistingPairs by position. The query must
                // therefore return them in the order the pairs were passed, and never more of them
                // than there are pairs.
                RelationshipResult relResult = hwQueryRemoteCopyPairs
                    (alreadyExistingPairs, driverStatus == 1, getCopyType());
                if (relResult.getResultType() == CmdResult.INFO) {
                  Relationship[] relationships = relResult.getTheRelationships();
                  for (int i = 0; i < relationships.length; i++) {
                    pair = alreadyExistingPairs.get(i);
                    String pairState = "Defined";
                    String pendState = "";
                    boolean isNew = true;
                    boolean isConsistent = false;
                    boolean isShadowing = false;

                    //SVC specific query - so only do this for SC
                    if (relationships[i] instanceof SVCContinuousRelationship) {
                      SVCContinuousRelationship theRelationship = 
                          (SVCContinuousRelationship) 
                          relationships[i];

                      String pairString = "";
                      if (driverStatus == 1) {
                        //The relationship direction was setup for the start in this driver - so flip it for the log...
                        pairString = pair.getSourceID() + "->" + pair.getTargetID();
                      } else {
                        pairString = pair.getTargetID() + "->" + pair.getSourceID() + " (reversed)";
                      }

                      Log.
                          debug(
                              this,
                              METHOD,
                              "Pair " + pairString + " is in state " + theRelationship.getPairState() + " (" + theRelationship.getNativeState() + "), and cg = "
                              + theRelationship.getConsistencyGroup());

                      //if any pair is in a consistency group already
                      if (theRelationship.getConsistencyGroup() != null) {
                        //not going to handle this right now ...
                        Log.
                            debug(
                                this,
                                METHOD,
                                "Pair " + pairString + " is in a consistency group - not assimilating");
                        pairState = "Defined";
                        failedPairs.add(pair);
                        resultPack.setMessage(pair, "IWNR2108E",
                                              new String[] {MASTER_OR_AUXILIARY_VDISK_ALREADY_IN_RELATIONSHIP, sequenceName
                                              });
                      }
                      //if any pair is the wrong copy type, we can't handle that right now ...
                      else if (theRelationship.getCopyType() != getCopyType()) {
                        pairState = "Defined";
                        failedPairs.add(pair);

                        if (theRelationship.getCopyType() != 0) {
                          Log.debug(this, METHOD,
                              "Pair " + pairString + " has Copy Type of " 
                              + theRelationship.getCopyType() 
                              + " but needs to be " + getCopyType());
                          resultPack.setMessage(pair, "IWNR2108E",
                                                new String[] {HW_ERR_98CF_RELATIONSHIP_WRONG_COPY_TYPE,
                                                              sequenceName
                                                });
                        } else {
                          resultPack.setMessage(pair, "IWNR2108E",
                                                new String[] {MASTER_OR_AUXILIARY_VDISK_ALREADY_IN_RELATIONSHIP,
                                                              sequenceName
                                                });
                        }

                      } else { //else not in a consistency group and the copy types are the same.

                        boolean correctCV = true;
                        boolean cvExists = true;

                        // The hardware change-volume names are compared with the target nicknames
                        // of this session's change-volume pairs in masterchangeSeq and
                        // auxchangeSeq. A null or blank name on either side means no change
                        // volumes exist yet, so they are created later instead of being treated as
                        // a mismatch.
                        if (isChangeVolume()) {

                          Collection<PairLocal> changeVolToQuery = new ArrayList
                          <PairLocal>();
                          changeVolToQuery.add(pair);

                          RelationshipResult cvRelationships =
                              hwQueryRemoteCopyPairs
                              (changeVolToQuery, pendingMasterTgt,
                                  getCopyType());
                          Relationship[] cvRelationshipsArray =
                              cvRelationships
                              .getTheRelationships();
                          SVCContinuousRelationship theCVRelationship =
                              (SVCContinuousRelationship)
                              cvRelationshipsArray
                              [0];

                          PairLocal changeVolMaster =
                              Repository.pair.findPairBySourceAndSequence
                              (pair.getSourceID(), sessionName,
                                  masterchangeSeq);
                          PairLocal changeVolTarget =
                              Repository.pair.findPairBySourceAndSequence
                              (pair.getTargetID(), sessionName,
                                  auxchangeSeq);

                          Log.trace(this, METHOD,
                              "Hardware Master Change Volume: "
                                  + theCVRelationship
                                  .getMaster_change_vdisk_name()
                                  + " Session Master Change Volume: "
                                  + changeVolMaster.getTargetNickname());
                          Log.trace(this, METHOD,
                              "Hardware Target Change Volume: "
                                  + theCVRelationship
                                  .getAux_change_vdisk_name()
                                  + " Session Target Change Volume: "
                                  + changeVolTarget.getTargetNickname());

                          if ((theCVRelationship.getMaster_change_vdisk_name() != null && theCVRelationship.getAux_change_vdisk_name() != null) 
                              && !(theCVRelationship.getMaster_change_vdisk_name().equals(" ") || theCVRelationship.getAux_change_vdisk_name().equals(" "))) {
                            // Only the first mismatch is reported. The auxiliary check is skipped
                            // once the master check has failed.
                            if (!theCVRelationship.getMaster_change_vdisk_name
                                ().equals(changeVolMaster.getTargetNickname())) {
                              resultPack.setMessage(pair, "IWNR2749E", new
                                  String[] {changeVolMaster.getSourceID(),
                                            changeVolMaster.getTargetID()});
                              failedPairs.add(pair);
                              correctCV = false;
                            }
                            if (!theCVRelationship.getAux_change_vdisk_name
                                ().equals(changeVolTarget.getTargetNickname()) && correctCV) {
                              resultPack.setMessage(pair, "IWNR2749E", new
                                  String[] {changeVolTarget.getSourceID(),
                                            changeVolTarget.getTargetID()});
                              failedPairs.add(pair);
                              correctCV = false;
                            }
                          } else {
                            cvExists = false;
                          }
                        }

                        if (correctCV) {
                          // pair appears to have the right direction, and cg, so figure out what to do with it...
                          switch (theRelationship.getNativeState()) {
                          // if suspended or infinite degredation, we can handle it with a resync
                            case 0:
                            case 4:
                            case 7:
                              Log.
                                  debug(
                                      this,
                                      METHOD,
                                      "Pair " + pairString + " is suspended.  Adding to resync list.");
                              pairState = "Suspended";
                              if (isChangeVolume() && !cvExists) {
                                pairsToCreateCV.add(pair);
                              }

                              try {
                                sourceID = pair.getSourceID();
                                targetID = pair.getTargetID();

                                sourceSVCResync =
                                    new SVCVolumeIdentification(sourceID);
                                targetSVCResync =
                                    new SVCVolumeIdentification(targetID);

                                if (driverStatus == 1) {
                                  Log.trace(this, METHOD,
                                      " added pair to resync list in reverse (Master/Tgt)");

                                  // A Defined or Target Available pair was already queued for
                                  // resync in the loop above. That is why this branch checks the
                                  // list before adding the volumes.
                                  if (!sourceListResync.contains(targetSVCResync)) {
                                    sourceListResync.add(targetSVCResync);
                                    targetListResync.add(sourceSVCResync);
                                  }

                                  // no need for the islands of information so store pointer to sourceID

                                  startedSourceList.put(pair.getTargetID(),
                                                        pair);
                                } else {
                                  Log.trace(this, METHOD,
                                      " added pair to resync list");

                                  if (!sourceListResync.contains(sourceSVCResync)) {
                                    sourceListResync.add(sourceSVCResync);
                                    targetListResync.add(targetSVCResync);
                                  }

                                  startedSourceList.put(pair.getSourceID(),
                                                        pair);
                                }
                              } catch (VolumeBuildException vbe) {
                                resultPack.setMessage(pair, "IWNR2999E");
                              }
                              break;
                            case 2:
                            case 5:
                            case 9:
                              Log.
                                  debug(
                                      this,
                                      METHOD,
                                      "Pair " + pairString + " is copying.");
                              //TODO:  Add pairs to CG and update status
                              if (isChangeVolume()) {
                                // The copying pair is fractured and then queued for resync with no
                                // duplicate check. If the fracture fails, it is only logged.
                                Collection<PairLocal> pairList = new ArrayList<PairLocal>();
                                pairList.add(pair);
                                ArrayList<SVCVolumeIdentification []> sourceTargetList = getSVCVolumeIdentificationFromPairLocalList(pairList, resultPack);
                                try {
                                  RemoteCopyFlags rcFlagsStop =
                                      new RemoteCopyFlags(3);
                                  hwResult = hwRemoteCopyCmd
                                      (rcFlagsStop, 
                                          sourceTargetList.get(0), 
                                          sourceTargetList.get(1), "Fracture");
                                  Log.trace(this, METHOD,
                                      "issued fracture hwResult: " + hwResult.
                                      toString());
                                } catch (HWException hwe) {
                                  Log.exception(this, 
                                  "start: exception trying " 
                                  + "to fracture pairs to add to CG", hwe);
                                }
                                sourceListResync.add(sourceTargetList.get(0)[0]);
                                targetListResync.add(sourceTargetList.get(1)[0]);
                                if (!cvExists) {
                                  pairsToCreateCV.add(pair);
                                }
                              }
                              pairState = "Preparing";
                              pendState = "Prepared";
                              isShadowing = true;
                              break;
                            default:
                              Log.
                                  debug(
                                      this,
                                      METHOD,
                                      "Pair " + pairString + " is not in a state to be resynced - " + theRelationship.getPairState() + "(" 
                                      + theRelationship.getNativeState() + ")");
                              failedPairs.add(pair);
                              pairState = "Defined";
                              isShadowing = false;
                              resultPack.setMessage(pair, "IWNR2108E",
                                                    new String[] {MASTER_OR_AUXILIARY_VDISK_ALREADY_IN_RELATIONSHIP, sequenceName});
                          }
                        }
                      }
                    } else {
                      pairState = "Defined";
                      failedPairs.add(pair);
                      resultPack.setMessage(pair, "IWNR2116E",
                                            new String[] {sequenceName});
                    }
                    // Every queried pair is written back, including failed ones, and each gets
                    // IWNR2023I. Only pairs left Preparing get their whole source size recorded as
                    // out of sync.
                    Repository.pair.updatePairInformation
                        (
                            pair,
                            pairState,
                            pendState,
                            isNew,
                            "",
                            isConsistent,
                            isShadowing,
                            new CmdResult("IWNR2023I",
                                new String[0]));
                    Repository.pair.updatePairPendingState(pair);
                    if ("Preparing".equals(pairState)) {
                      PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
                      pl.addOutOfSyncCount(pl.getSourceSize().getValue(), System.currentTimeMillis());
                    }            }

                } else {
                  //could not query.  Not much we can do here except bail on all of the 
                  //pairs because they probably weren't marked properly (like a proxy connection dropped)
                  Log.
                      debug(this, METHOD,
                          "Query for the relationships failed due to " + relResult.getMsgKey());
                  // If the query fails, none of the existing relationships can be judged. All of
                  // them fail with IWNR2116E.
                  failedPairs.addAll(alreadyExistingPairs);
                  for (PairLocal failedPair : alreadyExistingPairs) {
                    resultPack.setMessage(failedPair, "IWNR2116E",
                                          new String[] {sequenceName});
                  }
                }
              } catch (VolumeBuildException vbe) {
                Log.error(this, METHOD, 
                    "Unable to build one or more volumes while attempting to query relationships.");
                Log.exception(this, METHOD, vbe);
                failedPairs.addAll(alreadyExistingPairs);
              } catch (HWException hwe) {
                Log.error(this, METHOD, 
                    "A hardware exception occurred while attempting to query relationships");
                Log.exception(this, METHOD, hwe);
                failedPairs.addAll(alreadyExistingPairs);
              }
            }
            
            // Master change volumes are added first and auxiliary ones second. A failure at either
            // step sends the pair to failedPairs, which removes it from the resync lists below.
            if (!pairsToCreateCV.isEmpty()) {
              Collection<PairLocal> successfulMasterCVPairs = new ArrayList<PairLocal>(pairsToCreateCV.size());
              Collection<PairLocal> failedCVPairs = new ArrayList<PairLocal>(pairsToCreateCV.size());
              if (isChangeVolume()) {
                Log.trace(this, METHOD,
                    "Attempting to create Change Volumes on CG that already exists.");
                try {
                  CommandResult masterChangeVolResult = 
                      addChangeVolumes
                      (7,
                          pairsToCreateCV, pendingMasterTgt);
                  if (masterChangeVolResult.getResultType() != 
                      CmdResult.INFO) {
                    Log.trace(this, METHOD,
                        "Getting Master Pairs that failed to create Change Volumes");
                    CommandResult[] theCVResults = masterChangeVolResult.
                        getTheResults();
                    for (CommandResult cvResults : theCVResults) {
                      // CV results are matched back to pairs through the map built from the
                      // incoming pairs, keyed by storage identifier.
                      pair = sourceIDMapToPairLocal.get(cvResults.getStorageIdentifier().toString());
                      if (cvResults.getResultType() == CmdResult.INFO) {
                        successfulMasterCVPairs.add(pair);
                      } else {
                        String result = cvResults.getMsgKey().toUpperCase().trim();
                        resultPack.setMessage(pair, "IWNR2748E", 
                            new String[] {
                          pair.getSourceID(), pair.getTargetID(), result});
                        failedCVPairs.add(pair);
                      }
                    }
                  } else {
                    Log.trace(this, METHOD,
                        "Master Change Volumes successfully created");
                    successfulMasterCVPairs = pairsToCreateCV;
                  }

                  // Auxiliary change volumes are added only for pairs whose master change volume
                  // succeeded. A pair therefore never gets an auxiliary change volume without a
                  // master one.
                  if (!successfulMasterCVPairs.isEmpty()) {
                    CommandResult auxChangeVolResult = 
                        addChangeVolumes
                        (8, 
                            successfulMasterCVPairs, pendingMasterTgt);
                    if (auxChangeVolResult.getResultType() != 
                        CmdResult.INFO) {
                      Log.trace(this, METHOD,
                          "Getting Auxilliary Pairs that failed to create Change Volumes");
                      CommandResult[] theCVResults = auxChangeVolResult.getTheResults();
                      for (CommandResult cvResults : theCVResults) {
                        pair = sourceIDMapToPairLocal.get(cvResults.getStorageIdentifier().toString());
                        if (cvResults.getResultType() != CmdResult.INFO) {
                          String result = cvResults.getMsgKey().toUpperCase().trim();
                          resultPack.setMessage(pair, "IWNR2756E", 
                              new String[] {
                            pair.getSourceID(), pair.getTargetID(), result});
                          failedCVPairs.add(pair);
                        }
                      }
                    } else {
                      Log.trace(this, METHOD,
                          "Auxilliary Change Volumes successfully created");
                    }
                  }                

                if (!failedCVPairs.isEmpty()) {
                    pairsToDetach.addAll(failedCVPairs);
                    failedPairs.addAll(failedCVPairs);
                    failedCVPairs.removeAll(alreadyExistingPairs);
                    if (!failedCVPairs.isEmpty()) {
                      RemoteCopyFlags rcFlagsDetachCV = new RemoteCopyFlags(2, copyType);
                      rcFlagsDetachCV.addOption(503);
                      hwRemoteCopyCmd(rcFlagsDetachCV, failedCVPairs, pendingMasterTgt, "Detach");
                    }
                }
                } catch (Exception e) {
                  Log.exception(this, METHOD, e);
                }
              }
            }
            
            // Failed pairs are removed from the resync lists in the same orientation they were
            // added in, so a reversed driver removes the target-first entries.
            if (!failedPairs.isEmpty()) {
              for (PairLocal failedPair : failedPairs) {
                try {
                  sourceID = failedPair.getSourceID();
                  targetID = failedPair.getTargetID();

                  sourceSVCResync = new SVCVolumeIdentification(sourceID);
                  targetSVCResync = new SVCVolumeIdentification(targetID);

                  //The relationship must have come from the restricted direction to begin with - so flip the pair...
                  if (driverStatus == 1) {
                    Log.trace(this, METHOD,
                        " removing failed pair " + failedPair.getTargetID()
                            + " from resync list in reverse (Master/Tgt)");
                    sourceListResync.remove(targetSVCResync);
                    targetListResync.remove(sourceSVCResync);

                    startedSourceList.remove(failedPair.getTargetID());
                  } else {
                    Log.trace(this, METHOD,
                        " remove pair " + failedPair.getSourceID()
                            + " from resync list");
                    sourceListResync.remove(sourceSVCResync);
                    targetListResync.remove(targetSVCResync);

                    startedSourceList.remove(failedPair.getSourceID());
                  }
                } catch (Exception e) {
                  Log.exception(this, "exception removing failed pair from resync lists", e);
                }
              }
              
            }
            

          }
        }

        if (sourceListResync.size() > 0) {
          Log.trace(this, METHOD, " resync list was not empty");

          sourceSVCs = new SVCVolumeIdentification[sourceListResync.size()];
          sourceSVCs = sourceListResync.toArray(sourceSVCs);
          targetSVCs = new SVCVolumeIdentification[targetListResync.size()];
          targetSVCs = targetListResync.toArray(targetSVCs);

          // The cycling mode and period are set on the relationships before they are resynced. A
          // failure here is only logged and does not stop the resync.
          if (isChangeVolume()) {
            RemoteCopyFlags cyclingModeFlag = getCyclingModeFlag(rules);
            RemoteCopyFlags cyclingPeriodFlag = getCyclePeriodFlag(rules);
            try {
              hwResult = hwRemoteCopyCmd(cyclingModeFlag, 
                  sourceSVCs, targetSVCs, "Change Cycling Mode");
              hwResult = hwRemoteCopyCmd(cyclingPeriodFlag, 
                  sourceSVCs, targetSVCs, "Change Cycling Period");
            } catch (HWException hwe) {
              Log.error(this, METHOD, "Unable to set Cycling Options for change volumes.");
              Log.exception(this, METHOD, hwe);
            }
          }  

          // The same direction rule applies to the resync of pairs outside the group. It returns
          // before the resync command is sent.
          if ((driverStatus == 0) && (sequenceDirection == false)) {
            Log.trace(this, METHOD, "Can not start pair(s) since sequence is running h2->h1");
            setPairErrorMessages(startedSourceList, "IWNR2734E", resultPack, 4);
            return resultPack.cmdExit();
          }
          
          rcFlagsCreate = new RemoteCopyFlags(4, copyType);
          rcFlagsCreate.addOption(503);

          try {
            Log.trace(this, METHOD, "issuing Resync in start sGroup: "
                + sGroup);
            hwResult = hwRemoteCopyCmd
                (rcFlagsCreate, sourceSVCs, targetSVCs, "Resync");
            Log.trace(this, METHOD,
                "Resync non-group pairs hwResult: " + hwResult.toString());
          } catch (HWException hwe) {
            return saveExceptionResults(resultPack, hwe);
          }

          // Per-pair results are matched through startedSourceList, which is keyed the same way as
          // the resync lists were filled.
          if (hwResult.getTheResults() != null) {
            resultPack = resultPair
                (startedSourceList, hwResult, resultPack, 4);
          } else if (hwResult.getResultType() != CmdResult.INFO) {
            return handleBadNonPairReturnCode(resultPack, hwResult);
          }
        }
      } else {
        if (nativeGroupState != 5) {
          // The group was resynced but did not reach a state that can take pairs. Every pair gets
          // IWNR2011I and no pairs are added.
          resultPack.setAllMsgs("IWNR2011I");
        }
      }
    } else { // proceed the rest of the pairs here have to Create Group
      //------------------------------------------------------------------------
      // If a consistency group does not exist, create one.
      //------------------------------------------------------------------------
      if (sGroup == null) {
        Log.trace(this, METHOD, " no group name so create a group ");

        // When the sequence runs backwards, the group and its relationships are built from the
        // target system to the source system. pendingMasterTgt marks this so the volume lists and
        // queries below are flipped to match.
        if (sequenceDirection == false) {

          Log.trace(this, METHOD, 
              "conGroupName=null: Creating CG (switching system & target system names) "
              + "h2->h1 and marking MASTER_TARGET");

          tgtSystemName = sourceSystemName;
          systemName = targetSystemName;
          pendingMasterTgt = true;
        }

        SVCRemoteCopyConsistencyGroup newGroup = null;
        // If both sides are on the same system, a local group is built with the copy type.
        // Otherwise a remote group is built, and it needs a partnership between the two systems.
        if (systemName.equals(tgtSystemName)) {
          newGroup = new SVCRemoteCopyConsistencyGroup
              (systemName, null, copyType);
        } else {
          newGroup = new SVCRemoteCopyConsistencyGroup
              (systemName, null, tgtSystemName);
          newGroup.setCopyType(copyType);
          
          boolean hasPartnership = verifyPartnershipExists(systemName, tgtSystemName, sGroup);

          // Without a partnership, IWNR2111E is stored on every pair of this driver and returned
          // alone. No group is created in that case.
          if (!hasPartnership) {
            Repository.pair.updatePairLastResultsByDriver
            (driverName,
                sessionName,
                new CmdResult("IWNR2111E",
                    new String[] {systemName, tgtSystemName}),
                    sequenceName);
            return new CmdResult[] {new CmdResult("IWNR2111E", new String[] {
              systemName, tgtSystemName},
              cmdDate)};
          }
        }

        String newcgName = null;

        // SVC names are limited to 15 characters
        if (sessionName.length() <= 15) {
          newcgName = sessionName;
        }

        // When the name is null, the group is created without a session-based name.
        newGroup.setCgNameForCreate(newcgName);

        RemoteCopyCGFlags rcCGFlagsCreate =
            new RemoteCopyCGFlags(100);

        Log.trace(this, METHOD, "about to create copy group in start "
            + "cgName: " + newGroup
            + ", cgName.getSystemName() = " + newGroup.getSystemName()
            + ", cgName.getRemoteSystemName() = "
            + newGroup.getRemoteClusterName());

        SVCConsistencyGroupResult syncSetResult = null;
        try {
          syncSetResult =
              (SVCConsistencyGroupResult) hwRemoteCopyGroupCmd
                  (rcCGFlagsCreate, newGroup, null, "Create_CG");
        } catch (HWException hwe) {
          return saveExceptionResults(resultPack, hwe);
        }

        if (syncSetResult.getResultType() != CmdResult.INFO) {
          return handleBadReturnCode(resultPack, syncSetResult);
        }
        // The created group is stored at driver level so that later starts find it through
        // getConsistencyGroup.
        sGroup = (SVCRemoteCopyConsistencyGroup)
            syncSetResult.getConsistencyGroup();
        Log.trace(this, METHOD, "con group created   cgName: "
            + newGroup.getCGroupName()
            + ", sGroup = " + sGroup);

        // update repository group to embed the consistency group
        updateConsistencyGroup(sGroup);

      }

      ArrayList<SVCVolumeIdentification> sourceList =
          new ArrayList<SVCVolumeIdentification>();
      ArrayList<SVCVolumeIdentification> targetList =
          new ArrayList<SVCVolumeIdentification>();
      SVCVolumeIdentification sourceSVC;
      SVCVolumeIdentification targetSVC;

      Log.trace(this, METHOD,
          "driverStatus = " + driverStatus + " (MASTER_TARGET = "
          + 1 + "), pendingMasterTgt = "
          + pendingMasterTgt);
      // add them to the group list to start later

      for (Iterator<PairLocal> i = pairs.iterator();
           i.hasNext();) {
        pair = i.next();

        try {
          sourceSVC = new SVCVolumeIdentification(pair.getSourceID());
          targetSVC = new SVCVolumeIdentification(pair.getTargetID());
          if (pendingMasterTgt != false) {
            sourceList.add(targetSVC);
            targetList.add(sourceSVC);
          } else {
            sourceList.add(sourceSVC);
            targetList.add(targetSVC);
          }
        } catch (VolumeBuildException vbe) {
          resultPack.setMessage(pair, "IWNR2999E");
        }
        pairsToStart.add(pair);
      }

      // Return if no pairs are eligible to start.
      if (pairsToStart.isEmpty()) {
        return resultPack.cmdExit(false);
      }

      //------------------------------------------------------------------------
      // Create the relationships.
      // do the create first and then if the cg is not empty then kick off a
      // resync to get all of them
      //------------------------------------------------------------------------
      RemoteCopyFlags rcFlagsCreate;

      // this can be used for all op calls for the first time if no pairs were in
      rcFlagsCreate = new RemoteCopyFlags(101, copyType);
      // On this path the relationships are created directly inside the group. On the
      // existing-group path above, they are created on their own and then resynced individually.
      rcFlagsCreate.setConsistencyGroup(sGroup.getCGroupName());

      try {
        SVCVolumeIdentification[] sourceSVCs =
            new SVCVolumeIdentification[sourceList.size()];
        sourceSVCs = sourceList.toArray(sourceSVCs);
        SVCVolumeIdentification[] targetSVCs =
            new SVCVolumeIdentification[targetList.size()];
        targetSVCs = targetList.toArray(targetSVCs);

        Log.trace(this, METHOD,
            "issuing create in start sGroup: "
                + sGroup + " rcFlagsCreate.getCopyType() = "
                + rcFlagsCreate.getCopyType());
        hwResult = hwRemoteCopyCmd
            (rcFlagsCreate, sourceSVCs, targetSVCs, "Create");
        Log.trace(this, METHOD,
            "added pairs hwResult: " + hwResult.toString());
      } catch (HWException hwe) {
        return saveExceptionResults(resultPack, hwe);
      }
      
      //This is for storing success pairs into the changeVolume list
      ArrayList<PairLocal> successfulPairs;
      ArrayList<PairLocal> pairsToAddChangeVolumes;
      ArrayList<PairLocal> pairsToDetach;

      // These pairs already existed without change volumes. They are given change volumes along
      // with the newly created pairs.
      Collection<PairLocal> existingPairsNoCV = new ArrayList<PairLocal>();
      if (hwResult.getTheResults() == null
          && hwResult.getResultType() != CmdResult.INFO) {
        return handleBadNonPairReturnCode(resultPack, hwResult);
      } else if (hwResult.getTheResults() != null) {
        int resultLength = hwResult.getTheResults().length;
        Log.trace(this, METHOD, "# of pairs " + resultLength);

        //----------------------------------------------------------------------------
        // If the result type was success, then all pairs were created successfully.
        // Then, update the pairs in the database.
        //----------------------------------------------------------------------------
        CommandResult[] theResults = hwResult.getTheResults();
        successfulPairs = new ArrayList<PairLocal>(theResults.length);
        pairsToAddChangeVolumes = new ArrayList<PairLocal>(theResults.length);
        pairsToDetach = new ArrayList<PairLocal>(theResults.length);
        // If the whole create succeeded, all of the driver's pairs are marked Defined and in the
        // group in a single repository update. The per-pair result loop is then skipped.
        if (hwResult.getResultType() == CmdResult.INFO) {
          emptyGroup = false;
          boolean isNew = true;
          boolean isShadowing = false;
          boolean isConsistent = false;
          boolean isInCG = true;
          boolean updateOnlyIfInCG = false;
          Repository.pair.updatePairInfoByDriver
              (
                  sessionName,
                  driverName,
                  "Defined",
                  isNew,
                  "",
                  isConsistent,
                  isShadowing,
                  isInCG,
                  null,
                  updateOnlyIfInCG,
                  sequenceName);
          successfulPairs.addAll(pairsToStart);
        } 
        
        //----------------------------------------------------------------------------
        // Result the pairs.
        //----------------------------------------------------------------------------
        else {
          ArrayList<PairLocal> failedPairs =
              new ArrayList<PairLocal>(theResults.length);
          ArrayList<PairLocal> alreadyExistingPairs =
              new ArrayList<PairLocal>(theResults.length);

          for (int i = 0; i < theResults.length; i++) {
            Log.trace(this, METHOD, "Create pairs Results for pair: "
                + theResults[i].getStorageIdentifier() + " " + theResults[i].
                    getMsgKey()
                + " create pairs inserts: ", theResults[i].getInserts());

            pair = sourceIDMapToPairLocal
                .get(theResults[i].getStorageIdentifier().toString());

            if (pair == null) {

              // the hardware layer gave us an unexpected pair;
              // drop through as something may be broken.

              Log.error(this, METHOD,
                  "ERROR - HardwareLayer returned an unexpected pair!!! - "
                      + theResults[i].getStorageIdentifier());

              //Dropping down here and trying to salvage whatever there was.

              for (PairLocal pairFromOriginalList : pairs) {
                if (pairFromOriginalList
                    .getSourceID().equalsIgnoreCase(theResults[i].
                        getStorageIdentifier().toString()) || pairFromOriginalList
                    .getTargetID()
                    .equalsIgnoreCase(theResults[i].getStorageIdentifier()
                        .toString())) {
                  Log.debug(this, METHOD,
                      "Found pair in original list - using original pair");
                  pair = pairFromOriginalList;
                  break;
                }
              }
              if (pair == null) {
                continue;
              }
            }

            if (!isCreatePairResultSuccessful(theResults[i])) {
              // report the failure and continue.
              String hwReturnCode = theResults[i].getMsgKey();
              String[] inserts = new String[] {hwReturnCode, getSequenceName()};

              Log.debug(this, METHOD, "hwReturnCode = " + hwReturnCode);
              if (relationshipAlreadyExists(theResults[i])) {
                // pair failed, but the relationship already exists;
                // it is checked below
                Log.debug(this, METHOD,
                    "Relationship already exists for " + pair.getSourceID()
                        + "->" + pair.getTargetID());
                alreadyExistingPairs.add(pair);
              } else {
                // CMMVC5989E is the one failure whose relationship is detached again. Every other
                // failure is only reported.
                if (HW_ERR_98C8_RELATIONSHIP_IS_OFFLINE.equals(hwReturnCode)) {
                  pairsToDetach.add(pair);
                }
                resultPack.setMessage(pair, "IWNR2108E", inserts);
                failedPairs.add(pair);
              }
            } else {
              // we know we successfully created this pair so mark it's state

              emptyGroup = false;

              successfulPairs.add(pair);

              Repository.pair.updatePairInformation(
                  pair,
                  "Defined",
                  "",
                  true,
                  "",
                  false,
                  false,
                  theResults[i],
                  0,
                  true,
                  pair.getDirection()); // this is being used on a per pair basis
            }
          }

          // Query the relationships that already exist on the hardware.
          if (!alreadyExistingPairs.isEmpty()) {
            try {
              // As above, relationships[i] belongs to alreadyExistingPairs.get(i), so the order of
              // the query result must follow the order of the list.
              RelationshipResult relResult = hwQueryRemoteCopyPairs
                  (alreadyExistingPairs, pendingMasterTgt, getCopyType());
              if (relResult.getResultType() == CmdResult.INFO) {
                Relationship[] relationships = relResult.getTheRelationships();
                for (int i = 0; i < relationships.length; i++) {
                  pair = alreadyExistingPairs.get(i);
                  String pairState = "Defined";
                  String pendState = "";
                  boolean isNew = true;
                  boolean isConsistent = false;
                  boolean isShadowing = false;

                  if (relationships[i] instanceof SVCContinuousRelationship) {
                    SVCContinuousRelationship theRelationship = 
                        (SVCContinuousRelationship) 
                        relationships[i];

                    String pairString = "";
                    if (pendingMasterTgt) {
                      pairString = pair.getSourceID() + "->" + pair.getTargetID();
                    } else {
                      pairString = pair.getTargetID() + "->" + pair.getSourceID() + " (reversed)";
                    }

                    Log.
                        debug(
                            this,
                            METHOD,
                            "Pair " + pairString + " is in state " + theRelationship.getPairState() + " (" 
                            + theRelationship.getNativeState() + "), and cg = " + theRelationship.getConsistencyGroup());

                    //if any pair is in a consistency group already
                    if (theRelationship.getConsistencyGroup() != null) {
                      //not going to handle this right now ...
                      Log.
                          debug(
                              this,
                              METHOD,
                              "Pair " + pairString + " is in a consistency group - not assimilating");
                      pairState = "Defined";
                      failedPairs.add(pair);
                      resultPack.setMessage(pair, "IWNR2108E", new String[] {
                        MASTER_OR_AUXILIARY_VDISK_ALREADY_IN_RELATIONSHIP,
                          sequenceName});
                    }
                    //if any pair is the wrong copy type, we can't handle that right now ...
                    else if (theRelationship.getCopyType() != getCopyType()) {
                      pairState = "Defined";
                      failedPairs.add(pair);

                      if (theRelationship.getCopyType() != 0) {
                        Log.
                            debug(
                                this,
                                METHOD,
                                "Pair " + pairString + " has Copy Type of "
                                    + theRelationship.getCopyType() 
                                    + " but needs to be " + getCopyType());
                        resultPack.setMessage(pair, "IWNR2108E", new String[] {
                          HW_ERR_98CF_RELATIONSHIP_WRONG_COPY_TYPE,
                            sequenceName});
                      } else {
                        resultPack.setMessage(pair, "IWNR2108E", new String[] {
                          MASTER_OR_AUXILIARY_VDISK_ALREADY_IN_RELATIONSHIP,
                            sequenceName});
                      }

                    } else { //else not in a consistency group and the copy types are the same.

                      boolean correctCV = true;
                      boolean cvExists = true;

                      if (isChangeVolume()) {

                        Collection<PairLocal> changeVolToQuery = new ArrayList
                        <PairLocal>();
                        changeVolToQuery.add(pair);

                        RelationshipResult cvRelationships =
                            hwQueryRemoteCopyPairs
                            (changeVolToQuery, pendingMasterTgt,
                                getCopyType());
                        if (cvRelationships.getResultType() != 
                            CmdResult.INFO) {
                          Log.trace(this, METHOD,
                              "Unable to get the change volume relationship");
                          // This returns the create result held in hwResult, which stops the whole
                          // start.
                          return handleBadReturnCode(resultPack, hwResult);
                        }

                        Relationship[] cvRelationshipsArray =
                            cvRelationships.getTheRelationships();

                        SVCContinuousRelationship theCVRelationship =
                            (SVCContinuousRelationship) cvRelationshipsArray
                            [0];

                        PairLocal changeVolMaster =
                            Repository.pair.findPairBySourceAndSequence
                            (pair.getSourceID(), sessionName,
                                masterchangeSeq);
                        PairLocal changeVolTarget =
                            Repository.pair.findPairBySourceAndSequence
                            (pair.getTargetID(), sessionName,
                                auxchangeSeq);

                        Log.trace(this, METHOD,
                            "Hardware Master Change Volume: "
                                + theCVRelationship
                                .getMaster_change_vdisk_name()
                                + " Session Master Change Volume: "
                                + changeVolMaster.getTargetNickname()
                                + " Hardware Target Change Volume: "
                                + theCVRelationship
                                .getAux_change_vdisk_name()
                                + " Session Target Change Volume: "
                                + changeVolTarget.getTargetNickname());

                        // A null or single-blank name on either side counts as having no change
                        // volumes. A match on both names is required to keep the pair.
                        if ((theCVRelationship
                            .getMaster_change_vdisk_name() != null && 
                            theCVRelationship
                            .getAux_change_vdisk_name() != null)
                            && !(theCVRelationship
                            .getMaster_change_vdisk_name()
                            .equals(" ") || 
                            theCVRelationship
                            .getAux_change_vdisk_name()
                            .equals(" "))) {
                          if (!theCVRelationship
                              .getMaster_change_vdisk_name
                              ().equals(changeVolMaster.getTargetNickname())) {
                            resultPack.setMessage(pair, "IWNR2749E", new
                                String[] {changeVolMaster.getSourceID(),
                                        changeVolMaster.getTargetID()
                            });
                            failedPairs.add(pair);
                            correctCV = false;
                          }
                          if (!theCVRelationship
                              .getAux_change_vdisk_name
                              ().equals(changeVolTarget.getTargetNickname()) &&
                              correctCV) {
                            resultPack.setMessage(pair, "IWNR2749E",
                                new String[] { changeVolTarget.getSourceID(),
                                               changeVolTarget
                                               .getTargetID()});
                            failedPairs.add(pair);
                            correctCV = false;
                          }
                        } else {
                          cvExists = false;
                        }
                      }

                      if (correctCV) {
                        // pair appears to have the right direction, and cg,
                        // so figure out what to do with it...
                        switch (theRelationship.getNativeState()) {
                            // if suspended or infinite degredation,
                            // we can handle it with a resync

                          case 0:
                          case 4:
                          case 7:
                            Log.
                                debug(
                                    this,
                                    METHOD,
                                    "Pair " + pairString + " is suspended.  Adding to resync list.");
                            // Suspended pairs that already exist are resynced one by one later,
                            // outside the group command.
                            pairState = "Suspended";
                            if (isChangeVolume() && !cvExists) {
                              existingPairsNoCV.add(pair);
                            }
                            pairsToResync.add(pair);
                            break;
                          case 2:
                          case 5:
                          case 9:
                            // A copying pair with change volumes but none defined yet is fractured
                            // first, so that change volumes can be added. It is then resynced. If
                            // the fracture fails, the whole start is aborted.
                            if (isChangeVolume() && !cvExists) {
                              Collection<PairLocal> pairList = new ArrayList<PairLocal>();
                              pairList.add(pair);
                              ArrayList<SVCVolumeIdentification []> sourceTargetList = getSVCVolumeIdentificationFromPairLocalList(pairList, resultPack);
                              try {
                                RemoteCopyFlags rcFlagsStop =
                                    new RemoteCopyFlags(3);
                                hwResult = hwRemoteCopyCmd
                                    (rcFlagsStop, 
                                        sourceTargetList.get(0), 
                                        sourceTargetList.get(1), "Fracture");
                                Log.trace(this, METHOD,
                                    "issued fracture hwResult: " + hwResult.
                                    toString());
                              } catch (HWException hwe) {
                                Log.exception(this, 
                                "start: exception trying to fracture pairs to add to CG", hwe);
                              }

                              // The fracture result decides whether the start goes on. After a
                              // hardware exception, hwResult still holds the earlier result.
                              if (hwResult.getResultType() != 
                                  CmdResult.INFO) {
                                return handleBadReturnCode(resultPack, hwResult);
                              }

                              resultPack.setMessage(pair, "IWNR2081I");

                              // resync the fractured pairs as well
                              pairsToResync.add(pair);
                              existingPairsNoCV.add(pair);
                            }
                            pairState = "Preparing";
                            pendState = "Prepared";
                            isShadowing = true;
                            // A copying pair that is taken over keeps the group from being deleted
                            // at the end, even when nothing is resynced.
                            assimilatedPairs = true;
                            break;
                          default:
                            Log.
                                debug(
                                    this,
                                    METHOD,
                                    "Pair " + pairString + " is not in a state to be resynced - " + 
                                    theRelationship.getPairState() + "(" + theRelationship.getNativeState() + ")");
                            failedPairs.add(pair);
                            pairState = "Defined";
                            isShadowing = false;

                        }
                      }
                    }

                  } else {
                    pairState = "Defined";
                    failedPairs.add(pair);
                    resultPack.setMessage(pair, "IWNR2116E",
                                          new String[] {sequenceName});
                  }

                  Repository.pair.updatePairInformation(
                      pair,
                      pairState,
                      pendState,
                      isNew,
                      "",
                      isConsistent,
                      isShadowing,
                      new CmdResult("IWNR2023I", new String[0]));
                  if ("Preparing".equals(pairState)) {
                    PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
                    pl.addOutOfSyncCount(pl.getSourceSize().getValue(), System.currentTimeMillis());
                  }            
                }

              } else {
                //could not query.  Not much we can do here except bail on all of the 
                //pairs because they probably weren't marked properly (like a proxy connection dropped)
                Log.
                    debug(this, METHOD,
                        "Query for the relationships failed due to " + relResult.getMsgKey());
                // Pairs that already existed are added to the failures here, and each one gets
                // IWNR2116E.
                failedPairs.addAll(alreadyExistingPairs);
                for (PairLocal failedPair : alreadyExistingPairs) {
                  resultPack.setMessage(failedPair, "IWNR2116E", new String[] {
                    sequenceName});
                }
              }
            } catch (VolumeBuildException vbe) {
              Log.error(this, METHOD, 
                  "Unable to build one or more volumes while attempting to query relationships.");
              Log.exception(this, METHOD, vbe);
              failedPairs.addAll(alreadyExistingPairs);
            } catch (HWException hwe) {
              Log.error(this, METHOD, 
                  "A hardware exception occurred while attempting to query relationships");
              Log.exception(this, METHOD, hwe);
              failedPairs.addAll(alreadyExistingPairs);
            }
          }

          // Failed pairs are reset to Defined in the repository.
          if (!failedPairs.isEmpty()) {
            updatePairsDefined(failedPairs);
          }

        }
        
        //Add in the successful pairs and the existing pairs for Change Volume
        pairsToAddChangeVolumes.addAll(successfulPairs);
        pairsToAddChangeVolumes.addAll(existingPairsNoCV);
        
        Collection<PairLocal> successfulMasterCVPairs = new ArrayList<PairLocal>(pairsToAddChangeVolumes.size());
        Collection<PairLocal> failedCVPairs = new ArrayList<PairLocal>(pairsToAddChangeVolumes.size());
        if (!pairsToAddChangeVolumes.isEmpty()) {
          if (isChangeVolume()) {
            Log.trace(this, METHOD,
                "Attempting to initially create Change Volumes.");
            try {
              CommandResult masterChangeVolResult = 
                  addChangeVolumes(7, 
                      pairsToAddChangeVolumes, pendingMasterTgt);
              if (masterChangeVolResult.getResultType() != 
                   CmdResult.INFO) {
                Log.trace(this, METHOD,
                    "Getting Master Pairs that failed to create Change Volumes");
                CommandResult[] theCVResults = masterChangeVolResult 
                    .getTheResults();
                for (CommandResult cvResults : theCVResults) {
                  pair = sourceIDMapToPairLocal.get(cvResults.
                      getStorageIdentifier().toString());
                  if (cvResults.getResultType() == CmdResult.INFO) {
                    successfulMasterCVPairs.add(pair);
                  } else {
                    String result = cvResults.getMsgKey().toUpperCase().trim();
                    resultPack.setMessage(pair,
                        "IWNR2748E",
                        new String[] {
                      pair.getSourceID(),
                        pair.getTargetID(), result});
                    failedCVPairs.add(pair);
                  }
                }
              } else {
                Log.trace(this, METHOD,
                    "Master Change Volumes successfully created");
                successfulMasterCVPairs = pairsToAddChangeVolumes;
              }

              // As above, auxiliary change volumes follow only the pairs whose master change
              // volume succeeded.
              if (!successfulMasterCVPairs.isEmpty()) {
                CommandResult auxChangeVolResult = 
                    addChangeVolumes
                    (8, 
                        successfulMasterCVPairs, pendingMasterTgt);
                if (auxChangeVolResult.getResultType() != 
                     CmdResult.INFO) {
                  Log.trace(this, METHOD,
                      "Getting Auxilliary Pairs that failed to create Change Volumes");
                  CommandResult[] theCVResults = auxChangeVolResult
                      .getTheResults();
                  for (CommandResult cvResults : theCVResults) {
                    pair = sourceIDMapToPairLocal.get(
                        cvResults.getStorageIdentifier().toString());
                    if (cvResults.getResultType() != CmdResult.INFO) {
                      String result = cvResults.getMsgKey().toUpperCase().trim();
                      resultPack.setMessage(pair,
                                            "IWNR2756E",
                                            new String[] {
                                              pair.getSourceID(),
                                              pair.getTargetID(), result});
                      failedCVPairs.add(pair);
                    }
                  }
                } else {
                  Log.trace(this, METHOD,
                      "Auxilliary Change Volumes successfully created");
                }
              }
            } catch (Exception e) {
              Log.exception(this, METHOD, e);
            }
                        // Change-volume failures put the pairs back to Defined. Pairs that already
                        // existed are taken off the resync list and are not detached. Only newly
                        // created relationships are detached.
                        if (!failedCVPairs.isEmpty()) {
              updatePairsDefined(failedCVPairs);
              failedCVPairs.removeAll(existingPairsNoCV);
              pairsToResync.removeAll(existingPairsNoCV);
              pairsToDetach.addAll(failedCVPairs);
            }
          }
        }
        
        // if every created pair is to be detached, the group is treated as empty
        if (pairsToDetach.containsAll(successfulPairs)) {
          emptyGroup = true;
        }
        


        if (!pairsToDetach.isEmpty()) {
          RemoteCopyFlags rcFlagsDetach = new RemoteCopyFlags(2, copyType);
          rcFlagsDetach.addOption(503);
          Log.debug(this, METHOD,
              "Detaching pairs that failed but need to be detached...");
          try {
            hwResult = hwRemoteCopyCmd(rcFlagsDetach, pairsToDetach, pendingMasterTgt, "Detach");
          } catch (VolumeBuildException vbe) {
            Log.error(this, METHOD, 
                "Unable to build one or more volumes while attempting to detach pairs from hardware - pairs " +
                "will not be detached.");
            Log.exception(this, METHOD, vbe);
            
          } catch (HWException hwe) {
            Log.error(this, METHOD, 
                "A hardware exception occurred while attempting to detach pairs from the hardware");
            Log.exception(this, METHOD, hwe);
          }
          
          // A detach failure ends the start before the group resync.
          if (hwResult.getResultType() != CmdResult.INFO) {
            return handleBadReturnCode(resultPack, hwResult);
          }
        }
      }


      //------------------------------------------------------------------------
      // If the consistency group is not empty, resync all of its pairs.
      //------------------------------------------------------------------------
      if (!emptyGroup) {
        Log.debug(this, METHOD, "Group is not empty");

        if (isChangeVolume()) {
          updateCGCycleModeCyclePeriod(rules, sGroup);
        }
        
        // re-get the cg and send the information

        sGroup = getConsistencyGroup();

        RemoteCopyCGFlags rcCGFlagsSync =
            new RemoteCopyCGFlags(4);

        // always force the command down
        rcCGFlagsSync.addOption(508);

        // make sure all target volumes are primary if issuing resync in the 
        // non restricted direction OR if the restricted direction is
        // TARGET_MASTER and a reverse is being issued ...

        if ((!sequenceDirection) && (pendingMasterTgt == false)) {
          rcCGFlagsSync.addOption(502);
        }

        try {
          hwResult = hwRemoteCopyGroupCmd
              (rcCGFlagsSync, sGroup, null, "RESYNC ALL");
          Log.trace(this, METHOD,
              "RESYNC_ALL hwResult: " + hwResult.toString());
        } catch (HWException hwe) {
          return saveExceptionResults(resultPack, hwe);
        }
        if (hwResult.getResultType() != CmdResult.INFO) {
          return handleBadReturnCode(resultPack, hwResult);
        }
        // driverStatus is switched to 1 only after the group resync succeeds. A failed resync
        // leaves the driver in its previous direction even though the group was created reversed.
        if (pendingMasterTgt) {
          driverStatus = 1;
        }

        Collection<PairExtended> pairsInCG =
            PairCollections.toPairExtendedCollection
                (PairCollections.getPairsInCG(pairs));
        PairExtended pEx;

        for (Iterator<PairExtended> i = pairsInCG.iterator();
             i.hasNext();) {
          pEx = i.next();
          // Pairs in the group go to Preparing with Prepared pending. The whole source size is
          // recorded as out of sync.
          pEx.setNewState("Preparing");
          pEx.setNewPendingState("Prepared");
          pEx.setNewIsNew(true);
          pEx.setNewTimestamp("");
          pEx.setNewIsConsistent(false);
          pEx.setNewIsShadowing(true);
          pEx.setNewMsgID("IWNR2023I", cmdDate);
        }

        updatePairsInDB(pairsInCG);

        // Record the out-of-sync count for the pairs in the CG.
        Collection<PairLocal> oosPairs =
            Repository.pair.findPairsByDriverByInCG(
                driverName,
                sessionName,
                sequenceName,
                true);

        long now = System.currentTimeMillis();

        for (PairLocal pl : oosPairs) {
          pl.addOutOfSyncCount(pl.getSourceSize().getValue(), now);
        }
      }

      //------------------------------------------------------------------------
      // If there are pairs to resync, issue the resync hard start command.
      //------------------------------------------------------------------------
      if (!pairsToResync.isEmpty()) {
        
        //Set cycle mode and period for the restart of pairs that are suspended
        if (isChangeVolume()) {
          RemoteCopyFlags cyclingModeFlag = getCyclingModeFlag(rules);
          RemoteCopyFlags cyclingPeriodFlag = getCyclePeriodFlag(rules);
          try {
            // A null flag means that option is not changed. A nonzero result aborts the start
            // before any pair is resynced.
            if (cyclingModeFlag != null) {
              hwResult = hwRemoteCopyCmd(cyclingModeFlag, pairsToResync, "Change Cycling Mode");
              if (hwResult.getResultType() != CmdResult.INFO) {
                return handleBadReturnCode(resultPack, hwResult);
              }
            }
            if (cyclingPeriodFlag != null) {
              hwResult = hwRemoteCopyCmd(cyclingPeriodFlag, pairsToResync, "Change Cycling Period");
              if (hwResult.getResultType() != CmdResult.INFO) {
                return handleBadReturnCode(resultPack, hwResult);
              }
            }
          } catch (HWException hwe) {
            Log.exception(this, METHOD, hwe);
            Log.error(this, METHOD,
                "Unable to set options for change volumes.");
          } catch (VolumeBuildException e) {
            Log.exception(this, METHOD, e);
            Log.error(this, METHOD,
                "Unable to set options for change volumes.");
          }
        }
        
        Log.trace(this, METHOD, "Resyncing pairs...");

        RemoteCopyFlags rcStartFlags = new RemoteCopyFlags(4, copyType);
        rcStartFlags.addOption(503);

        try {
          hwResult = hwRemoteCopyCmd
              (rcStartFlags, pairsToResync, pendingMasterTgt, "Resync Pairs");
        } catch (HWException hwe) {
          // A volume that cannot be built fails the whole resync with IWNH1215E.
          return saveExceptionResults(resultPack, hwe);
        } catch (VolumeBuildException vbe) {
          Log.error(this, METHOD, "Error building volumes from pairs");
          Log.exception(this, METHOD, vbe);
          return saveExceptionResults(resultPack, new
              HWException("IWNH1215E"));
        }

        if (hwResult.getResultType() != CmdResult.INFO) {
          return handleBadReturnCode(resultPack, hwResult);
        }

        CommandResult commandResults[] = hwResult.getTheResults();

        ArrayList<PairExtended> pairsToUpdateInDB =
            new ArrayList<PairExtended>(commandResults.length);

        // Results are matched to pairsToResync by position. Successful pairs go to Preparing
        // outside the hardware group. Failed pairs go back to Defined and keep the hardware
        // result.
        for (int i = 0; i < commandResults.length; i++) {
          pair = pairsToResync.get(i);
          // create pair extended to simplify methods
          PairExtended pEx = new PairExtended(pair);
          if (commandResults[i].getResultType() == CmdResult.INFO) {
            pEx.setLastResult(new CmdResult("IWNR2023I", new String[0],
                cmdDate));
            pEx.setNewIsConsistent(false);
            pEx.setNewIsShadowing(true);
            pEx.setNewIsInHWConsistencyGroup(false);
            pEx.setNewState("Preparing");
            pEx.setNewPendingState("Prepared");
            // A successful pair resync also counts as a takeover, so the group is not deleted at
            // the end.
            assimilatedPairs = true;

            PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
            pl.addOutOfSyncCount(pl.getSourceSize().getValue(), System.currentTimeMillis());
          } else { // it's in not OK stuff...
            pEx.setLastResult(commandResults[i]);
            pEx.setNewIsShadowing(false);
            pEx.setNewIsInHWConsistencyGroup(false);

            pEx.setNewState("Defined");
            pEx.setNewPendingState("");
          }

          pairsToUpdateInDB.add(pEx);
        }

        updatePairsInDB(pairsToUpdateInDB);
      }


      // The group is deleted only when nothing was queued for resync, the group is empty, and no
      // pair on the hardware was taken over. If any pair was assimilated, the group is kept even
      // though it is empty.
      if (pairsToResync.isEmpty() && emptyGroup && !assimilatedPairs) {
        //The last pair in the CG failed to get started.  We need to delete the
        //CG on the hardware before calling it a day.
        Log.trace(this, METHOD,
            "No pairs to resync and the consistency group is empty - deleting cg");
        RemoteCopyCGFlags deleteCGFlags = new RemoteCopyCGFlags(101);
        CommandResult result = null;
        try {
          result = hwRemoteCopyGroupCmd
              (deleteCGFlags, sGroup, null, "Delete CG for Empty Group");
        } catch (HWException hwe) {
          Log.exception(this, METHOD, hwe);
        }
        Log.trace(this, METHOD,
            "Results from deleting CG for Empty group = " + result);
        // A result type of 2 keeps the driver's reference to the group. So does a hardware
        // exception, because result then stays null. Every other result clears the reference.
        if (result != null && result.getResultType() != CmdResult.ERROR) {
          //Remove consistency group at driver level
          updateConsistencyGroup(null);
        }        
      }
    }

    Log.exit(this, METHOD);

    return resultPack.cmdExit(false);
  }

//--------------------------------------------------------------------------

  private static class CGEventThrower
  implements Work {

    final String METHOD = "CGEventThrower";

    //--------------------------------------------------------------------------
    // The private properties.
    //--------------------------------------------------------------------------

    ConsistencyGroup cg;

    //--------------------------------------------------------------------------
    // The constructor.
    //--------------------------------------------------------------------------

    CGEventThrower(ConsistencyGroup cg) {
      // The constructor queues the instance on the shared event pool. work() then runs later on a
      // pool thread.
      super();

      Log.entry(METHOD, "CGEventThrower(contructor");

      this.cg = cg;

      SVCMMDriver.eventThreadPool.addWork(this);

      Log.exit(METHOD, "CGEventThrower(contructor)");
    }

    //--------------------------------------------------------------------------
    // The public methods.
    //--------------------------------------------------------------------------

    public void work() {
      Log.entry(METHOD, "run");

      ConsistencyGroupEvent cge = new ConsistencyGroupEvent(cg);

      // The single group is wrapped in a one-element bulk event.
      ConsistencyGroupBulkEvent cgbe =
          new ConsistencyGroupBulkEvent(new ConsistencyGroupEvent[] {cge});

      EventService.postEvent(cgbe);

      Log.exit(METHOD, "run");
    }
  }



    /**
     * Helper method for determining if partnership exists between
     * the local cluster and remote cluster. If the SVC shows
     * one, the method will return true.
     * @param systemName
     * @param tgtSystemName
     * @param sGroup
     * @return boolean
     */
    private boolean verifyPartnershipExists(String systemName,
                                            String tgtSystemName,
                                            SVCRemoteCopyConsistencyGroup sGroup){

        // Only paths from systemName to tgtSystemName in that direction count, and any state other
        // than 0 is taken as a partnership. Any exception, including a failure to get the proxy,
        // yields false. sGroup is used only in the log message.
        String METHOD = "verifyPartnershipExists";
        //check all existing paths between the systems for one that is in a partnership state
        boolean hasPartnership = false;
        try {
            SVCMgrInterface proxy = CSM.getSvcHwMgr();
            SVCPathQueryResult pathResult = proxy.queryPaths(new SVCPathIdentification[]{new SVCPathIdentification(systemName, tgtSystemName)});
            if(pathResult.getResultType() == CmdResult.INFO){
                SVCPathIdentification[] paths = pathResult.getThePaths();
                for (SVCPathIdentification path : paths) {
                    Log.trace(this, METHOD, "check paths on start pathquery" +
                            "    sourceLocalCluster: " + path.getSourceLocalCluster() + "    targetRemoteCluster: " + path.getTargetRemoteCluster()+
                            "    partnership state: " + path.getState());
                    if (systemName.equals(path.getSourceLocalCluster()) && tgtSystemName.equals(path.getTargetRemoteCluster())){
                        if(path.getState() != 0){
                            hasPartnership = true;
                            Log.trace(this, METHOD, "check paths on start pathquery" +
                                    "    partnership exists ");
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.trace(this, METHOD, "couldn't retrieve hwproxy   cgName: "+sGroup);
        }
        return hasPartnership;

    }

    /**
     * Maps each pair by the ID of the volume that acts as the source.
     * @param pairs
     * @param sourceIDMapToPairLocal
     * @param pendingMasterTgt
     */
    private void addPairsToSourceIDMAP(Collection<PairLocal> pairs,
                                       HashMap <String, PairLocal> sourceIDMapToPairLocal, boolean pendingMasterTgt){
        // Keys must be the ID of the volume sent to the hardware as source so results can be
        // matched back to pairs. A duplicate key keeps only the last pair.
        for(PairLocal pair : pairs) {
            //in a MASTER_TARGET state, or with a pending master target, key by the target ID;
            //otherwise (normal case -- i.e., in MASTER/SOURCE state) use the source ID
            if(driverStatus == 1 || pendingMasterTgt) {
                sourceIDMapToPairLocal.put(pair.getTargetID(), pair);
            } else {
                sourceIDMapToPairLocal.put(pair.getSourceID(), pair);
            }
        }
    }

    /**
     * Both changes share one try block, so if the cycle mode change throws, the cycle period
     * change is not attempted. Failures are only logged and never reach the caller. A null flag
     * means that setting is not sent.
     */
    private void updateCGCycleModeCyclePeriod(CopyRules rules, SVCRemoteCopyConsistencyGroup sGroup){

        String METHOD ="updateCGCycleModeCyclePeriod";
        //add support for cycleMode and cycle period
        RemoteCopyCGFlags cycleModeFlag = getCycleModeFlagCG(rules);
        RemoteCopyCGFlags cyclePeriodFlag = getCyclePeriodFlagCG(rules);

        try{
            if(cycleModeFlag != null)
                hwRemoteCopyGroupCmd(cycleModeFlag, sGroup, null, "Change Cycle Mode");
            if(cyclePeriodFlag != null)
                hwRemoteCopyGroupCmd(cyclePeriodFlag, sGroup, null, "Change Cycle Period");
        } catch(HWException hwe){
            //if exception thrown, don't exit out...just log it
            Log.error(this, METHOD, "Unable to set options for change volumes.");
            Log.exception(this, METHOD, hwe);
        }
    }

    /**
     * Retrieves the list of SVCVolumeIdentification associated with the PairLocal.  Will return an ArrayList of SVCVolumeIdentification[],
     * with the first location being the source list, and the second being the target list
     * @param pairLocalList
     * @param resultPack
     * @return the source and target arrays
     */
    private ArrayList<SVCVolumeIdentification[]> getSVCVolumeIdentificationFromPairLocalList(Collection<PairLocal> pairLocalList, ResultPackage resultPack){

        // Index 0 holds the source array and index 1 the target array. Empty input gives two empty
        // arrays.
        ArrayList<SVCVolumeIdentification[]> SVCVolumeIdentificationSourceTargetList = new ArrayList<SVCVolumeIdentification[]>();

        ArrayList<SVCVolumeIdentification> sourceList = new ArrayList<SVCVolumeIdentification>();
        ArrayList<SVCVolumeIdentification> targetList = new ArrayList<SVCVolumeIdentification>();

        // Both volumes are built before either is added. A pair that fails on either volume is
        // left out of both lists, so index i in the source array always pairs with index i in the
        // target array.
        for(PairLocal pair : pairLocalList) {
            SVCVolumeIdentification sourceSVC;
            SVCVolumeIdentification targetSVC;
            try{
                sourceSVC = new SVCVolumeIdentification(pair.getSourceID());
                targetSVC = new SVCVolumeIdentification(pair.getTargetID());
                sourceList.add(sourceSVC);
                targetList.add(targetSVC);
            } catch(VolumeBuildException vbe) {
                //need to set the pair to failed since we didn't add it to the sources/targets list for hwRemoteCopyCmd
                //to handle the result package
                resultPack.setMessage(pair, "IWNR2999E");
            }
        }
        // toArray fills the presized array, so its length equals the number of pairs that built
        // cleanly.
        SVCVolumeIdentification[] sourceSVCs = new SVCVolumeIdentification[sourceList.size()];
        sourceSVCs = sourceList.toArray(sourceSVCs);
        SVCVolumeIdentificationSourceTargetList.add(sourceSVCs);

        SVCVolumeIdentification[] targetSVCs = new SVCVolumeIdentification[targetList.size()];
        targetSVCs = targetList.toArray(targetSVCs);
        SVCVolumeIdentificationSourceTargetList.add(targetSVCs);

        return SVCVolumeIdentificationSourceTargetList;

    }

    /**
     * Updates the state of all pairs in the Failed list to Defined in the DB.
     * @param failedPairs
     */
    private void updatePairsDefined(Collection<PairLocal> failedPairs){

        // Each pair is written separately, with an empty timestamp and all flags false except
        // is_new.
        for(PairLocal pair : failedPairs) {
            Repository.pair.updatePairInformation(
                    pair,
                    "Defined",
                    true/*is_new*/,
                    "", /*Timestamp*/
                    false/*consistent*/,
                    false /*shadowing*/,
                    false/*bIsInHWConsistencyGrp*/);
        }
    }

    public boolean relationshipAlreadyExists(CommandResult result) {
        // Matching ignores case and surrounding whitespace. A null result or null message key
        // gives false.
        if(result != null && result.getMsgKey() != null) {
            return ALREADY_IN_RELATIONSHIP_CODES.contains(result.getMsgKey().toUpperCase().trim());
        }
        return false;
    }

    @Override
    public CmdResult[] stop(CmdFlags flags, String timestamp) throws ControlException {
        Log.entry(this, "stop");
	//stop is the same as freeze without consistency marking
	return this.freezeStop(flags, false, timestamp);
    }

    @Override
    public CmdResult[] terminate(CmdFlags flags, String timestamp)
    throws ControlException
    {
        String METHOD = "terminate";
        Log.entry(this, "terminate");

        // Terminate runs in a fixed order: detach the consistency group, reset its pairs in the
        // DB, delete the group, then detach pairs outside the group. A failed detach returns early
        // and leaves the group in place. If the delete fails, the DB already shows those pairs as
        // Defined.
        Date cmdDate = RMUtil.parseFormattedDate(timestamp);

        //get all the pairs from the DB that are in this driver
        Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

        // The split into pairs in and not in the group comes from the DB snapshot taken before any
        // hardware command.
        Collection<PairExtended> pairsInCG = PairCollections.toPairExtendedCollection(PairCollections.getPairsInCG(pairs));
        Collection<PairExtended> pairsNotInCG = PairCollections.toPairExtendedCollection(PairCollections.getPairsNotInCG(pairs));

        //create the default resultPack message
        ResultPackage resultPack = new ResultPackage(pairs, cmdDate);
        CommandResult hwResult = null;
        int copyType = this.getCopyType(flags);
	SVCRemoteCopyConsistencyGroup sGroup = getConsistencyGroup();
	//pairs within the sGroup: detach those pairs, and delete the CG
        if (sGroup != null) {
            RemoteCopyCGFlags rcCGFlagsDetach = new RemoteCopyCGFlags(2);
            rcCGFlagsDetach.addOption(508);
            try {
                hwResult = this.hwRemoteCopyGroupCmd(rcCGFlagsDetach, sGroup, null, "Detach all Pairs");
                Log.trace(this, METHOD, "hwResult: "+hwResult);
            } catch(HWException hwe) {
                //there was a problem in communication with the hdw server
                //record it in the result package and exit
                return this.saveExceptionResults(resultPack, hwe);
            }
            boolean cgExists = true;
            // hwResult cannot be null here because a HWException has already returned.
            if (!hwResult.isSuccessful()) {
                Log.error(this, METHOD, "Terminate failed to DETACH_ALL pairs from the consistency group.");
                    resultPack.setAdditionalMsg(hwResult);
                Log.exit(this, METHOD, "Exiting after terminate failed to detach all pairs.");
		//we leave the CG as is since some pairs are still in it;
		//they're just not operational since DETACH_ALL failed.
                return handleBadReturnCode(resultPack, hwResult);
            } else {
                //detach all worked, update the pair info into the DB
                //detached pairs should be set to defined with new equals true
                for(PairExtended pEx : pairsInCG) {
                    pEx.setNewState("Defined");
                    pEx.setNewPendingState("");
                    pEx.setNewIsNew(true);
                    pEx.setNewTimestamp("");
                    pEx.setNewIsConsistent(false);
                    pEx.setNewIsShadowing(false);
                    pEx.setNewIsInHWConsistencyGroup(false);
                    pEx.setNewMsgID("IWNR2013I", cmdDate);
                    resultPack.setMessage(pEx, "IWNR2013I"); // Detach Successful
                }
                this.updatePairsInDB(pairsInCG);
            }
            Log.trace(this, METHOD, "cgExists - "+cgExists);
            //delete consistency group
            if (cgExists) {
                hwResult = this.hwDeleteConsistencyGroup();
                Log.trace(this, METHOD, "hwResult: "+hwResult);
                if (!hwResult.isSuccessful()) {
                    return handleBadReturnCode(resultPack, hwResult);
                }
            }
        }

        Log.trace(this, METHOD, "number of pairs still active "+pairsNotInCG.size());
        // Only Prepared, Preparing and Suspended pairs go to the hardware detach. A pair whose
        // volumes fail to build is still counted in pairsToDetach but gets IWNR2999E.
        Collection<PairLocal> pairsToDetach = new Vector<PairLocal>();
        //maps the volume acting as source (source or target side) to its pair
        HashMap<String, PairLocal> sourceIDMapToPairLocal = new HashMap<String, PairLocal>();
        ArrayList<SVCVolumeIdentification> sourceList = new ArrayList<SVCVolumeIdentification>();
        ArrayList<SVCVolumeIdentification> targetList = new ArrayList<SVCVolumeIdentification>();
        for(PairLocal pair: pairsNotInCG){
            if(!"Prepared".equals(pair.getState()) && !"Preparing".equals(pair.getState()) && !"Suspended".equals(pair.getState())) {
                //we only intend to have pairs in the "running" state of prepared/preparing/suspended added to the detach list
                Log.trace(this, METHOD, " pair "+pair.getSourceID()+"||"+pair.getTargetID()+" has a state of "+pair.getState()+" and thus doesn't need to be terminated");
                continue;
            }
            pairsToDetach.add(pair);
            Log.trace(this, METHOD, " have non-group pairs");
            try {
                SVCVolumeIdentification sourceSVC = null;
                SVCVolumeIdentification targetSVC = null;
                // With driverStatus 1 the roles swap. The volume sent as source and the map key
                // must both be the target ID so results can be matched back to the pair.
                if(driverStatus == 1) {
                    Log.trace(this, METHOD, "driver is in a MASTER_TARGET state...reverse the source and target");
                    //use the target now as the source
                    sourceSVC = new SVCVolumeIdentification(pair.getTargetID());
                    targetSVC = new SVCVolumeIdentification(pair.getSourceID());
                    //add to the PairLocal map for results handling
                    sourceIDMapToPairLocal.put(pair.getTargetID(), pair);
                } else {
                    //get from the PairLocal the SVCVolumeIdentification
                    sourceSVC = new SVCVolumeIdentification(pair.getSourceID());
                    targetSVC = new SVCVolumeIdentification(pair.getTargetID());
                    //add to the PairLocal map for results handling
                    sourceIDMapToPairLocal.put(pair.getSourceID(), pair);
                }

                sourceList.add(sourceSVC);
                targetList.add(targetSVC);

            } catch(VolumeBuildException vbe) {
                //need to set the pair to failed since we didn't add it to the sources/targets list for hwRemoteCopyCmd
                //to handle the result package
                resultPack.setMessage(pair, "IWNR2999E");
            }
        }

	RemoteCopyFlags rcFlagsDetach;
        //only need to issue the command if we have pairs to detach
        if (pairsToDetach.size() > 0) {
            rcFlagsDetach = new RemoteCopyFlags(2, copyType);
            rcFlagsDetach.addOption(503);
            try {
                SVCVolumeIdentification[] sourceSVCs = new SVCVolumeIdentification[sourceList.size()];
                sourceSVCs = sourceList.toArray(sourceSVCs);

                SVCVolumeIdentification[] targetSVCs = new SVCVolumeIdentification[targetList.size()];
                targetSVCs = targetList.toArray(targetSVCs);

                rcFlagsDetach.setCopyType(copyType);
                Log.trace(this, METHOD, " issuing volume level detach  ");

                hwResult = this.hwRemoteCopyCmd(rcFlagsDetach,sourceSVCs,targetSVCs, "Detach");

                Log.trace(this, METHOD, "issued volume level detach hwResult: "+hwResult);
            } catch(HWException hwe) {
                // Returning here skips the "Target Available" update and leaves driverStatus
                // unchanged.
                this.saveExceptionResults(resultPack, hwe);
                Log.exit(this, METHOD,"Failed the detach of the pair level");
                return resultPack.cmdExit(false);
            }
            if(hwResult.isSuccessful()){
                // On success this resets every pair not in the group, including those the state
                // filter above skipped.
                for(PairExtended pEx : pairsNotInCG) {
                    pEx.setNewState("Defined");
                    pEx.setNewPendingState("");
                    pEx.setNewIsNew(true);
                    pEx.setNewTimestamp("");
                    pEx.setNewIsConsistent(false);
                    pEx.setNewIsShadowing(false);
                    pEx.setNewIsInHWConsistencyGroup(false);
                    pEx.setNewMsgID("IWNR2013I", cmdDate);

                    resultPack.setMessage(pEx, "IWNR2013I"); // Detach Successful
                }
                this.updatePairsInDB(pairsNotInCG);
            }else if (hwResult.getTheResults() != null) {
                resultPack = resultPair(sourceIDMapToPairLocal, hwResult, resultPack, 2);
            }
        }

        //whether or not pairs needed to be detached,
        //set these relevant values
        Repository.pair.updatePairInState(
                this.sessionName,
                this.driverName,
                "Target Available",
                "Defined",
                false,
                "",
                false,
                false,
                false,
                new CmdResult("IWNR2024I", new String[0]),
                sequenceName);

        //make sure the driver state is set back to 0
        this.driverStatus = 0;

        Log.exit(this, METHOD);
        return resultPack.cmdExit(false);
    }

    @Override
    public CmdResult[] freeze(CmdFlags flags, String timestamp) throws ControlException {
        Log.entry(this, "freeze");
        return this.freezeStop(flags, true, timestamp);
    }

    public CmdResult[] freezeStop(CmdFlags flags, boolean freezing, String timestamp)
    throws ControlException {
        String METHOD = "freezeStop";
        Log.entry(this, "freezeStop(CmdFlags,boolean,timestamp)", "freezing="+freezing);

        Date cmdDate = RMUtil.parseFormattedDate(timestamp);
        //Step 1. stops a consistency group, changing the status of all of the pairs it contains
        //Step 2. stops/fractures the pairs that are not in a group

        Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

        ResultPackage resultPack = new ResultPackage(pairs, cmdDate);

        CommandResult hwResult = null;

        int copyType = this.getCopyType(flags);

        String systemName = this.sourceSystemName;
        String cmdTimestamp = null;
        // A timestamp in the flags wins over the current time. It is only stored on pairs when the
        // group is found consistent.
        if(flags != null && flags.getTimestamp()!= null) {
            cmdTimestamp = flags.getTimestamp();
        } else {
            //get the current timestamp
            cmdTimestamp = RMUtil.getFormattedDate();
        }

        SVCRemoteCopyConsistencyGroup sGroup =  this.getConsistencyGroup();
        Log.trace(this, METHOD, " sGroup = "+sGroup);
        // Without a group, nothing is fractured, not even pairs outside a group, and a single
        // IWNR2112E result is returned.
        if (sGroup == null) {
        	Log.exit(this, METHOD, "The consistency group is not defined - aborting");
            return new CmdResult[] { new CmdResult("IWNR2112E", new String[0]) };
        }

        RemoteCopyCGFlags rcCGFlagsFracture = new RemoteCopyCGFlags(3);

        try {
            hwResult = this.hwRemoteCopyGroupCmd(rcCGFlagsFracture, sGroup, null, "Fracture");
        }
        catch(HWException hwe){
            return saveExceptionResults(resultPack, hwe);
        }

        // Any non-zero result type stops here, before any pair is written to the DB.
        if(hwResult.getResultType() != CmdResult.INFO){
            return handleBadReturnCode(resultPack, hwResult);
        }

        //query the consistency group to determine its state after the fracture
        int nativeGroupState = -2;

        try{
            QueryConsistencyGroupResult qResult = null;
            RemoteCopyCGFlags queryFlags = new RemoteCopyCGFlags(-2, new int[]{507});

            qResult = this.hwQueryGroup(queryFlags, sGroup);

            if(qResult.getResultType()==CmdResult.INFO){
                SVCRemoteCopyConsistencyGroup queryGroup = (SVCRemoteCopyConsistencyGroup)qResult.getTheConsistencyGroup();
                nativeGroupState = queryGroup.getNativeState();
                Log.trace(this, METHOD, " queried cg state = "+nativeGroupState);
	    } else {
	        Log.trace(this, METHOD, " Failed to query the consistency group - will not mark pairs as consistent?");
	    }
        } catch (Exception e) {
            Log.trace(this, "freezeStop ", "error in new code to query current cg state");
        }

        boolean isCGConsistent = this.isNativeStateConsistent(nativeGroupState);

        Log.trace(this, METHOD, "state is "+(isCGConsistent? "consistent" :"inconsistent"));


        Log.trace(this, METHOD, " updating all pairs in cg");

        boolean pairConsistent = false;
        boolean pairIsNew = true;
        String pairTimestamp = "";
        CmdResult pairResult = null;
	// A consistent group marks pairs as not new and stamps them with the command timestamp.
	// Otherwise they stay new with an empty timestamp.
	if(isCGConsistent) {
            pairConsistent = true;
            pairIsNew = false;
            pairTimestamp = cmdTimestamp;
        }
        if (freezing == true) {
            pairResult = new CmdResult("IWNR2010I",new String[0],cmdDate);
        } else {
            pairResult = new CmdResult("IWNR2025I",new String[0],cmdDate);
        }
        // The DB is updated before the pairs outside the group are fractured. A later failure
        // there does not undo this update.
        Repository.pair.updatePairInfoByDriver(sessionName, driverName, "Suspended", pairIsNew, pairTimestamp, pairConsistent, false, true, pairResult, sequenceName);

        //because the cg fracture maybe haven't finished and we have updated all the current pairs, set pending state to empty string
        Repository.pair.updatePairPendStateByDriverPairNotDefined(sessionName, driverName,"", sequenceName);

        HashMap<String, PairLocal> sourceIDMapToPairLocal = new HashMap<String, PairLocal>();
        ArrayList<SVCVolumeIdentification> sourceList = new ArrayList<SVCVolumeIdentification>();
        ArrayList<SVCVolumeIdentification> targetList = new ArrayList<SVCVolumeIdentification>();

        Collection<PairLocal> pairsToStop = new Vector<PairLocal>();
        // Pairs are re-read after the bulk update above, so only pairs outside the group are seen
        // here. Defined and Suspended are skipped whatever their case.
        for(PairLocal pair : Repository.pair.findPairsByDriverNotInCG(driverName, sessionName, sequenceName)) {

            if(pair.getState().equalsIgnoreCase("Defined") || pair.getState().equalsIgnoreCase("Suspended")) {
                //only those pairs which are "running" will be added

                continue;
            }

            try{
                sourceIDMapToPairLocal.put(pair.getSourceID(), pair);

                //get from the PairLocal the SVCVolumeIdentification
                SVCVolumeIdentification sourceSVC = new SVCVolumeIdentification(pair.getSourceID());
                SVCVolumeIdentification targetSVC = new SVCVolumeIdentification(pair.getTargetID());
                sourceList.add(sourceSVC);
                targetList.add(targetSVC);

            } catch(VolumeBuildException vbe) {
                //need to set the pair to failed since we didn't add it to the sources/targets list for hwRemoteCopyCmd
                //to handle the result package
                resultPack.setMessage(pair, "IWNR2999E");
            }
            Log.trace(this, METHOD, " have pairs that are not in group  sourceID "+pair.getSourceID());
            pairsToStop.add(pair);
        }

        // No running pairs outside the group means no hardware command is sent.
        if(pairsToStop.isEmpty()){
            return resultPack.cmdExit(false);
        }

        RemoteCopyFlags rcFlagsFracture = new RemoteCopyFlags(3, copyType);

	try {
            SVCVolumeIdentification[] sourceSVCs = new SVCVolumeIdentification[sourceList.size()];
            sourceSVCs = sourceList.toArray(sourceSVCs);

            SVCVolumeIdentification[] targetSVCs = new SVCVolumeIdentification[targetList.size()];
            targetSVCs = targetList.toArray(targetSVCs);

            hwResult = this.hwRemoteCopyCmd(rcFlagsFracture,sourceSVCs,targetSVCs, "Fracture");

            Log.trace(this, METHOD, "issued fracture hwResult: " + hwResult.toString());
            // If no per-volume results come back, the default messages from the result package
            // stand even when the command failed.
            if (hwResult.getTheResults() != null) {
                resultPack = resultPair(sourceIDMapToPairLocal, hwResult, resultPack, 3);
            }
	} catch(HWException hwe){
            return saveExceptionResults(resultPack, hwe);
        }
        return resultPack.cmdExit(false);
    }

    /**
     * Any value not listed, including the -2 initial value in freezeStop, counts as not
     * consistent. State 3 is both consistent and disconnected.
     */
    protected boolean isNativeStateConsistent(int nativeState){
	// native states treated as consistent
	switch(nativeState) {
            case 2 :
            case 3 :
            case 4 :
            case 9 :
                return true;
            default :
                return false;
        }
    }

    protected boolean isNativeStateDisconnected(int nativeState) {
        // native states treated as disconnected
        switch(nativeState) {
            case 1 :
            case 3 :
            case 6 :
                return true;
            default :
                return false;
        }
    }

    @Override
    public CmdResult[] thaw(CmdFlags flags, String timestamp) throws ControlException {
        Log.entry(this, "thaw(CmdFlags,timestamp)");

        //nothing to do for Metro Mirror
        Log.exit(this, "thaw");
        // Returns an empty array and sends no hardware command.
        return new CmdResult[0];
    }

    public CmdResult[] failover(CmdFlags flags, String timestamp)
    throws ControlException {
        return this.recover(flags, timestamp);
    }

    protected Collection<PairLocal> getPairsInDriver() {
        return Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
    }



  /**
   * Recovers the pairs of the session. The consistency group, unless it is already target available, gets a stop with
   * enable access. If the hardware reports that the group is not in a correct state for recovery, the pairs are detached
   * and the consistency group is deleted. Pairs outside the consistency group are recovered separately.
   * 
   * @see com.ibm.csm.server.session.driver.iface.MMInterface#recover(com.ibm.csm.common.policy.flags.CmdFlags, java.lang.String)
   */
  @Override
  public CmdResult[] recover(CmdFlags flags, String timestamp) throws ControlException
  {
    String METHOD = "recover";
    Log.entry(this, METHOD, flags, timestamp);

    Date cmdDate = RMUtil.parseFormattedDate(timestamp);

    Collection<PairLocal> pairs = getPairsInDriver();

    // The group state is taken from the stored pairs before any command runs. It decides whether
    // the stop is skipped because the group is already Target Available.
    String currentCGState = PairCollections.getStateOfPairsInCG(pairs);

    Collection<PairExtended> pExs = PairCollections.toPairExtendedCollection(pairs);
    // get pairs by CG and outside CG
    Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pExs);
    Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pExs);

    ResultPackage resultPack = new ResultPackage(pairs, cmdDate);

    CommandResult hwResult = null;
    SVCRemoteCopyConsistencyGroup sGroup = getConsistencyGroup();

    boolean direction = getSequenceDirection();

    Log.trace(this, METHOD, "sequenceDirection: " + direction);

    boolean issueToSecondary = issueToSecondary();

    // issue the stop w/ enable secondary access if there is a consistency group that is not yet target available
    if ((sGroup != null) && !"Target Available".equals(currentCGState))
    {
      Log.trace(this, METHOD, "Issuing stop w/ enable secondary access");

      RemoteCopyCGFlags stopFlags = new RemoteCopyCGFlags(3);
      stopFlags.addOption(505);
      if (issueToSecondary)
        stopFlags.addOption(507);

      try
      {
        hwResult = hwRemoteCopyGroupCmd(stopFlags, sGroup, null, "Fracture all Pairs with ACCESS_SECONDARY");

        Log.debug(this, METHOD, "hwResult: " + hwResult);
      }
      catch (HWException hwe)
      {
        Log.exception(this, METHOD, hwe);
        // An exception on the group stop returns at once. Pairs outside the group are then not
        // recovered in this call.
        return saveExceptionResults(resultPack, hwe);
      }
      if (hwResult.isSuccessful())
      {
        for (PairExtended pEx : pairsInCG)
        {
          // Pairs already Target Available keep their recorded state and message. Only the others
          // get the post-recover values.
          if ("Target Available".equals(pEx.getState()))
            continue;

          pEx.setNewState("Target Available");
          pEx.setNewPendingState("");
          pEx.setNewIsConsistent(true);
          pEx.setNewMsgID("IWNR2026I", cmdDate);
          pEx.setNewIsShadowing(false);
          // After recover the recorded direction is the opposite of the sequence direction.
          pEx.setNewDirection(!direction);
        }
      }
      else if (isNotInCorrectStateForRecover(hwResult))
      {
        Log.warning(this, METHOD, "Consistency group is not yet consistent, deleting.");
        deleteInconsistentCGForRecover(resultPack, pairsInCG);
      }
      else if (OBJECT_DOESNT_EXIST.equals(hwResult.getMsgKey()))
      {
        for (PairExtended pEx : pairsInCG)
        {
          if ("Target Available".equals(pEx.getState()))
            continue;

          pEx.setNewState("Target Available");
          pEx.setNewPendingState("Tgt_Defined");
          pEx.setNewIsConsistent(false);
          pEx.setNewMsgID("IWNR2072E", cmdDate);
          pEx.setNewIsShadowing(false);
          pEx.setNewDirection(!direction);

          resultPack.setMessage(pEx, "IWNR2072E");

        }
      }
      else
      // some other failure, set the error message
      {
        resultPack.setHardwareErrorMessageOnPairs(pairsInCG, hwResult.getMsgKey());
      }

      // This persists whatever new values the branch above set. deleteInconsistentCGForRecover
      // relies on this call rather than saving the pairs itself.
      updatePairsInDB(pairsInCG);
    }

    // issue the command for pairs not in consistency group
    if (!pairsNotInCG.isEmpty())
    {
      // This runs whether or not the group stop succeeded, unless that stop threw an exception.
      recoverPairsOutsideCG(resultPack, pairsNotInCG);
    }

    Log.exit(this, METHOD);

    return resultPack.cmdExit(false);
  }

  /**
   * Helper method for delete of the consistency group for recover.
   * 
   * @param resultPack
   *          the current results for all pairs being recovered
   * @param pairsInCG
   *          the pairs that are in a consistency group being recovered
   */
  protected void deleteInconsistentCGForRecover(ResultPackage resultPack, Collection<PairExtended> pairsInCG)
  {
    String METHOD = "deleteInconsistentCGForRecover";
    CommandResult hwResult = null;

    boolean direction = getSequenceDirection();
    boolean issueToSecondary = issueToSecondary();

    SVCRemoteCopyConsistencyGroup cg = getConsistencyGroup();

    RemoteCopyCGFlags detachCGFlags = new RemoteCopyCGFlags(2);
    detachCGFlags.addOption(508);

    if (issueToSecondary)
    {
      Log.trace(this, METHOD, "issue the recover to the secondary site");
      detachCGFlags.addOption(507);
    }

    try
    {
      hwResult = hwRemoteCopyGroupCmd(detachCGFlags, cg, null, "Detach all Pairs");
      Log.trace(this, METHOD, "hwResult: " + hwResult);
    }
    catch (HWException hwe)
    {
      Log.exception(this, METHOD, hwe);
      resultPack.setHardwareErrorMessageOnPairs(pairsInCG, hwe.msgID);
      // On an exception the pairs keep their old state and the group is not deleted.
      return;
    }
    if (!hwResult.isSuccessful())
    {
      Log.exit(this, METHOD, "Attempt to delete all pairs after inconsistent recover failed");

      resultPack.setHardwareErrorMessageOnPairs(pairsInCG, hwResult.getMsgKey());
      return;
    }
    // The pair states are set as soon as the detach succeeds. A later failure to delete the group
    // only adds an extra message and does not undo them.
    for (PairExtended pEx : pairsInCG)
    {
      pEx.setNewState("Target Available");
      pEx.setNewPendingState("Tgt_Defined");
      pEx.setNewMsgID("IWNR2035E", resultPack.getCmdDate());
      pEx.setNewIsConsistent(false);
      pEx.setNewIsShadowing(false);
      pEx.setNewDirection(!direction);
    }

    // Now delete the consistency group
    Log.debug(this, METHOD, "Deleting the consistency group after inconsistent recover");

    hwResult = hwDeleteConsistencyGroup();

    if (!hwResult.isSuccessful())
    {
      Log.debug(this, METHOD, "Failed to delete the consistency group");

      // The group delete is reported through the result package rather than on each pair, since
      // the pairs are already detached.
      resultPack.setAdditionalMsg(hwResult);
    }

    Log.exit(this, METHOD);
  }

  /**
   * Helper method to issue a recover commands to pairs outside a consistency group.
   * 
   * @param resultPack
   *          the current results for all pairs being recovered
   * @param pairs
   *          the pairs that are not in a consistency group
   */
  protected void recoverPairsOutsideCG(ResultPackage resultPack, Collection<PairExtended> pairs)
  {
    String METHOD = "recoverPairsOutsideCG";
    Log.entry(this, METHOD);

    boolean direction = getSequenceDirection();
    boolean issueToSecondary = issueToSecondary();

    // filter out pairs that don't need to recover
    ArrayList<PairExtended> pairsToRecover = new ArrayList<PairExtended>();

    for (PairExtended pEx : pairs)
    {
      // Pairs that are Defined or already Target Available have nothing to stop, so they are left
      // out.
      if (!("Defined".equals(pEx.getState())
          || "Target Available".equals(pEx.getState())))
      {
        pairsToRecover.add(pEx);
      }
    }
    // Issue a stop w/ enable access to all the pairs that need to recover
    if (!pairsToRecover.isEmpty())
    {
      // The flags and option used here and for the group stop are the same. Option 507 is added in
      // every command of this class when issuing to the secondary site.
      RemoteCopyFlags flags = new RemoteCopyFlags(3, getCopyType(),
          new int[] { 505 });

      if (issueToSecondary)
      {
        flags.addOption(507);
      }
      CommandResult result = null;
      try
      {
        result = hwRemoteCopyCmd(flags, pairsToRecover, "Fracture w/ Enable Access to Pairs outisde CG");
        Log.debug(this, METHOD, String.valueOf(result));
      }
      catch (HWException hwe)
      {
        Log.exception(this, METHOD, hwe);
        resultPack.setHardwareErrorMessageOnPairs(pairsToRecover, hwe.msgID);
        return;
      }
      catch (VolumeBuildException vbe)
      {
        Log.exception(this, METHOD, vbe);
        resultPack.setMessages(pairsToRecover, "IWNR2999E");
        return;
      }

      if (result.isSuccessful())
      {
        for (PairExtended pEx : pairsToRecover)
        {
          pEx.setNewState("Target Available");
          pEx.setNewPendingState("");
          // Unlike pairs in a group, pairs recovered alone are recorded as not consistent and not
          // in a hardware consistency group.
          pEx.setNewIsConsistent(false);
          pEx.setNewIsInHWConsistencyGroup(false);
          pEx.setNewDirection(!direction);
          pEx.setNewIsShadowing(false);
          pEx.setNewMsgID("IWNR2026I", resultPack.getCmdDate());
        }

        updatePairsInDB(pairsToRecover);
      }
      // per-pair results returned
      else if ((result.getTheResults() != null) && (result.getTheResults().length != 0))
      {
        Collection<PairExtended> pairsToDelete = new ArrayList<PairExtended>();

        HashMap<String, PairLocal> sourceIDMapToPairLocal = new HashMap<String, PairLocal>();

        for (int i = 0; i < result.getTheResults().length; i++)
        {
          CommandResult pairResult = result.getTheResults()[i];
          // The i-th per-pair result is taken to belong to the i-th entry of pairsToRecover, so
          // the hardware must return results in the order the pairs were sent. It must also return
          // no more results than there are pairs sent.
          PairExtended pair = pairsToRecover.get(i);

          if (isNotInCorrectStateForRecover(pairResult))
          {
            Log.debug(this, METHOD, "Pair " + pair.getSourceID() + (direction ? "->" : "<-") + pair.getTargetID()
                + " is not in correct state for recovery. Deleting.");
            pairsToDelete.add(pair);
            // Keyed by source ID so that resultPair can match detach results by their storage
            // identifier string. A pair is entered here only when it is also queued for deletion.
            sourceIDMapToPairLocal.put(pair.getSourceID(), pair);
          }
          else if (!pairResult.isSuccessful())
          {
            resultPack.setHardwareErrorMessageOnPair(pair, pairResult.getMsgKey());
          }
        }
        if (!pairsToDelete.isEmpty())
        {
          RemoteCopyFlags rcFlagsDetach = new RemoteCopyFlags(2);
          if (issueToSecondary)
          {
            rcFlagsDetach.addOption(507);
          }
          try
          {
            Log.debug(this, METHOD, "Deleting pairs");
            // This overload also takes isMasterAtTarget(), unlike the stop issued above.
            result = hwRemoteCopyCmd(rcFlagsDetach, pairsToDelete, isMasterAtTarget(), "Detach Pairs");

            Log.debug(this, METHOD, String.valueOf(result));
          }
          catch (HWException hwe)
          {
            Log.exception(this, METHOD, hwe);
            resultPack.setHardwareErrorMessageOnPairs(pairsToDelete, hwe.msgID);
            return;
          }
          catch (VolumeBuildException vbe)
          {
            Log.exception(this, METHOD, vbe);
            resultPack.setHardwareErrorMessageOnPairs(pairsToDelete, "IWNR2999E");
            return;
          }

          if (result.isSuccessful())
          {
            for (PairExtended pEx : pairsToDelete)
            {
              pEx.setNewState("Target Available");
              pEx.setNewPendingState("Tgt_Defined");
              pEx.setNewIsConsistent(false);
              pEx.setNewIsInHWConsistencyGroup(false);
              pEx.setNewDirection(!direction);
              pEx.setNewIsShadowing(false);
              pEx.setNewMsgID("IWNR2035E", resultPack.getCmdDate());
            }
            updatePairsInDB(pairsToDelete);
          }
          else if (result.getTheResults() != null)
          {
            // The type 2 passed here matches the detach command just issued. resultPair then
            // writes Defined and IWNR2013I straight to the repository, so these pairs do not go
            // through updatePairsInDB.
            resultPair(sourceIDMapToPairLocal, result, resultPack, 2);
          }
          else
          {
            resultPack.setHardwareErrorMessageOnPairs(pairsToDelete, result.getMsgKey());
          }
        }
        else
        {
          Log.debug(this, METHOD, "No pairs to delete");
        }
      }
      else
      // some other failure
      {
        resultPack.setHardwareErrorMessageOnPairs(pairsToRecover, result.getMsgKey());
      }
    }
    Log.exit(this, METHOD);
  }

  /**
   * Determines if the current error should be ignored during recover
   * 
   * @param result
   *          the current command result
   * @return if the result should be ignored since the pair state/cg state is not sufficient due to a recovery yet.
   */
  protected boolean isNotInCorrectStateForRecover(CommandResult result)
  {
    return PAIR_NOT_IN_CORRECT_STATE.equals(result.getMsgKey())
        || CONSISTENCY_GROUP_NOT_IN_CORRECT_STATE.equals(result.getMsgKey());
  }

  /**
   * Determines if the recover should be issued to the 'secondary' site, either because of the sequence direction or
   * because the master is at the target site.
   * 
   * @return true if issuing the recover to the secondary site
   */
  protected boolean issueToSecondary()
  {
    // This is true if either condition holds. All three recover commands then carry option 507.
    return getSequenceDirection() || isMasterAtTarget();
  }

  ////////////////// HELPER METHODS /////////////////

  /**
   * Clears the pending states and sets the exception's message on all pairs.
   * 
   * @param resultPack
   * @param hwe
   * 
   * @return an array of CmdResult objects
   */
  public CmdResult[] saveExceptionResults(ResultPackage resultPack, HWException hwe)
  {
    // there was a failure so clear the pending states
    resultPack.clearAllPendingState();
    resultPack.setAllMsgs(hwe.msgID);

    Log.exception(this, "saveExceptionResults", hwe);

    return resultPack.cmdExit(false);
  }

  /**
   * Clears the pending states and sets an error message with the hardware return code or message key on all pairs.
   * 
   * @param resultPack
   * @param hwResult
   * 
   * @return an array of CmdResult objects
   */
  public CmdResult[] handleBadReturnCode(ResultPackage resultPack, CommandResult hwResult)
  {
    // there was a failure so clear the pending states
    resultPack.clearAllPendingState();

    // A positive return code is shown in hex, for example 255 becomes "ff". Otherwise the message
    // key is shown.
    if (hwResult.getCommandReturnCode() > 0)
    {
      resultPack.setAllMsgs("IWNR2108E", new String[] { Integer.toHexString(hwResult.getCommandReturnCode()),
          sequenceName });
    }
    else
    {
      resultPack.setAllMsgs("IWNR2108E", new String[] { hwResult.getMsgKey(), sequenceName });
    }

    Log.trace(this, "handleBadReturnCode", "hwResult: " + hwResult.toString());

    return resultPack.cmdExit(false);
  }

  /**
   * Clears the pending states and sets an error message with the query's message key on all pairs.
   * 
   * @param resultPack
   * @param qResult
   * 
   * @return an array of CmdResult objects
   */
  public CmdResult[] handleBadQueryCode(ResultPackage resultPack, QueryConsistencyGroupResult qResult)
  {
    // there was a failure so clear the pending states
    resultPack.clearAllPendingState();

    resultPack.setAllMsgs("IWNR2108E", new String[] { qResult.getMsgKey(), sequenceName });

    Log.trace(this, "handleBadQueryCode", "    hwResult: " + qResult.toString());

    return resultPack.cmdExit(false);
  }

  /**
   * Unlike the other handlers, this one leaves pending states untouched. It only attaches the
   * result as an additional message.
   */
  public CmdResult[] handleBadNonPairReturnCode(ResultPackage resultPack, CommandResult hwResult)
  {
    resultPack.setAdditionalMsg(hwResult);

    Log.trace(this, "handleBadNonPairReturnCode", "    hwResult: " + hwResult.toString());

    return resultPack.cmdExit(false);
  }

  /**
   * Fractures a single pair and records the per-pair results.
   */
  private ResultPackage fracturePair(PairLocal pair, String conGroupName, Date cmdDate, int copyType)
  {
    String METHOD = "fracturePair";
    Log.entry(this, METHOD);

    CommandResult hwResult = null;

    Vector<PairLocal> pairs = new Vector<PairLocal>();
    pairs.add(pair);

    ResultPackage resultPack = new ResultPackage(pairs, cmdDate);

    RemoteCopyFlags rcFlagsFracture = new RemoteCopyFlags(3, copyType);
    rcFlagsFracture.setConsistencyGroup(conGroupName);

    HashMap<String, PairLocal> sourceIDMapToPairLocal = new HashMap<String, PairLocal>();

    // Fracture this pair.
    try
    {
      SVCVolumeIdentification[] sourceSVC = { new SVCVolumeIdentification(pair.getSourceID()), };
      SVCVolumeIdentification[] targetSVC = { new SVCVolumeIdentification(pair.getTargetID()), };

      sourceIDMapToPairLocal.put(pair.getSourceID(), pair);

      hwResult = hwRemoteCopyCmd(rcFlagsFracture, sourceSVC, targetSVC, "Fracture");

      Log.trace(this, METHOD, "issued fracture hwResult: " + hwResult.toString());

      // When the hardware gives no per-pair results, the package is returned with no per-pair
      // messages set.
      if (hwResult.getTheResults() != null)
      {
        resultPack = resultPair(sourceIDMapToPairLocal, hwResult, resultPack, 3);
      }

    }
    catch (HWException hwe)
    {
      resultPack.setAllMsgs("IWNR2999E");
      return resultPack;
    }
    catch (VolumeBuildException e)
    {
      resultPack.setAllMsgs("IWNR2999E");

      Log.exception(this, METHOD, e);

      return resultPack;
    }

    Log.exit(this, METHOD);
    return resultPack;
  }

  /**
   * This matches each per-pair result to a pair by the result's storage identifier string, against
   * a map keyed by source ID. commandType selects the repository update. 101 allows ignorable
   * create errors, 3 records Suspended, 2 records Defined and 4 records Preparing. Any other value
   * updates nothing. Results with an unknown or null identifier are logged and skipped.
   */
  private ResultPackage resultPair(HashMap<String, PairLocal> hashPairs, CommandResult hwResult,
      ResultPackage resultPack, int commandType)
  {
    String METHOD = "resultPair";
    Log.entry(this, METHOD);

    int resultLength = hwResult.getTheResults().length;
    Log.trace(this, METHOD, "# of pairs " + resultLength);
    CommandResult theResults[] = hwResult.getTheResults();

    // we should know which pairs the results belongs to.
    for (int i = 0; i < resultLength; i++)
    {
      boolean ignoreError = false;

      if (theResults[i].getStorageIdentifier() != null)
        Log.trace(this, METHOD, "Results for pair: " + theResults[i].getStorageIdentifier().toString());
      if (theResults[i].getMsgKey() != null)
        Log.trace(this, METHOD, "Results for pair: " + theResults[i].getMsgKey());
      if (theResults[i].getInserts() != null)
        Log.trace(this, METHOD, "    inserts: ", theResults[i].getInserts());

      // e.g. this may be an ignorable error. but only for create.
      if (commandType == 101)
      {
        ignoreError = isCreatePairResultSuccessful(theResults[i]);
      }

      if (theResults[i].getStorageIdentifier() != null)
      {
        PairLocal pair = hashPairs.get(theResults[i].getStorageIdentifier().toString());
        if (pair != null)
        {
          // A result type of 0 is treated as success.
          if (ignoreError || theResults[i].getResultType() == CmdResult.INFO)
          {
            if (commandType == 101)
            {
              Repository.pair.updatePairInformation(pair, "Defined", "", false, true);
            }
            else if (commandType == 3)
            {
              Repository.pair.updatePairInformation(pair, "Suspended", "", pair
                  .getIsConsistent(), false);
              resultPack.setMessage(pair, "IWNR2012I");
            }
            else if (commandType == 2)
            {
              Repository.pair.updatePairInformation(pair, "Defined", "", false, false);
              resultPack.setMessage(pair, "IWNR2013I");
            }
            else if ((commandType == 4))
            {
              resultPack.setMessage(pair, "IWNR2023I");

              Repository.pair.updatePairInformation(pair, "Preparing", "", pair.getIsNew(), "", false,
                  true, new CmdResult("IWNR2023I", new String[0]));

              PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
              // The out-of-sync count is set to the whole source size, stamped with the current
              // time.
              pl.addOutOfSyncCount(pl.getSourceSize().getValue(), System.currentTimeMillis());
            }
            else
            {
              Log.trace(this, METHOD, "UNKNOWN command type, didn't update anything!");
            }
          }
          else if (theResults[i].getMsgKey().equals("IWNH1350E"))
          {
            // This key's first insert is used as the reported code, so the result must carry at
            // least one insert.
            resultPack
                .setMessage(pair, "IWNR2108E", new String[] { theResults[i].getInserts()[0], sequenceName });
          }
          else if (theResults[i].getMsgKey().equals("IWNH1351E"))
          {
            resultPack.setMessage(pair, "IWNR2108E", new String[] { theResults[i].getMsgKey(), sequenceName });
          }
          else if (theResults[i].getCommandReturnCode() == 0)
          {
            resultPack.setMessage(pair, "IWNR2108E", new String[] { theResults[i].getMsgKey(), sequenceName });
          }
          else
          {
            // unknown return code, report it in hex
            resultPack.setMessage(pair, "IWNR2108E", new String[] {
                Integer.toHexString(theResults[i].getCommandReturnCode()), sequenceName });
          }
        }
        else
        {
          Log.trace(this, METHOD, "ERROR: HWLayer returned a result for an unknown pair.");
        }
      }
      // hw layer, let's dump the results, and keep going
      else
      {
        Log.trace(this, METHOD, "ERROR: HWLayer returned a null getStorageIdentifier() .");
      }
    }

    Log.exit(this, METHOD);
    return resultPack;
  }


    /**
     * Converts the hardware status code of a pair's consistency group to a
     * driver state for that pair.
     *
     * @param nativeGroupState
     *            The hardware status code of the consistency group the pair
     *            belongs to.
     * @param sGroup
     *            The SVCRemoteCopy consistency group used when the pair is
     *            added to the consistency group.
     */
    public void hwStateToDriverState(PairLocal pair,
                                     int nativeGroupState,
                                     SVCRemoteCopyConsistencyGroup sGroup) {
        final String METHOD = "hwStateToDriveState";


        Log.entry(this, METHOD, "nativeGroupState of the pair with source "
            + pair.getSourceID() + " and target " + pair.getTargetID() + " = "
            + nativeGroupState
            + " sGroup: "
            + sGroup);


        // Captured before the switch, because the branches below may update the pair and the
        // Unknown check at the end compares against the earlier state.
        String originalPairState = pair.getState();
        switch (nativeGroupState) {
            // A missing hardware relationship does not demote a Target Available pair. Any other
            // pair falls back to Defined.
            case -1:
                if ("Target Available".equals(pair.getState())) {
                    Log.trace(this, METHOD,
                        "state of pair is tgt available..."
                            + "relationship may not exist on hw "
                            + "but leave pair state as tgt avail");
                } else {
                    Repository.pair.updatePairInformation(pair,
                        "Defined", true, "", false, false, false);
                }
                break;
            // These codes are handled alike. The pair is either confirmed Target Available after a
            // failover or marked Suspended.
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 7: {
                if (("Target Available".equals(pair.getState()))) {
                    Log.trace(this, METHOD, "Pair is already target available.");
                } else {
                    // Query the relationship at the secondary to find out
                    // whether it has failed over.
                    Log.debug(this, METHOD,
                        "Querying at secondary to determine if it has "
                            + "failed over or not.");

                    PairExtended pEx = new PairExtended(pair);
                    // The query is reversed when the sequence runs backwards or the master sits at
                    // the target, so that it reaches the secondary side.
                    boolean reverseQuery = !getSequenceDirection()
                        || isMasterAtTarget();
                    Hashtable<PairExtended, Relationship> queryResults = hwQueryPairs(
                        Collections.singleton(pEx), reverseQuery);

                    Relationship<?, ?> r = queryResults.get(pEx);
                    // The break leaves the pair unchanged but still reaches the Unknown check
                    // after the switch.
                    if (r == null) {
                        Log.error(this, METHOD,
                            "Found no relationship for the pair. Assuming a "
                                + "hw error occured.");
                        break;
                    }

                    // A continuous relationship whose primary cluster is set leaves the pair
                    // untouched. Only other relationship types reach the Suspended handling below.
                    if (r instanceof SVCContinuousRelationship) {
                        SVCContinuousRelationship scr = (SVCContinuousRelationship) r;
                        SVCConsistencyGroup.PrimaryCluster cluster = scr.getPrimaryCluster();

                        if (cluster == SVCConsistencyGroup.PrimaryCluster.None) {
                            // No primary cluster at the secondary, so the
                            // target is available
                            pEx.setNewIsShadowing(false);
                            pEx.setNewState("Target Available");
                            pEx.setNewPendingState("");
                            pEx.setNewPendingReasonCode(0);
                            pEx.setNewIsNew(false);
                            pEx.setNewMsgID("IWNR2746E", new Date());

                            updatePairInDB(pEx);
                        }
                    } else if ("Suspended".equals(pEx.getState())
                        || "Defined".equals(pEx.getState())) {
                        Log.debug(this, METHOD, "Duplicate event.");
                    } else {
                        // The message depends on whether the native state counts as disconnected.
                        // The consistent flag is derived from the same code.
                        String msgKey = isNativeStateDisconnected(nativeGroupState)
                            ? "IWNR2061E"
                            : "IWNR2062E";
                        boolean consistent = isNativeStateConsistent(nativeGroupState);

                        pEx.setNewState("Suspended");
                        pEx.setNewIsShadowing(false);
                        pEx.setNewIsConsistent(consistent);
                        pEx.setLastResult(new CmdResult(msgKey, new String[0]));
                        updatePairInDB(pEx);
                    }
                }
                break;
            }
            case 2:
            case 9:
                // A pair already in the hardware group is not touched, whatever its state. Only a
                // pair outside the group is added, as DUPLEX.
                if (pair.getIsInHWConsistencyGroup()) {
                    if ("Prepared".equals(pair.getState())) {
                        Log.trace(this, METHOD,
                            "state already set as Prepared..." + "no action necessary");
                    }
                } else {
                    addPairToCG(pair, "DUPLEX", sGroup);
                }
                break;
            case 5:
                if ("Preparing".equals(pair.getState())) {
                    Log.trace(this, METHOD,
                        "state already set as Preparing...no action necessary");
                } else {
                    // The state is written first. The IWNR2077I result is then stored in a
                    // separate update.
                    Repository.pair.updatePairInformation(
                        pair,
                        "Preparing",
                        "",
                        false,
                        true);

                    CmdResult result = new CmdResult("IWNR2077I", new String[0]);
                    pair.setLastResult(result);
                    Repository.pair.updatePairLastResult(pair);
                }
                break;
            default:
                Log.trace(this, METHOD,
                    " no hardware state for pair, "
                        + "can't change pair state.  NATIVEGROUPSTATE = "
                        + nativeGroupState);
                break;
        }

        // The state comparison comes first, so the last result is only read for a pair that left
        // Unknown. Such a pair must have a last result set. Only the IWNR2110E result is replaced;
        // any other message is left in place.
        if ("Unknown".equals(originalPairState)
            && !pair.getState().equals(originalPairState)
            && pair.getLastResult().getMsgKey().equals("IWNR2110E")) {
            // The pair left the unknown state, so reset its last result
            Log.trace(this, METHOD,
                "Pair was unknown, now it has changed, resetting the last result");

            // The new message is built on a wrapper and copied back to the pair before it is
            // persisted.
            PairExtended pEx = new PairExtended(pair);
            pEx.setNewMsgID("IWNR2071I", new Date());
            CmdResult cr = pEx.getLastResult();
            pair.setLastResult(cr);
            Repository.pair.updatePairLastResult(pair);
        }
    }

    /**
     * Without a primary no external switch can be detected. The auto restart check receives null
     * time and reporting system.
     */
    public StateChangeEvent hwStateToDriverState(int nativeGroupState) {
        return hwStateToDriverState(nativeGroupState, null, null, null);
    }

    /**
     * Converts the hardware status code of the consistency group to a driver
     * state and updates the pairs in the consistency group accordingly.
     *
     * @param nativeGroupState The hardware status code of the consistency group
     *                         as reported by the event.
     * @param serverTime       Date and time of the event, passed on to the
     *                         auto restart check. May be null.
     * @param primary          The current primary cluster, used to detect
     *                         external switches. May be null.
     * @param reportingSystem  The reporting system, passed on to the auto
     *                         restart check. May be null.
     *
     * @return The state change event to fire, or null if none.
     */
    public StateChangeEvent hwStateToDriverState(int nativeGroupState,
                                                 String serverTime,
                                                 SVCConsistencyGroup.PrimaryCluster primary,
                                                 String reportingSystem) {
        final String METHOD = "hwStateToDriverState";

        // Text used only for tracing absent arguments.
        final String NONE = "null";
        String trServerTime = (serverTime == null) ? NONE : serverTime;
        String trPrimary = (primary == null) ? NONE : primary.toString();
        String trReportingSystem = (reportingSystem == null)
            ? NONE
            : reportingSystem;

        Log.entry(this, METHOD, "nativeGroupState = " + nativeGroupState,
            "serverTime = " + trServerTime,
            "primary = " + trPrimary,
            "reportingSystem = " + trReportingSystem);

        // Taken once, so every pair updated by this event carries the same message time.
        final Date cmdDate = new Date();

        StateChangeEvent sce = null;
        StateChangeEvent switchEvent = null;
        String currCGpairState = "Unknown";
        PairLocal currCGPairLocal = null;

        // Only pairs flagged as in the consistency group are loaded. The first pair's state and
        // last result stand for the whole group. With no such pairs, the state stays "Unknown" and
        // currCGPairLocal stays null.
        Collection<PairLocal> pairsInCGCollection = Repository.pair
            .findPairsByDriverByInCG(driverName, sessionName, sequenceName,
                true);
        ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(
            pairsInCGCollection.size());
        for (PairLocal p : pairsInCGCollection) {
            pairs.add(new PairExtended(p));
        }
        boolean errorMsgOnPairs = false;

        // if the pairs are in the CG get the pair state of the first
        if (!pairsInCGCollection.isEmpty()) {
            Iterator<PairLocal> pairsInCG = pairsInCGCollection.iterator();
            PairLocal pair = pairsInCG.next();
            currCGpairState = pair.getState();
            currCGPairLocal = pair;

            // Only the first pair's last result is checked. A failed result there forces the
            // Prepared handling to run again even if the state is already Prepared.
            if (pair.getLastResult() != null
                && !pair.getLastResult().isSuccessful()) {
                errorMsgOnPairs = true;
            }

            Log.trace(this, METHOD, "pairs in cg are currently in state: "
                + currCGpairState);
        }

        // For driverStatus 0 or 1, a Master primary signals a switch to H1H2 when (driverStatus ==
        // 1) equals the sequence direction. For example, status 0 with direction false switches,
        // and so does status 1 with direction true. The opposite combination switches only when
        // the group's pairs are Target Available. Any other driverStatus never produces a switch
        // event here.
        if (primary != null) {
            boolean sequenceDirection = getSequenceDirection();
            switch (primary) {
                case Master:
                    // External switch to H1H2 detection: the reported primary
                    // is the master, but the driver is not in a corresponding
                    // mode.
                    if ((driverStatus == 0
                        && !sequenceDirection)
                        || (driverStatus == 1
                        && sequenceDirection)) {
                        switchEvent = new StateChangeEvent("Switch to H1H2",
                            true);
                    } else if ("Target Available".equals(currCGpairState)
                        && ((driverStatus == 0
                        && sequenceDirection) || (driverStatus
                        == 1 && !sequenceDirection))) {
                        // pairs are target available while the reported
                        // primary is the master
                        switchEvent = new StateChangeEvent("Switch to H1H2",
                            true);
                    }
                    if (switchEvent != null) {
                        Log.trace(this, METHOD, "External switch to H1H2 detected:"
                            + " pairstate = " + currCGpairState.toString()
                            + ", Primary is Master, Sequence direction is "
                            + String.valueOf(sequenceDirection));

                        RMCmdResult cmdResult = new RMCmdResult(
                            "IWNR2761I", new String[]{ sessionName });
                        cmdResult.setSession(sessionName);
                        Log.message(this, METHOD, cmdResult);
                    }
                    break;
                // This mirrors the Master case. An Auxiliary primary signals a switch to H2H1 when
                // (driverStatus == 1) differs from the sequence direction, or, on the opposite
                // combination, when the pairs are Target Available.
                case Auxiliary:
                    // External switch to H2H1 detection: the reported
                    // primary is the auxiliary, but the driver is not in a
                    // corresponding mode.
                    if ((driverStatus == 0
                        && sequenceDirection)
                        || (driverStatus == 1
                        && !sequenceDirection)) {
                        switchEvent = new StateChangeEvent("Switch to H2H1",
                            true);
                    } else if ("Target Available".equals(currCGpairState)
                        && ((driverStatus == 0
                        && !sequenceDirection) || (driverStatus
                        == 1 && sequenceDirection))) {
                        // pairs are target available while the reported
                        // primary is the auxiliary
                        switchEvent = new StateChangeEvent("Switch to H2H1",
                            true);
                    }
                    if (switchEvent != null) {
                        Log.trace(this, METHOD, "External switch to H2H1 detected:"
                            + " pairstate = " + currCGpairState.toString()
                            + ", Primary is Aux, Sequece direction is "
                            + String.valueOf(sequenceDirection));

                        RMCmdResult cmdResult = new RMCmdResult(
                            "IWNR2761I", new String[]{ sessionName });
                        cmdResult.setSession(sessionName);
                        Log.message(this, METHOD, cmdResult);
                    }
                    break;
                default:
                    break;
            }
        }

        switch (nativeGroupState) {
            case -1:
                // The consistency group is unknown to the hardware; unless the
                // pairs are target available, mark them as no longer in the cg.
                Log.trace(this, METHOD, "state is None");
                // Target Available pairs keep their group membership, because the relationship may
                // be absent on the hardware after a failover. Otherwise all pairs leave the group
                // and the cached group is cleared.
                if (!"Target Available".equals(currCGpairState)) {
                    Repository.pair.updateAllPairsInCGByDriver(sessionName,
                        driverName, sequenceName, false);
                    updateConsistencyGroup(null);
                }
                break;
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 7: {
                Log.trace(this, METHOD, "state is Idling");

                if ("Target Available".equals(currCGpairState)) {
                    Log.trace(this, METHOD, "duplicate event");
                    break;
                }

                // ignore the event if addPairToCG just added a change volume
                // pair
                if (isChangeVolume() && currCGPairLocal != null
                    && currCGPairLocal.getLastResult() != null
                    && currCGPairLocal
                    .getLastResult().getMsgKey().equals("IWNR2075I")) {
                    Log.trace(this, METHOD,
                        "addPairToCG added change volume pair, " +
                        "ignore cg state change event");
                    break;
                }

                // get the current state from the hardware
                RemoteCopyCGFlags flags = new RemoteCopyCGFlags(
                    -2);
                // The group is queried at the secondary only when issueToSecondary() holds.
                if (issueToSecondary()) {
                    flags.addOption(507);
                }
                SVCRemoteCopyConsistencyGroup cg = getConsistencyGroup();
                try {
                    QueryConsistencyGroupResult queryResult = hwQueryGroup(flags,
                        cg);
                    if (queryResult.isSuccessful()) {
                        SVCRemoteCopyConsistencyGroup auxGroup = (SVCRemoteCopyConsistencyGroup) queryResult
                            .getTheConsistencyGroup();
                        Log.debug(this, METHOD, "Found the primary is: "
                            + auxGroup.getPrimary());

                        boolean updatedPairs = false;
                        // With no primary cluster the secondary has taken over, so every in-group
                        // pair becomes Target Available, as in the per-pair handling.
                        if (auxGroup.getPrimary()
                            == SVCConsistencyGroup.PrimaryCluster.None) {
                            Log.info(this, METHOD,
                                "Found the primary cluster is not defined, "
                                    + "setting to target available");
                            for (PairExtended pEx : pairs) {
                                pEx.setNewIsShadowing(false);
                                pEx.setNewState("Target Available");
                                pEx.setNewPendingState("");
                                pEx.setNewPendingReasonCode(0);
                                pEx.setNewIsNew(false);
                                pEx.setNewMsgID("IWNR2746E", cmdDate);
                                updatedPairs = true;
                            }
                        } else {
                            // The first pair's state decides the duplicate check for the whole
                            // group.
                            if ("Suspended".equals(currCGpairState)
                                || "Defined"
                                .equals(currCGpairState)) {
                                Log.debug(this, METHOD, "Duplicate event.");
                            } else {
                                String msgKey = isNativeStateDisconnected(nativeGroupState)
                                    ? "IWNR2061E"
                                    : "IWNR2062E";
                                boolean consistent = isNativeStateConsistent(nativeGroupState);

                                for (PairExtended pEx : pairs) {
                                    pEx.setNewState("Suspended");
                                    pEx.setNewPendingState("");
                                    pEx.setNewIsShadowing(false);
                                    pEx.setNewIsConsistent(consistent);
                                    pEx.setLastResult(new CmdResult(msgKey, new String[0]));
                                    updatedPairs = true;
                                }

                                // The server configuration setting for auto
                                // restart of the session, if present,
                                // overrides the session's own option.
                                boolean autoRestartOption = isAutoRestartOptionSet();
                                // The per-session server setting is looked up under the base key
                                // followed by the session name. The session's own option is the
                                // default when that setting is absent.
                                boolean autoRestart = CSMConfiguration.get(
                                    CSMConfiguration.SVC_AUTO_RESTART_CONSISTGRP
                                        + sessionName,
                                    autoRestartOption);

                                if (autoRestart != autoRestartOption) {
                                    Log.trace(this, METHOD,
                                        "svc.auto.restart.consistgrp is set to " +
                                            String.valueOf(autoRestart) +
                                            " in rmserver.properties and has overridden " +
                                            "the enable auto restart option for session " +
                                            sessionName + ", which had previously been set to " +
                                            String.valueOf(autoRestartOption) + ".");
                                }

                                // The auto restart event is only returned when no external switch
                                // was detected.
                                if (autoRestart) {
                                    sce = checkForAutoRestart(serverTime,
                                        reportingSystem, cg.getConsistencyGroupName());
                                }
                            }
                        }

                        // updatedPairs is only true when at least one pair was changed, so an
                        // empty group skips the database write.
                        if (updatedPairs) {
                            updatePairsInDB(pairs);
                        }

                    } else {
                        Log.error(this, METHOD,
                            "Unable to query secondary for consistency group" +
                                " status.");
                        // Returning here skips the exit log and drops any switch event detected
                        // above.
                        return null;
                    }
                } catch (HWException hwe) {
                    // A hardware failure leaves every pair unchanged, but a switch event detected
                    // above is still returned.
                    Log.exception(this, METHOD, hwe);
                    break;
                }
                break;
            }
            case 2:
            case 9: {
                Log.trace(this, METHOD, "state is PREPARED");

                // A Prepared group whose first pair carries a failed result is rewritten. That
                // replaces the failed result with IWNR2076I.
                if (currCGpairState.equals("Prepared")
                    && !errorMsgOnPairs) {
                    Log.trace(this, METHOD, "this is a duplicate Prepared event");
                } else {
                    // update all pairs of the driver, leaving the reason
                    // code null
                    Repository.pair.updatePairInfoByDriver(sessionName,
                        driverName,
                        "Prepared",
                        false,
                        null,
                        true,
                        true,
                        true,
                        new CmdResult("IWNR2076I", new String[0]),
                        sequenceName);

                    // now we'll clear those pairs with pending state
                    Repository.pair.updatePairPendStateByDriverPairNotDefined(
                        sessionName, driverName, "", sequenceName);

                    // all pairs are in the cg, so all of them are prepared
                    if (Repository.pair.findNumPairsInDriverNotInCG(sessionName,
                        driverName, sequenceName) == 0) {
                        // The all-prepared event fires only when no pair of this driver is outside
                        // the consistency group.
                        sce = new StateChangeEvent(
                            "ALL H1-H2Prepared");
                    }

                    Collection<PairLocal> allPairsInCG = Repository.pair.findPairsByDriverByInCG(
                        driverName, sessionName,
                        sequenceName, true);
                    // One timestamp is used for every pair, so all out-of-sync counts are reset to
                    // zero at the same instant.
                    long tstamp = System.currentTimeMillis();
                    for (PairLocal pl : allPairsInCG) {
                        pl.addOutOfSyncCount(0L, tstamp);
                    }
                }
                break;
            }
            case 5:
                Log.trace(this, METHOD, "state is Preparing");
                if ("Preparing".equals(currCGpairState)) {
                    Log.trace(this, METHOD, "this is a duplicate event");
                } else {
                    // only record the preparing state once,
                    // when no pair is preparing yet
                    if (Repository.pair.findNumPairsInDriverByState(sessionName,
                        driverName, sequenceName, "Preparing",
                        true) == 0) {
                        Collection<PairExtended> pairsInCG = PairCollections
                            .toPairExtendedCollection(pairsInCGCollection);
                        for (PairExtended pEx : pairsInCG) {
                            pEx.setNewState("Preparing");
                            pEx.setNewPendingState("Prepared");
                            pEx.setNewIsNew(true);
                            pEx.setNewTimestamp("");
                            pEx.setNewIsConsistent(false);
                            pEx.setNewIsShadowing(true);
                            pEx.setNewIsInHWConsistencyGroup(true);
                            pEx.setNewMsgID("IWNR2077I", cmdDate);
                        }
                        updatePairsInDB(pairsInCG);
                    }
                }
                break;
            case 8: {
                // mark pairs as no longer in cg for the local server
                Log.trace(this, METHOD, "state is Empty");
                // An empty group means no local pair is in it any more.
                Repository.pair.updateAllPairsInCGByDriver(sessionName,
                    driverName, sequenceName, false);

                // If no pairs are shadowing, the cg can be deleted;
                // otherwise it remains.
                int numShadowing = Repository.pair.findNumPairsInDriverByShadowing(
                    sessionName, driverName, sequenceName, true);
                // The hardware group is deleted only when no pair is shadowing. A shadowing pair
                // outside the group keeps it alive.
                if (numShadowing == 0) {
                    Log.trace(this, METHOD, "There are no pairs shadowing in " +
                        "the session and the cg is empty so delete the " +
                        "cg");
                    CommandResult result = hwDeleteConsistencyGroup();

                    Log.debug(this, METHOD, "hwResult = " + result);

                } else {
                    Log.trace(this, METHOD, "The cg is empty but there are " +
                        "still pairs shadowing that must have been outside " +
                        "the cg...do not delete the cg");
                }
                break;
            }
            default:
                Log.trace(this, METHOD, "Unhandled native state of: " + nativeGroupState);
                break;
        }

        Log.exit(this, METHOD, "nativeGroupState = " + nativeGroupState);

        // An external switch detected above takes precedence
        if (switchEvent != null) {
            return switchEvent;
        } else {
            return sce;
        }
    }

	
	private StateChangeEvent checkForAutoRestart(String suspendTime, String reportingSystem, String cgname)
		throws HWException
    {
    	final String METHOD = "checkForAutoRestart"; 
    	
    	/*
    	 * RM Command result
    	 */
    	RMCmdResult cmdResult = null;
    	
    	// Default value used to adjust query time 
    	final int ADJUST_TIME = -120;
    
    	/*
    	 * Check if reportingSystem is null.  If it is null we don't know which system to query so
    	 * issue an error.
    	 */
		if (reportingSystem == null)
    	{
			// With no reporting system the event log cannot be queried, so the same warning and
			// failed event as a missing filter time are raised.
			cmdResult = new RMCmdResult("IWNR2764W", new String[]{sessionName});
            cmdResult.setSession(sessionName);
            Log.message(this, METHOD, cmdResult);
            getStateMgr().throwSessionAutoRestartFailedEvent();
            Log.trace(this, METHOD, "Auto restart on a suspend was requested however the event log cluster "
            		+ reportingSystem + " could not be queried due to an error obtaining the suspend time.");		
            return null;
    	}
		
		HashMap<String, String[]> filters = new HashMap<String, String[]>();
		
		/*
		 * Get the time adjust value from rmserver.properties.
		 */
		int time = CSMConfiguration.get(CSMConfiguration.SVC_AUTO_RESTART_TIME_ADJUST, ADJUST_TIME);
		
		/* 
    	 * Get the filter time from the suspend time.
         * 
    	 * Query the event log for 1720 or 1920 codes on reportingSystem for 
         * the object. Check if this is a duplicate event before continuing. 
         * A duplicate event would be an event that has previously been processed.
    	 */
    	String filterTime = obtainFilterTime(reportingSystem, suspendTime, time);
        
        // Null here covers a null suspend time, an unexpected format, a failed clock query or a
        // parse error; all of these end in the same warning and failed event.
        if (filterTime == null)
        {
            cmdResult = new RMCmdResult("IWNR2764W", new String[]{sessionName});
            cmdResult.setSession(sessionName);
            Log.message(this, METHOD, cmdResult);
            getStateMgr().throwSessionAutoRestartFailedEvent();
            Log.trace(this, METHOD, "Auto restart on a suspend was requested however the event log cluster "
                + reportingSystem + " could not be queried due to an error obtaining the suspend time.");		
            return null;
        }
                
		//Set the filter to get events past filterTime
    	filters.put(FILTER_KEY_TIMESTAMP, new String[]{FILTER_GT_EQUAL + filterTime});
		
		//Set the filter to get events with a name matching our cgname
		filters.put(FILTER_KEY_OBJECT_NAME, new String[]{FILTER_EQUAL+ cgname});
		
		//Set status to alert
		filters.put(FILTER_KEY_STATUS, new String[]{FILTER_EQUAL + FILTER_VALUE_ALERT});
		
		// query the event log
		Log.trace(this, METHOD, "SVC auto restart is enabled: Querying event log on system " + reportingSystem
							  + " for 1720/1920 error codes received after " + filterTime + " for cg " + cgname);
		SVCEventLogResult queryEventResult = hwQueryEventLog(filters, reportingSystem);
		
		if (queryEventResult.isSuccessful() && queryEventResult.getMsgKey() != "IWNH1453I")
		{
			SVCEventLogEntry[] eventLog = queryEventResult.getEventLog();
			boolean eventFound = false;
			// The scan runs from the end of the array toward the start, and every 1720/1920 branch
			// returns, so only the first matching entry met from the end is ever acted on in one
			// call.
			for (int i = eventLog.length -1;i >= 0;i--)
			{
				SVCEventLogEntry entry = eventLog[i];
				
				switch (entry.getErrorCode())
				{
					case ERROR_CODE_1720:
					case ERROR_CODE_1920:
						eventFound = true;
								
						Log.trace(this, METHOD, "1720/1920 error codes found on " + reportingSystem 
								+ " for cg " + cgname);		
						
						/*
						 * Check if this event has been previously processed.
						 */ 
						if (lastAutoRestartEventProcessed != null && lastAutoRestartEventProcessed.equals(entry.getLastTimestamp()))
						{
							// An equal timestamp means this entry already drove a restart.
							// Returning null here raises no failed event and spends no retry, so a
							// second suspend report for the same log entry is ignored.
							Log.trace(this, METHOD, "Duplicate event: 1720/190 event with timestamp " 
									+ entry.getLastTimestamp() + " has been previously processed. This "
									+ "suspend event is for another error.");				
							// We catch this suspend event but it has been processed already do not 
							// generate a statechange event.  
							return null;
						}
						
						/*
						 * Set the time of this event as the event that has been most recently processed.
						 */
						lastAutoRestartEventProcessed = entry.getLastTimestamp();
						
						// The validator is transient, so it is null on first use and after
						// deserialization. Created once, it keeps retry history across calls on
						// this instance.
						if (autoRestartRetries == null)
							autoRestartRetries = new RetryLimitValidator();
						
						Date now = new Date();
						
						/*
						 *  Check to see if the retry limits should be overriden
						 *  by the rmserver.properties file.
						 */
						int timeLimitOverride = -1;
						int retryLimitOverride = -1;
                        int linkTolerance = -1;
						
						// Each property key is the base key with the session name appended, so
						// sessions are overridden one by one. A -1 passed to updateLimits marks a
						// value as not overridden or, for link tolerance, not obtained.
						if (CSMConfiguration.isSet(CSMConfiguration.SVC_AUTO_RESTART_TIME_LIMIT+sessionName)){
							timeLimitOverride =
                                    CSMConfiguration.get(CSMConfiguration.SVC_AUTO_RESTART_TIME_LIMIT+sessionName, autoRestartRetries.getTimeLimit());
							Log.trace(this, METHOD, "The SVC auto restart retry time limit for session " +
									sessionName + " is being overriden by rmserver.properties. The new time limit " +
                                    "is " + timeLimitOverride + " seconds.");
						}
						if (CSMConfiguration.isSet(CSMConfiguration.SVC_AUTO_RESTART_RETRY_LIMIT+sessionName)){
							retryLimitOverride =
                                    CSMConfiguration.get(CSMConfiguration.SVC_AUTO_RESTART_RETRY_LIMIT+sessionName, autoRestartRetries.getRetryLimit());
							Log.trace(this, METHOD, "The SVC auto restart number of retries for session " +
									sessionName + " is being overriden by rmserver.properties. The new retry limit " +
                                    "is " + retryLimitOverride + ".");
						}

                        // A failed system query leaves link tolerance at -1 rather than stopping
                        // the restart.
                        SVCDetailsResult systemResult = hwQuerySystem(reportingSystem);
                        if (systemResult.isSuccessful())
                            linkTolerance = systemResult.getSvcDetails().getGmLinkTolerance();
                        // Limits are refreshed before isRetryAllowed so property changes and the
                        // current link tolerance count on this check.
                        autoRestartRetries.updateLimits(linkTolerance, retryLimitOverride, timeLimitOverride);

						//Check if we have retry limits left
						if (autoRestartRetries.isRetryAllowed(now))
						{
							// The same instant used for the check is recorded, so the retry window
							// is measured consistently.
							autoRestartRetries.addRetry(now);
							
							/*
							 * Enable the change volumes if they are not currently enabled.
							 */
							if (enableChangeVolumes())
							{
								// A true result means change volumes were switched on by this
								// call, which selects a different message key.
								cmdResult = new RMCmdResult("IWNR2760I", new String[]{sessionName,
                                        Integer.toString(entry.getErrorCode()), Integer.toString(getAutoRestartDelayTime())});
					            cmdResult.setSession(sessionName);
					            Log.message(this, METHOD, cmdResult);							
							}
							else
							{
								
								cmdResult = new RMCmdResult("IWNR2757I", new String[]{sessionName,
                                        Integer.toString(entry.getErrorCode()), Integer.toString(getAutoRestartDelayTime())});
                                cmdResult.setSession(sessionName);
                                Log.message(this, METHOD, cmdResult);
                            }	
							//Set the delay time in the state change event on a auto restart  
							getStateMgr().throwSessionAutoRestartProcessedEvent(getAutoRestartDelayTime());
							// The returned event carries the same delay as the processed event;
							// the delay is 0 when no copy rules or auto restart option exist.
							Log.trace(this, METHOD, "An automatic restart is being initiated for session "
									+ sessionName + "in " + String.valueOf(getAutoRestartDelayTime()) + "seconds: Retries allowed = " 
									+ String.valueOf(autoRestartRetries.getRetryLimit()) + ", Retries remaining = "
									+ String.valueOf(autoRestartRetries.getRemainingRetries()) + ", Allowable time frame = " 
									+ String.valueOf(autoRestartRetries.getTimeLimit()) + " seconds.");		
							// return the stateChangeEvent
                            return new StateChangeEvent("UNEXPECTED Suspend", getAutoRestartDelayTime());
						}
						else
						{
							cmdResult = new RMCmdResult("IWNR2758W", new String[]{sessionName, Integer.toString(entry.getErrorCode())});
            				cmdResult.setSession(sessionName);
            				Log.message(this, METHOD, cmdResult);
            				getStateMgr().throwSessionAutoRestartFailedEvent();
            				Log.trace(this, METHOD, "Auto restart on a suspend was requested but the number of retries ("
            					+ String.valueOf(autoRestartRetries.getRetryLimit()) + ") have been exceeded for the " +
            					String.valueOf(autoRestartRetries.getTimeLimit() / 60) + " minute time period.");		
            				// Returning here means control never reaches the default label below.
            				return null;  		
						}						 
					default:
						break;
				}
			}
			
			// Reached only when no entry had code 1720 or 1920, since every match returns.
			if (!eventFound)
            {
				cmdResult = new RMCmdResult("IWNR2764W", new String[]{sessionName});
				cmdResult.setSession(sessionName);
				Log.message(this, METHOD, cmdResult);
				getStateMgr().throwSessionAutoRestartFailedEvent();
				Log.trace(this, METHOD, "Auto restart on a suspend was requested however 1720 or 1920 " +
								"reason code events for session " + sessionName + "were not found.");		
            }
				
			// Only the restart branch returns an event; every other path ends with null.
			return null;
		}
		else
		{
			cmdResult = new RMCmdResult("IWNR2764W", new String[]{sessionName});
			cmdResult.setSession(sessionName);
			Log.message(this, METHOD, cmdResult);
			getStateMgr().throwSessionAutoRestartFailedEvent();
			Log.trace(this, METHOD, "Auto restart on a suspend was requested however the event log query " +
					"failed or returned no events.");		
			return null;			
		}
    }

    /**
     * Returns true if option set, false otherwise
     * @return the option exists and is enabled
     */
	private boolean isAutoRestartOptionSet()
    {
        CopyRules rules = getStateMgr().getCopyRules();
        if (rules == null)
            return false;

        EnableAutoRestartOption autoRestartOption = (EnableAutoRestartOption)rules.getOptions().get("Enable Auto Restart");
        if(autoRestartOption == null)
            return false;


        if (autoRestartOption.getOptionStatus() == EnableAutoRestartOption.OptionStatus.ENABLED)
            return true;
        
        return false;
    }

    /**
     * Returns the client auto-restart delay time
     * @return the delay time value
     */
    private int getAutoRestartDelayTime()
    {
    	// No delay when copy rules or the auto restart option are absent.
    	int DEFAULT = 0;
    	
    	CopyRules rules = getStateMgr().getCopyRules();
        if (rules == null)
            return DEFAULT;

        EnableAutoRestartOption autoRestartOption = (EnableAutoRestartOption)rules.getOptions().get("Enable Auto Restart");
        if(autoRestartOption == null)
            return DEFAULT;

        return autoRestartOption.getDelayTime();
    }
    
    
    /**
     * Returns true only when the change volume option exists and was off. An absent option is
     * never added, and an option already on is left alone.
     */
    private boolean enableChangeVolumes()
    {
        EnableChangeVolumeOption newOption;
 
        CopyRules rules = getStateMgr().getCopyRules();
        StateMgr session = getStateMgr();
        
        EnableChangeVolumeOption changeVolumeOption = (EnableChangeVolumeOption)rules.getOptions().get("Enable Change Volumes");
        if(changeVolumeOption != null)
        {
        	 //if change volumes is already set do nothing
            if(changeVolumeOption.isSet())
                return false;
            else
            {
            	Log.trace(this, "enableChangeVolumes", "Change volumes now enabled for session " + sessionName);
                newOption = new EnableChangeVolumeOption(true); 
    
                // The updated table is set back on the rules and passed to the state manager so
                // the session's copy rules reflect it.
                Hashtable<String, Options> oldOptions = rules.getOptions();
                oldOptions.put(newOption.getOptionsName(), newOption);
                rules.setOptions(oldOptions);
                session.changeSessionCopyRules(rules);
                
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns true when the check is turned off by property or the driver has no pairs in the
     * consistency group. Status -1 or 0 passes; the first other status returns false. Only the
     * first relationship in each query result is checked.
     */
    public boolean allVolumesOnline() throws HWException
    {
        final String METHOD = "allVolumesOnline";
        RelationshipResult result = null;
        boolean performOnlineVolCheck = CSMConfiguration.get(CSMConfiguration.SVC_AUTO_RESTART_CHECK_FOR_ONLINE_VOLS, true);

        /*
         * If we are configured to peform the online vol check, query all the pairs
         * to check if they are online.  If any are not then we return false.
         */
        if (performOnlineVolCheck)
        {
            Collection<PairLocal> pairsInCGCollection =
                    Repository.pair.findPairsByDriverByInCG(driverName, sessionName, sequenceName, true);
            for (PairLocal p : pairsInCGCollection)
            {
                try
                {
                    PairExtended pair = new PairExtended(p);
                    result = hwQueryRemoteCopyPairs(
                            new SVCVolumeIdentification[]{new SVCVolumeIdentification(pair.getSourceID())},
                            new SVCVolumeIdentification[]{new SVCVolumeIdentification(pair.getTargetID())},
                            getCopyType());
                    SVCContinuousRelationship rel = (SVCContinuousRelationship) result.getTheRelationships()[0];
                    if (rel.getStatus() == -1 || rel.getStatus() == 0)
                    {
                    }
                    else
                    {
                        Log.exit(this, METHOD,
                                "relationship with source: " + rel.getSource().getElementID() +
                                        " and target: " + rel.getTarget().getElementID() +
                                        " has a status of " + rel.getStatus() + " will return that not all volumes are online");
                        return false;
                    }
                }
                catch (VolumeBuildException vbe)
                {
                    // A pair whose volume identification cannot be built is logged and treated as
                    // passing.
                    Log.exception(this, METHOD, vbe);
                }
            }
        }

        return true;
    }

    private String obtainFilterTime(String systemName, String suspendTime, int timeAdjustment)
    {
        final String SERVER_TIME_PATTERN = "EEE MMM d HH:mm:ss yyyy";
        final String FILTER_TIME_PATTERN = "yyMMddHHmmss";
        final String METHOD = "obtainFilterTime";
               
        String timeZone = null;
        SimpleDateFormat serverTimeFormatter;
        SimpleDateFormat filterFormatter;
        Calendar cal;
        String updatedTime = null;
        String filterTime = null;
                
        if (suspendTime == null)
        {
        	Log.trace(this, METHOD, "suspend time is null");
        	return filterTime;
        }
        
        //Remove the time zone field from the suspend time so that we can construct a filter
        String[] parts = suspendTime.split("\\s");
        // The suspend time must split on single whitespace into exactly six tokens; token 4 is
        // dropped as the time zone, leaving text in SERVER_TIME_PATTERN. A day padded with two
        // spaces yields an empty token, seven parts, and a null result.
        if (parts.length == 6)
        {
        	StringBuilder time = new StringBuilder();
        	
        	for (int i=0; i < 6; i++)
        	{
        		if (i != 4)
        			time.append(parts[i] +  " ");
        	}
        	updatedTime = time.toString().trim();
        }
        
        if (updatedTime == null)
        {
        	Log.trace(this, METHOD, "error parsing suspend time, unexpected format");
        	return filterTime;
        }
        
        //Ask the endpoint for its time zone every time we need to parse the time.
        SVCClockResult clockResult = hwQuerySystemClock(systemName);
        if (clockResult.isSuccessful())
         	timeZone = clockResult.getTimeZone();
        	
        
        if (timeZone == null)
        {
        	Log.trace(this, METHOD, "time zone is null");
        	return filterTime;
        }
        
        Log.trace(this, METHOD, "Suspend time = " + updatedTime + ": Time Zone = " + timeZone);
        
        serverTimeFormatter = new SimpleDateFormat(SERVER_TIME_PATTERN);
        // Lenient parsing accepts out-of-range fields by rolling them over instead of failing.
        serverTimeFormatter.setLenient(true);
        serverTimeFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        filterFormatter = new SimpleDateFormat(FILTER_TIME_PATTERN);
        filterFormatter.setLenient(true);
    	filterFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        	
    	// The calendar uses the same zone as both formatters so the second adjustment and the
    	// formatted output agree.
    	cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
    	try
    	{
     		cal.setTime(serverTimeFormatter.parse(updatedTime));
    		
    		// adjust time by timeAdjustment seconds
        	cal.add(Calendar.SECOND, timeAdjustment);
        	
        	filterTime = filterFormatter.format(cal.getTime());
    	}
    	catch (Exception e)
    	{
    		Log.trace(this, METHOD, "ERROR parsing suspend time: " + updatedTime + "for event log query.");
    		filterTime = null;
    	}
        
        return filterTime;
    }

    /**
     * Always false for this driver.
     */
    @Override
    public boolean checkIfAlreadyStarted(){
        return false;
    }

    protected void setPairErrorMessages(HashMap<String, PairLocal> hashPairs, String msg, ResultPackage resultPack, int commandType)
    {
        setPairErrorMessages(hashPairs.values(), msg, resultPack, commandType);
    }

	protected void setPairErrorMessages(Collection<PairLocal> collectionPairs, String msg, ResultPackage resultPack, int commandType)
    {
        final String METHOD = "setPairErrorMessages";       
        StateMgr stm = getStateMgr();
        String prodRole = stm.getProductionRole();
        String activeHost = stm.getActiveHostLocation();
        
        Log.entry(this, METHOD, sessionName, "prodRole = " + prodRole, "activeHost = " + activeHost);
        
        // Every pair is reset to Defined with the error flag set and an empty error code; the
        // active host fills the message argument.
        String pairState = "Defined";
        String errorCodeString = "";
        
        // mark all sources/targets as being in error
        for (PairLocal pair : collectionPairs)
        {        	
           // Use the active host in the error message
           resultPack.setMessage(pair, msg, new String[]{activeHost});
           Repository.pair.updatePairInformation(
              pair, 
              pairState, 
              true, 
              errorCodeString, 
              false, 
              false, 
              new CmdResult(msg, new String[]{sessionName,pair.getCopysetID(),pair.getSourceID(),pair.getTargetID(),activeHost}));
        }
    }

    /**
     * Copy type 2 only when the ASYNCHRONOUS option is set; null flags give 3. The no-argument
     * form always gives 3.
     */
    protected int getCopyType(CmdFlags flags)
    {
        if (flags != null && flags.isOptionSet(ContinuousCmdOption.ASYNCHRONOUS))
            return 2;
        else
            return 3;
    }

    protected int getCopyType()
    {
        return 3;
    }

    /**
     * Returns null when no hardware CG name is stored or parsing throws. A group is still returned
     * when the remote ID lookup fails, so callers can receive an intercluster group whose remote
     * ID is unknown.
     */
    protected SVCRemoteCopyConsistencyGroup getConsistencyGroup(){
        String hwCgName = getHwConsistencyGroupName();

        if (hwCgName == null)
            return null;

        SVCRemoteCopyConsistencyGroup theGroup = null;
        try
        {
            theGroup = SVCRemoteCopyConsistencyGroup.parseConsistencyGroup(hwCgName, getCopyType());
        }
        catch (Throwable t)
        {
            Log.exception(this, "getConsistencyGroup() - Unexpected exception occurred getting consistency group", t);
        }
        // set the local and remote clusters according to the driver status
        if (theGroup != null) {
            if (driverStatus == 1) {
                theGroup.setSystemName(targetSystemName);
                theGroup.setRemoteClusterName(sourceSystemName);
            } else {
                theGroup.setSystemName(sourceSystemName);
                theGroup.setRemoteClusterName(targetSystemName);
            }
        }

        // The secondary is queried only for intercluster groups whose remote ID is not yet known,
        // so the lookup repeats on each call until it succeeds.
        if (theGroup != null && theGroup.isInterCluster() && !theGroup.isRemoteConsistencyGroupIDKnown())
        {
            Log.trace(this, "getConsistencyGroup()", "Remote consistency group id is not known - trying to update it.");
            try
            {
                RemoteCopyCGFlags queryFlags = new RemoteCopyCGFlags(-2, new int[]{507});
                Log.trace(this, "getConsistencyGroup()", "Querying for the consistency group at the secondary");
                QueryConsistencyGroupResult queryResult = hwQueryGroup(queryFlags, theGroup);
                Log.trace(this, "getConsistencyGroup()", "Results from query consistency group - " + queryResult);
                // Only result type 0 updates the group and the database.
                if (queryResult.getResultType() == CmdResult.INFO)
                {
                    SVCRemoteCopyConsistencyGroup remoteCG = (SVCRemoteCopyConsistencyGroup) queryResult.getTheConsistencyGroup();
                    Log.trace(this, "getConsistencyGroup()", "Remote CG found = " + remoteCG);
                    theGroup.setRemoteClusterName(remoteCG.getRemoteClusterName());
                    theGroup.setRemoteConsistencyGroupID(remoteCG.getRemoteConsistencyGroupID());
                    // update the database since we know the remote id of the consistency group
                    SessionDBCmdHandler dbh = new SessionDBCmdHandler();
                    try
                    {
                        Repository.driver.updateDriverHWCGName(driverName, sessionName, theGroup.getCGroupName(), sequenceName, dbh);
                    } catch (CSMDBException e)
                    {
                        Log.exception(this, "getConsistencyGroup(): exception modifying driver cgname", e);
                    }finally
                    {
                        try
                        {
                            // Closed in finally so the handler is released whether or not the
                            // update succeeded.
                            dbh.close();
                        }catch (CSMDBException e)
                        {
                            Log.exception(this, "getConsistencyGroup(): exception closing connection", e);
                        }
                    }
                }
            } catch (HWException hwe)
            {
                Log.exception(this, "getConsistencyGroup() - Error occurred query for full CG info", hwe);
            }
        }


        return theGroup;
    }


	/**
	 * Checks if the aux change volume pairs are stopped (or idle).
	 * For a consistency group only the first pair is checked.
	 * 
	 * @param isForPair true to check pairs not in the cg, false to check pairs in the cg
	 * @return true if every checked change volume relationship is stopped or idle
	 */
	public boolean isAuxCVStoppedState(boolean isForPair) {
		String METHOD = "isAuxCVStoppedState";
		Log.entry(this, METHOD, "Checking change volume stopped state for " + ((isForPair == true) ? "pair" : "cg"));

		Collection<PairLocal> pairList = null;
		Collection<PairLocal> changeVolList = new ArrayList<PairLocal>();
		RelationshipResult result = null;

		if (isForPair == true) {
			pairList = Repository.pair.findPairsByDriverByInCG(this.driverName, this.sessionName, this.sequenceName, false);
		}
		else {
			pairList = Repository.pair.findPairsByDriverByInCG(this.driverName, this.sessionName, this.sequenceName, true);
		}

		for (PairLocal pair : pairList) {
			PairLocal changeVolTarget = Repository.pair.findPairBySourceAndSequence(pair.getTargetID(), this.sessionName,
					this.auxchangeSeq);
			changeVolList.add(changeVolTarget);

			// For the group case only the first pair's change volume is looked up, and the loop
			// stops after it.
			if (!isForPair) {
				break;
			}
		}

		// With no pairs found, nothing is queried and the method reports stopped (true).
		if (!changeVolList.isEmpty()) {
			try {
				result = this.hwQueryFCPairs(changeVolList, false);
			}
			catch (HWException e) {
				Log.exception(this, METHOD, e);
			}

			for (Relationship<?, ?> rel : result.getTheRelationships()) {
				// The first relationship in any state other than PIT_STOPPED or PIT_IDLE makes the
				// whole check false.
				if (!("PIT_STOPPED".equals(rel.getPairState())))// Could also be PIT_IDLE
				{
					if (!("PIT_IDLE".equals(rel.getPairState()))) {
						Log.trace(this, METHOD, "Relationship State: " + rel.getPairState() + " for " + rel.toString());
						Log.exit(this, METHOD, "false");
						return false;
					}
				}
			}
		}
		Log.exit(this, METHOD, "true");
		return true;
	}

	/**
	 * local method to have a delay between change volume stopped state checks.
	 */
	protected void auxCVStoppedCheckRetryDelay() {
		String METHOD = "auxCVStoppedCheckRetryDelay";
		Log.entry(this, METHOD);

		try {
			long delayTime = CSMConfiguration.get("svc.add_to_cvcg.auxcv.check.delay_time", 5000);
			Log.trace(this, METHOD, "waiting " + delayTime + " milliseconds for aux cv pair to stop");
			Thread.sleep(delayTime);
		}
		catch (InterruptedException e) {
			// An interrupt only ends the delay early; the retry loop keeps going.
			Log.exception(e, METHOD, e);
		}
	}

	/**
	 * Checks if the aux change volume pair of the given pair is stopped (or idle),
	 * querying again after a delay until the configured number of retries is used up.
	 * 
	 * @param pair the pair whose aux change volume relationship is checked
	 * @return true if the change volume relationship is stopped or idle
	 */
	public boolean isAuxCVPairStoppedState(PairLocal pair) {
		String METHOD = "isAuxCVPairStoppedState";
		Log.entry(this, METHOD, "Checking change volume stopped state for pair: " + pair.toString());

		Collection<PairLocal> changeVolList = new ArrayList<PairLocal>();
		RelationshipResult result = null;

		PairLocal changeVolTarget = Repository.pair.findPairBySourceAndSequence(pair.getTargetID(), this.sessionName,
				this.auxchangeSeq);
		changeVolList.add(changeVolTarget);

		boolean auxcvStopped = true;
		// With the defaults of 10 retries and a 5000 ms delay, there are up to 10 queries and
		// 50,000 ms of sleeping when the relationship never stops. A retry count of 0 or less
		// skips the query and returns true.
		int retryCount = CSMConfiguration.get("svc.add_to_cvcg.auxcv.check.num.retries", 10);
		int queryAttempt = 1;

		while (retryCount > 0) {
			// check aux CVs state
			Log.trace(this, METHOD, "query attempt " + queryAttempt + " checking FC change volume relationship " + pair.toString());

			try {
				result = this.hwQueryFCPairs(changeVolList, false);
			}
			catch (HWException e) {
				Log.exception(this, METHOD, e);
				auxcvStopped = false;
				auxCVStoppedCheckRetryDelay();
				retryCount--;
				queryAttempt++;
				continue;
			}

			for (Relationship<?, ?> rel : result.getTheRelationships()) {
				if (!("PIT_STOPPED".equals(rel.getPairState())))// Could also be PIT_IDLE
				{
					if (!("PIT_IDLE".equals(rel.getPairState()))) {
						Log.trace(this, METHOD, "Relationship State: " + rel.getPairState() + " for " + rel.toString());
						auxcvStopped = false;
						break;
					}
				}
				// The flag is reset for each relationship that passes. If an attempt returns no
				// relationships, the previous attempt's value is kept, which is true on the first
				// attempt.
				auxcvStopped = true;
			}

			// exit if pair already stopped.
			if (auxcvStopped == true) {
				Log.exit(this, METHOD, auxcvStopped);
				return auxcvStopped;
			}

			// The delay follows every failed attempt, including the last one.
			auxCVStoppedCheckRetryDelay();
			retryCount--;
			queryAttempt++;
		}

		Log.exit(this, METHOD, auxcvStopped);
		return auxcvStopped;
	}

	public Object getSVCAddChangeVolumePollerLock() {
		// The lock is created on first use because it is transient and not restored with the
		// persisted driver.
		if (this.svcAddChangeVolumePollerLock == null) {
			this.svcAddChangeVolumePollerLock = new Object();
		}
		return this.svcAddChangeVolumePollerLock;
	}

	public void clearSVCAddChangeVolumePoller() {
		// The poller reference is cleared under the same lock that guards it.
		synchronized (getSVCAddChangeVolumePollerLock()) {
			this.svcAddChangeVolumePoller = null;
		}
	}

	public boolean isChangeVolumeCapable() {
		// Capability depends only on the master change sequence; the aux sequence is not checked.
		return (this.masterchangeSeq) != null;
	}

	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException {
		return null;
	}

	/**
	 * Adds the first pair not yet in the consistency group to it, using its current
	 * remote copy state, and then raises a state change.
	 */
	public void addChangeVolumePollerComplete() {
		String METHOD = "addChangeVolumePollerComplete";
		Log.entry(this, METHOD);

		Collection<PairLocal> pairsNotInCG = Repository.pair.findPairsByDriverByInCG(this.driverName, this.sessionName,
				this.sequenceName, false);
		Collection<PairExtended> pExList = new ArrayList<PairExtended>();

		// This needs at least one pair outside the group. Each call adds only the first pair in
		// the repository's collection order.
		PairLocal pair = (PairLocal) pairsNotInCG.toArray()[0];
		PairExtended pEx = new PairExtended(pair);
		pExList.add(pEx);

		RelationshipResult result = null;
		try {
			result = this.hwQueryRemoteCopyPairs(pExList, false, getCopyType());
		}
		catch (HWException e) {
			Log.exception(this, METHOD, e);
		}
		catch (VolumeBuildException e) {
			Log.exception(this, METHOD, e);
		}

		if (result == null) {
			Log.exit(this, METHOD, "relationship query failed");
			return;
		}
		Relationship<?, ?> rel = result.getTheRelationships()[0];

		Log.trace(this, METHOD, "Relationship State: " + rel.getPairState());
		// The pair joins the group with the state just queried from the hardware for that one
		// relationship.
		addPairToCG(pair, rel.getPairState(), this.getConsistencyGroup());

		// It always reports a change, so the state manager reevaluates even though no source
		// object is given.
		StateChangeEvent sce = new StateChangeEvent(null) {

			@Override
			public boolean isAnyChange() {
				return true;
			}
		};

		this.getStateMgr().stateChangeEvent(this.getRefToDriverLocal(), sce);

		Log.exit(this, METHOD);
	}

	@Override
	public CmdResult[] preterminate(CmdFlags flags, String timestamp) throws ControlException {
		return new CmdResult[0];
	}

}
