package com.ibm.storage.ess.ni.agent.sfiserver;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.cache.NIAgentCache;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.sfiserver.ci.NICpssddInterface;
import com.ibm.storage.ess.ni.agent.sfiserver.common.NIOutstandingRequestTable;
import com.ibm.storage.ess.ni.agent.sfiserver.common.NIPabsByteOS;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIConfigResultsBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcLogicalConfigQuery53Result;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcQuery53ResponseDetailedInfoVer2;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcQuery53ResponseSummaryInfo;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NISpaceEfficientVolumeQueryBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIByteArrayServices;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIQueryExtentPoolRepositoryAllocResult;
import com.ibm.storage.ess.ni.application.results.NIQueryExtentPoolRepositoryResult;
import com.ibm.storage.ess.ni.application.results.NIQuerySpaceEfficientVolumeResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.iou.NIEscrow;
import com.ibm.storage.ess.ni.iou.NIEscrowFactory;
import com.ibm.storage.ess.ni.iou.NIIou;
import com.ibm.storage.ess.ni.option.NICapacityUnitGBOption;
import com.ibm.storage.ess.ni.option.NICapacityUnitMBOption;
import com.ibm.storage.ess.ni.option.NICapacityUnitOption;
import com.ibm.storage.ess.ni.option.NIVolReleaseSpaceForceOption;
import com.ibm.storage.ess.ni.option.NIVolReleaseSpaceOption;
import com.ibm.storage.ess.ni.results.NIQueryExtentPoolRepositoryAllocResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryExtentPoolRepositoryResultImpl;
import com.ibm.storage.ess.ni.results.NIQuerySpaceEfficientVolumeResultImpl;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class NILogicalConfigurationServiceAgent extends NIConfigServiceAgent implements NILogicalConfigurationService
{
    private static final SmartLogger logger = 
        new SmartLogger(NILogicalConfigurationServiceAgent.class, false);

    private NICpssddInterface ci;
    private NIOutstandingRequestTable ort;
    
    private static int id = 0;
    /////////////////////////////////////////////////////////////////////////////
    //
    //  Public methods.
    //
    /////////////////////////////////////////////////////////////////////////////

    @Override
    @Deprecated 
    public NIQuerySpaceEfficientVolumeResult[] querySpaceEfficientVolume(NIVolumeID[] volID) 
        throws NIUnavailableServerException, NIServerException, 
               NIUnsupportedException, NIUnauthorizedServerException
    {
        NIConfigQueryResult smallExtentRes = checkSmallExtent(volID);
        
        // When the small-extent check passes, all volumes are queried in GB; otherwise nothing is
        // sent and each locally owned volume gets a failed result, while volumes owned elsewhere
        // are left out, so the array can be shorter than volID or empty.
        if(smallExtentRes != null && smallExtentRes.isSuccessful()){
        	return this.querySpaceEfficientVolume(volID, false, NICapacityUnitGBOption.OPTION);
        } else {
        	List resList = new ArrayList();
        	for(int i=0; i<volID.length; i++){
        		NIVolumeID id = volID[i];
        		if(NIAgentCache.CACHE.isLocallyOwned(id.getLSS().getLSSNumber())){
        			// A null check result is reported with code 1.
        			int resCode = (smallExtentRes!=null)? smallExtentRes.getCode(): 1;
        			resList.add(new NIQuerySpaceEfficientVolumeResultImpl(id, false, resCode));
        		}
        	}
        	return (NIQuerySpaceEfficientVolumeResult[])resList.toArray(new NIQuerySpaceEfficientVolumeResult[0]);
        }
    }
    

    /** 
     * Queries space-efficient volumes; only the MB capacity unit option is accepted.
     */
    @Override
    public NIQuerySpaceEfficientVolumeResult[] querySpaceEfficientVolume(
            NIVolumeID[] volID, NICapacityUnitOption unitOption)
    	throws NIUnavailableServerException,
        NIServerException, NIUnsupportedException, NIUnauthorizedServerException{
    
    	// Only the MB unit is accepted here; GB is reached only through the deprecated overloads.
    	if(!isMBOption(unitOption)){
    		throw new NIUnsupportedException(
    				"The prarameter unitOption passed is not invalid!");
    	}
        return this.querySpaceEfficientVolume(volID, false, unitOption);
    }
    
    @Override
    @Deprecated 
    public NIQuerySpaceEfficientVolumeResult [] syncQuerySpaceEfficientVolume(NIVolumeID[] volID) 
        throws NIUnavailableServerException, NIServerException, 
               NIUnsupportedException, NIUnauthorizedServerException{
    	
    	// Same gating as the asynchronous deprecated query, but a passing check sends the frames
    	// synchronously.
    	NIConfigQueryResult smallExtentRes = checkSmallExtent(volID);
	    
	    if(smallExtentRes != null && smallExtentRes.isSuccessful()){
	    	return this.querySpaceEfficientVolume(volID, true, NICapacityUnitGBOption.OPTION);
	    } else {
	    	List resList = new ArrayList();
	    	for(int i=0; i<volID.length; i++){
	    		NIVolumeID id = volID[i];
	    		if(NIAgentCache.CACHE.isLocallyOwned(id.getLSS().getLSSNumber())){
	    			int resCode = (smallExtentRes!=null)? smallExtentRes.getCode(): 1;
	    			resList.add(new NIQuerySpaceEfficientVolumeResultImpl(id, false, resCode));
	    		}
	    	}
	    	return (NIQuerySpaceEfficientVolumeResult[])resList.toArray(new NIQuerySpaceEfficientVolumeResult[0]);
	    } 
    }
    /** 
     * Synchronously queries space-efficient volumes; only the MB capacity unit option is accepted.
     */
    @Override
    public NIQuerySpaceEfficientVolumeResult[] syncQuerySpaceEfficientVolume(NIVolumeID[] volID,
    		NICapacityUnitOption unitOption) throws NIUnavailableServerException, 
    			NIServerException, NIUnsupportedException, NIUnauthorizedServerException{
    	
    	if(!isMBOption(unitOption)){
    		throw new NIUnsupportedException(
    				"The prarameter unitOption passed is not invalid!");
    	}
    	return this.querySpaceEfficientVolume(volID, true, unitOption);
    }
    private NIQuerySpaceEfficientVolumeResult [] querySpaceEfficientVolume(NIVolumeID[] volID, 
    		boolean sync, NICapacityUnitOption unitOption)  throws NIUnavailableServerException, 
        NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
    	System.currentTimeMillis();
    	
    	NIEscrow                              escrow;
        Integer                               requestID;
        NISpaceEfficientVolumeQueryBuilder    builder;
        byte[]                                indexArray;
        int                                   numSubRequests;

        // One escrow covers every frame, so the caller always gets a single-element array with one
        // IOU, whatever the number of volumes.
        escrow = NIEscrowFactory.getRealIouEscrow(NIQuerySpaceEfficientVolumeResult.class);
		
		requestID = ort.getNIRequestID().generateRequestID();
		// With an empty volID no frame is sent, but the request is still stored and the IOU still
		// issued.
		numSubRequests = volID.length;
		builder = new NISpaceEfficientVolumeQueryBuilder(volID);
		indexArray = new byte[16];
		
		// Store the outstanding request just before sending the request for execution
        ort.storeOutstandingRequest( requestID, escrow, builder, 120000L);
        
        
        int rIndex = 0;
        byte [] pabiArray;
        
        // Send the volumes in batches of at most 32 sub-requests
        while( rIndex < numSubRequests )
		{
			// Each frame gets a fresh stream whose header carries the shared requestID; it is
			// closed once its bytes are handed to ci.
			NIPabsByteOS os = new NIPabsByteOS(247, requestID.intValue());
			// Volumes go out in frames of at most 32 entries, all carrying the same requestID; 70
			// volumes give frames of 32, 32 and 6.
			int numRequests = (numSubRequests - rIndex >= 32) ? 32 : numSubRequests - rIndex;
			int remNumRequests;
			
			for( int req = 0; req < numRequests; req++, rIndex++ )
			{
	        	int lss = volID[rIndex].getLSS().getLSSNumber();  
	        	int vol = volID[rIndex].getVolNumber();
	        	
	        	pabiArray = createCCWforSpaceEfficientVolumeQuery(volID[rIndex]);
	        	// Bit 0x80 of byte 8 is set only for the MB unit; with the GB option from the
	        	// deprecated overloads it stays clear.
	        	if(unitOption.equals(NICapacityUnitMBOption.OPTION)){
	        		pabiArray[8] |= (byte)0x80;
	            }

	        	// Counts down within the frame, so in a frame of 32 the first entry gets 32 and
	        	// the last gets 1.
	        	remNumRequests = numRequests - req;
	        	// Bytes 0-3 hold the volume's position in the whole volID array, not in the frame;
	        	// the one 16-byte buffer is rewritten for every entry.
	        	NIByteArrayServices.storeNumberIntoCCW( indexArray, 0, 4, rIndex );
	        	os.addPabiArray( pabiArray, remNumRequests, pabiArray.length, lss, vol, indexArray );
			}
			
			if(sync){
				this.ci.sendSyncRequest(os.toByteArray());
			} else {
				this.ci.sendRequest( os.toByteArray() );
			}
			
			os.closeOS();
		} 

		return new NIQuerySpaceEfficientVolumeResult[] {(NIQuerySpaceEfficientVolumeResult) escrow.issueIou()};
    }
	
    
    @Override
    public NIQueryExtentPoolRepositoryResult[] queryExtentPoolRepository(NIESSID ess)
		    throws NIUnavailableServerException, NIServerException,
		           NIUnsupportedException, NIUnauthorizedServerException
	{
    	NIQueryExtentPoolRepositoryResultImpl[] response;
    	NIMcLogicalConfigQuery53Result mcResult = null;
    	
    	try{
	    	mcResult = mcQuery53SummaryInfo(ess);
	    	// The summary query may return an IOU; redeeming it blocks, and an interrupt becomes
	    	// an unavailable-server error.
	    	if(mcResult instanceof NIIou)
	    		mcResult = (NIMcLogicalConfigQuery53Result)((NIIou)mcResult).redeem();
    	}catch(InterruptedException e){
    		throw new NIUnavailableServerException(6);
    	}
    	
    	//Convert the mcresult to the NIQueryExtPoolRepoResult[]
    	
    	if(mcResult.isSuccessful()){
    		// On success there is one result per summary entry, each keyed by its pool number
    		// within the ESS the query reports; zero entries give an empty array, not a failure.
    		NIMcQuery53ResponseSummaryInfo[] summInfos = mcResult.getSummaryInfoArray();
    		NIESSID ess1 = (NIESSID)(mcResult.getResourceID());
    		response = new NIQueryExtentPoolRepositoryResultImpl[summInfos.length];
	    	if(summInfos.length > 0){
	    		for(int i=0; i<summInfos.length; i++){
	        		NIExtentPoolID xp = new NIExtentPoolID( ess1, summInfos[i].getExtentPoolID() );
	        		// The FB-type flag is passed negated.
	        		response[i] = new NIQueryExtentPoolRepositoryResultImpl(xp, true, 0L, xp,
	          			summInfos[i].getRepCapAvailableWarningPercentage(),
	          			summInfos[i].getRealExtThresholdPercentage(),
	          			summInfos[i].repositoryConfigured(),
	          			(boolean)(!summInfos[i].isPoolOfFBType()),
	          			summInfos[i].eseVolsConfigured(),
	          			summInfos[i].isRealCapAtWarningPercentage(),
	          			summInfos[i].noAvailableRealCap());
	        		logger.debug_general("Adding result: "+response[i].toString()); 
	    		}
	    	} else {
	    		logger.debug_general("Config >>> Extent pool Repository Query Completed." +
	    				"No Extent Pool to be processed on this CEC");
	    	}
    	} else {
    		// A failed query yields a single result keyed by the requested ESS, carrying the
    		// query's code.
    		response = new NIQueryExtentPoolRepositoryResultImpl[]{new NIQueryExtentPoolRepositoryResultImpl(ess, false, mcResult.getCode())};
    		
    	}
    	
    	return response;
    }
    
    
    
    @Override
    @Deprecated 
    public NIQueryExtentPoolRepositoryAllocResult[] queryExtentPoolRepositoryAlloc( NIExtentPoolID[] extentPoolID)
            throws NIUnavailableServerException, NIServerException,
                   NIUnsupportedException, NIUnauthorizedServerException{
    	
    	// When the small-extent check fails, every requested pool gets a failed result, with no
    	// ownership filtering, and no query is sent.
    	NIConfigQueryResult smallExtentRes = checkSmallExtent(extentPoolID);
	    
	    if(smallExtentRes != null && smallExtentRes.isSuccessful()){
	    	NIQueryExtentPoolRepositoryAllocResult[] response;
	    	NIMcLogicalConfigQuery53Result[] mcResult = null;
	    	
	    	try{
		    	mcResult = mcQuery53DetailedInfo( extentPoolID, 2, NICapacityUnitGBOption.OPTION );
		    	// Only the first element is tested for an IOU; when it is one, its redeemed value
		    	// replaces the whole array.
		    	if( mcResult.length > 0 && (mcResult[ 0 ] instanceof NIIou) )
		    		mcResult = (NIMcLogicalConfigQuery53Result[])((NIIou)mcResult[ 0 ]).redeem();
	    	}catch(InterruptedException e){
	    		throw new NIUnavailableServerException(6);
	    	}
	    	
	    	//Convert the mcresult to the NIQueryExtentPoolRepositoryAllocResult[]
	    	if(mcResult.length > 0){
	        	response = new NIQueryExtentPoolRepositoryAllocResult[ mcResult.length ];
	        	
	        	for( int i=0; i<mcResult.length; i++){
	        		NIMcQuery53ResponseSummaryInfo summInfo = null;
	        		NIMcQuery53ResponseDetailedInfoVer2 detInfo = null;
	        		NIESSID ess;
	        		
	        		detInfo = (NIMcQuery53ResponseDetailedInfoVer2)mcResult[ i ].getDetailedInfo();
	        		ess = (NIESSID) mcResult[ i ].getResourceID();
	        		NIExtentPoolID xp = new NIExtentPoolID( ess, detInfo.getExtentPoolID() );
	        		
	        		if( mcResult[ i ].isSuccessful() ){ 
	        			NIMcQuery53ResponseSummaryInfo[] summInfos = mcResult[ i ].getSummaryInfoArray();
	        			
	        			for( int j=0; j<summInfos.length; j++){
	        				// The detailed entry is matched to its summary entry by pool number;
	        				// the first match wins.
	        				if( summInfos[ j ].getExtentPoolID() == detInfo.getExtentPoolID() ){
	            				summInfo = summInfos[ j ];
	            				break;
	        				}
	        			}
	        			
	        			if( summInfo != null ){
	        				response[ i ] = new NIQueryExtentPoolRepositoryAllocResultImpl(xp, true,
	        					mcResult[ i ].getCode(), xp, 
	        					summInfo.getRepCapAvailableWarningPercentage(),
	        					summInfo.getRealExtThresholdPercentage(),
	        					summInfo.repositoryConfigured(),
	        					(boolean)(!summInfo.isPoolOfFBType()),
	        					summInfo.eseVolsConfigured(),
	        					summInfo.isRepAtWarningPercentage(),
	        					summInfo.noAvailableRealCap(),
	        					(int)detInfo.getSizeOfExtentPool(), 
	        					(int)detInfo.getSpaceAllocatedInExtentPool(),
	        					(int)detInfo.getSizeOfRepository(),
	        					(int)detInfo.getSpaceAllocatedInRepository(),
	        					(int)detInfo.getGuaranteedSpaceInRepository(),
	        					(int)detInfo.getRealCapConsumedForESE(),
	        					(int)detInfo.getEseVolsVirCapConfigured(),
	        					(int)detInfo.getTseVolsVirCapConfigured(),
	        					(int)detInfo.getRealCapConsumedForVR(),
	        					detInfo.IsRepCapNotAvailable(),
	        					detInfo.IsRepAtWarningPercentage(),
	        					detInfo.noAvailableRepCap() );
	                		logger.debug_general( response[ i ].toString() ); 
	        			} else {
	        				// A pool without a matching summary entry gets a failed result with a
	        				// fixed code instead of stopping the loop.
	        				logger.error("Config >>> No Summary Info found on local Lpar for pool: "+ xp.toString() );
	        				response[ i ] = new NIQueryExtentPoolRepositoryAllocResultImpl(
	        						xp, false, -1099694075L);
	        			}
	        		} else {
	        			// A failed entry keeps the code of its own query.
	        			response[ i ] = new NIQueryExtentPoolRepositoryAllocResultImpl(
	        					xp, false, mcResult[ i ].getCode());
	        		}
	        	}
	    	} else {
	    		logger.debug_general("Config >>> Extent pool Repository Alloc Query Completed." +
	    				"No Extent Pool to be processed on this CEC");
	    		// An empty query result gives an empty array rather than a failure.
	    		response = new NIQueryExtentPoolRepositoryAllocResultImpl[0];
	    	}
	    	
	    	return response;
	    }else{
	    	List resList = new ArrayList();
	    	for(int i=0; i<extentPoolID.length; i++){
	    		int resCode = (smallExtentRes!=null)? smallExtentRes.getCode(): 1;
	    		resList.add(new NIQueryExtentPoolRepositoryAllocResultImpl(extentPoolID[i], false, resCode));
	    	}
	    	return (NIQueryExtentPoolRepositoryAllocResult[])resList.toArray(new NIQueryExtentPoolRepositoryAllocResult[0]);
	    }
    } 
    /**
     * Gets the extent pools that should be processed by this CEC
     * out of the full list of extent pools.
     *
     * @param extentPoolID the full list of extent pool IDs
     * @return the filtered list of extent pools that should be processed by this CEC
     */
    public NIExtentPoolID[] getExtentPoolsToQuery(NIExtentPoolID[] extentPoolID)
    {
    	// Pools are split by parity: owning both kinds keeps all, owning only even keeps even
    	// numbers, owning only odd keeps odd ones, owning neither gives an empty array. With only
    	// even owned, pools 0,1,2,3 become 0,2.
    	boolean evenResourcesOwned = NIAgentCache.CACHE.areEvenResourcesOwned();
    	boolean oddResourcesOwned = NIAgentCache.CACHE.areOddResourcesOwned();

    	Vector result = new Vector( 0 );
    	NIExtentPoolID[] retval;

    	if( evenResourcesOwned && oddResourcesOwned )
    	{
    		// Returns the caller's array itself, not a copy.
    		retval = extentPoolID;
    	} else {
    		if( evenResourcesOwned )
    		{
    			for( int i=0; i<extentPoolID.length; i++ )
    			{
    				if( ( extentPoolID[ i ].getExtentPoolNumber() % 2 ) == 0 )
    				{
    					result.add( extentPoolID[ i ] );
    				}
    			} 
    			retval = (NIExtentPoolID[])result.toArray( new NIExtentPoolID[ result.size() ] );
    		} else {
    			if( oddResourcesOwned )
    			{
    				for( int i=0; i<extentPoolID.length; i++ )
    				{
    					if( ( extentPoolID[ i ].getExtentPoolNumber() % 2 ) != 0 )
    					{
    						result.add( extentPoolID[ i ] );
    					}
    				} 
    				retval = (NIExtentPoolID[])result.toArray( new NIExtentPoolID[ result.size() ] );
    			} else {
    				retval = new NIExtentPoolID[ 0 ];
    			}
    		}
    	}

    	return retval;
    }
    

    /**
     * Frames are built as in the space-efficient query, but release is always sent with
     * sendRequest, never synchronously.
     */
    @Override
    public NIConfigResult[] releaseAllocatedSpace(NIVolumeID[] iVolumeID, NIVolReleaseSpaceOption[] options)
		    throws NIUnavailableServerException, NIServerException,
		           NIUnsupportedException, NIUnauthorizedServerException
	{

    	NIEscrow                       escrow;
    	Integer                        requestID;
    	NIConfigResultsBuilder         builder;
    	byte[]                         indexArray;
    	int                            numSubRequests;
    	
    	byte[] pabiArray;
    	
    	escrow = NIEscrowFactory.getRealIouEscrow(NIConfigResult.class);
    	requestID = ort.getNIRequestID().generateRequestID();
    	numSubRequests = iVolumeID.length;
    	indexArray = new byte[16];
    	builder = new NIConfigResultsBuilder(iVolumeID, 1 );
    			
    	// Store the outstanding request just before sending the request for execution
    	ort.storeOutstandingRequest( requestID, escrow, builder, 120000L );
    	
    	int rIndex = 0;
    	// Send the volumes in batches of at most 32 sub-requests
    	while( rIndex < numSubRequests )
    	{
    		NIPabsByteOS os = new NIPabsByteOS( 247, requestID.intValue() );
    		int numRequests = (numSubRequests - rIndex >= 32) ? 32 : numSubRequests - rIndex;
    		int remNumRequests;

    		for( int req = 0; req < numRequests; req++, rIndex++ )
    		{
    			int lss = iVolumeID[ rIndex ].getLSS().getLSSNumber();  
    			int vol = iVolumeID[ rIndex ].getVolNumber();

    			pabiArray = createCCWforReleaseAllocSpace(iVolumeID[rIndex], options);

    			remNumRequests = numRequests - req;
    			NIByteArrayServices.storeNumberIntoCCW( indexArray, 0, 4, rIndex );
    			os.addPabiArray( pabiArray, remNumRequests, pabiArray.length, lss, vol, indexArray );
    		}

    		this.ci.sendRequest( os.toByteArray() );
    		
    		os.closeOS();
    	} 

    	return new NIConfigResult[]{ (NIConfigResult)escrow.issueIou() };
	}
	
    @Override
    public NIConfigResult[] releaseAllocatedSpace(NIVolumeID[] volID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, 
        NIUnauthorizedServerException
    {
    	// Null options means the release is not forced.
    	return releaseAllocatedSpace(volID, null);
    }
    
	
	/////////////////////////////////////////////////////////////////////////////
	//
	//  Private methods.
	//
	/////////////////////////////////////////////////////////////////////////////

	private byte[] createCCWforVolumeHostAccessQuery(NIVolumeID volID)
	{
		// Shared 12-byte layout: byte 2 bit 0x01 marks LSS type 1, byte 4 is the LSS, byte 5 the
		// volume and byte 6 the value that tells the builders apart.
		byte[] ccw = new byte[12];
		int lssNumber;

		ccw[0] = 0x18; 
  		lssNumber = volID.getLSS().getLSSNumber();
		if( NIAgentCache.CACHE.getLssType(lssNumber) == 1 )
		{ 
		  ccw[2] |= (byte)0x01;		
		}
		// The casts keep the low 8 bits, so LSS and volume numbers above 255 do not fit.
		ccw[4] = (byte)lssNumber;
		ccw[5] = (byte)volID.getVolNumber();
		ccw[6] |= (byte)0x1C;

		return ccw;
	}
	
	
	private byte[] createCCWforSpaceEfficientVolumeQuery(NIVolumeID volID)
	{
		byte[] ccw = new byte[12];
		int lssNumber;
		
		ccw[0] = 0x18;
		lssNumber = volID.getLSS().getLSSNumber();
		if( NIAgentCache.CACHE.getLssType(lssNumber) == 1 )
		{ 
		  ccw[2] |= (byte)0x01;		
		}
		ccw[4] = (byte)lssNumber;
		ccw[5] = (byte)volID.getVolNumber();
		ccw[6] |= (byte)0x52;
		
		return ccw;
	}
		
	private byte[] createCCWforMicrocode53QueryDetailedInfo(NIExtentPoolID extentPoolID, int queryLevel)
	{
	    byte[] ccw = new byte[12];
	    int lssNumber;
	    
	    ccw[0] = 0x18;
	    // Summary and detailed queries address the first LSS in the cache, not the pool's LSS;
	    // byte 5 stays zero when that LSS has no volumes.
	    lssNumber = NIAgentCache.CACHE.getFirstLssNum();
	    if( NIAgentCache.CACHE.getLssType(lssNumber) == 1 ){ 
			ccw[2] |= (byte)0x01;		
		}
	    ccw[4] = (byte)lssNumber;
	    if( NIAgentCache.CACHE.areVolumesDefined(lssNumber) )
	       ccw[5] = (byte)NIAgentCache.CACHE.getFirstVolNum(lssNumber);
	    ccw[6] |= (byte)0x53;	
	    
	    // The compound assignment narrows the int back to a byte, so only the low eight bits,
	    // 0x80, are ORed into byte 8; the upper bits of the constant are dropped.
	    ccw[8] |= 0xFFFFFF80;
	    	    
	    // Level 2 adds 0x40 and level 3 adds 0x20 to byte 8; any other level leaves byte 8 at
	    // 0x80.
	    switch(queryLevel){
	    	case 2:
	    		ccw[8] |= 0x40;
	    		break;
	    	case 3:
	    		ccw[8] |= 0x20;
	    		break;
	    	default:
	    		break;
	    }    
	    
	    // The pool number is stored big-endian in bytes 10-11, keeping only its low 16 bits; pool
	    // 0x0123 puts 0x01 in byte 10 and 0x23 in byte 11.
	    ccw[10] = (byte)((extentPoolID.getExtentPoolNumber() & 0xFF00) >>> 8);
	    ccw[11] = (byte)(extentPoolID.getExtentPoolNumber() & 0x00FF);
	    
    	return ccw;
	}
	
	private byte[] createCCWforMicrocode53QuerySummaryInfo()
	{
	    byte[] ccw = new byte[12];
	    int lssNumber;
	    
	    ccw[0] = 0x18;
	    lssNumber = NIAgentCache.CACHE.getFirstLssNum();
	    if( NIAgentCache.CACHE.getLssType(lssNumber) == 1 ){ 
			ccw[2] |= (byte)0x01;		
		}
	    ccw[4] = (byte)lssNumber;
	    if( NIAgentCache.CACHE.areVolumesDefined(lssNumber) )
	       ccw[5] = (byte)NIAgentCache.CACHE.getFirstVolNum( lssNumber );
	    ccw[6] |= (byte)0x53;	
	    
    	return ccw;
	}
	
	
	private byte[] createCCWforStorageControllerQuery(int lssNum)
	{
		byte[] ccw = new byte[12];
		
		ccw[0] = 0x18;
		if( NIAgentCache.CACHE.getLssType(lssNum) == 1 )
		{ 
		  ccw[2] |= (byte)0x01;		
		}
		ccw[4] = (byte)lssNum;
		// Byte 5 stays zero when the LSS has no volumes defined.
		if( NIAgentCache.CACHE.areVolumesDefined(lssNum) )
			ccw[5] = (byte) NIAgentCache.CACHE.getFirstVolNum(lssNum); 
		
		ccw[6] |= (byte)0x55; 
		
		return ccw;
	}
	

	private byte[] createCCWforReleaseAllocSpace(NIVolumeID volID, NIVolReleaseSpaceOption[] options) throws NIServerException
	{
		boolean forced = false;
		// This 32-byte layout differs from the query builders: the LSS-type flag goes in byte 1
		// bit 0x10 and force in byte 2 bit 0x08.
		byte[] ccw = new byte[32];
		
		// Null options, or options without a force option, leave the release unforced; one force
		// option anywhere is enough.
		if(options != null){
			for(NIVolReleaseSpaceOption opt: options){
				if(opt instanceof NIVolReleaseSpaceForceOption){
					forced = true;
					break;
				}
			}
		}
		
		int lssNumber = volID.getLSS().getLSSNumber();
		ccw[0] = (byte)0x81; 
		if( NIAgentCache.CACHE.isType( 1, lssNumber ))
		{
		  ccw[1] |= (byte)0x10;	
		}
		if(forced){
	          ccw[2] |= (byte)0x08; //Force flag
		}
		
		ccw[4] = (byte)lssNumber;
		ccw[5] = (byte)volID.getVolNumber();		

		return ccw;
	}
	
}
