/*
 * Reads FC and PPRC relationship state for batches of volume pairs and returns it as
 * ESSPITRelationship or ESSContinuousRelationship objects in one RelationshipResult. CCW methods
 * build one query per pair, send the whole array through apiClient.invokeCommand and read the
 * answers back by index. ESSNI methods group pairs by LSS, send one volume-range query per LSS and
 * map each returned relationship to its pair through a SourceTargetPair-to-index map. Each query
 * method keeps parallel per-pair result and relationship arrays, marks the whole result IWNH1001E
 * on any failure, and drops the per-pair results when the key stays IWNH1000I. CCW PPRC queries
 * repeat on a reversed pair, ESSNI queries repeat while pairs still read Defined, and
 * queryPPRCRelationshipsESSNI may run its LSS queries on a lazily built thread pool.
 */
package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.HardwareException;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.StateProcessor;
import com.ibm.csm.server.hw.lic.FeatureCode;
import com.ibm.csm.server.hw.lic.FeatureCodeService;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.FlashCopyFeatureCodes;
import com.ibm.csm.server.hw.lic.ess.MultiTargetFeatureCode;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.RMOperationFatalException;
import com.ibm.csm.server.session.polling.RemoteCopyProgressMonitor;
import com.ibm.csm.server.util.CCWUtils;
import com.ibm.csm.util.CapacityTools;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.essni.NICopyServicesQueryResultWrapper;
import com.ibm.ess.api.client.essni.NIExceptionWrapper;
import com.ibm.ess.api.client.essni.NIFlashCopyAttributeWrapper;
import com.ibm.ess.api.client.essni.NIPPRCAttributeWrapper;
import com.ibm.ess.api.client.essni.NIRelationshipWrapper;
import com.ibm.ess.api.client.essni.NIVolumeIDWrapper;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.query.FlashCopyQuery;
import com.ibm.ess.api.query.PPRCQueryExtended;
import com.ibm.ess.api.query.PPRCQueryExtendedOptions;
import com.ibm.ess.api.query.result.APPRCRelationship;
import com.ibm.ess.api.query.result.FlashCopyQueryResult;
import com.ibm.ess.api.query.result.FlashCopyRelationship;
import com.ibm.ess.api.query.result.PPRCQueryExtendedResult;
import com.ibm.ess.api.query.result.PPRCRelationshipExtended;
import com.ibm.ess.api.tools.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * StateProcessor for one ESSHardwareClient and one ESSAPIClient. The two single-volume lookups
 * inherited from the base class return null here, so relationship state comes only from the batch
 * query methods. The only mutable instance state is the lazily created thread pool used by
 * queryPPRCRelationshipsESSNI.
 */
public class ESSPairStateProcessor extends StateProcessor
{
	// The API client
	private final ESSAPIClient  apiClient;

	// Number of query attempts when a PPRC relationship is returned reversed
	private static final int MAX_RETRIES = 2;
	
	// The ESSNI retry interval, in milliseconds
	private static final long ESSNI_RETRY = Math.max(1L, CSMConfiguration.<Integer> get("com.ibm.csm.server.hw.ess.ccw.essni_retry_secs", 5)) * 1000L;
	
	// The amount of time within a failover/failback that we should retry the flash/sgc queries
	private static final long ESSNI_MAX_RETRY = Math.max(1L, CSMConfiguration.<Integer> get("com.ibm.csm.server.hw.ess.ccw.essni_retry_max_secs", 60)) * 1000L;
	//****************************************************************************************************
    //
    // Constants
    //
    //****************************************************************************************************

	// The following ensures we always have sufficient threads to run all operations
	// by using a minimum of 5.
	private static final int MINIMUM_MAX_THREADPOOL_SIZE = 5;
	/**
	 * Default for the config key csm.esspairstateprocessor.bylss.max_threadpool_size.
	 * MAX_THREADPOOL_SIZE takes the larger of the configured value and
	 * MINIMUM_MAX_THREADPOOL_SIZE. For example, a configured 2 becomes 5, an unset key gives 25,
	 * and 40 stays 40. The result is both the core and the maximum size of the pool in
	 * initQueryDriverThreadPool.
	 */
	private final static int DEFAULT_MAX_THREADPOOL_SIZE = 25;
	
    //****************************************************************************************************
    //
    // Constructors
    //
    //****************************************************************************************************

	public ESSPairStateProcessor(ESSHardwareClient hardwareClient, ESSAPIClient client)
	{
		// Later code casts getHardwareClient() to ESSHardwareClient, for setMessageKey and for the
		// last failover/failback time in shouldRetry. Those casts assume the client is the
		// ESSHardwareClient handed to this constructor.
		super(hardwareClient);
		// Only the four CCW query methods use this client, through invokeCommand. The ESSNI
		// methods call static ESSNIClient methods instead and take their connection location as a
		// parameter.
		apiClient = client;
	}

    //****************************************************************************************************
    //
    // Public Methods
    //
    //****************************************************************************************************

	@Override
	public Relationship<ESSVolumeIdentification, ESSVolumeIdentification>[] getRelationships(
		VolumeIdentification theVolume) throws HardwareException
	{
		// Returns null for every volume, never an empty array, so any caller of this override has
		// to test for null before iterating.
		return null;
	}

	/**
	 * Single-pair lookup is not served by this processor. It returns null for any pair, and pair
	 * state is produced by the query methods further down.
	 */
	@Override
	public Relationship<ESSVolumeIdentification, ESSVolumeIdentification> getRelationship(
		VolumeIdentification sourceVolume,
		VolumeIdentification targetVolume) throws HardwareException
	{
		return null;
	}

    /**
     * Config key checked at the start of every FC and PPRC query here, CCW and ESSNI alike. When
     * it is true, the entry trace lists every pair through buildQueryTraceString, and the ESSNI
     * methods also log each raw query result.
     */
    private static final String FCQUERY_DEBUG = "com.ibm.csm.server.hw.ess.ccw.ESSPairStateProcessor.debug";

