/*
 * Works out the progress value reported for one Global Mirror sequence of a session.
 * calculateProgress first rules out sequences that are not participating, have an Unknown pair, or
 * have no pairs. SVC sessions without change volumes, and Metro Mirror sequences with zero
 * exposure, are handed to a RemoteCopyProgressCalculator. Otherwise the Preparing and Prepared
 * pair counts choose between join progress, SVC exposure and ESS master-status exposure. Each call
 * to getSVCDataExposureProgress also logs the query and inserts an RPO row into the reporting
 * database, so calculateProgress reuses the first SVC result.
 */
package com.ibm.csm.server.progress;

import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.policy.status.RPOWarningThresholdStatusMessage;
import com.ibm.csm.common.progress.DataExposure;
import com.ibm.csm.common.progress.JoinProgress;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.SVCDataExposure;
import com.ibm.csm.common.progress.UnknownProgress;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.GMESSSequenceSpecifics;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SVCGMSessionRPO;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.log.SVCGMwCVQueryLogger;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.SVCGMReportingDB;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GMProgressCalculator extends ProgressCalculator {
	/**
	 * Built once in the constructor from the same state manager and sequence name, and used for
	 * every remote-copy fallback.
	 */
	private RemoteCopyProgressCalculator remoteCopyCalculator = null;
	private final boolean debug = true;
	public GMProgressCalculator(StateMgr stateMgr, String sequenceName) {
		super(stateMgr, sequenceName);
		
		remoteCopyCalculator = new RemoteCopyProgressCalculator(stateMgr, sequenceName);
	}

	@Override
	public Progress calculateProgress() {
		final String METHOD = "calculateProgress()";
		RMLog.log.entry(this, METHOD);
		
		// Looks the state manager up again by session name, so a session that is no longer
		// registered gives null and no progress.
		StateMgr sm = StateMgr.getStateMgr(getSessionName());
		
		if ((sm == null) || !sm.isSequenceParticipating(getSequenceName())) {
			RMLog.log.exit(this, METHOD, "sequence " + getSequenceName() + " in session " + 
						getSessionName() + " is not participating");
			return null;
		}
		
		//Return particular progress for unknown if one or more pairs are Unknown.
		if (isOnePairUnknown()) {
			RMLog.log.exit(this, METHOD, "At least one pair is unknown - return unknown progress");
			return new UnknownProgress();
		}
	
		//Verify there are pairs to give progress for.
		Collection<PairLocal>pairsInSequence = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
		if (pairsInSequence.isEmpty()) {
			RMLog.log.exit(this, METHOD, "No pairs to calculate the progress for");
			return null;
		}
		
		// Holds the SVC result computed in the change-volume branch so later branches do not query
		// again and write a second reporting row.
		SVCDataExposure svcExposure = null;
		// SVC sessions without change volumes calculate the progress based on remote copy.
		if (sm.getSessionInfo().containsSVCCopySets()) {
			
			boolean hasChangeVols = sm.getCopyRules().hasChangeVolumes();
			RMLog.log.debug(this, METHOD, "Session " + getSessionName() + " is using change vols: " + hasChangeVols);
			if(!hasChangeVols) {
				return remoteCopyCalculator.calculateProgress();
			}
			SVCDataExposure sde = getSVCDataExposureProgress();
			svcExposure = sde;
			// Exposure is cut to whole seconds, so any exposure under one second counts as zero
			// here.
			int rpo = (int)sde.exposureTime(TimeUnit.SECONDS);
			// A MM sequence with zero RPO uses the remote copy progress.
			if (("MM".equals(sm.getSequenceInfo(sequenceName).getBaseCopyType())) && (rpo == 0)) {
				// Clear RPO warning threshold status message
				sm.removeStatusMessage(new RPOWarningThresholdStatusMessage(getSessionName(), sequenceName, rpo, 0));
				return remoteCopyCalculator.calculateProgress();
			}
			// A Suspended SVC session reports its exposure straight away, without counting pairs
			// or checking the RPO threshold.
			if ("Suspended".equals(sm.getState())) {
				return sde;
			}
		}
		
		//Count the number of preparing and prepared pairs.
		int prepared = 0;
		int preparing =0;
		// Only the exact states Preparing and Prepared are counted; any other state adds to
		// neither count.
		for (PairLocal pair : pairsInSequence) {
			if (pair.getState().equals("Preparing"))
				preparing++;
			else if (pair.getState().equals("Prepared"))
				prepared++;
		}
		
		Progress progress = null;
		// Reached when, for example, every pair is still being copied, so there is no join or
		// exposure to report.
		if (preparing+prepared == 0) {
			RMLog.log.exit(this, METHOD, "None of the pairs in sequence are preparing or prepared");
			return null;
		}
		
		//Preparing.
		if (preparing > 0) {
			// While any pair is still joining, SVC sessions show exposure only once a freeze time
			// has been found, and fall back to remote-copy progress until then.
			if (sm.getSessionInfo().containsSVCCopySets()) {
				SVCDataExposure sde = (svcExposure != null) ? svcExposure : getSVCDataExposureProgress();
				if ((sde == null) || !sde.isFreezeTimeFound()) {
					return remoteCopyCalculator.calculateProgress();
				} else {
					return sde;
				}
			} else {
				// For example, 1 Preparing and 3 Prepared pairs out of 4 give JoinProgress(3, 4),
				// and the message carries its percentage and the sequence name.
				progress = new JoinProgress(prepared, pairsInSequence.size());
				progress.setMessage(new CmdResult("IWNR6014I", 
										new String[]{Integer.toString(progress.getPercentComplete()),
										getSequenceName()}));
			}
		} else {
			// All counted pairs are Prepared here, so the exposure itself becomes the progress.
			if (sm.getSessionInfo().containsSVCCopySets()) {
				progress = (svcExposure != null) ? svcExposure : getSVCDataExposureProgress();
				int rpo = (int)((SVCDataExposure)progress).exposureTime(TimeUnit.SECONDS);
				if (("MM".equals(sm.getSequenceInfo(sequenceName).getBaseCopyType())) && 
					(rpo == 0)) {
					// A Metro Mirror sequence with zero exposure switches to the ESS master-status
					// exposure, which may be null.
					progress = getDataExposureProgress();
				}
			} else {
				progress = getDataExposureProgress();
			}
			// The threshold check runs only in this all-Prepared branch and receives whichever
			// progress was chosen, including null.
			sm.verifyRpoThreshold(progress, sequenceName);
		}
		RMLog.log.exit(this, METHOD , "Progress = " + progress);
		return progress;
	}
	
	/**
	 * Returns exposure built from the first GMESSSequenceSpecifics entry that has a non-null
	 * master status, or null if none has one.
	 */
	private DataExposure getDataExposureProgress() {
		RMLog.log.entry(this, "getDataExposureProgress()");
		
		SequenceSpecificsResult sequenceSpecificResults = CSM.getCSM().getSessionManager().
													getSequenceSpecifics(getSessionName(), getSequenceName());
		QueryAsyncMasterStatusResultDetailed masterStatus = null;
		
		
		SequenceSpecifics[] sequenceSpecifics = sequenceSpecificResults.getSeqSpecifics();
		int i=0;
		if (sequenceSpecifics != null) {
			for (SequenceSpecifics ss : sequenceSpecifics) {
				if (ss instanceof GMESSSequenceSpecifics) {
					QueryAsyncMasterStatusResultDetailed masterStatusResult = (QueryAsyncMasterStatusResultDetailed)((GMESSSequenceSpecifics)ss).getGMSpecifics();
					if (masterStatusResult != null) {
						masterStatus = masterStatusResult;
						// Entries after the first usable master status are ignored.
						break;
					}
				}
				i++;
			}

		}
		if (masterStatus == null) {
			RMLog.log.exit(this, "getDataExposureProgress()", "No master status found");
			return null;
		}
		DataExposure de = new DataExposure(masterStatus);
		
		RMLog.log.exit(this, "getDataExposureProgress()", "DataExposure = " + de);
		return de;
	}
	
	/**
	 * This method retrieves and returns SVC specific query details for a Global Mirror Sequence.
	 * also, the query data is logged by calling {@link SVCGMwCVQueryLogger#logGMQuery} method
	 * and stored in the reporting database.
	 * 
	 * @return a {@link SVCDataExposure} containing the exposure time for a sequence.
	 */
	private SVCDataExposure getSVCDataExposureProgress() {
		final String METHOD = "getSVCDataExposureProgress";
		RMLog.log.entry(this, "getSVCDataExposureProgress()");
		SequenceSpecificsResult sequenceSpecificResults = CSM.getCSM().getSessionManager().
				getSequenceSpecifics(getSessionName(), getSequenceName());
		SequenceSpecifics[] sequenceSpecifics = sequenceSpecificResults.getSeqSpecifics();
		// With no GMSVCSequenceSpecifics entry, the result keeps a query interval of 0 and an
		// exposure time of -1, never null.
		int queryIntervalTime = 0;
		long exposureTime= -1; 
		SVCDataExposure de = new SVCDataExposure(queryIntervalTime, exposureTime);
		
		if (sequenceSpecifics != null) {
			for (SequenceSpecifics ss : sequenceSpecifics) {
				// Only the first SVC Global Mirror entry is used; the loop breaks right after
				// logging and storing it.
				if (ss instanceof GMSVCSequenceSpecifics) {
					GMSVCSequenceSpecifics sssvcgm = (GMSVCSequenceSpecifics) ss;
					queryIntervalTime = sssvcgm.getQueryInterval();
					String cgName = sssvcgm.getCgName();
					exposureTime = sssvcgm.getExposureTime();
					de = new SVCDataExposure(queryIntervalTime, exposureTime);
					de.setFreezeTimeFound(sssvcgm.isFreeze_time_found());
					
					// need to log the query timestamp
					DateFormat df = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSSZ");
					Date currDateTime = new Date();
					String currTimeStr = df.format(currDateTime);
					Timestamp currTimeSQL = new Timestamp(currDateTime.getTime());
					SVCGMwCVQueryLogger.log.logGMQuery(this, METHOD, getSessionName(), 
								getSequenceName(), cgName, currTimeStr, sssvcgm, de);
					// need to get a reportingDB object from DB
					SVCGMReportingDB db = SVCGMReportingDB.getReportingDB(DB.getDB().getDatasource());
					db.insertSessionRPO(new SVCGMSessionRPO(getSessionName(), getSequenceName(),
							currTimeSQL, cgName, sssvcgm.getQueryInterval(), de.getExposureTimeAsString(),
							de.getExposureTimeInMillis()));
					break;
				}
			}
		}
		
		RMLog.log.exit(this, "getDataExposureProgress()", "DataExposure = " + de);
		return de;
		
	}
}
