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
        masterchangeSeq = (String) mySeq.relatedSequences.get( "GM_MASTER_CHANGE_RELATIONSHIP" ); 
        auxchangeSeq = (String) mySeq.relatedSequences.get( "GM_AUX_CHANGE_RELATIONSHIP" ); 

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
                    resultPack = checkCvResult(pair, masterChangeVolResult, 7, resultPack);
                    if(resultPack != null){
                        return( resultPack.cmdExit() );
                    }
                }

         		// Check result of creation of Auxillary Change Volume
        		// ---------------------------------------------------
                
                CommandResult auxChangeVolResult = addChangeVolumes( 8, pairs);
                if(!auxChangeVolResult.isSuccessful()){
                    resultPack = checkCvResult(pair, auxChangeVolResult, 8, resultPack);
                    if(resultPack != null){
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
	        if(masterChangeVolResult.getResultType() != 0) {
	            Log.trace(this, METHOD, "Failed to create Master Change Volume: " + masterChangeVolResult.toString());
	            
	            CommandResult cvResults[] = masterChangeVolResult.getTheResults();
	            
	            // handle error
	            for (CommandResult cvResult: cvResults) {
	                if (cvResult.getResultType() != 0) {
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
                if (auxChangeVolResult.getResultType() != 0) {
                    Log.trace(this, METHOD, "Failed to create Auxilliary Change Volume: " + auxChangeVolResult.toString());
                    
                    CommandResult cvResults[] = auxChangeVolResult.getTheResults();
                    
                    // handle error
                    for (CommandResult cvResult: cvResults) {
                        if (cvResult.getResultType() != 0) {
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
   
}