	/**
	 * Queries FC state for the pairs sourceVolumes[i] -> targetVolumes[i]. Only source volumes are
	 * sent to the hardware: one FlashCopyQuery per source. The target is used afterwards to pick
	 * the matching relationship out of that source's answer. The length comes from sourceVolumes,
	 * so targetVolumes must be at least as long. Index i of both output arrays always belongs to
	 * pair i. A pair with a null side keeps a null relationship, while every other pair receives
	 * at least a Defined placeholder.
	 */
	public RelationshipResult queryFCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes)
	{
		// Start time for the totalRuntime value written in the exit trace; it covers building the
		// queries, the hardware call and interpreting the answers.
		long timeStamp1 = System.currentTimeMillis();

		int arrLen = sourceVolumes.length;
		
		// The GUID only appears in the entry and exit trace lines, so the two lines of one call
		// can be matched in a busy log.
		String queryID = HardwareLayer.createGUID();
		// Looked up once per call for the source box. The same flag decides whether each query
		// carries option 66 and whether getRelationships(hasSGCFeature) returns SGC details, so a
		// query and its interpretation always agree.
		boolean hasSGCFeature = hardwareHasFeature(FlashCopyFeatureCodes.SAFEGUARDED_COPY, 
													sourceBoxName);;
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
														.append(") Command Information: boxName=").append(sourceBoxName)
														.append(", queryID=").append(queryID)
														.append(", hasSGCFeature=").append(hasSGCFeature);
		// With the debug key on, the whole pair list is appended to the entry line, so that line
		// grows with the batch size. Otherwise only the box, query ID and feature flag are traced.
		if(CSMConfiguration.<Boolean>get(FCQUERY_DEBUG, false)) {
			HWLog.log.entry(this, "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
								traceBuffer.append(", volumePairs=").toString() + 
								buildQueryTraceString(sourceVolumes, targetVolumes));
		} else {
			HWLog.log.entry(this, "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
																	traceBuffer.toString());
		}

		// The configuration bitmap is read once and used for every device-type lookup in the build
		// loop. The cast assumes the hardware client's memory map is an ESSMemoryMap.
		ESSConfig essBitmap = ((ESSMemoryMap) getHardwareClient().getMemoryMap()).getEssBitmap();
		// The overall result starts with both arrays sized to the batch. Per-pair
		// RelationshipResult entries are written either while building queries (errors) or while
		// reading answers, and relationship slots only while reading answers.
		RelationshipResult theResult = new RelationshipResult();
		theResult.setTheResults(new RelationshipResult[arrLen]);
		theResult.setTheRelationships(new Relationship[arrLen]);
		
		FlashCopyQuery[] fcQuery = new FlashCopyQuery[arrLen];
		// Build up the array of FlashCopyQuery objects to send to the API
		for(int i = 0; i < arrLen; ++i)
		{
			// A null side cannot be queried: the pair gets IWNH1210E naming its index, the whole
			// result becomes IWNH1001E, and the query slot stays null. The result loop checks the
			// same condition and skips the pair, so its relationship slot stays null.
			if(sourceVolumes[i] == null || targetVolumes[i] == null) {
				theResult.getTheResults()[i] = new RelationshipResult("IWNH1210E",
							new String[] {"sourceVolumes[" + i + "]->targetVolumes[" + i + "]"});
				theResult.setMsgKey("IWNH1001E");
				HWLog.log.error(this, "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", theResult.getTheResults()[i].toString());
				fcQuery[i] = null;
				continue;
			}
			
			// A negative device type means the bitmap gave no usable type for this source volume.
			// The pair then gets IWNH1035E with the volume and the location alias as inserts, and
			// no query is sent for it.
			int deviceType = ESSStateMonitor.getDeviceType(essBitmap, sourceBoxName, sourceVolumes[i].getLss(), sourceVolumes[i].getVolumeID());
			if(deviceType < 0) {
				theResult.getTheResults()[i] = new RelationshipResult("IWNH1035E",
						new String[]
								{
								sourceVolumes[i].toString(),
								getHardwareClient().getHardwareLocationAlias()
								});
				theResult.setMsgKey("IWNH1001E");
				HWLog.log.error(this, "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", theResult.getTheResults()[i].toString());
				fcQuery[i] = null;
				continue;
			}
			
			// Determine fixed block or count key data from the device type.
			int ccwDeviceType = 0;
			// The CCW device type passed to the query is 1 for a fixed-block volume and 0
			// otherwise.
			if(VolumeConfig.isDeviceTypeFixedBlock(deviceType))
				ccwDeviceType = 1;
			
			// Create the FlashCopyQuery object to send to the API for processing
			try {
				int[] options;
				// Option 66 is requested only when the SGC feature is installed; without it the
				// query carries an empty option array.
				if(hasSGCFeature) {				
					options = new int[] {66};
				} else {
					options = new int[] {};
				}
				// The query is addressed by the source LSS and volume ID alone; the target plays
				// no part in what is sent.
				fcQuery[i] = new FlashCopyQuery(options, ccwDeviceType, sourceVolumes[i].getLss(), sourceVolumes[i].getVolumeID());
			} catch(CommandCreationException ex) {
				// A query that cannot be built gets IWNH1214E with no inserts. Its slot stays
				// null, and the result loop later keeps this message when it meets a null answer
				// for the index.
				theResult.getTheResults()[i] = new RelationshipResult("IWNH1214E",
																new String[]{});
				theResult.setMsgKey("IWNH1001E");
				HWLog.log.error(this, "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", theResult.getTheResults()[i].toString());
				fcQuery[i] = null;
				continue;
			}
		}
		
		// Now invoke the command and get the answer
		CCWReturn[] theResults = apiClient.invokeCommand(fcQuery);
		
		// Review the results and create RelationshipResult objects for each one.
		// These may be set inside of theResult describing faults or success
		// or inside of theResult.getResult(i) for each individual command result.		
		StringBuffer relationshipStrings = new StringBuffer("Relationships: ");
		// Reads the answers. theResults is indexed like fcQuery, so answer i belongs to pair i. A
		// pair passes through one of four outcomes: skipped (null side), internal failure (null
		// answer), command failure (non-zero return code), or interpreted relationship.
		for(int i = 0; i < arrLen; ++i)
		{
			// Pairs rejected for a null side in the build loop already carry IWNH1210E. They get
			// no relationship object, only a trace entry built from the raw array values.
			if(sourceVolumes[i] == null || targetVolumes[i] == null) {
				// the result should already be filled in
				HWLog.log.error(this, "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
									new StringBuffer("[").append(i).append("] Null Entry for Relationship: ")
														.append("sourceVolume=").append(sourceVolumes[i])
														.append("targetVolumes=").append(targetVolumes[i])
														.toString());
				relationshipStrings.append("[").append(i).append("] ").append(sourceVolumes[i])
									.append("->").append(targetVolumes[i]);
				continue;
			}
			
			// Set up some ESSVolumeIdentification copies to use
			ESSVolumeIdentification sourceVolume = new ESSVolumeIdentification(sourceBoxName, sourceVolumes[i].getSsid(), 
																	sourceVolumes[i].getLss(), sourceVolumes[i].getVolumeID());
			// The target is copied as given, but the source is rebuilt from sourceBoxName and the
			// input's SSID, LSS and volume ID. The returned relationship's source therefore
			// carries the box name passed to this method.
			ESSVolumeIdentification targetVolume = new ESSVolumeIdentification(targetVolumes[i]);
			
			// Tell what kind of relationship exists
			if(theResults[i] == null) {
				// Something happened...
				HWLog.log.error(this, "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
									new StringBuffer("The result was null for the CCW command at index ")
													.append(i).append(" for the volume ").append(sourceVolumes[i].toString())
													.append(" at the location ").append(getHardwareClient().getHardwareLocation())
													.toString());
				// An error recorded in the build loop (IWNH1035E, IWNH1214E) is kept. Only an
				// index with no entry yet gets the generic IWNH1215E, and only then is the overall
				// key changed here.
				if(theResult.getTheResults()[i] == null) {
					theResult.getTheResults()[i] = new RelationshipResult("IWNH1215E", new String[] {});
					theResult.setMsgKey("IWNH1001E");
				}
				// Every non-null pair still gets a relationship, so a null answer shows up as a
				// Defined pair with an error result rather than as an empty slot.
				theResult.getTheRelationships()[i] = new ESSPITRelationship(sourceVolume, targetVolume, 
																		"Defined");
				HWLog.log.error(this, "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
									new StringBuffer("[").append(i).append("] Internal Query Failure for the Relationship ")
												.append(theResult.getTheRelationships()[i].toString())
												.append(": ").append(theResult.getTheResults()[i].toString())
												.toString());
				relationshipStrings.append("[").append(i).append("] ").append(theResult.getTheRelationships()[i].toString())
									.append(",");
				continue;
			}
			
			// The cast assumes the API answers a FlashCopyQuery with a FlashCopyQueryResult.
			FlashCopyQueryResult fcResult = (FlashCopyQueryResult) theResults[i];
			
			// Get the result code
			int returnCode = fcResult.getReturnCode();
			// The inaccessible flag can accompany a zero return code. Replacing 0 with 260 routes
			// such a pair into the failure branch, and the per-pair command return code then also
			// reads 260.
			boolean isInAccessible = fcResult.isDataInAccessible();
			if(returnCode == 0 && isInAccessible) {
				// Report this as a failure anyway
				returnCode = 260;
			}
			// A fresh per-pair result replaces anything stored at this index earlier, so a
			// successful answer clears nothing but is itself overwritten only if failures
			// elsewhere keep the array alive.
			theResult.getTheResults()[i] = new RelationshipResult();
			theResult.getTheResults()[i].setCommandReturnCode(returnCode);			
			
			// If the return code is non-zero, we will set the PIT relationship
			// to the defined state and set the message and sense
			// data in theResult.getResult(i)
			if(returnCode != 0)
			{
				// Sense data is fetched by the source volume ID, the same key the query was
				// addressed with.
				byte[] senseData = fcResult.getSenseData(sourceVolumes[i].getVolumeID());
				
				// Set up the error message as well
				((ESSHardwareClient) getHardwareClient()).setMessageKey(theResult.getTheResults()[i], 
								returnCode, sourceVolume.toString(), senseData);
				
				// One failed pair is enough to mark the whole result failed, which also keeps the
				// per-pair results array in the returned object.
				theResult.setMsgKey("IWNH1001E");
				
				// Build a semi-readable string from the sense data
				String senseDataStr = fcResult.getSenseDataString(sourceVolumes[i].getVolumeID());
				theResult.getTheResults()[i].setStringReturnCode(senseDataStr);				
				theResult.getTheResults()[i].setByteArrayReturnInfo(senseData);
				
				// A failed command still yields a relationship object, in state Defined, so
				// callers can read every index without a null check for non-null pairs.
				theResult.getTheRelationships()[i] =  new ESSPITRelationship(sourceVolume, targetVolume, "Defined");
				HWLog.log.error(this, "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
						new StringBuffer("[").append(i).append("] Query Failure for the Relationship ")
									.append(theResult.getTheRelationships()[i].toString())
									.append(": ").append(theResult.getTheResults()[i].toString())
									.append("; returnCode=").append(returnCode)
									.append(", senseData=").append(senseDataStr)
									.append(", isAccessible=").append(isInAccessible)
									.toString());
				relationshipStrings.append("[").append(i).append("] ").append(theResult.getTheRelationships()[i].toString())
									.append(",");
				continue;
			}	
			
			// Finally interpret the query response to determine what
			// type of PIT relationship exists.	Might throw a HardwareException!
			ESSPITRelationship theRelationship = null;
			try {
				// buildFCRelationship returns null when no returned relationship matches the
				// target. That case, and a thrown HardwareException, both end in the Defined
				// placeholder below.
				theRelationship = buildFCRelationship(fcResult.getRelationships(hasSGCFeature), sourceVolume, targetVolume);
			} catch(HardwareException ex) {
				// The hardware layer is signaling to us that a problem has occurred
				HWLog.log.debug(this, "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", ex.getMessage());
				// The per-pair result keeps its zero command return code but takes the exception's
				// message key and inserts, and the whole result becomes IWNH1001E.
				theResult.setMsgKey("IWNH1001E");
				theResult.getTheResults()[i].setMsgKey(ex.hwMessage());
				theResult.getTheResults()[i].setInserts(ex.messageInserts());	
			}
			
			// A PIT is defined
			if(theRelationship == null) {
				theRelationship = new ESSPITRelationship(sourceVolume, targetVolume, "Defined");
			}
			
			theResult.getTheRelationships()[i] = theRelationship;
			relationshipStrings.append("[").append(i).append("] ").append(theRelationship.toString()).append(",");
		}

		// If we reach this point, and are STILL marked as successful,
		// that means we can go ahead and set ourselves to return NULL
		// for the RelationshipResult array as all relationships were
		// successfully processed.
		if(theResult.getMsgKey().equals("IWNH1000I")) {
			// Callers must expect getTheResults() to be null on full success; per-pair results
			// exist only when at least one pair failed.
			theResult.setTheResults(null);
		}

		long timeStamp2 = System.currentTimeMillis();
		HWLog.log.exit(this, "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
														new StringBuffer("queryID=").append(queryID)
																					.append(", ").append(theResult.toString())
																					.append(", totalRuntime=").append(timeStamp2 - timeStamp1)
																					.append(", ").append(relationshipStrings.toString())
																					.toString());
		
		return theResult;
	}
	
	/**
	 * Same three passes as the array overload, for pairs that share one source LSS and one target
	 * LSS on one box, with volume IDs as int arrays. int IDs cannot be null, so there is no
	 * null-pair check. The command is sent through the LSS-specific invokeCommand overload. The
	 * target arrays are used only to build the target for matching, and must be at least as long
	 * as sourceVolumeID.
	 */
	public RelationshipResult queryFCRelationships(String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID,
			int targetLogicalSubsystem, int[] targetVolumeID)
	{
		long timeStamp1 = System.currentTimeMillis();

		int arrLen = sourceVolumeID.length;
		
		String queryID = HardwareLayer.createGUID();
		boolean hasSGCFeature = hardwareHasFeature(FlashCopyFeatureCodes.SAFEGUARDED_COPY, 
													boxName);;
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
														.append(") Command Information: boxName=").append(boxName)
														.append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem)
														.append(", targetLogicalSubsystem=").append(targetLogicalSubsystem)
														.append(", queryID=").append(queryID)
														.append(", hasSGCFeature=").append(hasSGCFeature);
		if(CSMConfiguration.<Boolean>get(FCQUERY_DEBUG, false)) {
			HWLog.log.entry(this, "queryFCRelationships(String,int,int[],int,int[])", 
								traceBuffer.append(", volumePairs=").toString() + 
								buildQueryTraceString(sourceVolumeID, targetVolumeID));
		} else {
			HWLog.log.entry(this, "queryFCRelationships(String,int,int[],int,int[])", 
																	traceBuffer.toString());
		}

		ESSConfig essBitmap = ((ESSMemoryMap) getHardwareClient().getMemoryMap()).getEssBitmap();
		RelationshipResult theResult = new RelationshipResult();
		theResult.setTheResults(new RelationshipResult[arrLen]);
		theResult.setTheRelationships(new Relationship[arrLen]);
		
		FlashCopyQuery[] fcQuery = new FlashCopyQuery[arrLen];
		// Build up the array of FlashCopyQuery objects to send to the API
		for(int i = 0; i < arrLen; ++i)
		{
			// The device type is looked up for each source volume separately here, unlike the
			// nine-argument PPRC overload, which reuses the first lookup for the whole batch.
			int deviceType = ESSStateMonitor.getDeviceType(essBitmap, boxName, sourceLogicalSubsystem, sourceVolumeID[i]);
			if(deviceType < 0) {
				// The second insert here is the hardware location, while the
				// ESSVolumeIdentification overload uses the location alias for the same message.
				theResult.getTheResults()[i] = new RelationshipResult("IWNH1035E",
						new String[]
								{
								new ESSVolumeIdentification(boxName, sourceLogicalSubsystem, sourceVolumeID[i]).toString(),
								getHardwareClient().getHardwareLocation()
								});
				theResult.setMsgKey("IWNH1001E");
				HWLog.log.error(this, "queryFCRelationships(String,int,int[],int,int[])", theResult.getTheResults()[i].toString());
				fcQuery[i] = null;
				continue;					
			}

			// Determine fixed block or count key data from the device type.
			int ccwDeviceType = 0;
			if(VolumeConfig.isDeviceTypeFixedBlock(deviceType))
				ccwDeviceType = 1;
			
			// Create the FlashCopyQuery object to send to the API for processing
			try {
				int[] options;
				if(hasSGCFeature) {				
					options = new int[] {66};
				} else {
					options = new int[] {};
				}
				fcQuery[i] = new FlashCopyQuery(options, ccwDeviceType, sourceLogicalSubsystem, sourceVolumeID[i]);
			} catch(CommandCreationException ex) {
				theResult.getTheResults()[i] = new RelationshipResult("IWNH1214E",
																new String[]{});
				theResult.setMsgKey("IWNH1001E");
				HWLog.log.error(this, "queryFCRelationships(String,int,int[],int,int[])", theResult.getTheResults()[i].toString());
				fcQuery[i] = null;
				continue;
			}
		}
		
		// Now invoke the command and get the answer
		CCWReturn[] theResults = apiClient.invokeCommand(sourceLogicalSubsystem, fcQuery);
		
		// Review the results and create RelationshipResult objects for each one.
		// These may be set inside of theResult describing faults or success
		// or inside of theResult.getResult(i) for each individual command result.		
		StringBuffer relationshipStrings = new StringBuffer("Relationships: ");
		// Same outcomes per index as in the array overload, without the skipped case.
		for(int i = 0; i < arrLen; ++i)
		{
			// Set up some ESSVolumeIdentification copies to use
			ESSVolumeIdentification sourceVolume = new ESSVolumeIdentification(boxName, sourceLogicalSubsystem, sourceVolumeID[i]);
			// Source and target are both built with boxName. buildFCRelationship compares only the
			// target's LSS and volume ID, so the box does not affect which relationship matches.
			ESSVolumeIdentification targetVolume = new ESSVolumeIdentification(boxName, targetLogicalSubsystem, targetVolumeID[i]);
			
			// Tell what kind of relationship exists
			if(theResults[i] == null) {
				// Something happened...
				HWLog.log.error(this, "queryFCRelationships(String,int,int[],int,int[])", 
									new StringBuffer("The result was null for the CCW command at index ")
													.append(i).append(" for the volume ").append(sourceVolumeID[i])
													.append(" on lss ").append(sourceLogicalSubsystem)
													.append(" at the location ").append(getHardwareClient().getHardwareLocation())
													.toString());
				// Keeps an IWNH1035E or IWNH1214E from the build loop; only an empty slot gets
				// IWNH1215E.
				if(theResult.getTheResults()[i] == null) {
					theResult.getTheResults()[i] = new RelationshipResult("IWNH1215E", new String[] {});
					theResult.setMsgKey("IWNH1001E");
				}
				theResult.getTheRelationships()[i] = new ESSPITRelationship(sourceVolume, targetVolume, 
																		"Defined");
				HWLog.log.error(this, "queryFCRelationships(String,int,int[],int,int[])", 
									new StringBuffer("[").append(i).append("] Internal Query Failure for the Relationship ")
												.append(theResult.getTheRelationships()[i].toString())
												.append(": ").append(theResult.getTheResults()[i].toString())
												.toString());
				relationshipStrings.append("[").append(i).append("] ").append(theResult.getTheRelationships()[i].toString())
									.append(",");
				continue;
			}
			
			FlashCopyQueryResult fcResult = (FlashCopyQueryResult) theResults[i];
			
			// Get the result code
			int returnCode = fcResult.getReturnCode();
			boolean isInAccessible = fcResult.isDataInAccessible();
			// Same substitution as in the other overload: a zero return code with inaccessible
			// data is handled as 260.
			if(returnCode == 0 && isInAccessible) {
				// Report this as a failure anyway
				returnCode = 260;
			}
			theResult.getTheResults()[i] = new RelationshipResult();
			theResult.getTheResults()[i].setCommandReturnCode(returnCode);			
			
			// If the return code is non-zero, we will set the PIT relationship
			// to the defined state and set the message and sense
			// data in theResult.getResult(i)
			if(returnCode != 0)
			{
				byte[] senseData = fcResult.getSenseData(sourceVolumeID[i]);
				
				// Set up the error message as well
				((ESSHardwareClient) getHardwareClient()).setMessageKey(theResult.getTheResults()[i], 
								returnCode, sourceVolume.toString(), senseData);
				
				theResult.setMsgKey("IWNH1001E");
				
				// Build a semi-readable string from the sense data
				String senseDataStr = fcResult.getSenseDataString(sourceVolumeID[i]);
				theResult.getTheResults()[i].setStringReturnCode(senseDataStr);				
				theResult.getTheResults()[i].setByteArrayReturnInfo(senseData);
				
				theResult.getTheRelationships()[i] =  new ESSPITRelationship(sourceVolume, targetVolume, "Defined");
				HWLog.log.error(this, "queryFCRelationships(String,int,int[],int,int[])", 
						new StringBuffer("[").append(i).append("] Query Failure for the Relationship ")
									.append(theResult.getTheRelationships()[i].toString())
									.append(": ").append(theResult.getTheResults()[i].toString())
									.append("; returnCode=").append(returnCode)
									.append(", senseData=").append(senseDataStr)
									.append(", isInAccessible=").append(isInAccessible)
									.toString());
				relationshipStrings.append("[").append(i).append("] ").append(theResult.getTheRelationships()[i].toString())
									.append(",");
				continue;
			}	
			
			// Finally interpret the query response to determine what
			// type of PIT relationship exists.	Might throw a HardwareException!
			ESSPITRelationship theRelationship = null;
			try {
				// A null return or a HardwareException both lead to the Defined relationship
				// below; only the exception also records an error key.
				theRelationship = buildFCRelationship(fcResult.getRelationships(hasSGCFeature), sourceVolume, targetVolume);
			} catch(HardwareException ex) {
				// The hardware layer is signaling to us that a problem has occurred
				HWLog.log.debug(this, "queryFCRelationships(String,int,int[],int,int[])", ex.getMessage());
				theResult.setMsgKey("IWNH1001E");
				theResult.getTheResults()[i].setMsgKey(ex.hwMessage());
				theResult.getTheResults()[i].setInserts(ex.messageInserts());	
			}
			
			// A PIT is defined
			if(theRelationship == null) {
				theRelationship = new ESSPITRelationship(sourceVolume, targetVolume, "Defined");
			}
			
			theResult.getTheRelationships()[i] = theRelationship;
			relationshipStrings.append("[").append(i).append("] ").append(theRelationship.toString()).append(",");
		}

		// If we reach this point, and are STILL marked as successful,
		// that means we can go ahead and set ourselves to return NULL
		// for the RelationshipResult array as all relationships were
		// successfully processed.
		if(theResult.getMsgKey().equals("IWNH1000I")) {
			// On full success the per-pair results array is removed, as in the array overload.
			theResult.setTheResults(null);
		}

		long timeStamp2 = System.currentTimeMillis();
		HWLog.log.exit(this, "queryFCRelationships(String,int,int[],int,int[])", 
														new StringBuffer("queryID=").append(queryID)
																					.append(", ").append(theResult.toString())
																					.append(", totalRuntime=").append(timeStamp2 - timeStamp1)
																					.append(", ").append(relationshipStrings.toString())
																					.toString());
		
		return theResult;
	}

	/**
	 * A feature-code service is looked up for the box on every call, with no caching in this
	 * class. Any exception from the locator or the service reaches the query method uncaught.
	 */
	private boolean hardwareHasFeature(FeatureCode feature, String sourceBox)
	{
		FeatureCodeService service = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(sourceBox);
		return service.isFeatureCodeInstalled(feature);
	}

	//****************************************************************************************************
    //
    // Helper Methods
    //
    //****************************************************************************************************
	
    /**
     * buildFCRelationship
     */	
    public final ESSPITRelationship buildFCRelationship(FlashCopyRelationship[] fcRelationships,
    													ESSVolumeIdentification sourceVolume,
    													ESSVolumeIdentification targetVolume) throws HardwareException
    {
    	// A null relationship list yields null, and the callers then store a Defined placeholder.
    	// The scan combines every returned relationship whose source flag is set and whose peer
    	// LSS and volume match the target; several matches are treated as extents of one split
    	// relationship. Scalars such as the async sequence number take the last match's value.
    	// Out-of-sync and total counts are added once per extent, and copy modes are accumulated.
    	if(fcRelationships == null) {
    		return null;
    	}

    	ESSPITRelationship theRelationship = null;

    	// Loop through all the received objects to find one that equals the source & target
    	int relArrLen = fcRelationships.length;
    	for(int j = 0; j < relArrLen; ++j)
    	{
    		// A null entry is logged and skipped, so it cannot stop the other entries from
    		// matching.
    		if(fcRelationships[j] == null) {
    			HWLog.log.error(this, "buildFCRelationship(FlashCopyRelationship[],ESSVolumeIdentification,ESSVolumeIdentification)", 
    							"Relationship is NULL from the FC result");
    			continue;
    		}
    		
    		try {
				// Only the peer LSS and volume ID are compared, not the peer box, and only entries
				// where this volume is the source count. The query was sent to the source volume,
				// so an entry where it is the target belongs to another pair.
				if(fcRelationships[j].isSourceRelationship() == true && 
						fcRelationships[j].getPeerLogicalSubsystem() == targetVolume.getLss() &&
						fcRelationships[j].getPeerVolumeID() == targetVolume.getVolumeID()) {
					// This is the correct relationship
	    		} else {
	    			// This is not a source, or is not the expected target
					if(HWLog.log.isDebug()) {
						HWLog.log.debug(this, "buildFCRelationship(FlashCopyRelationship[],ESSVolumeIdentification,ESSVolumeIdentification):rel_check_not", 
								new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
												.append(") FC relationship is not equal to the a FC returned for ")
												.append(sourceVolume.toString()).append(" -> ").append(targetVolume.toString())
												.append(": isSrc=").append(fcRelationships[j].isSourceRelationship())
												.append(", tgtLss=0x").append(Integer.toHexString(fcRelationships[j].getPeerLogicalSubsystem()))
												.append(", tgtVol=0x").append(Integer.toHexString(fcRelationships[j].getPeerVolumeID()))
												.toString());
					}					
					continue;
	    		}
    		} catch(Throwable ex) {
    			HWLog.log.exception(this, "buildFCRelationship(FlashCopyRelationship[],ESSVolumeIdentification,ESSVolumeIdentification):rel_check", ex);
    			throw new HardwareException("IWNH9999E",
    					new String[] { ex.getMessage(), "queryFCRelationship" },
    							new StringBuffer("There was an unexpected error: ").append(ex.getMessage()).toString(), ex);
			} 
    		
    		// The first match creates the relationship in PIT_ESTABLISHED; each later match only
    		// marks it as using multiple extents, so extent data below piles up on the same
    		// object.
    		if(theRelationship == null)	theRelationship = new ESSPITRelationship(sourceVolume, targetVolume, "PIT_ESTABLISHED");
    		else theRelationship.useMultipleExtents();
    		
    		// A failed extent makes the whole pair PIT_FAILED with states 2, and later healthy
    		// extents cannot undo it. For extents [failed, ok], the first sets PIT_FAILED and the
    		// second skips the reset. For [ok, failed], states go from 1 to 2.
    		if(fcRelationships[j].isInFailedState() == true) {
    			theRelationship.setSourceState(2);
    			theRelationship.setTargetState(2);
    			theRelationship.setPairState("PIT_FAILED");
    		} else if ("PIT_FAILED".equals(theRelationship.getPairState()) == false) {
    			theRelationship.setSourceState(1);
    			theRelationship.setTargetState(1);
    		}
    		
    		// Overwritten for each matching extent, so the last match's sequence number is the one
    		// kept.
    		theRelationship.setAsyncSequenceNumber(fcRelationships[j].getSequenceNumber());
			theRelationship.addOutOfSync(fcRelationships[j].getNumberofTracksRemaining());
			theRelationship.addTotalSyncCount(fcRelationships[j].getNumberOfContiguousTracks());
			// The invalid out-of-sync flag is only ever set to true here, so one extent with
			// invalid counts marks the whole relationship.
			if(fcRelationships[j].isOOSTracksInvalid() == true)
				theRelationship.setOOSTracksInvalid(true);
			if(fcRelationships[j].isRevertibleRelation() == true)
				theRelationship.addCopyMode(13);
			if(fcRelationships[j].isChangeRecordingActive() == true)
				theRelationship.addCopyMode(11);
			if(fcRelationships[j].isBackGroundCopyActivelyPerforming() == true)
				theRelationship.addCopyMode(10);
			if(fcRelationships[j].isSourceWriteInhibited() == true)
				theRelationship.addCopyMode(14);
			if(fcRelationships[j].isTargetExtentsWriteProtected() == true)
				theRelationship.addCopyMode(15);
			// Each matching extent adds exactly one of modes 4 and 5. A split relationship whose
			// extents differ in this flag ends up with both modes.
			if(fcRelationships[j].isExtentsinPersistentFCRelationship() == true) {
				theRelationship.addCopyMode(4);
			} else {
				theRelationship.addCopyMode(5);
			}
			if(fcRelationships[j].isExtentSpaceEfficientTarget() == true)
				theRelationship.addCopyMode(17);
			if(fcRelationships[j].isFailWhenTargetOutOfSpace() == true)
				theRelationship.addCopyMode(18);
			
			// Process SGC Fields
			if(fcRelationships[j].isSGCDataAvailable() == true) {
				// SGC Data is available -- indicate such
				theRelationship.setSgcDataValid(true);
				// Check which type of SGC relationship it is
				if(fcRelationships[j].isInCGReservationState() == true) {
					// SGC Relationship in CG reservation state
					theRelationship.addCopyMode(19);
					// These three checks are independent ifs rather than an else-if chain, so one
					// entry can add several of modes 19, 20 and 21. Each sets the SGC sequence
					// number from the same getSequenceNumberFromBytes value.
					theRelationship.setSgcSequenceNumber(fcRelationships[j].getSequenceNumberFromBytes());
				} if(fcRelationships[j].isSGCRelationship() == true) {
					// SGC Relationship
					theRelationship.addCopyMode(20);
					theRelationship.setSgcSequenceNumber(fcRelationships[j].getSequenceNumberFromBytes());
				} if(fcRelationships[j].isSGCRecoveryRelationship() == true) {
					// SGC Relationship, recovery relationship
					theRelationship.addCopyMode(21);
					theRelationship.setSgcSequenceNumber(fcRelationships[j].getSequenceNumberFromBytes());
				}
			}
    	}
    	
    	// More than one matching extent is logged at info level, so a split relationship is
    	// visible without debug tracing.
    	if(theRelationship != null && theRelationship.isUsingMultipleExtents()) {
    		HWLog.log.info(this, "buildFCRelationship",
    				"Relationship between " + theRelationship.getSource().getElementID()
    				+ " and " + theRelationship.getTarget().getElementID()
    				+ " is in a split relationship.");
    	}
    	
		return theRelationship;
    }

	/**
	 * PPRC version of the array query, with up to MAX_RETRIES attempts. Each attempt rebuilds and
	 * resends every query and walks the answers from index 0. A ReversedQueryException on any pair
	 * abandons the rest of that pass and starts the next attempt, while a full pass ends the loop.
	 * The overall key is never reset between attempts, so a failure recorded in an earlier attempt
	 * still marks the final result IWNH1001E.
	 */
	public RelationshipResult queryPPRCRelationships(String sourceBoxName, 
    													ESSVolumeIdentification[] sourceVolumes,
    													ESSVolumeIdentification[] targetVolumes)
	{
		long timeStamp1 = System.currentTimeMillis();

		int arrLen = sourceVolumes.length;
		
		String queryID = HardwareLayer.createGUID();
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
				.append(") Command Information: sourceBoxName=").append(sourceBoxName)
				.append(", queryID=").append(queryID);
		if(CSMConfiguration.<Boolean>get(FCQUERY_DEBUG, false)) {
			HWLog.log.entry(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
								traceBuffer.append(", volumePairs=").toString() + 
								buildQueryTraceString(sourceVolumes, targetVolumes));
		} else {
			HWLog.log.entry(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
																	traceBuffer.toString());
		}
		
		// The same flag array is passed to every PPRCQueryExtended built in each attempt. It
		// matches the flags the nine-argument overload uses when issuing to the source.
		int[] queryFlags = new int[] {3};
		// Get access to the ESS bitmap to check deleted volumes
		ESSConfig essBitmap = ((ESSMemoryMap) getHardwareClient().getMemoryMap()).getEssBitmap();
		
		// Allocate a RelationshipResult to return
		RelationshipResult theResult = new RelationshipResult();
		theResult.setTheResults(new RelationshipResult[arrLen]);
		theResult.setTheRelationships(new Relationship[arrLen]); 	
		
		// Replaced at the start of each attempt, so the exit trace lists only the last pass.
		StringBuilder relationshipStrings = new StringBuilder();
		CCWReturn[] theResults;
		PPRCQueryExtended[] pprcQuery;
		
		retryLoop:
		for (int i = 0; i < MAX_RETRIES; i++) {
			// Build errors are written again into the shared result on every attempt. Answer-loop
			// entries from an abandoned pass stay in place until the new pass reaches their index.
			pprcQuery = buildPPRCQueryArray(sourceBoxName, sourceVolumes, targetVolumes, theResult, essBitmap, queryFlags);
			// Now invoke the command and get the answer
			theResults = apiClient.invokeCommand(pprcQuery);
			
			// Review the results and create RelationshipResult objects for each one.
			// These may be set inside of theResult describing faults or success
			// or inside of theResult.getResult(i) for each individual command result.		

			relationshipStrings = new StringBuilder("Relationships: ");
			for(int j = 0; j < arrLen; ++j)
			{
				// Logged at trace level because buildPPRCQueryArray has already logged this pair
				// as an error and stored IWNH1210E.
				if(sourceVolumes[j] == null || targetVolumes[j] == null) {
					// the result should already be filled in
					HWLog.log.trace(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
										new StringBuffer("[").append(j).append("] Null Entry for Relationship: ")
															.append("sourceVolume=").append(sourceVolumes[j])
															.append("targetVolumes=").append(targetVolumes[j])
															.toString());
					relationshipStrings.append("[").append(j).append("] ").append(sourceVolumes[j])
										.append("->").append(targetVolumes[j]);
					continue;
				} 
				
				// Set up some ESSVolumeIdentification copies to use
				ESSVolumeIdentification sourceVolume = new ESSVolumeIdentification(sourceBoxName, sourceVolumes[j].getSsid(),
						sourceVolumes[j].getLss(), sourceVolumes[j].getVolumeID());
				ESSVolumeIdentification targetVolume = new ESSVolumeIdentification(targetVolumes[j]);
				
				// Tell what kind of relationship exists
				boolean wasQuerySuccessful = theResults[j] != null && theResults[j].volumeSuccessful(sourceVolume.getVolumeID());
				if(theResults[j] == null || wasQuerySuccessful == false) {
					// Something happened...
					HWLog.log.error(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
										new StringBuffer("The result was null for the CCW command at index ")
														.append(j).append(" for the volume ").append(sourceVolume.toString())
														.append(" at the location ").append(getHardwareClient().getHardwareLocation())
														.toString());
					// Besides an empty slot, a slot holding IWNH1000I is also replaced; that
					// covers an entry left successful by an abandoned attempt. Build errors
					// (IWNH1035E, IWNH1214E, IWNH1210E) are kept.
					if(theResult.getTheResults()[j] == null || "IWNH1000I".equals(theResult.getTheResults()[j].getMsgKey())) {
						theResult.getTheResults()[j] = new RelationshipResult("IWNH1215E", new String[] {});
						theResult.setMsgKey("IWNH1001E");
					}
					theResult.getTheRelationships()[j] = new ESSContinuousRelationship(sourceVolume, targetVolume, "Defined");
					HWLog.log.error(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
										new StringBuffer("[").append(j).append("] Internal Query Failure for the Relationship ")
													.append(theResult.getTheRelationships()[j].toString())
													.append(": ").append(theResult.getTheResults()[j].toString())
													.toString());
					relationshipStrings.append("[").append(j).append("] ").append(theResult.getTheRelationships()[j].toString())
										.append(",");
					continue;
				}
				
				// The cast assumes a PPRCQueryExtended is answered with a PPRCQueryExtendedResult.
				PPRCQueryExtendedResult pprcResult = (PPRCQueryExtendedResult) theResults[j];
				
				// Get the result code
				int returnCode = pprcResult.getReturnCode();
				theResult.getTheResults()[j] = new RelationshipResult();
				theResult.getTheResults()[j].setCommandReturnCode(returnCode);			
				
				// If the return code is non-zero, we will set the PPRC relationship
				// to the defined state and set the message and sense
				// data in theResult.getResult(i)
				if(returnCode != 0)
				{
					// Sense data comes from the source volume ID, since the query was issued to
					// the source.
					byte[] senseData = pprcResult.getSenseData(sourceVolumes[j].getVolumeID());
					
					// Set up the error message as well
					((ESSHardwareClient) getHardwareClient()).setMessageKey(theResult.getTheResults()[j], 
								returnCode, sourceVolume.toString(), senseData);
					
					theResult.setMsgKey("IWNH1001E");
					
					// Build a semi-readable string from the sense data
					String senseDataStr = pprcResult.getSenseDataString(sourceVolumes[j].getVolumeID());
					theResult.getTheResults()[j].setStringReturnCode(senseDataStr);
					theResult.getTheResults()[j].setByteArrayReturnInfo(senseData);				
					
					theResult.getTheRelationships()[j] =  new ESSContinuousRelationship(sourceVolume, targetVolume, "Defined");
					HWLog.log.error(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
							new StringBuffer("[").append(j).append("] Query Failure for the Relationship ")
										.append(theResult.getTheRelationships()[j].toString())
										.append(": ").append(theResult.getTheResults()[j].toString())
										.append("; returnCode=").append(returnCode)
										.append(", senseData=").append(senseDataStr)
										.toString());
					relationshipStrings.append("[").append(j).append("] ").append(theResult.getTheRelationships()[j].toString())
										.append(",");
					continue;
				}
				
				ESSContinuousRelationship theRelationship = null;
				try {
					// Returns null when no entry matches in either direction, and throws
					// ReversedQueryException when the pair is found with source and target
					// swapped.
					theRelationship = buildPPRCRelationship(pprcResult.getRelationships(), sourceVolume, targetVolume);
				} catch(ReversedQueryException ex) {
					HWLog.log.debug(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[]):buildexception", 
																										ex.getMessage());
					// i counts attempts. With MAX_RETRIES 2, a reversal in attempt 0 restarts from
					// pair 0. A reversal in attempt 1 falls through with a null relationship, so
					// the pair ends Defined while its per-pair result keeps the success it was
					// given above.
					if(i != MAX_RETRIES - 1) {
						continue retryLoop;
					}
					//Used up all retries, treat it as no relationship and report it
				} catch(HardwareException ex) {
					// The hardware layer is signaling to us that a problem has occurred
					HWLog.log.debug(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[]):buildexception", ex.getMessage());
					theResult.setMsgKey("IWNH1001E");
					theResult.getTheResults()[j].setMsgKey(ex.hwMessage());
					theResult.getTheResults()[j].setInserts(ex.messageInserts());
				} catch(Throwable ex) {
					// Any other error becomes IWNH1573E with the hardware location and the source
					// volume as inserts, and the pair falls back to Defined below.
					HWLog.log.exception(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[]):Throwable", ex);
					theResult.setMsgKey("IWNH1001E");
					theResult.getTheResults()[j].setMsgKey("IWNH1573E");
					theResult.getTheResults()[j].setInserts(new String[] {
												getHardwareClient().getHardwareLocation(),
												sourceVolumes[j].toString()
											});
				}
				
				// An empty Defined relationship is returned
				if(theRelationship == null) {
					// Also reached after the last attempt's reversal, so a pair that stays
					// reversed is reported as Defined.
					theRelationship = new ESSContinuousRelationship(sourceVolume, targetVolume, "Defined");
				}
				theResult.getTheRelationships()[j] = theRelationship;
				relationshipStrings.append("[").append(j).append("] ").append(theRelationship.toString()).append(",");
			}
			// Reached only after every pair was processed; the only way to repeat the loop is the
			// continue on a reversed pair.
			break;
		}

		// If we reach this point, and are STILL marked as successful,
		// that means we can go ahead and set ourselves to return NULL
		// for the RelationshipResult array as all relationships were
		// successfully processed.
		if(theResult.getMsgKey().equals("IWNH1000I")) {
			theResult.setTheResults(null);
		}
		
		long timeStamp2 = System.currentTimeMillis();
		HWLog.log.exit(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", 
														new StringBuffer("queryID=").append(queryID)
																					.append(", ").append(theResult.toString())
																					.append(", totalRuntime=").append(timeStamp2 - timeStamp1)
																					.append(", ").append(relationshipStrings.toString())
																					.toString());
		
		return theResult;
	}

	// Builds the PPRC query for each pair and records any failure in the result
	private PPRCQueryExtended[] buildPPRCQueryArray(String sourceBoxName, 
			  										ESSVolumeIdentification[] sourceVolumes,
			  										ESSVolumeIdentification[] targetVolumes, 
			  										RelationshipResult theResult, 
			  										ESSConfig essBitmap, 
			  										int[] queryFlags) {
		// Builds the query array for one attempt of the array PPRC query and writes build errors
		// straight into the caller's result, setting the overall key to IWNH1001E. Rejected pairs
		// keep a null query slot and their error entry. The query type is picked per source volume
		// from that volume's box, so each pair costs one multi-target feature lookup.
		int arrLen = sourceVolumes.length;
		PPRCQueryExtended[] pprcQuery = new PPRCQueryExtended[arrLen];

		// Build up the array of PPRCQuery objects to send to the API
		for(int i = 0; i < arrLen; ++i)
		{
			if(sourceVolumes[i] == null || targetVolumes[i] == null) {
				theResult.getTheResults()[i] = new RelationshipResult("IWNH1210E",
							new String[] {"sourceVolumes[" + i + "]->targetVolumes[" + i + "]"});
				theResult.setMsgKey("IWNH1001E");
				HWLog.log.error(this, "buildPPRCQueryArray", theResult.getTheResults()[i].toString());
				pprcQuery[i] = null;
				continue;
			}
			
			int deviceType = ESSStateMonitor.getDeviceType(essBitmap, sourceBoxName, sourceVolumes[i].getLss(), sourceVolumes[i].getVolumeID());
			if(deviceType < 0) {
				theResult.getTheResults()[i] = new RelationshipResult("IWNH1035E",
						new String[]
								{
								sourceVolumes[i].toString(),
								getHardwareClient().getHardwareLocationAlias()
								});
				theResult.setMsgKey("IWNH1001E");
				HWLog.log.error(this, "buildPPRCQueryArray", theResult.getTheResults()[i].toString());
				pprcQuery[i] = null;
				continue;
			}
			
			// Determine fixed block or count key data from the device type.
			int ccwDeviceType = 0;
			if(VolumeConfig.isDeviceTypeFixedBlock(deviceType))
				ccwDeviceType = 1;		

			// Create the PPRCQuery object to send to the API for processing
			try {
				// Addressed by the source LSS and volume ID, with the caller's flags and the query
				// type for the source box including path info.
				pprcQuery[i] = new PPRCQueryExtended(queryFlags, ccwDeviceType, sourceVolumes[i].getLss(), sourceVolumes[i].getVolumeID(), getQueryType(sourceVolumes[i]));
			} catch(CommandCreationException ex) {
				theResult.getTheResults()[i] = new RelationshipResult("IWNH1214E",
																new String[]{});
				theResult.setMsgKey("IWNH1001E");
				HWLog.log.error(this, "buildPPRCQueryArray", theResult.getTheResults()[i].toString());
				pprcQuery[i] = null;
				continue;
			}
		}
		return pprcQuery;
	}

	/**
	 * Util method to get the proper query type enum.  Defaults to needing path info.
	 * @param sourceVolume
	 * @return the query option to use
	 */
	public static PPRCQueryExtendedOptions getQueryType(ESSVolumeIdentification sourceVolume) {
		// Uses the box of the given volume and always asks for path information.
		return getQueryType(sourceVolume.getBoxName(), true);
	}

	/**
	 * Returns the query option type based on the box passed in
	 * @param issueToBoxName the serial
	 * @return the PPRC query option
	 */
	public static PPRCQueryExtendedOptions getQueryType(String issueToBoxName) {
		// Same as the two-argument form with path information requested.
		return getQueryType(issueToBoxName, true);
	}

	/**
	 * Returns the query option type based on the box passed in
	 * @param issueToBoxName the serial
	 * @param needsPathInfo whether path info is needed
	 * @return the PPRC query option
	 */
	public static PPRCQueryExtendedOptions getQueryType(String issueToBoxName,
			boolean needsPathInfo) {
		// Four outcomes from two inputs. For example, a box without the multi-target feature and
		// needsPathInfo true gives FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY. A box with the
		// feature and needsPathInfo false gives
		// FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_MULTI_TARGET.
		if (!isMultiTargetFeatureCodeInstalled(issueToBoxName)) {
			// Legacy query
			if (needsPathInfo) {
				return PPRCQueryExtendedOptions.FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY;
			} else {
				return PPRCQueryExtendedOptions.FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_LEGACY;
			}
		} else {
			// Multitarget style query
			if (needsPathInfo) {
				return PPRCQueryExtendedOptions.FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET;
			} else {
				return PPRCQueryExtendedOptions.FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_MULTI_TARGET;
			}
		}
	}

	/**
	 * Util to check whether the multi-target feature code is installed for a given box
	 * @param issueToBoxName the serial
	 * @return true if mt feature code installed
	 */
	private static boolean isMultiTargetFeatureCodeInstalled(String issueToBoxName)
	{
		// Asks the box's feature-code service on every call, with a new MultiTargetFeatureCode
		// each time; nothing is cached here.
		return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(
				issueToBoxName).isFeatureCodeInstalled(new MultiTargetFeatureCode());
	}

	/**
	 * PPRC query for pairs on one source LSS and one target LSS, given as int volume IDs.
	 * issueToSource chooses the box, LSS and volume IDs the query is sent to, and the flags: 3 for
	 * the source, none for the target. Relationships are always built and matched in source ->
	 * target orientation. sourceSSID and targetSSID appear only in the trace. Retries on a
	 * reversed pair work as in the array overload, up to MAX_RETRIES attempts.
	 */
	public RelationshipResult queryPPRCRelationships(boolean issueToSource, 
													 String sourceBoxName, 
	    											 int sourceLogicalSubsystem, 
	    											 int sourceSSID,
	    											 int[] sourceVolumeID,
	    											 String targetBoxName, 
	    											 int targetLogicalSubsystem, 
	    											 int targetSSID, 
	    											 int[] targetVolumeID)
	{
		long timeStamp1 = System.currentTimeMillis();

		int arrLen = sourceVolumeID.length;
		
		String queryID = HardwareLayer.createGUID();
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
								.append(") Command Information: issueToSource=").append(issueToSource)
								.append(", sourceBoxName=").append(sourceBoxName)
								.append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem)
								.append(", sourceSSID=").append(sourceSSID)
								.append(", targetBoxName=").append(targetBoxName)
								.append(", targetLogicalSubsystem=").append(targetLogicalSubsystem)
								.append(", targetSSID=").append(targetSSID)
								.append(", queryID=").append(queryID);
		if(CSMConfiguration.<Boolean>get(FCQUERY_DEBUG, false)) {
			HWLog.log.entry(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
								traceBuffer.append(", volumePairs=").toString() + 
								buildQueryTraceString(sourceVolumeID, targetVolumeID));
		} else {
			HWLog.log.entry(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
																	traceBuffer.toString());
		}
		
		String issueToBoxName;
		
		int issueToLogicalSubsystem;
		int[] issueToVolumeID;
		int[] queryFlags;
		// These four values drive every query and every sense-data lookup below, while
		// sourceVolume and targetVolume for matching are always built from both sides.
		if(issueToSource == true) {
			issueToBoxName = sourceBoxName;
			issueToLogicalSubsystem = sourceLogicalSubsystem;
			issueToVolumeID = sourceVolumeID;
			queryFlags = new int[] {3};
		} else {
			issueToBoxName = targetBoxName;
			issueToLogicalSubsystem = targetLogicalSubsystem;
			issueToVolumeID = targetVolumeID;
			queryFlags = new int[] {};
		}
		
		// Get access to the ESS bitmap to check deleted volumes
		ESSConfig essBitmap = ((ESSMemoryMap) getHardwareClient().getMemoryMap()).getEssBitmap();
		
		// Allocate a RelationshipResult to return
		RelationshipResult theResult = new RelationshipResult();
		theResult.setTheResults(new RelationshipResult[arrLen]);
		theResult.setTheRelationships(new Relationship[arrLen]);
		
		PPRCQueryExtended[] pprcQuery;
		StringBuilder relationshipStrings = new StringBuilder();
		CCWReturn[] theResults;
		int deviceType;
		int ccwDeviceType;
		// Worked out once for the issue-to box and reused in every attempt, unlike
		// buildPPRCQueryArray, which looks it up per volume.
		PPRCQueryExtendedOptions queryType = getQueryType(issueToBoxName);
		
		retryLoop:
		for(int i = 0; i < MAX_RETRIES; i++) {
			// A fresh query array each attempt, so build errors are recomputed and rewritten into
			// theResult.
			pprcQuery = new PPRCQueryExtended[arrLen];
			
			// Reset each attempt so the type lookup runs again; a configuration change between
			// attempts is picked up.
			deviceType = -1;
			ccwDeviceType = 0;
			

			// Build up the array of PPRCQuery objects to send to the API
			for(int j = 0; j < arrLen; ++j)
			{
				// The lookup repeats only while deviceType equals -1. A -1 result is tried again
				// on the next volume, but the first value other than -1, even another negative
				// one, is reused for all remaining volumes, and every later volume then fails with
				// IWNH1035E.
				if(deviceType == -1) { // the device type is looked up once and reused for the other volumes
					deviceType = ESSStateMonitor.getDeviceType(essBitmap, issueToBoxName, 
							issueToLogicalSubsystem, issueToVolumeID[j]);
				
					// Determine fixed block or count key data from the device type.
					if(VolumeConfig.isDeviceTypeFixedBlock(deviceType))
						ccwDeviceType = 1;	
				}
				
				if(deviceType < 0) {
					theResult.getTheResults()[j] = new RelationshipResult("IWNH1035E",
							new String[]
									{
									new ESSVolumeIdentification(issueToBoxName, issueToLogicalSubsystem, issueToVolumeID[j]).toString(),
									getHardwareClient().getHardwareLocation()
									});
					theResult.setMsgKey("IWNH1001E");
					HWLog.log.error(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", theResult.getTheResults()[j].toString());
					pprcQuery[j] = null;
					continue;
				}
				
				
				// Create the PPRCQuery object to send to the API for processing
				try {
					// The query uses the issue-to LSS and volume ID and the query type computed
					// once above.
					pprcQuery[j] = new PPRCQueryExtended(queryFlags, ccwDeviceType, issueToLogicalSubsystem, issueToVolumeID[j], queryType);
				} catch(CommandCreationException ex) {
					theResult.getTheResults()[j] = new RelationshipResult("IWNH1214E",
																	new String[]{});
					theResult.setMsgKey("IWNH1001E");
					HWLog.log.error(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", theResult.getTheResults()[j].toString());
					pprcQuery[j] = null;
					continue;
				}
			}
			
			// Now invoke the command and get the answer
			theResults = apiClient.invokeCommand(issueToLogicalSubsystem, pprcQuery);
			
			// Review the results and create RelationshipResult objects for each one.
			// These may be set inside of theResult describing faults or success
			// or inside of theResult.getResult(i) for each individual command result.		
			relationshipStrings = new StringBuilder("Relationships: ");
			// Same four outcomes per index as the array overload, except that failures are
			// reported against issue-to volume numbers.
			for(int k = 0; k < arrLen; ++k)
			{
	
				// Set up some ESSVolumeIdentification copies to use
				ESSVolumeIdentification sourceVolume = new ESSVolumeIdentification(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID[k]);
				// Built from targetBoxName, so matchesRelationship compares the target's box
				// sequence as well as its LSS and volume.
				ESSVolumeIdentification targetVolume = new ESSVolumeIdentification(targetBoxName, targetLogicalSubsystem, targetVolumeID[k]);
				
				// Tell what kind of relationship exists
				if(theResults[k] == null) {
					// Something happened...
					HWLog.log.error(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
										new StringBuffer("The result was null for the CCW command at index ")
														.append(k).append(" for the volume ").append(issueToVolumeID[k])
														.append(" on lss ").append(issueToLogicalSubsystem)
														.append(" on the box ").append(issueToBoxName)
														.append(" at the location ").append(getHardwareClient().getHardwareLocation())
														.toString());
					// As in the array overload, an existing IWNH1000I entry from an abandoned
					// attempt is replaced, while earlier build errors are kept.
					if(theResult.getTheResults()[k] == null || "IWNH1000I".equals(theResult.getTheResults()[k].getMsgKey())) {
						theResult.getTheResults()[k] = new RelationshipResult("IWNH1215E", new String[] {});
						theResult.setMsgKey("IWNH1001E");
					}
					theResult.getTheRelationships()[k] = new ESSContinuousRelationship(sourceVolume, targetVolume, 
																			"Defined");
					HWLog.log.error(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
										new StringBuffer("[").append(k).append("] Internal Query Failure for the Relationship ")
													.append(theResult.getTheRelationships()[k].toString())
													.append(": ").append(theResult.getTheResults()[k].toString())
													.toString());
					relationshipStrings.append("[").append(k).append("] ").append(theResult.getTheRelationships()[k].toString())
										.append(",");
					continue;
				}
				
				PPRCQueryExtendedResult pprcResult = (PPRCQueryExtendedResult) theResults[k];
				
				// Get the result code
				int returnCode = pprcResult.getReturnCode();
				theResult.getTheResults()[k] = new RelationshipResult();
				theResult.getTheResults()[k].setCommandReturnCode(returnCode);			
				
				// If the return code is non-zero, we will set the PPRC relationship
				// to the defined state and set the message and sense
				// data in theResult.getResult(i)
				if(returnCode != 0)
				{
					// Sense data is keyed by the issue-to volume ID, but the message inserts name
					// the source volume, whichever side was queried.
					byte[] senseData = pprcResult.getSenseData(issueToVolumeID[k]);
					
					// Set up the error message as well
					((ESSHardwareClient) getHardwareClient()).setMessageKey(theResult.getTheResults()[k], 
							returnCode, sourceVolume.toString(), senseData);
					
					theResult.setMsgKey("IWNH1001E");
					
					// Build a semi-readable string from the sense data
					String senseDataStr = pprcResult.getSenseDataString(issueToVolumeID[k]);
					theResult.getTheResults()[k].setStringReturnCode(senseDataStr);
					theResult.getTheResults()[k].setByteArrayReturnInfo(senseData);				
					
					theResult.getTheRelationships()[k] =  new ESSContinuousRelationship(sourceVolume, targetVolume, "Defined");
					HWLog.log.error(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
							new StringBuffer("[").append(k).append("] Query Failure for the Relationship ")
										.append(theResult.getTheRelationships()[k].toString())
										.append(": ").append(theResult.getTheResults()[k].toString())
										.append("; returnCode=").append(returnCode)
										.append(", senseData=").append(senseDataStr)
										.toString());
					relationshipStrings.append("[").append(k).append("] ").append(theResult.getTheRelationships()[k].toString())
										.append(",");
					continue;
				}	
				
				ESSContinuousRelationship theRelationship = null;
				try {
					// Same matching rules as the array overload: a swapped pair throws
					// ReversedQueryException, which the next catch turns into another attempt.
					theRelationship = buildPPRCRelationship(pprcResult.getRelationships(), sourceVolume, targetVolume);
				} catch(ReversedQueryException ex) {
					HWLog.log.debug(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[]):buildexception", 
																										ex.getMessage());
					// Only the first attempt restarts; on the last one the pair falls through and
					// ends Defined.
					if(i != MAX_RETRIES - 1) {
						continue retryLoop;
					}
					//Used up all retries, treat it as no relationship and report it
				} catch(HardwareException ex) {
					// The hardware layer is signaling to us that a problem has occurred
					HWLog.log.debug(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[]):buildexception", ex.getMessage());
					theResult.setMsgKey("IWNH1001E");
					theResult.getTheResults()[k].setMsgKey(ex.hwMessage());
					theResult.getTheResults()[k].setInserts(ex.messageInserts());
				} catch(Throwable ex) {
					HWLog.log.exception(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[]):Throwable", ex);
					theResult.setMsgKey("IWNH1001E");
					theResult.getTheResults()[k].setMsgKey("IWNH1573E");
					// The volume insert names the issue-to side, while the sense-data messages
					// above name the source.
					theResult.getTheResults()[k].setInserts(new String[] {
												getHardwareClient().getHardwareLocation(),
												new ESSVolumeIdentification(issueToBoxName, issueToLogicalSubsystem, issueToVolumeID[k]).toString()
												});
				}
				
				// An empty Defined relationship is returned
				if(theRelationship == null) {
					theRelationship = new ESSContinuousRelationship(sourceVolume, targetVolume, "Defined");
				}
				theResult.getTheRelationships()[k] = theRelationship;
		
				relationshipStrings.append("[").append(k).append("] ").append(theRelationship.toString()).append(",");
			}
			// Ends the retry loop after a complete pass.
			break;
		}

		// If we reach this point, and are STILL marked as successful,
		// that means we can go ahead and set ourselves to return NULL
		// for the RelationshipResult array as all relationships were
		// successfully processed.
		if(theResult.getMsgKey().equals("IWNH1000I")) {
			theResult.setTheResults(null);
		}
		
		long timeStamp2 = System.currentTimeMillis();
		HWLog.log.exit(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
														new StringBuffer("queryID=").append(queryID)
																					.append(", ").append(theResult.toString())
																					.append(", totalRuntime=").append(timeStamp2 - timeStamp1)
																					.append(", ").append(relationshipStrings.toString())
																					.toString());
		
		return theResult;

	}
	
	/**
	 * One-sided PPRC query: the batch is always sent to sourceBoxName, sourceLogicalSubsystem and
	 * sourceVolumeID. issueToSource only selects the flags and whether the given volume is matched
	 * as primary or secondary. There is no target, so relationships carry a null partner. There is
	 * no retry loop, because the one-sided builder never throws ReversedQueryException. sourceSSID
	 * appears only in the trace.
	 */
	public RelationshipResult queryPPRCRelationships(boolean issueToSource, 
													 String sourceBoxName, 
	    											 int sourceLogicalSubsystem, 
	    											 int sourceSSID,
	    											 int[] sourceVolumeID)
	{
		long timeStamp1 = System.currentTimeMillis();

		int arrLen = sourceVolumeID.length;
		
		String queryID = HardwareLayer.createGUID();
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
								.append(") Command Information: ")
								.append(", sourceBoxName=").append(sourceBoxName)
								.append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem)
								.append(", sourceSSID=").append(sourceSSID)
								.append(", queryID=").append(queryID);
		if(CSMConfiguration.<Boolean>get(FCQUERY_DEBUG, false)) {
			HWLog.log.entry(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
								traceBuffer.append(", volumePairs=").toString() + Arrays.toString(sourceVolumeID));
		} else {
			HWLog.log.entry(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
														traceBuffer.toString());
		}
		
		String issueToBoxName;
		
		int[] issueToVolumeID;
		int[] queryFlags;
		int issueToLogicalSubsystem; 
		
		// The given box, LSS and volumes are the issue-to side in both cases; issueToSource does
		// not redirect the query to another box.
		issueToBoxName = sourceBoxName;
		issueToLogicalSubsystem = sourceLogicalSubsystem;
		issueToVolumeID = sourceVolumeID;
		
		// Flags 3 when the given volumes are sources, an empty array otherwise; the same choice as
		// in the nine-argument overload.
		if(issueToSource == true) {
			queryFlags = new int[] {3};
		} else {
			queryFlags = new int[] {};
		}
		
		// Get access to the ESS bitmap to check deleted volumes
		ESSConfig essBitmap = ((ESSMemoryMap) getHardwareClient().getMemoryMap()).getEssBitmap();
		
		// Allocate a RelationshipResult to return
		RelationshipResult theResult = new RelationshipResult();
		theResult.setTheResults(new RelationshipResult[arrLen]);
		theResult.setTheRelationships(new Relationship[arrLen]); 	
		
		
		PPRCQueryExtended[] pprcQuery = new PPRCQueryExtended[arrLen];
		
		// One query type for the whole batch, from the given box with path information.
		PPRCQueryExtendedOptions queryType = getQueryType(issueToBoxName);
		

		// Build up the array of PPRCQuery objects to send to the API
		for(int i = 0; i < arrLen; ++i)
		{

			// Looked up per volume, so one unknown volume fails only its own pair.
			int deviceType = ESSStateMonitor.getDeviceType(essBitmap, issueToBoxName, 
					issueToLogicalSubsystem, issueToVolumeID[i]);
			
			if(deviceType < 0) {
				theResult.getTheResults()[i] = new RelationshipResult("IWNH1035E",
						new String[]
								{
								new ESSVolumeIdentification(issueToBoxName, issueToLogicalSubsystem, issueToVolumeID[i]).toString(),
								getHardwareClient().getHardwareLocation()
								});
				theResult.setMsgKey("IWNH1001E");
				HWLog.log.error(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", theResult.getTheResults()[i].toString());
				pprcQuery[i] = null;
				continue;
			}
			
			// Determine fixed block or count key data from the device type.
			int ccwDeviceType = 0;
			if(VolumeConfig.isDeviceTypeFixedBlock(deviceType))
				ccwDeviceType = 1;		

			// Create the PPRCQuery object to send to the API for processing
			try {
				pprcQuery[i] = new PPRCQueryExtended(queryFlags, ccwDeviceType,
						issueToLogicalSubsystem, issueToVolumeID[i], queryType);
			} catch(CommandCreationException ex) {
				theResult.getTheResults()[i] = new RelationshipResult("IWNH1214E",
																new String[]{});
				theResult.setMsgKey("IWNH1001E");
				HWLog.log.error(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", theResult.getTheResults()[i].toString());
				pprcQuery[i] = null;
				continue;
			}
		}
		
		// Now invoke the command and get the answer
		CCWReturn[] results = apiClient.invokeCommand(issueToLogicalSubsystem, pprcQuery);
		
		// Review the results and create RelationshipResult objects for each one.
		// These may be set inside of theResult describing faults or success
		// or inside of theResult.getResult(i) for each individual command result.		
		StringBuffer relationshipStrings = new StringBuffer("Relationships: ");
		for(int i = 0; i < arrLen; ++i)
		{

			// Set up some ESSVolumeIdentification copies to use
			ESSVolumeIdentification sourceVolume = new ESSVolumeIdentification(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID[i]);
			
			// Tell what kind of relationship exists
			if(results[i] == null) {
				// Something happened...
				HWLog.log.error(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
									new StringBuffer("The result was null for the CCW command at index ")
													.append(i).append(" for the volume ").append(issueToVolumeID[i])
													.append(" on lss ").append(issueToLogicalSubsystem)
													.append(" on the box ").append(issueToBoxName)
													.append(" at the location ").append(getHardwareClient().getHardwareLocation())
													.toString());
				// Only an empty slot gets IWNH1215E; a build error at this index is kept.
				if(theResult.getTheResults()[i] == null) {
					theResult.getTheResults()[i] = new RelationshipResult("IWNH1215E", new String[] {});
					theResult.setMsgKey("IWNH1001E");
				}
				// The relationship carries the queried volume as source and a null target, even
				// when issueToSource is false.
				theResult.getTheRelationships()[i] = new ESSContinuousRelationship(sourceVolume, null, 
																		"Defined");
				HWLog.log.error(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
									new StringBuffer("[").append(i).append("] Internal Query Failure for the Relationship ")
												.append(theResult.getTheRelationships()[i].toString())
												.append(": ").append(theResult.getTheResults()[i].toString())
												.toString());
				relationshipStrings.append("[").append(i).append("] ").append(theResult.getTheRelationships()[i].toString())
									.append(",");
				continue;
			}
			
			PPRCQueryExtendedResult pprcResult = (PPRCQueryExtendedResult) results[i];
			
			// Get the result code
			int returnCode = pprcResult.getReturnCode();
			theResult.getTheResults()[i] = new RelationshipResult();
			theResult.getTheResults()[i].setCommandReturnCode(returnCode);			
			
			// If the return code is non-zero, we will set the PPRC relationship
			// to the defined state and set the message and sense
			// data in theResult.getResult(i)
			if(returnCode != 0)
			{
				byte[] senseData = pprcResult.getSenseData(issueToVolumeID[i]);
				
				// Set up the error message as well
				((ESSHardwareClient) getHardwareClient()).setMessageKey(theResult.getTheResults()[i], 
								returnCode, sourceVolume.toString(), senseData);
				
				theResult.setMsgKey("IWNH1001E");
				
				// Build a semi-readable string from the sense data
				String senseDataStr = pprcResult.getSenseDataString(issueToVolumeID[i]);
				theResult.getTheResults()[i].setStringReturnCode(senseDataStr);				
				theResult.getTheResults()[i].setByteArrayReturnInfo(senseData);
				
				// Same shape as the null-answer case: queried volume as source, null target.
				theResult.getTheRelationships()[i] =  new ESSContinuousRelationship(sourceVolume, null, "Defined");
				HWLog.log.error(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
						new StringBuffer("[").append(i).append("] Query Failure for the Relationship ")
									.append(theResult.getTheRelationships()[i].toString())
									.append(": ").append(theResult.getTheResults()[i].toString())
									.append("; returnCode=").append(returnCode)
									.append(", senseData=").append(senseDataStr)
									.toString());
				relationshipStrings.append("[").append(i).append("] ").append(theResult.getTheRelationships()[i].toString())
									.append(",");
				continue;
			}	
			
			// Only the queried volume is known here, so the relationship is built from it alone
			ESSContinuousRelationship theRelationship = null;
			try {
				// On a match the builder puts the volume on the source side when issueToSource is
				// true and on the target side otherwise. The Defined fallbacks in this method
				// always put it on the source side.
				theRelationship = buildPPRCRelationship(issueToSource, pprcResult.getRelationships(), sourceVolume);
			} catch(HardwareException ex) {
				// The hardware layer is signaling to us that a problem has occurred
				HWLog.log.debug(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[]):buildexception", ex.getMessage());
				// The key and inserts come from the exception; for example, checkHwResults
				// supplies IWNH1573E with the location alias and the volume.
				theResult.setMsgKey("IWNH1001E");
				theResult.getTheResults()[i].setMsgKey(ex.hwMessage());
				theResult.getTheResults()[i].setInserts(ex.messageInserts());
			} catch(Throwable ex) {
				HWLog.log.exception(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[]):Throwable", ex);
				theResult.setMsgKey("IWNH1001E");
				theResult.getTheResults()[i].setMsgKey("IWNH1573E");
				theResult.getTheResults()[i].setInserts(new String[] {
											getHardwareClient().getHardwareLocation(),
											new ESSVolumeIdentification(issueToBoxName, issueToLogicalSubsystem, issueToVolumeID[i]).toString()
											});
			}
			
			// An empty Defined relationship is returned
			if(theRelationship == null) {
				// Also covers a null relationship list and the case where no entry names this
				// volume on the chosen side.
				theRelationship = new ESSContinuousRelationship(sourceVolume, null, "Defined");
			}
			theResult.getTheRelationships()[i] = theRelationship;
			relationshipStrings.append("[").append(i).append("] ").append(theRelationship.toString()).append(",");
		}

		// If we reach this point, and are STILL marked as successful,
		// that means we can go ahead and set ourselves to return NULL
		// for the RelationshipResult array as all relationships were
		// successfully processed.
		if(theResult.getMsgKey().equals("IWNH1000I")) {
			theResult.setTheResults(null);
		}
		
		long timeStamp2 = System.currentTimeMillis();
		HWLog.log.exit(this, "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])", 
														new StringBuffer("queryID=").append(queryID)
																					.append(", ").append(theResult.toString())
																					.append(", totalRuntime=").append(timeStamp2 - timeStamp1)
																					.append(", ").append(relationshipStrings.toString())
																					.toString());
		
		return theResult;
	}

    //****************************************************************************************************
    //
    // Helper Methods
    //
    //****************************************************************************************************
	
	/*
	 * Reusable inline helper method
	 */
	private static final String buildQueryTraceString(int[] sourceVolumeID,
																	int[] targetVolumeID)
	{
		// Formats pairs as "[i]=source->target," with a trailing comma. For example, sources {5,
		// 9} and targets {7, 8} give "[0]=5->7,[1]=9->8,". The target array must be at least as
		// long as the source array.
		int arrLen = sourceVolumeID.length;
		StringBuffer volumePairsBuf = new StringBuffer();
		for(int i = 0; i < arrLen; ++i) {
			volumePairsBuf.append('[').append(i).append("]=").append(sourceVolumeID[i])
										.append("->").append(targetVolumeID[i]).append(',');
		}
		return volumePairsBuf.toString();
	}

	/**
	 * Same format using each volume's toString. A pair with a null side is logged as an error and
	 * still written, with the null side shown as "null" by StringBuffer.append(Object).
	 */
	private static final String buildQueryTraceString(ESSVolumeIdentification[] sourceVolumes,
																	ESSVolumeIdentification[] targetVolumes)
	{
		int arrLen = sourceVolumes.length;
		StringBuffer volumePairsBuf = new StringBuffer();
		for(int i = 0; i < arrLen; ++i) {
			if(sourceVolumes[i] == null || targetVolumes[i] == null) {
				HWLog.log.error("ESSPairStateProcessor", "buildQueryTraceString()", 
									"Pair is null for the relationship at index " + i + 
									": src=" + sourceVolumes[i] +
									": tgt=" + targetVolumes[i]);
				volumePairsBuf.append('[').append(i).append("]=").append(sourceVolumes[i])
											.append("->").append(targetVolumes[i]).append(',');
				continue;
			}
			volumePairsBuf.append('[').append(i).append("]=").append(sourceVolumes[i].toString())
										.append("->").append(targetVolumes[i].toString())
										.append(',');
		}
		return volumePairsBuf.toString();
	}
	
    private final ESSContinuousRelationship buildPPRCRelationship(PPRCRelationshipExtended[] pprcRelationships, ESSVolumeIdentification sourceVolume,
			ESSVolumeIdentification targetVolume)
			throws HardwareException
	{
		final String METHOD = "buildPPRCRelationship(PPRCRelationshipExtended[], ESSVolumeIdentification, ESSVolumeIdentification)";
		
    	// A null list means no relationship data; the callers replace the null return with a
    	// Defined placeholder.
    	if(pprcRelationships == null) {
    		return null;
    	}

		ESSContinuousRelationship theRelationship = null;
	
		// Each matching entry replaces theRelationship with a new object, so when several entries
		// match, the last one decides the returned state. Non-matching entries are checked for a
		// usable sequence number, and an invalid one aborts the scan.
		int relArrLen = pprcRelationships.length;
		// Loop through all the received objects 
		// to find the ones that equals the pairs we care to process
		for(int j = 0; j < relArrLen; ++j)
		{
			if(pprcRelationships[j] == null) {
				HWLog.log.error(this, METHOD, 
						"(" + getHardwareClient().getHardwareLocation() + ") Relationship is NULL from the result");
				continue;
			}
	
			// ReversedQueryException is a HardwareException, so the first catch below also
			// rethrows it, refreshing its stack trace, and the calling query still sees the
			// reversed type. Any other error is wrapped as IWNH9999E.
			try {
				if(matchesRelationship(pprcRelationships[j], sourceVolume, targetVolume) == true) {
				} else if(matchesRelationship(pprcRelationships[j], targetVolume, sourceVolume) == true) {
					HWLog.log.debug(this, METHOD, "Relationships are reversed.  isPrimAddr = "+pprcRelationships[j].isPrimaryVolumeAddressed());
					throw new ReversedQueryException();
				} else {
					if(HWLog.log.isDebug()) {
						HWLog.log.debug(this, METHOD, new StringBuffer("(")
								.append(getHardwareClient().getHardwareLocation())
								.append(") PPRC relationship is not equal to a PPRC returned for ")
								.append(sourceVolume.toString()).append(" -> ").append(targetVolume.toString())
								.append(": srcEss=").append(pprcRelationships[j].getPrimaryCUSequenceNumber())
								.append(", srcLss=0x").append(Integer.toHexString(pprcRelationships[j].getPrimaryLSS()))
								.append(", srcVol=0x").append(Integer.toHexString(pprcRelationships[j].getPrimaryVolume()))
								.append(", tgtEss=").append(pprcRelationships[j].getSecondaryCUSequenceNumber())
								.append(", tgtLss=0x").append(Integer.toHexString(pprcRelationships[j].getSecondaryLSS()))
								.append(", tgtVol=0x").append(Integer.toHexString(pprcRelationships[j].getSecondaryVolume()))
								.toString());
					}
					// Non-matching entries are checked to confirm the hardware returned real
					// sequence numbers. Example: copy state 0 with the primary addressed checks
					// only the primary sequence. Any non-zero copy state checks both, and an
					// invalid one ends the whole scan with IWNH1573E.
					if(needToValidateSource(pprcRelationships[j])) {
						checkHwResults(pprcRelationships[j].getPrimaryCUSequenceNumber(),
								sourceVolume, targetVolume);
					}
					if(needToValidateTarget(pprcRelationships[j])) {
						checkHwResults(pprcRelationships[j].getSecondaryCUSequenceNumber(),
								sourceVolume, targetVolume);						
					}
					continue;
				}
			} catch(HardwareException ex) {
				// A hardware problem prevented validation
				throw (HardwareException) ex.fillInStackTrace();
			} catch(Throwable ex) {
				HWLog.log.exception(this, METHOD, ex);
				throw new HardwareException("IWNH9999E",
						new String[] { ex.getMessage(), "queryPPRCRelationship" },
								new StringBuffer("There was an unexpected error: ").append(ex.getMessage()).toString(), ex);
			}
			// A match starts as Defined and is then set up from the entry. Out-of-sync tracks and
			// the volume's track count are set, not added, because this builder keeps one entry
			// per pair.
			theRelationship = new ESSContinuousRelationship(sourceVolume, targetVolume, "Defined");
			theRelationship.setNumberOutOfSync(pprcRelationships[j].getOutofSyncTracks());
			theRelationship.setTotalSyncCount(pprcRelationships[j].getNumberTracksOnVolume());
			
			// Figure out what type of pair we're talking about
			int copyType = pprcRelationships[j].getPPRCVolumeState();
			if(copyType == 0) {
				theRelationship.setCopyType(3);
			} else if(copyType == 4) {
				theRelationship.setCopyType(2);
			} else if(copyType == 1) {
				theRelationship.setCopyType(2);
				theRelationship.addCopyMode(11);
			} else if(copyType == 5) {
				theRelationship.setCopyType(2);
				theRelationship.addCopyMode(11);
				theRelationship.addCopyMode(17);
			}
			
			// Copy state 0 gives Defined with states 0. States 1 and 13 give SYNCHRONIZING with
			// states 1. State 2 gives DUPLEX with states 3. State 11 throws. Anything else gives
			// SUSPENDED with states 2 and the raw copy state as the reason code; for example, 7
			// becomes SUSPENDED with reason 7.
			int copyState = pprcRelationships[j].getCopyState();
			switch(copyState)
			{
				case 0:
					theRelationship.setSourceState(0);
					theRelationship.setTargetState(0);
					theRelationship.setPairState("Defined");
					break;
				case 1:
				case 13:
					theRelationship.setSourceState(1);
					theRelationship.setTargetState(1);
					theRelationship.setPairState("SYNCHRONIZING");
					break;
				case 2:
					theRelationship.setSourceState(3);
					theRelationship.setTargetState(3);
					theRelationship.setPairState("DUPLEX");
					break;
				case 11:
					// volume not present
					String errMsg = new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
							.append(") PPRC relationship was found to be in a state PPRCStates.STATE_VOLUME_NOT_PRESENT")
									.toString();
					HWLog.log.error(this, METHOD, errMsg);
					// This exception leaves the scan through the HardwareException catch-free path
					// below the try. The calling query stores IWNH1043E with the source volume and
					// the location alias on the pair.
					throw new HardwareException("IWNH1043E", 
							new String[] {sourceVolume.toString(), getHardwareClient().getHardwareLocationAlias()}, 
								errMsg);
				default:
					theRelationship.setSourceState(2);
					theRelationship.setTargetState(2);
					theRelationship.setPairState("SUSPENDED");
					theRelationship.setStateChangeReasonCode(copyState);
					break;
			}
		}
		
		return theRelationship;
	}

    /**
     * The primary sequence number is checked when the copy state is not 0, or when the primary
     * volume was the one addressed.
     */
    private boolean needToValidateSource(PPRCRelationshipExtended pprcRelationshipExtended) {
		return (pprcRelationshipExtended.getCopyState() != 0) || (pprcRelationshipExtended.isPrimaryVolumeAddressed());
	}
    
    
	/**
	 * The secondary sequence number is checked when the copy state is not 0, or when the secondary
	 * volume was the one addressed.
	 */
	private boolean needToValidateTarget(PPRCRelationshipExtended pprcRelationshipExtended) {
		return (pprcRelationshipExtended.getCopyState() != 0) || (!pprcRelationshipExtended.isPrimaryVolumeAddressed());
	}
    
    /**
     * One-sided builder for queryPPRCRelationships with five arguments. An entry matches when the
     * side chosen by issueToSource has the volume's box sequence (from CCWUtils.parseEssName), LSS
     * and volume ID. The other side is ignored, so a reversed pair cannot be detected here. The
     * last matching entry wins, with the same state mapping as the two-sided builder.
     */
    private final ESSContinuousRelationship buildPPRCRelationship(boolean issueToSource, PPRCRelationshipExtended[] pprcRelationships, ESSVolumeIdentification issueToVolume)
			throws HardwareException
	{
		final String METHOD = "buildPPRCRelationship(boolean,PPRCRelationship[],ESSVolumeIdentification)";
		
    	if(pprcRelationships == null) {
    		return null;
    	}

		ESSContinuousRelationship theRelationship = null;
	
		int relArrLen = pprcRelationships.length;
		// Loop through all the received objects 
		// to find the ones that equals the pairs we care to process
		for(int j = 0; j < relArrLen; ++j)
		{
			if(pprcRelationships[j] == null) {
				HWLog.log.error(this, METHOD, 
						"(" + getHardwareClient().getHardwareLocation() + ") Relationship is NULL from the result");
				continue;
			}
	
			try {
				// With issueToSource true only the primary fields are compared, and with false
				// only the secondary ones.
				if((issueToSource == true &&
								pprcRelationships[j].getPrimaryCUSequenceNumber().equals(CCWUtils.parseEssName(issueToVolume.getBoxName())) &&
								pprcRelationships[j].getPrimaryLSS() == issueToVolume.getLss() &&
								pprcRelationships[j].getPrimaryVolume() == issueToVolume.getVolumeID())
					 ||	(issueToSource == false && 
					 	pprcRelationships[j].getSecondaryCUSequenceNumber().equals(CCWUtils.parseEssName(issueToVolume.getBoxName())) &&
							pprcRelationships[j].getSecondaryLSS() == issueToVolume.getLss() &&
								pprcRelationships[j].getSecondaryVolume() == issueToVolume.getVolumeID()))
					{
					// This is the correct relationship
				} else {
					if(HWLog.log.isDebug()) {
						HWLog.log.debug(this, METHOD, new StringBuffer("(")
										.append(getHardwareClient().getHardwareLocation())
										.append(") PPRC relationship is not equal to a PPRC returned for ")
										.append(issueToVolume.toString())
										.append(": srcEss=").append(pprcRelationships[j].getPrimaryCUSequenceNumber())
										.append(", srcLss=0x").append(Integer.toHexString(pprcRelationships[j].getPrimaryLSS()))
										.append(", srcVol=0x").append(Integer.toHexString(pprcRelationships[j].getPrimaryVolume()))
										.append(", tgtEss=").append(pprcRelationships[j].getSecondaryCUSequenceNumber())
										.append(", tgtLss=0x").append(Integer.toHexString(pprcRelationships[j].getSecondaryLSS()))
										.append(", tgtVol=0x").append(Integer.toHexString(pprcRelationships[j].getSecondaryVolume()))
										.toString());
					}
					// Same sequence-number rules as the two-sided builder; only the message
					// differs, since no target is known.
					if(needToValidateSource(pprcRelationships[j])) {
						checkHwResults(pprcRelationships[j].getPrimaryCUSequenceNumber(),
								issueToVolume);						
					}
					if(needToValidateTarget(pprcRelationships[j])) {
						checkHwResults(pprcRelationships[j].getSecondaryCUSequenceNumber(),
								issueToVolume);							
					}
					continue;
	    		}
			} catch(HardwareException ex) {
				// A hardware problem prevented validation
				throw (HardwareException) ex.fillInStackTrace();
			} catch(Throwable ex) {
				HWLog.log.exception(this, "buildPPRCRelationship(PPRCRelationship[],ESSVolumeIdentification,ESSVolumeIdentification):rel_check", ex);
				throw new HardwareException("IWNH9999E",
						new String[] { ex.getMessage(), "queryPPRCRelationship" },
								new StringBuffer("There was an unexpected error: ").append(ex.getMessage()).toString(), ex);
			}
			// The queried volume takes the side it was matched on, and the other side stays null.
			if(issueToSource) {
				theRelationship = new ESSContinuousRelationship(issueToVolume, null, "Defined");
			} else {
				theRelationship = new ESSContinuousRelationship(null, issueToVolume, "Defined");
			}
			theRelationship.setNumberOutOfSync(pprcRelationships[j].getOutofSyncTracks());
			theRelationship.setTotalSyncCount(pprcRelationships[j].getNumberTracksOnVolume());
			
			// Figure out what type of pair we're talking about
			int copyType = pprcRelationships[j].getPPRCVolumeState();
			if(copyType == 0) {
				theRelationship.setCopyType(3);
			} else if(copyType == 4) {
				theRelationship.setCopyType(2);
			} else if(copyType == 1) {
				theRelationship.setCopyType(2);
				theRelationship.addCopyMode(11);
			} else if(copyType == 5) {
				theRelationship.setCopyType(2);
				theRelationship.addCopyMode(11);
				theRelationship.addCopyMode(17);
			}
			
			int copyState = pprcRelationships[j].getCopyState();
			switch(copyState)
			{
				case 0:
					theRelationship.setSourceState(0);
					theRelationship.setTargetState(0);
					theRelationship.setPairState("Defined");
					break;
				case 1:
				case 13:
					theRelationship.setSourceState(1);
					theRelationship.setTargetState(1);
					theRelationship.setPairState("SYNCHRONIZING");
					break;
				case 2:
					theRelationship.setSourceState(3);
					theRelationship.setTargetState(3);
					theRelationship.setPairState("DUPLEX");
					break;
				case 11:
					// volume not present
					String errMsg = new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
							.append(") PPRC relationship was found to be in a state PPRCStates.STATE_VOLUME_NOT_PRESENT")
									.toString();
					HWLog.log.error(this, METHOD, errMsg);
					throw new HardwareException("IWNH1043E", 
							new String[] {issueToVolume.toString(), getHardwareClient().getHardwareLocationAlias()}, 
								errMsg);
				default:
					theRelationship.setSourceState(2);
					theRelationship.setTargetState(2);
					theRelationship.setPairState("SUSPENDED");
					theRelationship.setStateChangeReasonCode(copyState);
					break;
			}
		}
		
		return theRelationship;
	}    
    
    /**
     * Accepts a sequence number that is non-null, not blank after trim, and not equal to checkStr,
     * and returns normally in that case. Anything else throws IWNH1573E with the location alias
     * and source volume as inserts. The message names both volumes of the pair.
     */
    private final void checkHwResults(String sequenceNum, ESSVolumeIdentification srcVolume,
    		ESSVolumeIdentification tgtVolume) throws HardwareException
    {
    	//
    	// Validate the sequence number returned by the HW layer: it must not be
    	// null, blank or five EBCDIC zero bytes.
    	//
    	String checkStr = "";
    	try {
    		checkStr = new String(new byte[] {0,0,0,0,0}, "cp037");
    	} catch(Exception ex) {
    		Logger.exception(this, "checkHwResults()", ex);
    		;
    	}
    	if(sequenceNum != null && sequenceNum.trim().length() != 0 &&
    						checkStr.equals(sequenceNum) == false) {
    		return;
    	}
    	
		throw new HardwareException("IWNH1573E",
				new String[] { getHardwareClient().getHardwareLocationAlias(), srcVolume.toString() },
				new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
									.append(") The sequence number was invalid for the command issued with ")
									.append(srcVolume.toString())
									.append(" -> ").append(tgtVolume.toString()).toString());
    }
    
    /**
     * Variant for the one-sided builder with the same acceptance rule and message key; the message
     * names only the queried volume.
     */
    private final void checkHwResults(String sequenceNum, ESSVolumeIdentification srcVolume) throws HardwareException
    {
    	//
    	// Validate the sequence number returned by the HW layer: it must not be
    	// null, blank or five EBCDIC zero bytes.
    	//
    	String checkStr = "";
    	try {
    		checkStr = new String(new byte[] {0,0,0,0,0}, "cp037");
    	} catch(Exception ex) {
    		Logger.exception(this, "checkHwResults()", ex);
    		;
    	}
    	if(sequenceNum != null && sequenceNum.trim().length() != 0 &&
    						checkStr.equals(sequenceNum) == false) {
    		return;
    	}
    	
		throw new HardwareException("IWNH1573E",
				new String[] { getHardwareClient().getHardwareLocationAlias(), srcVolume.toString() },
				new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
									.append(") The sequence number was invalid for the command issued with ")
									.append(srcVolume.toString())
									.append(" -> ").toString());
    }	
    
	/**
	 * True only when all six fields agree, the primary side against sourceVolume and the secondary
	 * side against targetVolume. Box names go through CCWUtils.parseEssName before being compared
	 * with the CU sequence numbers. Calling it with the volumes swapped tests the reversed
	 * orientation.
	 */
	private static boolean matchesRelationship(APPRCRelationship pprcRelationship,  
			ESSVolumeIdentification sourceVolume, ESSVolumeIdentification targetVolume)
	{
		return (pprcRelationship.getPrimaryCUSequenceNumber().equals(CCWUtils.parseEssName(sourceVolume.getBoxName())) &&
				pprcRelationship.getPrimaryLSS() == sourceVolume.getLss() &&
				pprcRelationship.getPrimaryVolume() == sourceVolume.getVolumeID() &&
				pprcRelationship.getSecondaryCUSequenceNumber().equals(CCWUtils.parseEssName(targetVolume.getBoxName())) &&
				pprcRelationship.getSecondaryLSS() == targetVolume.getLss() &&
				pprcRelationship.getSecondaryVolume() == targetVolume.getVolumeID());
	}


	/**
	 * Marker type with no message or inserts, thrown only for a pair found in reversed
	 * orientation. It extends HardwareException, so callers must catch it before
	 * HardwareException, as the PPRC query methods do.
	 */
	protected static class ReversedQueryException extends HardwareException {

		private static final long serialVersionUID = -128797705091941140L;

	}
	
	
	/*
	 *  The ESSNI section.
	 */
	
	public RelationshipResult queryFCRelationshipsESSNI(final String connectionLocation, 
			final String sourceBoxName, 
			final ESSVolumeIdentification[] sourceVolumes,
			final ESSVolumeIdentification[] targetVolumes, 
			final boolean isSGC) {
		// FC query over ESSNI for pairs sourceVolumes[i] -> targetVolumes[i]. Neither array may
		// hold null entries, since both are used as map keys and grouped by LSS. Every slot starts
		// with a placeholder relationship. Pairs are grouped by source LSS, and one range query
		// per LSS updates the slots of pairs whose answer is valid and not Defined. If no failure
		// occurred but a Defined pair remains, the whole set of queries repeats within the time
		// limits.
		final String METHOD = "queryFCRelationshipsESSNI";
		
		final long timeStamp1 = System.currentTimeMillis();

		final int arrLen = sourceVolumes.length;
		
		final String queryID = HardwareLayer.createGUID();
		final StringBuilder relationshipStrings = new StringBuilder("Relationships: ");
		final StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
				.append(") Command Information: boxName=").append(sourceBoxName)
				.append(", queryID=").append(queryID)
				.append(", isSGC=").append(isSGC);
		// Also decides whether raw query results and per-relationship details are logged inside
		// the loop.
		boolean debug = false;
		if(CSMConfiguration.<Boolean>get(FCQUERY_DEBUG, false))
		{
			HWLog.log.entry(this, METHOD, traceBuffer.append(", volumePairs=").toString() + 
					buildQueryTraceString(sourceVolumes, targetVolumes));
			debug = true;
		}
		else
		{
			HWLog.log.entry(this, METHOD, traceBuffer.toString());
		}
		
		final RelationshipResult theResult = new RelationshipResult();
		theResult.setTheResults(new RelationshipResult[arrLen]);
		theResult.setTheRelationships(new Relationship[arrLen]);

		// map the source and target volumes for lookup later
		final Map<SourceTargetPair, Integer> pairToIndexMap = new HashMap<SourceTargetPair, Integer>();
		// A pair listed twice maps to its last index, so the earlier index keeps its placeholder
		// and can only ever read Defined.
		for(int i = 0; i < sourceVolumes.length; i ++) {
			final ESSVolumeIdentification source = sourceVolumes[i];
			final ESSVolumeIdentification target = targetVolumes[i];
			pairToIndexMap.put(new SourceTargetPair(source, target), i);
			theResult.getTheRelationships()[i] = new ESSPITRelationship(source, target);
		}

		// group the pairs by source lss; one query is sent per lss
		final Map<Integer, Map<ESSVolumeIdentification, ESSVolumeIdentification>> sourceVolumesByLSS = findVolumesByLSS(sourceVolumes, targetVolumes);
		// Start of the retry window, measured from the first query of this call.
		final long startTime = System.currentTimeMillis();
		// Allows one extra query after the time limits expire; it is set only once per call, not
		// per pair.
		boolean hasDoneFinalRetry = false;
		boolean retry = false;
		do {
			retry = false;
			for(final Map.Entry<Integer, Map<ESSVolumeIdentification, ESSVolumeIdentification>> entry : sourceVolumesByLSS.entrySet()) {
				final Map<ESSVolumeIdentification, ESSVolumeIdentification> thisLSS = entry.getValue();
				// Throws IllegalArgumentException for a volume ID outside 0-255, and that
				// exception leaves this method uncaught.
				final MinMaxVolumeId minMaxVolumeId = findMinAndMaxVolumeIds(thisLSS);

				final ESSVolumeIdentification min = minMaxVolumeId.min;
				final ESSVolumeIdentification max = minMaxVolumeId.max;

				final int lss = entry.getKey();
				NICopyServicesQueryResultWrapper result;
				try {
					// One query covers every volume from min to max. For example, sources 0x10 and
					// 0x20 on one LSS query 0x10-0x20, so relationships of 0x11-0x1F also come
					// back and are discarded by the containsKey check below.
					result = ESSNIClient.queryFlashCopyRelationship(
							connectionLocation, sourceBoxName, lss, min.getVolumeID(), max.getVolumeID(), isSGC);
					if(debug) {
						HWLog.log.debug(this,  METHOD, "" + result);
					}
				} catch(final NIExceptionWrapper e) {
					// A failed LSS query fails every pair of that LSS: each gets a result built
					// from the reason code with IWNH1001E, and its relationship slot becomes null.
					// The loop moves on to the next LSS.
					HWLog.log.exception(this, METHOD, e);				
					for(final Map.Entry<ESSVolumeIdentification, ESSVolumeIdentification> pair : thisLSS.entrySet()) {
						final int index = pairToIndexMap.get(new SourceTargetPair(pair.getKey(), pair.getValue()));
						//set the common relationship result
						theResult.getTheResults()[index] = 
								new RelationshipResult(e.getReasonCode());
						theResult.getTheResults()[index].setMsgKey("IWNH1001E");
						//set the relationship as null
						theResult.getTheRelationships()[index] = null;
					}
					theResult.setMsgKey("IWNH1001E");
					continue;
				}
				//the query failed
				if(!result.isSuccessful()) {
					for(final Map.Entry<ESSVolumeIdentification, ESSVolumeIdentification> pair : thisLSS.entrySet()) {
						final int index = pairToIndexMap.get(new SourceTargetPair(pair.getKey(), pair.getValue()));
						//set the common relationship result
						theResult.getTheResults()[index] = 
								new RelationshipResult(result.getCode());
						theResult.getTheResults()[index].setMsgKey("IWNH1001E");
						//set the relationship as null
						theResult.getTheRelationships()[index] = null;
					}
					HWLog.log.error(this, METHOD, "Query failed with return code: " + result.getCode());				
					theResult.setMsgKey("IWNH1001E");
					continue;
				}
				// Each returned relationship is matched back to a requested pair through the
				// source volume number and this LSS.
				final Collection<NIRelationshipWrapper> results = result.getRelationshipList();
				for(final NIRelationshipWrapper rel : results) {

					final NIVolumeIDWrapper source = rel.getSource();
					final NIVolumeIDWrapper target = rel.getTarget();
					if(source == null || target == null) {
						HWLog.log.error(this, METHOD, "source and/or target is null: "+source+"->"+target);
						continue;
					}
					// Built from the source box, the queried LSS and the returned volume number,
					// so the lookup works only when the input volumes compare equal to IDs built
					// this way.
					final ESSVolumeIdentification key = new ESSVolumeIdentification(sourceBoxName, lss, source.getVolNumber());
					//may be part of another query, but is not related to this one
					if(!thisLSS.containsKey(key)) {
						continue;
					}
					NIFlashCopyAttributeWrapper fcAttrib = null;
					// isSGC decides which attribute set is read, FlashCopy or SafeguardedCopy, and
					// the same flag was sent with the query.
					if(!isSGC) {
						fcAttrib = rel.getFlashCopyAttributes();
					} else {
						fcAttrib = rel.getSafeguardedCopyAttributes();
					}
					if(fcAttrib != null && fcAttrib.isValid()) {
						// One repository or database lookup per relevant relationship; a volume
						// with no pair and no element gives -1.
						final long capacity = getCapacity(key);
						if(debug) {
							HWLog.log.info(this, METHOD, source+"->"+target+":"+fcAttrib+":"+capacity);
						}
						// The target passed in is the one requested for this source. If the
						// returned target differs, buildRelationship gives back the two-argument
						// placeholder without state.
						final ESSPITRelationship relationship = buildRelationship(fcAttrib, source, target, 
								key, thisLSS.get(key), capacity);
						final Integer intIndex = pairToIndexMap.get(new SourceTargetPair(relationship.getSource(),
								relationship.getTarget()));
						// The index is looked up by the relationship's own source and target; a
						// miss is logged at info level and is not a failure.
						if(intIndex == null) {
							//query extends beyond the pairs which are relevant. Not a failure condition
							HWLog.log.info(this, METHOD, "Found other pair :"+source+"->"+target);
							continue;
						}
						final int index = intIndex;
						// A Defined answer does not overwrite the slot, so the placeholder stays
						// and the retry check below still sees a Defined pair.
						if(!relationship.isPairState("Defined")) {
							theResult.getTheRelationships()[index] = relationship;
						}
					} else {
						// The pair is found first from the returned volumes and then from the key
						// with its requested target. Only when both lookups miss is the answer
						// skipped, with an error log.
						Integer intIndex = pairToIndexMap.get(new SourceTargetPair(source, target));
						if(intIndex == null) {
							final ESSVolumeIdentification targetVolumeID = thisLSS.get(key);
							final SourceTargetPair stp = new SourceTargetPair(key, targetVolumeID);								
							intIndex = pairToIndexMap.get(stp);
							if(intIndex == null) {
								HWLog.log.error(this, METHOD, "Key not found: " + stp);
								continue;
							}
						}
							
						final int index = intIndex;
						//set the common relationship result
						theResult.getTheResults()[index] = 
								new RelationshipResult(result.getCode());
						theResult.getTheResults()[index].setMsgKey("IWNH1001E");
						//set the relationship as null
						theResult.getTheRelationships()[index] = null;
						HWLog.log.error(this, METHOD, "FCAtribute is null or invalid: "+key+", "+(fcAttrib == null ? "null" : fcAttrib.isValid()));
						theResult.setMsgKey("IWNH1001E");
					}
				}
			}
			// Retries happen only when nothing failed. A failed pair has a null relationship slot,
			// so on this path no slot is null.
			if(theResult.getMsgKey().equals("IWNH1000I")) {
				// No failures, need to check all are complete
				retry = false;
				for(final Relationship<?, ?> res : theResult.getTheRelationships()) {
					if(res.isPairState("Defined")) {
						// Two limits apply: this call has run less than ESSNI_MAX_RETRY, and
						// shouldRetry allows it. With defaults of 5 s and 60 s and a failover 10 s
						// before the call, queries repeat about every 5 s until 50 s into the
						// call, then one final query runs.
						if(startTime + ESSNI_MAX_RETRY >= System.currentTimeMillis()
								&& shouldRetry()) { // let MAX_RETRY be each failover/failback
							retry = true;
							HWLog.log.info(this, METHOD, "Defined Relationship found.  Retrying query");
							try {
								// An interrupt is logged and the flag restored, but the retry
								// still happens; later sleeps then end early because the flag is
								// set.
								Thread.sleep(ESSNI_RETRY);
							} catch(final InterruptedException ie) {
								HWLog.log.exception(this, METHOD, ie);
								Thread.currentThread().interrupt();
							}
							break;
						} else if (!hasDoneFinalRetry) { // MAX_RETRY failover/failback has passed check one more time per pair
							hasDoneFinalRetry = true;
							retry = true;
							HWLog.log.info(this, METHOD, "Defined Relationship found.  Retrying query");
							try {
								Thread.sleep(ESSNI_RETRY);
							} catch(final InterruptedException ie) {
								HWLog.log.exception(this, METHOD, ie);
								Thread.currentThread().interrupt();
							}							
							break;
						}
					}
				}
			}
		} while(retry);
		// If we reach this point, and are STILL marked as successful,
		// that means we can go ahead and set ourselves to return NULL
		// for the RelationshipResult array as all relationships were
		// successfully processed.
		if(theResult.getMsgKey().equals("IWNH1000I")) {
			// Per-relationship trace text is built only on success; after a failure the exit trace
			// shows just "Relationships: ", because some slots may be null.
			theResult.setTheResults(null);
			for(int i = 0; i < theResult.getTheRelationships().length; i ++) {
				final Relationship<?, ?> relationship = theResult.getTheRelationships()[i];
				relationshipStrings.append("[").append(i).append("] ").append(relationship.toString()).append(",");
			}
		}

		final long timeStamp2 = System.currentTimeMillis();
		HWLog.log.exit(this, METHOD, new StringBuilder("queryID=").append(queryID)
						.append(", ").append(theResult.toString())
						.append(", totalRuntime=").append(timeStamp2 - timeStamp1)
						.append(", ").append(relationshipStrings.toString())
						.toString());
		
		return theResult;
	}	

	/**
	 * Check driver-specific details to determine whether we should retry failed query calls or 
	 * not.
	 * @return true if the query should be retried
	 */
	private boolean shouldRetry() {
		// Returns true when the FORCE_RETRY key is set. Otherwise it returns true while no more
		// than ESSNI_MAX_RETRY milliseconds have passed since the client's last failover/failback.
		// For example, a failback 30 s ago with the 60 s default gives true. The client's time
		// must be in epoch milliseconds for this comparison.
		ESSHardwareClient hwClient = (ESSHardwareClient) getHardwareClient();
		if(CSMConfiguration.<Boolean>get("com.ibm.csm.server.hw.ess.ccw.ESSPairStateProcessor.FORCE_RETRY", false)) {
			return true;
		}
		
		// check to see if we haven't yet exceeded the max retry since the last fo/fb
		return System.currentTimeMillis() - 
				hwClient.getLastFailoverFailbackTime() <= ESSNI_MAX_RETRY;
	}

	/**
	 * PPRC query over ESSNI. Pairs are grouped by the LSS of the side the query is issued to; each
	 * inner map is keyed by that side's volume, with the other side as value. Slots start as
	 * placeholder relationships and are updated from valid answers that are not Defined. The
	 * Defined retry loop runs only when doRetry is true. LSS queries run on the thread pool unless
	 * the config key disables it or the pool fails.
	 */
	public RelationshipResult queryPPRCRelationshipsESSNI(final boolean issueToSource, final String connectionLocation, 
			final String issueToBoxName, 
			final ESSVolumeIdentification[] sourceVolumes,
			final ESSVolumeIdentification[] targetVolumes, final boolean doRetry){
		final String METHOD = "queryPPRCRelationshipsESSNI";
		
		final long timeStamp1 = System.currentTimeMillis();

		final int arrLen = sourceVolumes.length;
		
		final String queryID = HardwareLayer.createGUID();
		final StringBuilder relationshipStrings = new StringBuilder("Relationships: ");
		
		final StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
				.append(") Command Information: boxName=").append(issueToBoxName)
				.append(", queryID=").append(queryID);
		boolean debug = false;
		if(CSMConfiguration.<Boolean>get(FCQUERY_DEBUG, false)) {
			HWLog.log.entry(this, METHOD, traceBuffer.append(", volumePairs=").toString() + 
					buildQueryTraceString(sourceVolumes, targetVolumes));
			debug = true;
		}
		else
		{
			HWLog.log.entry(this, METHOD, traceBuffer.toString());
		}
		
		// Allocate a RelationshipResult to return
		final RelationshipResult theResult = new RelationshipResult();
		theResult.setTheResults(new RelationshipResult[arrLen]);
		theResult.setTheRelationships(new Relationship[arrLen]);
		
		// map the source and target volumes for lookup later
		final Map<SourceTargetPair, Integer> pairToIndexMap = new HashMap<SourceTargetPair, Integer>();
		for(int i = 0; i < sourceVolumes.length; i ++) {
			final ESSVolumeIdentification source = sourceVolumes[i];
			final ESSVolumeIdentification target = targetVolumes[i];
			pairToIndexMap.put(new SourceTargetPair(source, target), i);
			theResult.getTheRelationships()[i] = new ESSContinuousRelationship(source, target);
		}

		// group the pairs by the lss of the volumes the query is issued to
		final Map<Integer, Map<ESSVolumeIdentification, ESSVolumeIdentification>> issueToVolumesByLSS;
		// Swapping the arrays puts target volumes in the keys when issuing to the target, so the
		// LSS grouping and min/max range follow the volumes the hardware is asked about.
		if(issueToSource) {
			issueToVolumesByLSS = findVolumesByLSS(sourceVolumes, targetVolumes);
		} else {
			issueToVolumesByLSS = findVolumesByLSS(targetVolumes, sourceVolumes);
		}
		boolean hasDoneFinalRetry = false;		
		boolean retry = false;
		// Start of the retry window; the sequential and threaded paths share it.
		long startTime = System.currentTimeMillis();
		do {
			retry = false;
			//spin out threads to query each lss
			//Spin out threads unless there is an error spinning them out, then process on this thread
			boolean threadByLSS = CSMConfiguration.<Boolean> get(
					"csm.esspairstateprocessor.threadbylss", true);
			// Read on every pass of the retry loop, so the threaded path can be turned off between
			// passes.
			if (threadByLSS) {
				try
				{
					final ArrayList<QueryHardware> lssSplitters = new ArrayList<QueryHardware>();
					for (final Map.Entry<Integer, Map<ESSVolumeIdentification, ESSVolumeIdentification>> entry : issueToVolumesByLSS.entrySet())
					{
						// Every task gets the same theResult and pairToIndexMap references. Each
						// LSS group holds different pairs, so tasks write different indexes, apart
						// from the shared overall message key.
						lssSplitters.add(new QueryHardware(entry, pairToIndexMap, issueToSource, connectionLocation, 
								issueToBoxName, theResult, debug));
					}
					// False when any task threw, and then the sequential loop below queries every
					// LSS again, including groups whose tasks finished.
					threadByLSS = executeAllAndWait(lssSplitters);
				}
				catch (Exception e)
				{
					// Covers RMOperationFatalException from an unavailable pool, so the queries
					// still run on this thread.
					threadByLSS = false;
				}
			}
			// Same logic as QueryHardware.issueQuery, run inline for each LSS, with continue where
			// the task returns.
			if (!threadByLSS)
			{
				for(final Map.Entry<Integer, Map<ESSVolumeIdentification, ESSVolumeIdentification>> entry : issueToVolumesByLSS.entrySet()) {
					final Map<ESSVolumeIdentification, ESSVolumeIdentification> thisLSS = entry.getValue();
					final MinMaxVolumeId minMaxVolumeId = findMinAndMaxVolumeIds(thisLSS);

					final ESSVolumeIdentification min = minMaxVolumeId.min;
					final ESSVolumeIdentification max = minMaxVolumeId.max;

					final int lss = entry.getKey();
					NICopyServicesQueryResultWrapper result;
					try {
						// The range query goes to the issue-to box and LSS; issueToSource tells
						// ESSNIClient which side the range refers to.
						result = ESSNIClient.queryPPRCRelationship(issueToSource, 
								connectionLocation, 
								issueToBoxName, lss, 
								min.getVolumeID(), max.getVolumeID());
						if(debug) {
							HWLog.log.debug(this,  METHOD, "" + result);
						}
					} catch(final NIExceptionWrapper e) {
						HWLog.log.exception(this, METHOD, e);
						;				
						for(final Map.Entry<ESSVolumeIdentification, ESSVolumeIdentification> pair : entry.getValue().entrySet()) {
							final int index = pairToIndexMap.get(new SourceTargetPair(pair.getKey(), pair.getValue()));
							//set the common relationship result
							theResult.getTheResults()[index] = 
									new RelationshipResult(e.getReasonCode());
							theResult.getTheResults()[index].setMsgKey("IWNH1001E");
							//set the relationship as null
							theResult.getTheRelationships()[index] = null;
						}
						theResult.setMsgKey("IWNH1001E");
						continue;
					}
					if(!result.isSuccessful()) {
						//set the common relationship result
						for(final Map.Entry<ESSVolumeIdentification, ESSVolumeIdentification> pair : entry.getValue().entrySet()) {
							final int index = pairToIndexMap.get(new SourceTargetPair(pair.getKey(), pair.getValue()));
							//set the common relationship result
							theResult.getTheResults()[index] = 
									new RelationshipResult(result.getCode());
							theResult.getTheResults()[index].setMsgKey("IWNH1001E");
							//set the relationship as null
							theResult.getTheRelationships()[index] = null;
						}
						
						HWLog.log.error(this, METHOD, "Result failed with code: " + result.getCode());				
						theResult.setMsgKey("IWNH1001E");
						continue;
					}
					final Collection<NIRelationshipWrapper> results = result.getRelationshipList();
					for(final NIRelationshipWrapper rel : results) {
						final NIVolumeIDWrapper source = rel.getSource();
						final NIVolumeIDWrapper target = rel.getTarget();
						if(source == null || target == null) {
							HWLog.log.error(this, METHOD, "source and/or target is null: "+source+"->"+target);
							continue;
						}
						final int volumeID;
						// The returned volume on the issued-to side is the one that belongs to
						// this LSS group.
						if(issueToSource) {
							volumeID = source.getVolNumber();
						} else {
							volumeID = target.getVolNumber();
						}
						final ESSVolumeIdentification key = new ESSVolumeIdentification(issueToBoxName, lss, volumeID);
						//may be part of another query, but is not related to this one
						if(!thisLSS.containsKey(key)) {
							continue;
						}
	
						final NIPPRCAttributeWrapper pprcAttrib = rel.getPPRCAttributes();
						if(pprcAttrib != null && pprcAttrib.isValid()) {
							// Capacity 0 is only a placeholder: the real track count is set after
							// the pair's index is found, so the repository lookup runs only for
							// relevant pairs.
							final long capacity = 0;
							try {
								if(debug) {
									HWLog.log.info(this, METHOD, source+"->"+target+":"+pprcAttrib+":"+capacity);
								}
								final ESSContinuousRelationship relationship;
								if(issueToSource) {
									// buildRelationship takes source then target. When issuing to
									// the target, key is the target volume, so the two IDs are
									// swapped.
									relationship = buildRelationship(pprcAttrib, source, target, 
										key, thisLSS.get(key), capacity);
								} else {
									relationship = buildRelationship(pprcAttrib, source, target, 
										thisLSS.get(key), key, capacity);
								}
								final Integer intIndex = pairToIndexMap.get(new SourceTargetPair(relationship.getSource(),
										relationship.getTarget()));
								if(intIndex == null) {
									//query extends beyond the pairs which are relevant. Not a failure condition
									HWLog.log.info(this, METHOD, "Other PPRC Relationship found: "+source+"->"+target);
									continue;
								}
								// getCapacity uses the issued-to volume; when issuing to the
								// target, the total sync count comes from the target's element or
								// pair.
								relationship.setTotalSyncCount(getCapacity(key));
								final int index = intIndex;
								// As in the FC method, Defined answers leave the placeholder for
								// the retry check.
								if(!relationship.isPairState("Defined")) {
									theResult.getTheRelationships()[index] = relationship;
								}
								if(debug) {
									HWLog.log.debug(this, METHOD, relationship.toString());
								}
							} catch(final HardwareException he) { //does not apply to empty relationships
								// The hardware layer is signaling to us that a problem has occurred
								theResult.setMsgKey("IWNH1001E");
								final int index = pairToIndexMap.get(new SourceTargetPair(source, target));
								if(theResult.getTheResults()[index] == null) {
									theResult.getTheResults()[index] = new RelationshipResult();
								}
								theResult.getTheResults()[index].setMsgKey(he.hwMessage());
								theResult.getTheResults()[index].setInserts(he.messageInserts());
							}
						} else {
							// Invalid or absent PPRC attributes fail the pair with the query's
							// code and a null slot, after the same two-step index lookup as the FC
							// method.
							Integer intIndex = pairToIndexMap.get(new SourceTargetPair(source, target));
							if(intIndex == null) {
								final ESSVolumeIdentification otherVolumeID = thisLSS.get(key);
								final SourceTargetPair stp;
								if(issueToSource) {
									stp = new SourceTargetPair(key, otherVolumeID);
								} else {
									stp = new SourceTargetPair(otherVolumeID, key);
								}
								intIndex = pairToIndexMap.get(stp);
								if(intIndex == null) {
									HWLog.log.error(this, METHOD, "Key not found: " + stp);
									continue;
								}
							}
								
							final int index = intIndex;
							//set the common relationship result
							theResult.getTheResults()[index] = 
									new RelationshipResult(result.getCode());
							theResult.getTheResults()[index].setMsgKey("IWNH1001E");
							//set the relationship as null
							theResult.getTheRelationships()[index] = null;
							HWLog.log.error(this, METHOD, "PPRCAttribute was null or invalid:"+(pprcAttrib == null ? "null" : pprcAttrib.isValid()));
							theResult.setMsgKey("IWNH1001E");
						}
					}
				}
			}
			// doRetry false skips the Defined check, so the method returns after one pass whatever
			// the pair states.
			if(doRetry && theResult.getMsgKey().equals("IWNH1000I")) {
				// No failures, need to check all are complete
				retry = false;
				for(final Relationship<?, ?> res : theResult.getTheRelationships()) {
					if(res.isPairState("Defined")) {
						// Same two time limits as the FC method, measured from this call's start
						// and from the last failover/failback.
						if(startTime + ESSNI_MAX_RETRY >= System.currentTimeMillis()
								&& shouldRetry()) { // let MAX_RETRY be each failover/failback
							retry = true;
							HWLog.log.info(this, METHOD, "Defined Relationship found.  Retrying query for " + (startTime + 
									ESSNI_MAX_RETRY));
							try {
								Thread.sleep(ESSNI_RETRY);
							} catch(final InterruptedException ie) {
								HWLog.log.exception(this, METHOD, ie);
								Thread.currentThread().interrupt();
							}
							break;
						} else if (!hasDoneFinalRetry) { // MAX_RETRY failover/failback has passed check one more time per pair
							hasDoneFinalRetry = true;
							retry = true;
							HWLog.log.info(this, METHOD, "Defined Relationship found.  Retrying query finalRetry!");
							try {
								Thread.sleep(ESSNI_RETRY);
							} catch(final InterruptedException ie) {
								HWLog.log.exception(this, METHOD, ie);
								Thread.currentThread().interrupt();
							}							
							break;
						}
					}
				}
			}
		} while(retry);
		// If we reach this point, and are STILL marked as successful,
		// that means we can go ahead and set ourselves to return NULL
		// for the RelationshipResult array as all relationships were
		// successfully processed.
		if(theResult.getMsgKey().equals("IWNH1000I")) {
			// Full success drops the per-pair results and lists every relationship in the exit
			// trace; no slot is null here.
			theResult.setTheResults(null);
			for(int i = 0; i < theResult.getTheRelationships().length; i ++) {
				final Relationship<?, ?> relationship = theResult.getTheRelationships()[i];
				relationshipStrings.append("[").append(i).append("] ").append(relationship.toString()).append(",");
			}
		}

		final long timeStamp2 = System.currentTimeMillis();
		HWLog.log.exit(this, METHOD, new StringBuilder("queryID=").append(queryID)
						.append(", ").append(theResult.toString())
						.append(", totalRuntime=").append(timeStamp2 - timeStamp1)
						.append(", ").append(relationshipStrings.toString())
						.toString());
		
		return theResult;
	}
	
	/**
	 * A class which handles the querying of a set of ess volumes on a single lss. Intention 
	 * is for this class to be ran on a single thread for each lss queried
	 */
	public class QueryHardware implements Callable<Void> {

		/**
		 * entry is one LSS with its issued-to -> other volume map. The remaining fields are
		 * references to the calling query's shared state and options.
		 */
		Map.Entry<Integer, Map<ESSVolumeIdentification, ESSVolumeIdentification>> entry = null;
		RelationshipResult theResult = null;
		boolean issueToSource = true;
		String connectionLocation = null;
		String issueToBoxName = null;
		boolean debug = false;
		Map<SourceTargetPair, Integer> pairToIndexMap = null;
		
		/**
		 * Set only after issueQuery returns normally. A task that throws never sets it, and
		 * executeAllAndWait sees the failure through its Future instead.
		 */
		private volatile boolean isFinished;
		/**
		 * Stores the references as given, with no copies, so writes go straight into the calling
		 * method's result.
		 */
		QueryHardware(
				final Map.Entry<Integer, Map<ESSVolumeIdentification, ESSVolumeIdentification>> entry,
				Map<SourceTargetPair, Integer> pairToIndexMap, 
				boolean issueToSource, String connectionLocation, 
				String issueToBoxName, RelationshipResult theResult, 
				boolean debug) {
			this.entry = entry;
			this.issueToSource = issueToSource;
			this.issueToBoxName = issueToBoxName;
			this.connectionLocation = connectionLocation;
			this.theResult = theResult;
			this.isFinished = false;
			this.debug = debug;
			this.pairToIndexMap = pairToIndexMap;
		}
		
		@Override
		public Void call() throws Exception {
			// The order matters: finished() runs only once the query and all writes into theResult
			// are done.
			issueQuery();
			finished();
			return null;
		}

		/**
		 * Queries the PPRC relationships of one lss and records them in the shared result.
		 */
		public void issueQuery() {
			// Queries one LSS over the min-max range of its issued-to volumes and writes each
			// pair's outcome into the shared result. A failed query fails every pair of the LSS.
			// Valid answers that are not Defined replace placeholders, and invalid attributes fail
			// the pair.
			final String METHOD = "issueQuery";

			final Map<ESSVolumeIdentification, ESSVolumeIdentification> thisLSS = entry.getValue();
			final MinMaxVolumeId minMaxVolumeId = findMinAndMaxVolumeIds(thisLSS);

			final ESSVolumeIdentification min = minMaxVolumeId.min;
			final ESSVolumeIdentification max = minMaxVolumeId.max;

			final int lss = entry.getKey();
			NICopyServicesQueryResultWrapper result;
			try {
				if(debug) {
					HWLog.log.debug(this, METHOD, "Issuing query to box "+issueToBoxName+" and lss x"+Integer.toHexString(lss));
				}

				// Blocks this pool thread for the whole query; other LSS tasks run in parallel up
				// to the pool size.
				result = ESSNIClient.queryPPRCRelationship(issueToSource, 
						connectionLocation, 
						issueToBoxName, lss, 
						min.getVolumeID(), max.getVolumeID());
				if(debug) {
					HWLog.log.debug(this,  METHOD, "" + result);
				}
			} catch(final NIExceptionWrapper e) {
				HWLog.log.exception(this, METHOD, e);
				;				
				for(final Map.Entry<ESSVolumeIdentification, ESSVolumeIdentification> pair : entry.getValue().entrySet()) {
					final int index = pairToIndexMap.get(new SourceTargetPair(pair.getKey(), pair.getValue()));
					//set the common relationship result
					theResult.getTheResults()[index] = 
							new RelationshipResult(e.getReasonCode());
					theResult.getTheResults()[index].setMsgKey("IWNH1001E");
					//set the relationship as null
					theResult.getTheRelationships()[index] = null;
				}
				theResult.setMsgKey("IWNH1001E");
				// Returns rather than throwing, so an ESSNI failure counts as a normal task
				// completion and does not trigger the sequential fallback.
				return;
			}
			if(!result.isSuccessful()) {
				//set the common relationship result
				for(final Map.Entry<ESSVolumeIdentification, ESSVolumeIdentification> pair : entry.getValue().entrySet()) {
					final int index = pairToIndexMap.get(new SourceTargetPair(pair.getKey(), pair.getValue()));
					//set the common relationship result
					theResult.getTheResults()[index] = 
							new RelationshipResult(result.getCode());
					theResult.getTheResults()[index].setMsgKey("IWNH1001E");
					//set the relationship as null
					theResult.getTheRelationships()[index] = null;
				}
				
				HWLog.log.error(this, METHOD, "Result failed with code: " + result.getCode());				
				theResult.setMsgKey("IWNH1001E");
				return;
			}
			final Collection<NIRelationshipWrapper> results = result.getRelationshipList();
			for(final NIRelationshipWrapper rel : results) {
				final NIVolumeIDWrapper source = rel.getSource();
				final NIVolumeIDWrapper target = rel.getTarget();
				if(source == null || target == null) {
					HWLog.log.error(this, METHOD, "source and/or target is null: "+source+"->"+target);
					continue;
				}
				final int volumeID;
				if(issueToSource) {
					volumeID = source.getVolNumber();
				} else {
					volumeID = target.getVolNumber();
				}
				final ESSVolumeIdentification key = new ESSVolumeIdentification(issueToBoxName, lss, volumeID);
				//may be part of another query, but is not related to this one
				if(!thisLSS.containsKey(key)) {
					continue;
				}

				final NIPPRCAttributeWrapper pprcAttrib = rel.getPPRCAttributes();
				if(pprcAttrib != null && pprcAttrib.isValid()) {
					// Placeholder capacity; replaced below with getCapacity(key) once the pair's
					// index is known.
					final long capacity = 0;
					try {
						if(debug) {
							HWLog.log.info(this, METHOD, source+"->"+target+":"+pprcAttrib+":"+capacity);
						}
						final ESSContinuousRelationship relationship;
						if(issueToSource) {
							relationship = buildRelationship(pprcAttrib, source, target, 
								key, thisLSS.get(key), capacity);
						} else {
							relationship = buildRelationship(pprcAttrib, source, target, 
								thisLSS.get(key), key, capacity);
						}
						final Integer intIndex = pairToIndexMap.get(new SourceTargetPair(relationship.getSource(),
								relationship.getTarget()));
						if(intIndex == null) {
							//query extends beyond the pairs which are relevant. Not a failure condition
							HWLog.log.info(this, METHOD, "Other PPRC Relationship found: "+source+"->"+target);
							continue;
						}
						// The repository lookup runs on the pool thread, once per relevant
						// relationship.
						relationship.setTotalSyncCount(getCapacity(key));
						final int index = intIndex;
						if(!relationship.isPairState("Defined")) {
							theResult.getTheRelationships()[index] = relationship;
						}
						if(debug) {
							HWLog.log.debug(this, METHOD, relationship.toString());
						}
					} catch(final HardwareException he) { //does not apply to empty relationships
						// The hardware layer is signaling to us that a problem has occurred
						theResult.setMsgKey("IWNH1001E");
						final int index = pairToIndexMap.get(new SourceTargetPair(source, target));
						if(theResult.getTheResults()[index] == null) {
							theResult.getTheResults()[index] = new RelationshipResult();
						}
						theResult.getTheResults()[index].setMsgKey(he.hwMessage());
						theResult.getTheResults()[index].setInserts(he.messageInserts());
					}
				} else {
					Integer intIndex = pairToIndexMap.get(new SourceTargetPair(source, target));
					if(intIndex == null) {
						final ESSVolumeIdentification otherVolumeID = thisLSS.get(key);
						final SourceTargetPair stp;
						if(issueToSource) {
							stp = new SourceTargetPair(key, otherVolumeID);
						} else {
							stp = new SourceTargetPair(otherVolumeID, key);
						}
						intIndex = pairToIndexMap.get(stp);
						if(intIndex == null) {
							HWLog.log.error(this, METHOD, "Key not found: " + stp);
							continue;
						}
					}
						
					final int index = intIndex;
					//set the common relationship result
					theResult.getTheResults()[index] = 
							new RelationshipResult(result.getCode());
					theResult.getTheResults()[index].setMsgKey("IWNH1001E");
					//set the relationship as null
					theResult.getTheRelationships()[index] = null;
					HWLog.log.error(this, METHOD, "PPRCAttribute was null or invalid:"+(pprcAttrib == null ? "null" : pprcAttrib.isValid()));
					theResult.setMsgKey("IWNH1001E");
				}
			}
		}

		/**
		 * Synchronized as well as writing a volatile field; either is enough for isFinished() to
		 * see the update.
		 */
		private synchronized void finished() {
			this.isFinished = true;
		}

		/**
		 * Reports whether call() reached its end; it stays false while the query runs or after an
		 * exception.
		 */
		public synchronized boolean isFinished() {
			return this.isFinished;
		}

		/**
		 * Returns the whole shared result of the calling query, not a result limited to this LSS.
		 */
		public RelationshipResult getResult()
		{
			return theResult;
		}
	}

	/** Get the calculated, configurable Max Threadpool Size */
	private final static int MAX_THREADPOOL_SIZE = Math.max(MINIMUM_MAX_THREADPOOL_SIZE,
			CSMConfiguration.<Integer> get("csm.esspairstateprocessor.bylss.max_threadpool_size",
					DEFAULT_MAX_THREADPOOL_SIZE));
	private final static long DEFAULT_THREADPOOL_TIMEOUT = 5000L;
	private final static long MINIMUM_THREADPOOL_TIMEOUT = 5L * 1000L;
	/**
	 * The configured timeout is raised to at least 5000 ms; for example, 2000 becomes 5000 and
	 * 30000 stays 30000. It is the idle time after which pool threads end.
	 */
	private final static long SPLITTER_THREADPOOL_TIMEOUT = Math.max(MINIMUM_THREADPOOL_TIMEOUT,
			CSMConfiguration.<Long> get("csm.esspairstateprocessor.bylss.threadpool_timeout",
					DEFAULT_THREADPOOL_TIMEOUT));

	/** The ThreadPoolExecutor that will handle all running of the above. */
	private transient ThreadPoolExecutor queryHardwareExecutorService = null;


	/**
	 * Takes a collection of QueryHardware objects and runs them on a threadpool.
	 * Method waits for all to complete before returning. If issues accessing the
	 * thread pool or another exception is caught, this method returns false
	 * for failure. This is done in order to allow the caller to run the queries on
	 * one thread as a backup plan.
	 * 
	 * @param qds - a collection of Caller Objects
	 * @return true if there are no exceptions, false upon catching an Exception
	 * @throws RMOperationFatalException if the thread pool is not available
	 */
	private boolean executeAllAndWait(final Collection<QueryHardware> qds) 
			throws RMOperationFatalException {
		// invokeAll returns only when every task has completed, so the get calls below do not
		// wait; they only expose each task's exception. Any ExecutionException makes the result
		// false. An interrupt during get is restored but leaves the result unchanged. An
		// unavailable pool becomes RMOperationFatalException, and other exceptions give false.
		final String METHOD = "executeAllAndWait";
		boolean threadingWorked = true;
		
		List<Future<Void>> splitterFutures = new ArrayList<Future<Void>>();
		try {
			// Runs every QueryHardware of the pass at once, limited by the pool size, and waits
			// for all of them.
			splitterFutures = getQueryDriverExecutorService().invokeAll(qds);
	
			// iterate through the future objects from the callables
			for (Future<Void> future : splitterFutures) {
				try {
					// Wait for each query to complete
					future.get();
				} catch (InterruptedException ie) {
					Log.exception(RemoteCopyProgressMonitor.class,
							"runOperation", ie);
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					Log.exception(RemoteCopyProgressMonitor.class,
							"runOperation", e);
					threadingWorked = false;
				}
			}
			// True only when every task finished without throwing.
			return threadingWorked;
		} catch (InterruptedException ie) {
			Log.exception(RemoteCopyProgressMonitor.class, "runOperation", ie);
			Thread.currentThread().interrupt();
		} catch (IllegalStateException ise) {
			Log.exception(RemoteCopyProgressMonitor.class,
					"executeAllAndWait", ise);
			throw new RMOperationFatalException();
		} catch (Exception e){
			Log.exception(RemoteCopyProgressMonitor.class,
					"executeAllAndWait", e);
			// A failure in the thread spin out lets the caller do the
			// queries on its own thread
		}
		// Reached after an interrupt during invokeAll or any unexpected exception; the caller then
		// runs the queries on its own thread.
		return false;
	}

	/**
	 * Lazy initialization method for query drivers Executor Service. Will
	 * construct if the member variable is null, then return that member
	 * variable.
	 * 
	 * @return queryHardwareExecutorService - the member variable
	 */
	 private synchronized ExecutorService getQueryDriverExecutorService() {
		// Null check
		if (this.queryHardwareExecutorService == null) {
			// The pool is created on first use and then shared by every call on this instance.
			initQueryDriverThreadPool();

			// Fail if the executor is still null after initializing the thread pool
			if (this.queryHardwareExecutorService == null) {
				// Happens when pool creation failed and only logged; executeAllAndWait turns this
				// into RMOperationFatalException.
				throw new IllegalStateException("Executor Service is null");
			}
		}
		return this.queryHardwareExecutorService;
	}

	 /**
	  * Inits the thread pool for executing the QueryHardware objects
	  * on separate threads.
	  */
	private synchronized void initQueryDriverThreadPool() {
		Log.trace(this, "initQueryDriverThreadPool",
				"thread pool is being initialized");

		try {

			if (this.queryHardwareExecutorService == null) {
				// Core and maximum size are equal and the queue is unbounded, so at most
				// MAX_THREADPOOL_SIZE LSS queries run at once. For example, 40 LSS groups with a
				// pool of 25 run 25 tasks and queue 15. Core-thread timeout lets idle threads end,
				// so the pool can shrink to zero between calls.
				this.queryHardwareExecutorService = new ThreadPoolExecutor(MAX_THREADPOOL_SIZE,
						MAX_THREADPOOL_SIZE,
						SPLITTER_THREADPOOL_TIMEOUT,
						TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
				this.queryHardwareExecutorService.allowCoreThreadTimeOut(true);
			}

		} catch (Exception e) {
			// The failure is only logged and the field stays null, which
			// getQueryDriverExecutorService reports as IllegalStateException.
			Log.exception(this, "initQueryDriverThreadPool", e);
		}
	}	
	
	/**
	 * Returns a volume's size in tracks. It prefers the source size of the first stored pair for
	 * this volume, then the element record from the database. If neither exists it returns -1,
	 * which the caller stores as the total sync count.
	 */
	private long getCapacity(ESSVolumeIdentification key) {
		final String METHOD = "getCapacity";
		final String elementID = key.toString();
		final Collection<PairLocal> pairs = Repository.pair.findPairsByVolumeId(elementID);
		if(pairs.isEmpty()) {
			final Element element = ECDBCmdHandler.findElementByElementID(elementID);
			if(null != element) {
				Capacity capacity = Capacity.fromElement(element);
				return CapacityTools.getTracks(capacity);
			} else {
				HWLog.log.error(this, METHOD, "Element not found");
				return -1;
			}
		} else {
			PairLocal firstPair = pairs.iterator().next();
			return CapacityTools.getTracks(firstPair.getSourceSizeWait());
		}
	}

	/**
	 * Builds a PPRC relationship from ESSNI attributes. If either returned volume differs from the
	 * expected IDs in sequence, LSS or volume number, it returns the unpopulated two-argument
	 * relationship. Its state mapping differs from the CCW builders: copy state 1 or 8 is DUPLEX,
	 * 2 or 16 is SYNCHRONIZING. A suspended pair takes its reason from getSuspendReasonCode rather
	 * than from the copy state.
	 */
	private ESSContinuousRelationship buildRelationship(NIPPRCAttributeWrapper pprcAttrib,
			NIVolumeIDWrapper source, NIVolumeIDWrapper target, ESSVolumeIdentification sourceID,
			ESSVolumeIdentification targetID, long capacity) throws HardwareException
	{
		final String METHOD = "buildRelationship";
		ESSContinuousRelationship theRelationship = new ESSContinuousRelationship(sourceID, targetID);
		if(source.getSequence().equals(sourceID.getSequence()) 
			&& source.getLSS() == sourceID.getLss() 
			&& source.getVolNumber() == sourceID.getVolumeID()
			&& target.getSequence().equals(targetID.getSequence())
			&& target.getLSS() == targetID.getLss()
			&& target.getVolNumber() == targetID.getVolumeID()) {
		} else {
			HWLog.log.exit(this, METHOD, "returning defined");
			return theRelationship;
		}
		theRelationship.setNumberOutOfSync(pprcAttrib.getOutofSyncTracks());
		// The capacity passed by the ESSNI PPRC callers is 0 and is replaced after the pair's
		// index is found.
		theRelationship.setTotalSyncCount(capacity);
		
		// Figure out what type of pair we're talking about
		int copyType = pprcAttrib.getPPRCVolumeState();
		if(copyType == 0) {
			theRelationship.setCopyType(3);
		} else if(copyType == 4) {
			theRelationship.setCopyType(2);
		} else if(copyType == 1) {
			theRelationship.setCopyType(2);
			theRelationship.addCopyMode(11);
		} else if(copyType == 5) {
			theRelationship.setCopyType(2);
			theRelationship.addCopyMode(11);
			theRelationship.addCopyMode(17);
		}
		
		// The consistency-group flag adds mode 24, a mode the CCW PPRC builders never set.
		if (pprcAttrib.isPPRCConsistencyGroup()) {
			theRelationship.addCopyMode(24);
		}
		
		// Copy state 0 gives Defined with states 0. States 1 and 8 give DUPLEX with states 3.
		// States 2 and 16 give SYNCHRONIZING with states 1. State 11 throws IWNH1043E. Anything
		// else gives SUSPENDED with states 2; for example, 5 becomes SUSPENDED with the
		// attribute's suspend reason code.
		int copyState = pprcAttrib.getCopyState();
		switch(copyState)
		{
			case 0:
				theRelationship.setSourceState(0);
				theRelationship.setTargetState(0);
				theRelationship.setPairState("Defined");
				break;
			case 1:
			case 8:
				theRelationship.setSourceState(3);
				theRelationship.setTargetState(3);
				theRelationship.setPairState("DUPLEX");
				break;
			case 2:
			case 16:
				theRelationship.setSourceState(1);
				theRelationship.setTargetState(1);
				theRelationship.setPairState("SYNCHRONIZING");				
				break;
			case 11:
				// volume not present
				final String errMsg = new StringBuffer("(").append(getHardwareClient().getHardwareLocation())
						.append(") PPRC relationship was found to be in a state PPRCStates.STATE_VOLUME_NOT_PRESENT")
								.toString();
				HWLog.log.error(this, "buildPPRCRelationship(PPRCRelationship[],ESSVolumeIdentification,ESSVolumeIdentification)", errMsg);
				throw new HardwareException("IWNH1043E", 
						new String[] {sourceID.toString(), getHardwareClient().getHardwareLocationAlias()}, 
							errMsg);
			default:
				theRelationship.setSourceState(2);
				theRelationship.setTargetState(2);
				theRelationship.setPairState("SUSPENDED");
				theRelationship.setStateChangeReasonCode(pprcAttrib.getSuspendReasonCode());
				break;
		}
		return theRelationship;
	}

	/**
	 * Builds an FC relationship from ESSNI attributes. Only the target is compared, because the
	 * caller built sourceID from the returned source. A mismatch returns the unpopulated
	 * placeholder. Otherwise the state is PIT_FAILED or PIT_ESTABLISHED, counts are added and copy
	 * modes are set flag by flag, in the same codes as buildFCRelationship.
	 */
	private ESSPITRelationship buildRelationship(NIFlashCopyAttributeWrapper fcAttrib,
			NIVolumeIDWrapper source,
			NIVolumeIDWrapper target, ESSVolumeIdentification sourceID,
			ESSVolumeIdentification targetID, long syncTotalCount)
	{
		ESSPITRelationship rel = new ESSPITRelationship(sourceID, targetID);
		if(target.getSequence().equals(targetID.getSequence())
				&& target.getLSS() == targetID.getLss()
				&& target.getVolNumber() == targetID.getVolumeID()) {						
		} else {
			return rel;
		}
		// The sequence number is stored as is here, while the SGC sequence below is cast to int,
		// which keeps only the low 32 bits of the long.
		rel.setAsyncSequenceNumber(fcAttrib.getFLCSequenceNumber());
		rel.setOOSTracksInvalid(fcAttrib.isNumTracksRemainNotAvailable());
		if(fcAttrib.isTargetInFailedState()) {
			rel.setPairState("PIT_FAILED");
			rel.setSourceState(2);
			rel.setTargetState(2);
		} else {
			rel.setPairState("PIT_ESTABLISHED");
			rel.setSourceState(1);
			rel.setTargetState(1);
		}

		rel.addOutOfSync(fcAttrib.getNumOutOfSyncTracks());
		rel.addTotalSyncCount(syncTotalCount);
		
		//ReverseBit
		if(fcAttrib.isRevertible()) {
			rel.addCopyMode(13);
		}
		
		//ChangeRecBit
		if(fcAttrib.isChangeRecordingEnabled()) {
			rel.addCopyMode(11);
		}
		
		//BGCopyBit
		if(fcAttrib.isBackGroundCopyActive()) {
			rel.addCopyMode(10);
		}
		
		//InhibitWrBit
		if(fcAttrib.isSrcWriteInhibited()) {
			rel.addCopyMode(14);
		}
		
		//InhibitWrTGTBit
		if(fcAttrib.isTargetWriteInhibited()) {
			rel.addCopyMode(15);
		}
		
		//PersistentBit
		if(fcAttrib.isPersistent()) {
			// Exactly one of modes 4 and 5 is always added, as in the CCW FC builder.
			rel.addCopyMode(4);
		} else {
			rel.addCopyMode(5);
		}
		
		//SpaceEBit
		if(fcAttrib.isTheTargetSpaceEffecient()) {
			rel.addCopyMode(17);
		}
		
		//Fail target if out of space
		if(fcAttrib.isFailTargetIfOutOfSpaceEnabled()) {
			rel.addCopyMode(18);
		}
		
		// SGC data is marked valid only when the attribute set itself is valid, and mode 21 with
		// the SGC sequence number is added only when the returned source and target differ by
		// equals.
		if(fcAttrib.isSGC()) {
			if(fcAttrib.isValid()) {
				rel.setSgcDataValid(true);
			}
			if(!source.equals(target)) {
				rel.addCopyMode(21);
				rel.setSgcSequenceNumber((int)fcAttrib.getFLCSequenceNumber());
			}
		}		
	
		return rel;		
	}
	
	/**
	 * Map key for finding a pair's index in the result arrays. Equality and hash use both volumes'
	 * own equals and hashCode, so neither side may be null. The NI-wrapper constructor builds IDs
	 * from box name, LSS and volume number only.
	 */
	private static class SourceTargetPair {
		private final ESSVolumeIdentification source;
		private final ESSVolumeIdentification target;

		private SourceTargetPair(final ESSVolumeIdentification src, final ESSVolumeIdentification tgt) {
			this.source = src;
			this.target = tgt;
		}
		
		
		public SourceTargetPair(NIVolumeIDWrapper niSource, NIVolumeIDWrapper niTarget) {
			this.source = new ESSVolumeIdentification(niSource.getBoxName(), 
					niSource.getLSS(), niSource.getVolNumber());
			this.target = new ESSVolumeIdentification(niTarget.getBoxName(), niTarget.getLSS(), 
					niTarget.getVolNumber());
		}
		
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof SourceTargetPair)) {
				return false;
			}
			final SourceTargetPair p = (SourceTargetPair) obj;
			// Both volumes must be equal; a pair whose sides are swapped is a different key.
			return this.source.equals(p.source) && this.target.equals(p.target);
		}
		
		@Override
		public int hashCode() {
			// Combines the two hashes with multiplier 31; for example, hashes 2 and 3 give 65, and
			// the swapped pair gives 95.
			return source.hashCode() * 31 + target.hashCode();
		}
		
		@Override
		public String toString() {
			return source.toString()+"->"+target.toString();
		}
	}
	
	/**
	 * Groups pairs by the LSS of the first array's volumes. Each inner map sends a first-array
	 * volume to the second-array volume at the same index. Both arrays must be free of null
	 * entries, and the second must be at least as long. If a volume appears twice, only its last
	 * partner is kept. Example: (LSS 1, vol 2), (LSS 1, vol 5) and (LSS 3, vol 0) give {1: {2->t0,
	 * 5->t1}, 3: {0->t2}}.
	 */
	private Map<Integer, Map<ESSVolumeIdentification, ESSVolumeIdentification>> 
			findVolumesByLSS(ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes) {
		final Map<Integer, Map<ESSVolumeIdentification, ESSVolumeIdentification>> volumesByLSS = 
				new HashMap<Integer, Map<ESSVolumeIdentification, ESSVolumeIdentification>>();
		int i = 0;
		for(ESSVolumeIdentification volume : sourceVolumes) {
			final ESSVolumeIdentification targetVolume = targetVolumes[i++];
			Map<ESSVolumeIdentification, ESSVolumeIdentification> volumesForThisLSS = volumesByLSS.get(volume.getLss());
			if(volumesForThisLSS == null) {
				volumesForThisLSS = new HashMap<ESSVolumeIdentification, ESSVolumeIdentification>();
				volumesByLSS.put(volume.getLss(), volumesForThisLSS);
			}
			volumesForThisLSS.put(volume, targetVolume);
		}
		return volumesByLSS;
	}
	
	/**
	 * The min and max volume id of a set of volumes on one lss, bounded by 0-255
	 */
	private static class MinMaxVolumeId {
		/**
		 * Holds the volume objects themselves; the range query uses only their volume IDs.
		 */
		private ESSVolumeIdentification min;
		private ESSVolumeIdentification max;
	}
	
	/**
	 * Scans the key volumes once for the lowest and highest volume ID. For example, IDs 0x12, 0x03
	 * and 0x40 give min 0x03 and max 0x40. An empty or null map, or a range outside 0-255, throws
	 * IllegalArgumentException. On the threaded path this fails the task, and the sequential
	 * fallback then throws the same exception out of the query method.
	 */
	private MinMaxVolumeId findMinAndMaxVolumeIds(final Map<ESSVolumeIdentification, ESSVolumeIdentification> ids) { //assumes the ess volume identifications all on same lss
		if(null == ids || ids.isEmpty()) {
			throw new IllegalArgumentException("ids is null or empty");
		}
		final MinMaxVolumeId minMaxVolumeId = new MinMaxVolumeId();
		final ESSVolumeIdentification initial = ids.keySet().iterator().next();
		if (minMaxVolumeId.min == null) {
			minMaxVolumeId.min = initial;
			minMaxVolumeId.max = initial;
		}
		for(ESSVolumeIdentification id : ids.keySet()) {
			final int volId = id.getVolumeID();
			if(volId < minMaxVolumeId.min.getVolumeID()) {
				minMaxVolumeId.min = id;
			}
			if(volId > minMaxVolumeId.max.getVolumeID()) {
				minMaxVolumeId.max = id;
			}
		}
		if(minMaxVolumeId.min.getVolumeID() < 0) {
			throw new IllegalArgumentException("Min below 0: "+Arrays.toString(ids.keySet().toArray()));
		}
		if(minMaxVolumeId.max.getVolumeID() > 255) {
			throw new IllegalArgumentException("Max above 255: "+Arrays.toString(ids.keySet().toArray()));
		}
		return minMaxVolumeId;
	}

}
