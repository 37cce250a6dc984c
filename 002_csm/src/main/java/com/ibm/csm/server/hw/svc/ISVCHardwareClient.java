/*
 * Declares the copy-service commands and queries for one SVC cluster: FlashCopy, synchronous and
 * remote copy on a single volume pair or on volume arrays, consistency-group commands, path
 * commands, and queries of relationships, volumes, the event log, one VDisk, system details and
 * the clock. Every call returns a result object rather than a bare value, and only
 * remoteCopyConsistencyGroupCommand declares a checked exception, CSMException. Which action a
 * command takes is carried by its flags object.
 */
package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SyncFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.hw.results.svc.SVCFlashCopyGroupResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCRemoteCopyGroupResult;
import com.ibm.csm.common.hw.results.svc.SVCSingleVolumeQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCVolumeQueryResult;

import java.util.HashMap;
import java.util.List;

/**
 * The copy-service commands and queries an SVC hardware client sends to its cluster.
 */
public interface ISVCHardwareClient {

	public CommandResult fcCommand(FCFlags flags, SVCVolumeIdentification sourceVolume, SVCVolumeIdentification targetVolume);

	/**
	 * Array form of fcCommand, taking the source and target volumes as two arrays instead of one
	 * pair.
	 */
	public CommandResult fcCommand(FCFlags flags, SVCVolumeIdentification[] source, SVCVolumeIdentification[] target);

	/**
	 * Acts on a whole FlashCopy consistency group, with a relationship as extra argument, and
	 * answers with a group result instead of a plain CommandResult.
	 */
	public SVCFlashCopyGroupResult fcCGroupCommand(FCCGFlags flags, SVCFCConsistencyGroup group, SVCPITRelationship relationship);

	public CommandResult syncCopyCommand(SyncFlags flags, SVCVolumeIdentification sourceVolume, SVCVolumeIdentification targetVolume);

	public CommandResult remoteCopyCommand(RemoteCopyFlags flags, SVCVolumeIdentification sourceVolume, SVCVolumeIdentification targetVolume);

	public CommandResult remoteCopyCommand(RemoteCopyFlags flags, SVCVolumeIdentification[] sourceVolume, SVCVolumeIdentification[] targetVolume);

	public SVCRemoteCopyGroupResult remoteCopyConsistencyGroupCommand(RemoteCopyCGFlags flags, SVCRemoteCopyConsistencyGroup group, SVCContinuousRelationship relationship) throws CSMException;

	public QueryConsistencyGroupResult queryConsistencyGroup(CGFlags flags, ConsistencyGroup consistencyGroup);

	public CommandResult pathCommand(PathFlags flags, SVCPathIdentification thePath);

	public SVCPathQueryResult queryPath(SVCPathIdentification thePath);

	public RelationshipResult queryRelationship(SVCVolumeIdentification sourceVolume, SVCVolumeIdentification targetVolume);

	public RelationshipResult queryRelationships(SVCVolumeIdentification[] sourceVolumes, SVCVolumeIdentification[] targetVolumes);

	/**
	 * Like queryRelationships but for remote copy only; copyType is passed as a plain int.
	 */
	public RelationshipResult queryRemoteCopyRelationships(SVCVolumeIdentification[] sourceVolumes, SVCVolumeIdentification[] targetVolumes, int copyType);

	public RelationshipResult queryFlashCopyRelationships(SVCVolumeIdentification[] sourceVolumes, SVCVolumeIdentification[] targetVolumes);

	/**
	 * Takes a List where the other multi-volume calls take arrays.
	 */
	public SVCVolumeQueryResult queryVolumes(List<SVCVolumeIdentification> volumesToQuery);

	/**
	 * Filters come as a map from a String key to an array of String values.
	 */
	public SVCEventLogResult queryEventLog(HashMap<String, String[]> filters);

	public SVCSingleVolumeQueryResult queryVDisk(String name);

	public SVCDetailsResult querySystemDetails();

	public SVCClockResult querySystemClock();
}
