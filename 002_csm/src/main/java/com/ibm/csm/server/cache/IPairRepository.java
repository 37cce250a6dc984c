package com.ibm.csm.server.cache;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.VolumeRelationshipSummary;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.session.driver.DriverControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shared instance is Repository.pair. Many overloads place adjacent parameters of the same
 * type side by side, such as isConsistent and isShadowing, or state and pendingState. Swapping
 * those compiles without error, so check the signature order before calling. Where a Javadoc
 * parameter list and the signature disagree, the signature is what binds.
 */
public interface IPairRepository {

	/**
	 * Initialize
	 */
	void initialize();

	/**
	 * Means the repository has been initialized
	 */
	boolean isInitilized();

	/**
	 * Closes down the pair repository
	 */
	void shutdown();
	
	/**
	 * Determines if all pairs in the given driver are in the given state
	 * 
	 * If driverID is null will search across all drivers
	 * 
	 * @param driverID
	 * 		no longer used - legacy field
	 * @param sequence
	 * @param state
	 *          Any valid state for a sequence
	 */
	boolean areAllPairsInSequenceInState(String driverID, String sequence, String state);

	/**
	 * Returns the array of sessions a particular volume belongs to.
	 * 
	 * @param volume id
	 * @return a list of sessions that the volume belongs to
	 */
	List<String> getListOfSessionsForVolume(String volumeID);
	
	/**
	 * Returns an instance of VolumeRelationshipSummary based on the filtered list of copysets
	 * 
	 * <p>If an empty filter list is given, then the summary will include all plexes found in the copyset map</p>
	 * 
	 * @param rootElements
	 *            the elements used as filter. Empty or null is equivalent to no restriction
	 * @return an instance of VolumeRelationshipSummary
	 */
	VolumeRelationshipSummary getVolumeRelationshipSummary(List<Element> rootElements);
	
	/**
	 * Returns an instance of VolumeRelationshipSummary based on the filtered list of copysets
	 * 
	 * <p>If an empty filter list is given, then the summary will include all plexes found in the copyset map but if the second argument
	 * is set to TRUE then the entire map of copy sets will be searched for related volumes.</p>
	 * 
	 * @param plexesToBeAccepted
	 *            should be like DriverName:SequenceName. Empty string or null is equivalent to no restriction
	 * @param searchForCopySetsInFullMap
	 *            TRUE means to search for relationships in the entire list of copy sets
	 * @return an instance of VolumeRelationshipSummary
	 */
	VolumeRelationshipSummary getVolumeRelationshipSummary(List<Element> plexesToBeAccepted, boolean searchForCopySetsInFullMap);

	/**
	 * Returns an instance of VolumeRelationshipSummary based on all active copysets
	 * 
	 * @return an instance of VolumeRelationshipSummary
	 */
	VolumeRelationshipSummary getVolumeRelationshipSummary();

	/**
	 * Returns an instance of Summary using all copysets found in our in-memory repository.
	 * 
	 * @return VolumeRelationshipSummary
	 */
	VolumeRelationshipSummary getVolumeRelationshipSummaryForAllKnownVolumes();

	/**
	 * Returns a list of copysets and volumes for a given source or target XIV
	 * 
	 * @param boxSerialNumber
	 *            xiv that we want to return all the copysets and volumes in it
	 * @return VolumeRelationshipSummary
	 */
	VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBox(String boxSerialNumber);
	
	/**
	 * Returns a list of copysets and volumes for a given XIV sub-box
	 * 
	 * @param boxNameAndAnySerialNumberForSubboxName
	 * 			the sub-box to examine
	 * @return VolumeRelationshipSummary
	 */
	VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenSubBox(String boxNameAndAnySerialNumberForSubboxName);

	/**
	 * Returns a list of copysets and volumes for a given boxType like XIV and DS8000
	 * 
	 * @param boxType
	 *            storageBoxType that we want to return all the copysets and volumes in it
	 * @return VolumeRelationshipSummary
	 */
	VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBoxType(String boxType);

	/**
	 * This returns copyset IDs, not pairs, as a Set, so a copyset matched by several pairs appears
	 * once. The overload below narrows by a subState String instead of the excludeDeadSubboxPairs
	 * flag.
	 */
	Set<String> findCopysetIDsForPairsBySequenceAndConsistency(String driverID, String sequence, String[] copysetState, boolean excludeDeadSubboxPairs);
	
	/**
	 * This differs from the overload above only in the last parameter: a String subState in place
	 * of the boolean excludeDeadSubboxPairs.
	 */
	Set<String> findCopysetIDsForPairsBySequenceAndState(String driverID, String sequence, String[] copysetState, String subState);
	
	/**
	 * Find the copysets which the the volume is in.
	 * 
	 * @param volumeId
	 *            the id of target volumeId
	 * @return Map which key is the volumeId, and the value is a list of CopysetDescriptor
	 * 
	 */
	Map<String, HashSet<String>> findCopysetIDsByVolumeID(String volumeId);
	
	/**
	 * Find the copysets which the the volume is in.
	 * 
	 * @param volumeId
	 *            the id of target volumeId
	 * @return Map which key is the volumeId, and the value is a list of CopysetDescriptor
	 * 
	 */
	Map<String, HashSet<String>> findCopysetIDsByVolumeID(Set<String> volumeId);

	/**
	 * Finds the number of pairs in the driver.
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @param session
	 *            name
	 * @return number of pairs
	 */
	int findNumPairsInDriver(String driverID, String sessionName, String role);
	
	/**
	 * Gets the number of pairs in a sequence with a shadowing selection (true/false) or null for all.
	 * 
	 * @param driverID
	 * @param sessionName
	 * @param role
	 * @param shadowing
	 * @return the count
	 */
	int findNumPairsInDriverByShadowing(String driverID, String sequenceName, String role, boolean shadowingSelection);

	/**
	 * Finds the number of pairs in the sequence for the given driver.
	 * 
	 * @param driverID
	 *            ID of the driverInfo record.
	 * @param sessionName
	 *            name of the session.
	 * @param onlyConsistent
	 *            If true, then only consistent pairs are returned.
	 * @return The number of pairs in the sequence.
	 */
	int findNumPairsInSequenceByConsistency(String driverID, String sessionName, boolean onlyConsistent);

	/**
	 * Finds the number of pairs in the sequence for the given driver by the shadowing value.
	 * 
	 * @param driverID
	 *            ID of the driverInfo record.
	 * @param sessionName
	 *            name of the session.
	 * @param onlyShadowed
	 *            If true, then only pairs that are being shadowed are returned.
	 * @return The number of pairs in the sequence.
	 */
	int findNumPairsInSequenceByShadowing(String driverID, String sessionName, boolean onlyShadowed);

	/**
	 * Finds the total number of pairs in a driver with a state selection (one state or _ANY_) and pending state selection.
	 * 
	 * @param the
	 *            driver
	 * @param the
	 *            session/sequence specifier or _ANY_ for all sessions/sequences
	 * @param the
	 *            <b>required</b> role.
	 * @param the
	 *            pending state. If null, then any (or none) means it won't be considered in the selection. The roleState does not have any effect on pending.
	 * @return number of pairs
	 */
	int findNumPairsInDriverByState(String driverID, String sessionName, String role, String pendingState);

	/**
	 * Finds the total number of pairs in all driver with a state selection (one state or _ANY_) and pending state selection.
	 * 
	 * @param the
	 *            driver
	 * @param the
	 *            session/sequence specifier or _ANY_ for all sessions/sequences
	 * @param the
	 *            <b>required</b> role.
	 * @param the
	 *            pending state. If null, then any (or none) means it won't be considered in the selection. The roleState does not have any effect on pending.
	 * @return number of pairs
	 */
	int findNumPairsInDriverByState(String driverID, String sessionName, String role, String pendingState, boolean createDriverPairCountRecords);

	/**
	 * Finds the number of pairs in the driver that are in the given CG/State.
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @param session
	 *            name
	 * @return number of pairs
	 */
	int findNumPairsInDriverInCG(String driverID, String sessionName, String role);

	/**
	 * Finds the number of pairs in the driver that are not in the given CG/State.
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @param session
	 *            name
	 * @return number of pairs
	 */
	int findNumPairsInDriverNotInCG(String driverID, String sessionName, String role);

	/**
	 * Finds pair by driver, session and volume id.
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @param sessionName
	 *            name of the session
	 * @param volumeId
	 *            the volume id as seen by the hardware.
	 * @return a pair
	 */
	PairLocal findPair(String driverID, String sessionName, String volumeId);

	/**
	 * Finds a pair by the sourceVolumeId that is in the session.
	 * 
	 * @param driverID
	 *             source driver info id
	 * @param sessionName
	 *             session name
	 * @param volumeId
	 *             source volume ID
	 * @return  pair or null
	 */
	PairLocal findPairBySourceAndSequence(String driverID, String sessionName, String sourceVolumeId);

	/**
	 * Finds a pair by the targetVolumeId that is in the session.
	 * 
	 * @param driverID
	 *             source driver info id
	 * @param sessionName
	 *             session name
	 * @param volumeId
	 *             target volume ID
	 * @return  pair or null
	 */
	PairLocal findPairByTargetAndSequence(String driverID, String sessionName, String targetVolumeId);

	/**
	 * Find all pairs in the given sequence of a driver
	 * 
	 * @param driver ID
	 * @param session/sequence name
	 * @return Collection of pairs
	 */
	Collection<PairLocal> findPairs(String driverID, String sessionName);

	/**
	 * Refreshes the pairs by reloading from the DB or falling back to the driver
	 * 
	 * @param pairs to be refreshed
	 * @param driverRole
	 * @return the reloaded pairs
	 */
	<P extends PairLocal> Collection<PairLocal> refreshPairs(Collection<P> pairs, final String driverRole);

	/**
	 * Determines if any are shadowing in a sequence.
	 * 
	 * @param driverID
	 *            id of the driver
	 * @param sequenceName
	 *            name of the sequence
	 * @return true if any pair in the sequence is shadowing
	 */
	boolean findPairsAreAnyInSequenceShadowing(String driverID, String sequenceName);

	/**
	 * Find all pairs with the given copyset ID
	 * 
	 * @param copysetID
	 *            ID of the copyset
	 * @return Collection of pairs with the given association ID
	 */
	Collection<PairLocal> findPairsByCopyset(String copysetID, String referringDriver);
	
	/**
	 * This is the single-pair counterpart of findPairsByCopyset, narrowed to one session. Callers
	 * must use the method name exactly as spelled here.
	 */
	PairLocal findPairByCopsetIDAndSequence(String copysetID, String sessionName, String referringDriver);
	
	/**
	 * The lookup starts from another PairLocal rather than from IDs, narrowed to sessionName.
	 */
	PairLocal findPairByAssociatedPairAndSequence(PairLocal pair, String sessionName);

	/**
	 * Find all pairs with the given copyType
	 * 
	 * @param copyType
	 *            type of copy (target, source)
	 * @return Collection of pairs with the given association ID
	 */
	Collection<PairLocal> findPairsByCopyType(String copysetID);

	/**
	 * Finds pairs by the given driver and role
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @return Collection of PairInfo
	 */
	Collection<PairLocal> findPairsByDriver(String driverID, String sessionName, String role);

	/**
	 * Finds pairs that are in a session where the <b>other discrete sessions</b> are not in a set of states. Failing pairs are ignored.
	 * 
	 * @param driverInfo
	 *            the driver we need to examine
	 * @param statesToIgnore
	 *            the states to ignore on the <b>other discrete sessions</b>.
	 * <p>Example: state PSUS in the driver.</p>
	 * <pre>
	 * S1 = INSYNC
	 * S2 = PSUS
	 * S3 = INSYNC
	 * S4 = PSUS
	 * </pre>
	 * The resulting resulting set is S2 AND S4.
	 * 
	 * @return a collection of pairs that are in the discrete sessions.
	 */
	Collection<PairLocal> findPairsByDriverAndNotInStates(DriverLocal driverInfo, String... statesToIgnore);

	/**
	 * Finds pairs that are in a session where the <b>other discrete sessions</b> are not in a set of states. Failing pairs are ignored.
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @param sequenceName
	 *            sessionName to exclude
	 * 
	 * @param states
	 *            the states to ignore on the <b>other discrete sessions</b>.
	 * 
	 * <p>Example: state PSUS in the driver.</p>
	 *            <pre>
	 * S1 = INSYNC
	 * S2 = PSUS
	 * S3 = INSYNC
	 * S4 = PSUS
	 *            </pre>
	 */
	Collection<PairLocal> findPairsByDriverAndNotInStates(String driverID, String sequenceName, String role, String... states);

	/**
	 * Finds pairs by the given driver, session and relationship role and the pending state. Failing pair roles are ignored.
	 * 
	 * @param driverID
	 *            iddriverInfo id of the driver we are operating on
	 * @param sequenceName
	 *            name of the sequence we are operating on
	 * @param role
	 *            is the role of the pair roles to return.
	 * @param pendingState
	 *            the desired pending state
	 * @return Collection of pairs
	 */
	Collection<PairLocal> findPairsByDriverAndState(String driverID, String sequenceName, String role, String pendingState);

	/**
	 * This method uses the name of the role instead of the actual role object in a desire to support the GUI
	 */
	Collection<PairLocal> findPairsByDriverAndStateNicknameAsKey(String driverID, String sessionName, String role, String pendingState);

	/**
	 * Finds pairs by the driver/sequence/role and InCG.
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @param session/sequence
	 *            name of the sequence we are operation on
	 * @param the
	 *            required role
	 * @param if
	 *            the expected pair is in a consistency group
	 * @return Collection of PairInfo
	 */
	Collection<PairLocal> findPairsByDriverByInCG(String driverID, String sessionName, String role, boolean inCG);

	/**
	 * Finds pairs by the given driver and role (not in a CG)
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @return Collection of PairInfo
	 */
	Collection<PairLocal> findPairsByDriverByIsNew(String driverID, String sessionName, String role, boolean isNew);

	/**
	 * Finds pairs in a sequence by their isNew value
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @param sessionName
	 *            name of the sequence/session that will be examined.
	 * @param isNew
	 *            the expected isNew value
	 * @return Collection of pairs
	 */
	Collection<PairLocal> findPairsBySequenceByIsNew(String driverID, String sessionName, boolean isNew);

	/**
	 * Finds pairs by the given driver/role (not in a CG)
	 * 
	 * @param driverID
	 *            ID of the driverInfo object to examine
	 * @param sessionName
	 *            the name of the session that will be examined.
	 * @param the
	 *            role of the pair
	 * @return Collection of PairInfo
	 */
	Collection<PairLocal> findPairsByDriverNotInCG(String driverID, String sessionName, String role);

	/**
	 * Returns the list of pairs in a given session on a given driverInfo.
	 * 
	 * @param driverID
	 *            is the ID of the driverInfo we are operating on.
	 * @param sessionName
	 *            name of the sequence/session that will be examined.
	 * @return Collection of pairs
	 */
	Collection<PairLocal> findPairsBySequence(String driverID, String sessionName);

	/**
	 * Finds PairInfo based on driverName, sessionName and statsName
	 * 
	 * @param driverName
	 *            is name of the ID of the driverInfo we are operating on
	 * @param sessionName
	 *            name of the sequence/session that will be examined.
	 * @param sessionState
	 *            is the sequence/session state (example "PAUSING" or "ALL") that will be used when selecting.
	 * @return Collection of PairInfo
	 */
	Collection<PairLocal> findPairsBySequenceAndState(String driverName, String sessionName, String sessionState);

	/**
	 * Finds pairs in a sequence where the pairs are either consistent=true or consistent=false
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @param sequenceName
	 *            name of the sequence that we are operating on s
	 * @param onlyConsistent
	 *            if true, operation will return only consistent pairs. If false all will be returned.
	 * @return  Collection of pairs
	 */
	Collection<PairLocal> findPairsBySequenceByInCG(String driverID, String sequenceName, boolean onlyConsistent);

	/**
	 * Finds pairs in a sequence in a specific state where the pairs are either consistent=true or consistent=false
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @param sequenceName
	 *            name of the sequence that we are operating on s
	 * @param roleState
	 *            name of the sequence/session that will be used when querying.
	 * @param pendingState (could be _ANY_)
	 *            the pending state to look for.
	 * @return Collection of PairInfo
	 */
	Collection<PairLocal> findPairsBySequenceStateAndPendingState(String driverID, String sequenceName, String roleState, String pendingState);

	/**
	 * Finds pairs by their specific sourceVolumeId on a single driverID
	 * 
	 * @param volumeId
	 *            id of the source volume to find
	 * @return Collection of pairs
	 */
	Collection<PairLocal> findPairsByVolumeId(String volumeId);

	/**
	 * Gets a map of the pairs by their sourceVolumeId.
	 * 
	 * @param the
	 *            volume IDs
	 * @return a map that uses the volumeId as the key and the session names as the value.
	 */
	Map<String, ArrayList<String>> findSessionsByVolumeId(String[] volumeIds);

	/**
	 * Gets the consistency timestamp for the session in string format or null
	 * 
	 * @param the
	 *            driver
	 * @param the
	 *            sequence
	 * @param excludeDeadPairs
	 *            exclude dead pairs
	 * @return the consistency timestamp for the session in string format or null
	 */
	String findSequenceConsistencyTimestamp(String driverID, String sequenceName, boolean excludeDeadPairs);

	/**
	 * Returns the stored pair counts for the sequence based on information set during refreshPairCountsInDriverForSequence. Divide by 100.
	 * 
	 * <p>Order is as follows:</p>
	 * <ol>
	 * <li>copy.consistent</li>
	 * <li>copy.inConsistencyGroup</li>
	 * <li>pair.copyType</li>
	 * <li>roleState.ROLE</li>
	 * </ol>
	 * 
	 * <p>Example:</p>
	 * <pre>
	 * return[33] = num pairs where pair.copyType.SOURCE and roleState=TARGET_SOURCE and copy.inConsistGroup 
	 * </pre>
	 * 
	 * @param driverID
	 *            id of the driverInfo record
	 * @param sequenceName
	 *            name of the sequence we were examining.
	 * @return an array of > 11 elements initialized to zero with the number of pairs for each of the conditions
	 */
	int[] findSequencePairCounts(String driverID, String sequenceName);

	/**
	 * Performs a recurring group by state on all pairs to produce the counts. <p><b>This does not consider checkForOutOfSync on the disabled attribute.</b></p>
	 * 
	 * @param driverID
	 *            id of the driverInfo record
	 * @param session
	 *            name
	 * @return Map of {@link PairStateCount}
	 */
	PairStateCount[] findSequencePairStateCount(String driverID, String sessionName);

	/**
	 * Deletes all pairs records associated with a driver
	 * 
	 * @param driverID
	 *            id of driver record
	 */
	void deleteAllPairs(String driverID) throws CSMDBException;

	/**
	 * Removes the given pair from the backing DB and updates the cache.
	 * 
	 * @param driverID
	 *            id of pair's driverInfo record
	 * @param sessionName
	 *            name of the session we want to find
	 * @param volumeID
	 *            sourceVolumeId to remove
	 */
	void deletePair(String driverID, String sessionName, String volumeID) throws CSMDBException;

	/**
	 * Removes the pair from everywhere
	 * 
	 * @param pairInfo
	 *            to remove
	 */
	void removePairFromObjectModel(PairLocal pairInfo);

	/**
	 * Removes the pair from everywhere
	 * 
	 * @param pairInfo
	 *            pairInfo to remove
	 * @param handler
	 *            the delete operation to use (single or batch)
	 */
	void removePair(PairLocal pairInfo, SessionDBCmdHandler handler) throws CSMDBException;

	/**
	 * Inserts the pair into the backing database.
	 * 
	 * @param pairInfo
	 *            pairInfo to insert
	 */
	void insertPair(PairLocal pairInfo) throws CSMDBException;

	/**
	 * Inserts the pair into the backing database using the given insert operation.
	 * 
	 * @param pairInfo
	 *            new pair instance to write to database
	 * @param handler
	 *            the insert operation to use (single or batch)
	 * @throws CSMDBException
	 */
	void insertPair(PairLocal pairInfo, SessionDBCmdHandler handler) throws CSMDBException;

	/**
	 * Inserts the pair (and driver) into the object model and in memory cache repository.
	 * 
	 * @param src
	 *            pair to be inserted
	 */
	void insertPairIntoObjectModel(PairLocal src);

	/**
	 * Determines if this pair exists
	 * 
	 * @param reference
	 *            pair holding the driver and session keys
	 */
	boolean hasPair(PairLocal reference);

	/**
	 * Updates all discrete sessions inside of the PAUSING session to PAUSEd if not INCONSISTENT_STOP. <p>This triggers an event for each pair that changes
	 * state</b>.</p>
	 * 
	 * @param driverID
	 *            is the id of the driver whose sessions need to be updated.
	 * @param sessionName
	 *            name of PAUSING sequence/session to be updated
	 * @param fromState
	 *            the state to set for all discrete sessions
	 */
	void setAllPairsIsInCG(String driverID, String sessionName, String fromState);

	/**
	 * Updates each pair in the given driver-session and state with the given value for isInCG
	 * If our container has been filtered then we will always use the pair container for updates as well.
	 * <p>
	 * Performs a base comparison test against the current DB record to short-circuit performance.
	 * </p>
	 * @param driverID
	 *            is the id of the target driver; default or pass null to avoid adding to the filter
	 * @param sessionName
	 *            sequence/session/schedule name; default or pass null to avoid adding to the filter
	 * @param fromState
	 *            state to set for all sub-sessions; default or pass null to avoid adding to the filter
	 * @param inCG
	 *            setting as target
	 */
	void updateAllPairsInCGByDriver(String driverID, String sessionName, String fromState, boolean inCG);

	/**
	 * Updates all pairs that belong to a sequence in a driver...
	 * 
	 * Anything can be null to update all for that parameter.
	 * <ul>
	 *	<li>If role is null, then all roles will be updated.</li>
	 *	<li>If state is null, then all states will be updated.</li>
	 *	<li>If pendingState is null, then no references will be checked against the pending state.</li>
	 *	<li>If pendingState is _ANY_, then no references will be checked against the pending state.</li>
	 * </ul>
	 * <p>
	 * Performs a base comparison test against the current DB record to short-circuit performance.
	 * </p>
	 * @param driverID ID of the driver
	 * @param sessionName name of the session
	 * @param role of the pair to set. Default or null for all.
	 * @param state of the pair to set Default or null for all.
	 * @param withPendingState
	 * @param propertiesToSet
	 * @param timestamp
	 * @param message to use if there is an error
	 */
	void updateAllPairsInDriverAfterCmd(String driverID, String sessionName, String role, String state, String withPendingState, String[] propertiesToSet, Date timestamp, String message);

	/**
	 * Updates all pairs belonging to the driver.
	 * 
	 * @param driverID
	 *            the target driver to set
	 * @param sessionName
	 *            id of session to set
	 * @param role
	 *            role of the pairs to filter upon
	 * @param isConsistent
	 *            is it consistent
	 * @param isShadowing
	 *            is it shadowing
	 * @param state
	 *            to set
	 * @param result
	 *            the results to apply if error
	 * @param doResync
	 */
	void updateAllPairsStateInDriver(String driverID, String sessionName, String role, boolean isConsistent, boolean isShadowing, String state, CmdResult result, boolean doResync);

	/**
	 * Updates the PAUSING session/sequence to use the given state with the additional updates optionally.
	 * <p>Performs a base comparison test against the current DB record to short-circuit performance.</p>
	 * @param driverID
	 *            id of the driver to examine
	 * @param sessionName
	 *            name of the session to update
	 * @param role
	 *            of the pairs to update
	 * @param newState
	 *            to set
	 * @param inconsistent
	 *            to make inconsistent
	 * @param inCG
	 *            to set
	 * @param doNotPerformStateChange
	 *            if true then state will not change.
	 * @param updateHistory
	 *            history to use
	 */
	void updateAllPairsStateInDriver(String driverID, String sessionName, String role, String newState, boolean inconsistent, boolean inCG, boolean doNotPerformStateChange, String updateHistory);

	/**
	 * Updates the state, consistency and shadowing of all pairs of a session in the driver.
	 * 
	 * @param driverID
	 *            id of the driver we are operating on
	 * @param sessionName
	 *            name of the session we are operating on
	 * @param role
	 *            of the pairs to filter upon
	 * @param state
	 *            to set
	 * @param isConsistent
	 *            to set
	 * @param isShadowing
	 *            to set
	 * @param updateHistory
	 *            history to use
	 */
	void updateAllPairsStateInDriver(String driverID, String sessionName, String role, String state, boolean isConsistent, boolean isShadowing, String updateHistory);

	/**
	 * Update the state of PairInfo in the DB and cache to match those in the history event.
	 * 
	 * <p>Performs a base comparison test against the current DB record to short-circuit performance.</p>
	 * 
	 * @param driverID
	 *            id of the driver we are operation on
	 * @param sessionName
	 *            name of the session we are operating on
	 * @param role
	 *            of the pair to set. Default or null for all.
	 * @param pairState
	 *            of the pair to set Default or null for all.
	 * @param updateHistory
	 *            to use
	 */
	void updateAllPairsStateInDriver(String driverID, String sessionName, String role, String pairState, String updateHistory);

	/**
	 * Updates all pairs in the driver and in the state with the additional set of states. Pairs not in M/A are failing and ignored.
	 * 
	 * @param monitor
	 * @param states
	 *            of the this driver sessions not to be updated
	 * @param sessionName
	 *            to look for and set state
	 * @param role
	 *            of the pairs to look for
	 * @param sessionNames
	 *            to set to PAUSING if all discrete sessions != PAUSING
	 * @param date
	 *            the date to use
	 */
	void updateAllPairsStateInDriverNotInStates(DriverControl monitor, String[] states, String sessionName, String role, String[] sessionNames, Date date);

	/**
	 * Updates all pairs in the driver and in the state with the additional set of states. Pars not in M/A are failing and ignored.<br>
	 * This version of the method causes all pending states to be deleted.
	 * 
	 * @param driverControl
	 * @param states
	 *            of the this driver sessions not to be updated
	 * @param sequenceName
	 *            to look for and set state
	 * @param role
	 *            of the pairs to look for
	 * @param sessionNames
	 *            to set to PAUSING if all discrete sessions != PAUSING
	 * @param date
	 *            the date to use
	 */
	void updateAllPairsStateInDriverNotInStatesAndClearPendingState(DriverControl driverControl, String[] states, String sequenceName, String role, String[] sessionNames, Date date);

	/**
	 * Updates all pairs in the given driver when their state is not in the given values. Use to set the pairs and the sequence to those values.
	 * 
	 * @param driver
	 *            specifying the driver that we are examining
	 * @param states
	 *            to examine
	 * @param role
	 *            to set all pairs to
	 * @param isConsistent
	 *            consistency to set for matching pairs.
	 */
	void updateAllPairsStateInDriverNotInStates(DriverControl driver, String[] states, String role, boolean isConsistent);

	/**
	 * Update pair state in database and cache to match specified state based only on consistency
	 * 
	 * @param driverID
	 *            to set, default or null for <b>ALL</b>.
	 * @param sequenceName
	 *            to set, default or null for <b>ALL</b>.
	 * @param role
	 *            (also known as State in a Sequence) of the pairs to set, default or null for <b>ALL</b>.
	 * @param onState
	 *            the ON or OFF state
	 * @param result
	 */
	void updateAllPairsStateInSequence(String driverID, String sequenceName, String role, boolean onState, CmdResult result);

	/**
	 * Update pair state in database and cache to match specified state based only on consistency
	 * 
	 * @param driverID
	 *            to set, default or null for <b>ALL</b>.
	 * @param sequenceName
	 *            to set, default or null for <b>ALL</b>.
	 * @param role
	 *            (also known as State in a Sequence) of the pairs to set, default or null for <b>ALL</b>.
	 */
	void updateAllPairsStateInSequence(String driverID, String sequenceName, String role);

	/**
	 * Updates all state, pending state, isInCG and both sequence state and pending state for all records in a sequence.
	 * 
	 * @param driverID
	 *            id of the driver to operate on
	 * @param groupName
	 *            of the CG to update
	 * @param isInCG
	 *            setting as target
	 * @param role
	 *            to set
	 * @param pendingState
	 *            the pendingState to set
	 * @param statesToBypass
	 *            the discrete session can't be in
	 * @param timestamp
	 *            to use
	 * @param userMessage
	 *            pending state message. can be null
	 */
	void updateAllPairStates(String driverID, String groupName, boolean isInCG, String role, String pendingState, String[] statesToBypass, Date timestamp, String userMessage, boolean copyCompleted,
			boolean sessionResynchronize, boolean havingFailedPairSetToInsync, boolean allPairsMustBeInSync);

	/**
	 * Updates all pairs to set the is and consistent state setting.
	 * 
	 * @param driverID
	 *            the driver we are operating on
	 * @param groupName
	 *            name of the group we are updating
	 * @param isInCG
	 *            to make the pairs members of a consistency group
	 * @param role
	 *            to set the discrete state
	 * @param pendingState
	 *            to set the discrete pending state for all pairs
	 * @param statesToBypass
	 *            the discrete session can't be in this configured state. Can be null.
	 * @param timestamp
	 *            to use
	 * @param userMessage
	 *            pending state message. can be null
	 * @param copyCompleted
	 *            to set
	 * @param sessionResychronize
	 */
	public void updateAllPairStatesInCG(String driverID, String groupName, boolean isInCG, String role, String pendingState, String[] statesToBypass, Date timestamp, String userMessage,
			boolean copyCompleted, boolean sessionResychronize, boolean havingFailedPairSetToInsync, boolean allPairsMustBeInSync);

	/**
	 * Updates all session to be the same except for a given state and pending state on the table.
	 * 
	 * @param driverID
	 *            name or ID
	 * @param sessionName
	 *            name
	 * @param state
	 *            to test; If null then will use the sessionsNoChangeState
	 * @param pendingState
	 *            to test; null is valid.
	 * @param statesToBypass
	 *            states that are not updated
	 * @param timestamp
	 *            to use
	 * @param message
	 *            to use
	 */
	void updateAllPairStatesInDriver(String driverID, String sessionName, String state, String pendingState, String[] statesToBypass, Date timestamp, String message);

	/**
	 * Updates the pair information to the given result on a session by session basis. Any null values will be skipped.
	 * 
	 * @param pairInfo
	 *            to update
	 * @param isConsistent
	 *            to set
	 * @param isShadowing
	 *            to set
	 * @param requireCopyCompleted
	 */
	void updatePairConsistency(PairLocal pairInfo, boolean isConsistent, boolean isShadowing, boolean requireCopyCompleted);

	/**
	 * Updates the pair information to the given result on a session by session basis. Any null values will be skipped.
	 * 
	 * @param driverID
	 *            id for the pair's driver
	 * @param sessionName
	 *            session to update(sequence)
	 * @param volumeID
	 *            source volume key
	 * @param isConsistent
	 *            to set
	 * @param isShadowing
	 *            to set
	 * @param requireCopyCompleted
	 * @param updateHistory
	 *            to set
	 */
	void updatePairConsistency(String driverID, String sessionName, String volumeID, boolean isConsistent, boolean isShadowing, boolean requireCopyCompleted, String updateHistory);

	/**
	 * Updates the state for the pair and writes updates to the cache and DB
	 * Performs a base comparison test against the current DB record to short-circuit performance.
	 * 
	 * driverID
	 *            of driver the pair is a member of
	 * sessionName
	 *            of sequence pair is a member of
	 * volumeID
	 *            of specific pair to update
	 * state
	 *            to set or <code>null</code> for all
	 * consistent
	 *            state to set or <code>false</code> for consistent or <code>true</code> for all
	 * result
	 *            to use for all, or <code>null</code> for all
	 * history
	 *            if set, or <code>null</code> for all <b>NOT DORMANT</b>
	 */
	void updatePairInfoByDriver(String driverID, String sessionName, String volumeID, String state, boolean isInCG, boolean isConsistent, CmdResult provideLastResult, boolean countChanged,
			String updateHistory);

	/**
	 * Updates the state of the PairInfo and writes to DB and cache.
	 * <p>
	 * Performs a base comparison test against the current DB record to short-circuit performance.
	 * </p>
	 * 
	 * @param driverID
	 *            to update or <code>null</code> for all
	 * @param sessionName
	 *            to update or <code>null</code> for all
	 * @param volumeID
	 * @param isInCG
	 *            to set
	 * @param updateHistory
	 */
	void updatePairInfoByDriver(String driverID, String sessionName, String volumeID, boolean isInCG, String updateHistory);

	/**
	 * Update the pair info
	 * @param driverID
	 * @param sessionName
	 * @param volumeID
	 * @param isInCG
	 * @param state
	 * @param isConsistent
	 * @param isShadowing
	 * @param requireCopyCompleted
	 * @param provideLastResult
	 * @param updatePairsInCG
	 * @param updateHistory
	 */
	void updatePairInfoByDriver(String driverID, String sessionName, String volumeID, boolean isInCG, String state, boolean isConsistent, boolean isShadowing, boolean requireCopyCompleted,
			CmdResult provideLastResult, boolean updatePairsInCG, String updateHistory);

	/**
	 * This is like the overload above, but state comes before isInCG and an explicit pendingState
	 * follows isInCG. The three booleans after pendingState can be transposed without a compile
	 * error.
	 */
	void updatePairInfoByDriver(String driverID, String sessionName, String volumeID, String state, boolean isInCG, String pendingState, boolean isConsistent, boolean isShadowing, boolean requireCopyCompleted,
			CmdResult provideLastResult, boolean updatePairsInCG, String updateHistory);
	
	/**
	 * This is identical to the previous overload plus a trailing deleteExistingLastResults flag,
	 * which the previous overload does not take.
	 */
	void updatePairInfoByDriver(String driverID, String sessionName, String volumeID, String state, boolean isInCG, String pendingState, boolean isConsistent, boolean isShadowing, boolean requireCopyCompleted,
			CmdResult provideLastResult, boolean updatePairsInCG, String updateHistory, boolean deleteExistingLastResults);

	/**
	 * This is the isInCG-first overload above without updatePairsInCG. Here isInCG precedes state,
	 * while in the newRole overload below the String comes first.
	 */
	void updatePairInfoByDriver(String driverID, String sessionName, String volumeID, boolean isInCG, String state, boolean isConsistent, boolean isShadowing, boolean requireCopyCompleted,
			CmdResult provideLastResult, String updateHistory);

	/**
	 * The CmdResult comes before updateHistory, and the two consistency and shadowing flags come
	 * last. No state, role or isInCG is passed.
	 */
	void updatePairInfoByDriver(String driverID, String sessionName, String volumeID, CmdResult result, String updateHistory, boolean isConsistent, boolean isShadowing);

	/**
	 * Updates the state for the pair and writes updates to the cache and DB
	 * Performs a base comparison test against the current DB record to short-circuit performance.
	 * 
	 * @param driverID
	 *            of driver the pair is a member of
	 * @param sessionName
	 *            of sequence pair is a member of
	 * @param volumeID
	 *            of specific pair to update
	 * @param newRole
	 *            to set or <code>null</code> for all
	 * @param isInCG
	 *            state to set
	 * @param isConsistent
	 *            state to set
	 * @param isShadowing
	 *            state to set
	 * @param requireCopyCompleted
	 *            this means that copy completed must be true to set the consistency to true.
	 * @param result
	 *            to use for all, or <code>null</code> for all
	 * @param updateHistory
	 *            to use, or <code>null</code> for none.
	 */
	void updatePairInfoByDriver(String driverID, String sessionName, String volumeID, String newRole, boolean isInCG, boolean isConsistent, boolean isShadowing, boolean requireCopyCompleted,
			CmdResult result, String updateHistory);

	/**
	 * This is the newRole overload above without isShadowing and requireCopyCompleted. Role is a
	 * String right after volumeID, followed by isInCG and isConsistent.
	 */
	void updatePairInfoByDriver(String driverID, String sessionName, String volumeID, String role, boolean isInCG, boolean isConsistent, CmdResult result, String updateHistory);

	/**
	 * Update only the results information for matching pairs.
	 * 
	 * @param driverID
	 *            ID to use as the filter.
	 * @param sequenceName
	 *            name to use as a filter or use <code>null</code> so all sequences are effected.
	 * @param volumeID
	 *            of specific pair to update, or use <code>null</code> so all pairs are updated.
	 * @param role
	 *            to use as a filter or use <code>null</code> so all roles are effected.
	 * @param isInCG
	 * @param isShadowing
	 * @param lastResult
	 * @param pairSetID
	 * @param copySetStates
	 */
	void updatePairsInStatesByDriver(String driverID, String sequenceName, String volumeID, String role, boolean isInCG, boolean isShadowing, CmdResult lastResult, String pairSetID,
			ArrayList<String> copySetStates);

	/**
	 * Updates the state of the PairInfo and writes to DB and cache.
	 * 
	 * @param driverID
	 *            of the pair to update
	 * @param sessionName
	 *            of the pair to update
	 * @param volumeID
	 *            of the pair to update
	 * @param role
	 *            to update
	 * @param pendingState
	 *            to set
	 * @param isConsistent
	 *            to set
	 * @param lastResult
	 *            to use
	 * @param pairSetID
	 */
	void updatePairInfoByDriverNotInState(String driverID, String sessionName, String volumeID, String role, String pendingState, boolean isConsistent, CmdResult lastResult, String pairSetID);

	/**
	 * Updates only the storage information for matching pairs.
	 * 
	 * @param driverID
	 *            ID to use as the filter.
	 * @param sequenceName
	 *            name to use as a filter or use <code>null</code> so all sequences are effected.
	 * @param volumeID
	 *            of specific pair to update, or use <code>null</code> so all pairs are updated.
	 * @param role
	 *            to use as a filter or use <code>null</code> so all roles are effected.
	 * @param isInCG
	 * @param lastResult
	 * @param pairSetID
	 * @param copySetStates
	 */
	void updatePairsInStatesByDriver(String driverID, String sequenceName, String volumeID, String role, boolean isInCG, CmdResult lastResult, String pairSetID, ArrayList<String> copySetStates);

	/**
	 * Updates the state of the PairInfo and writes to DB and cache.
	 * 
	 * <p>
	 * Performs a base comparison test against the current DB record to short-circuit performance.
	 * </p>
	 * 
	 * @param driverID
	 *            id of the target driverInfo instance.
	 * @param sessionName
	 *            of the sub-sessionKey to set the value, or <code>null</code> for all
	 * @param volumeID
	 *            key volume id or <code>null</code> for all
	 * @param state
	 *            of the pair to set Default or null for all.
	 * @param isInCG
	 *            to set
	 * @param result
	 *            the last result
	 * @param updateHistory
	 *            column to use
	 */
	void updatePairInfoByDriver(String driverID, String sessionName, String volumeID, String state, boolean isInCG, CmdResult result, String updateHistory);

	/**
	 * Sets the pendingChangeTo (PCT) update value. And updates the minor update history column with the update.
	 * 
	 * <p>
	 * Overrides existing PCT if one exists otherwise it creates the property and sets it.
	 * </p>
	 * 
	 * @param driverID
	 *            of the target driver to update
	 * @param sessionName
	 *            name of the session to update
	 * @param volumeID
	 *            the specific volume to examine for update
	 * @param state
	 *            affected on the pairs and the sequence in the case of resume/suspend
	 * @param pendingState
	 * @param copyPairModeCode
	 *            and its mode assigned when expected state is pending on the pairs and the sequence
	 * @param modeMessage
	 *            to use for the actions.
	 * @param expectedStateCode
	 * @param pendingStateCode
	 * @param modeResult
	 */
	void updatePairInfoByDriver(String driverID, String sessionName, String volumeID, String state, String pendingState, int copyPairModeCode, String modeMessage, int expectedStateCode,
			int pendingStateCode, CmdResult modeResult);
	
	/**
	 * Update all the pairs with the given serial number in the CSM session table  
	 * to have the given state, isConsistent, isShadowing, requireCopyCompleted & updateHistory
	 */
	void updatePairInfoByDriverIfInCG(String driverID, String sessionName, String volumeID, boolean isInCG, boolean isConsistent, boolean isShadowing, CmdResult result, String updateHistory);

	/**
	 * Update the internal datastructures of this pair instance.
	 * 
	 * <p><b>This method is for the rare case of updating a pair based on an event triggered from an action performed on the pair itself <em>from within the pair</em>.</b></p>
	 * 
	 * @param pairInfoToBeUpdated
	 *            information to operate on
	 * @param state
	 *            to set to the pair
	 * @param isInCG
	 *            this state will be applied to isinconsistency group
	 * @param pendingState
	 * @param isConsistent
	 *            this state will be applied to isConsistent
	 * @param isShadowing
	 *            this state will be applied to isShadowing
	 * @param requireCopyCompleted
	 */
	void updatePairInformation(PairLocal pairInfoToBeUpdated, String state, boolean isInCG, String pendingState, boolean isConsistent, boolean isShadowing, boolean requireCopyCompleted);

	/**
	 * This is the overload above with a CmdResult inserted after isShadowing, which moves
	 * requireCopyCompleted to the end.
	 */
	void updatePairInformation(PairLocal pairInfoToBeUpdated, String state, boolean isInCG, String pendingState, boolean isConsistent, boolean isShadowing, CmdResult result, boolean requireCopyCompleted);
	
	/**
	 * This is the previous overload without requireCopyCompleted.
	 */
	void updatePairInformation(PairLocal pairInfoToBeUpdated, String state, boolean isInCG, String pendingState, boolean isConsistent, boolean isShadowing, CmdResult result);

	/**
	 * Here newRole and newPendingState are adjacent Strings ahead of isInCG, and no isShadowing,
	 * result or history is taken. The two Strings can be swapped without a compile error.
	 */
	void updatePairInformation(PairLocal pairInfoToBeUpdated, String newRole, String newPendingState, boolean isInCG, boolean isConsistent);

	/**
	 * Here pendingState directly follows state, and isInCG is followed by the updateHistory
	 * String. The state, isInCG, pendingState order of the overloads above does not apply.
	 */
	void updatePairInformation(PairLocal pairInfoToBeUpdated, String state, String pendingState, boolean isInCG, String updateHistory,
			boolean isConsistent, boolean isShadowing, CmdResult result);

	/**
	 * This extends the previous overload with pchangeCurrentCode, updateEntirePairSet and
	 * resumeOpInProgress. The first eight arguments keep the same order.
	 */
	void updatePairInformation(PairLocal pairInfoToBeUpdated, String state, String pendingState, boolean inCG, String updateHistory,
			boolean isConsistent, boolean isShadowing, CmdResult result, int pchangeCurrentCode, boolean updateEntirePairSet, boolean resumeOpInProgress);

	/**
	 * Updates the consistency for the pair and writes updates to the cache and DB
	 * 
	 * @param pairInfo
	 *            to be updated
	 * @param updateHistory
	 *            history to set
	 * @param isConsistent
	 *            to set
	 */
	void updatePairConsistency(PairLocal pairInfo, String updateHistory, boolean isConsistent);

	/**
	 * The pair is identified by driverID, sessionName and volumeID instead of a PairLocal. The
	 * rest follows the state, isInCG, pendingState order and ends with updateHistory.
	 */
	void updatePairInformation(String driverID, String sessionName, String volumeID, String state, boolean isInCG, String pendingState, boolean isConsistent, boolean isShadowing,
			boolean requireCopyCompleted, String updateHistory);

	/**
	 * This is the previous overload with a role String inserted before state. Role and state sit
	 * side by side as Strings, so exchanging them compiles.
	 */
	void updatePairInformation(String driverID, String sessionName, String volumeID, String role, String state, boolean isInCG, String pendingState, boolean isConsistent, boolean isShadowing,
			boolean requireCopyCompleted, String updateHistory);

	/**
	 * Updates the state of the PairInfo and writes to DB and cache.
	 * <p>
	 * Performs a base comparison test against the current DB record to short-circuit performance.
	 * </p>
	 * 
	 * @param driverID
	 *            to update or <code>null</code> for all
	 * @param sessionName
	 *            to update or <code>null</code> for all
	 * @param volumeID
	 *            to update or <code>null</code> for all
	 * @param role
	 *            to update or <code>null</code> for all
	 * @param isInCG
	 *            to set
	 * @param pendingState
	 *            to unset or <code>null</code> for all
	 * @param isConsistent
	 *            to set
	 * @param isShadowing
	 *            to set
	 * @param requireCopyCompleted
	 * @param cmdResult
	 *            to set.
	 * @param userUpdateHistory
	 *            message
	 */
	void updatePairInState(String driverID, String sessionName, String volumeID, String role, boolean isInCG, String pendingState, boolean isConsistent, boolean isShadowing, boolean requireCopyCompleted,
			CmdResult cmdResult, String userUpdateHistory);

	/**
	 * Updates the isInCG value for the pair and writes updates to the cache and DB
	 * 
	 * @param pairInfo
	 *            to be updated
	 * @param isInCG
	 *            to set
	 */
	void updatePairIsInCG(PairLocal pairInfo, boolean isInCG);

	/**
	 * Updates the shadowing value for the pair and writes updates to the cache and DB
	 * @param driverID
	 *            of driver the pair is a member of
	 * @param sessionName
	 *            of sequence pair is a member of
	 * @param volumeID
	 *            of specific pair to update
	 * @param isShadowing
	 *            to set
	 */
	void updatePairIsShadowing(String driverID, String sessionName, String volumeID, boolean isShadowing);

	/**
	 * Updates the shadowing value for the pairs of a session in the driver
	 * @param driverID
	 * @param sessionName
	 * @param isShadowing
	 *            to set
	 * @param updateHistoryByUser
	 */
	void updatePairIsShadowingByDriver(String driverID, String sessionName, boolean isShadowing, String updateHistoryByUser);

	/**
	 * Update the pair last result in the DB and cache
	 * @param pair
	 *            to use
	 */
	void updatePairLastResult(PairLocal pair);

	/**
	 * Update the last result for the pairs by driver and session
	 * @param driverID
	 * @param sessionName
	 * @param result
	 */
	void updatePairLastResults(String driverID, String sessionName, CmdResult result);

	/**
	 * Update the last result for pairs by driver and session
	 * @param driverID
	 * @param sessionName
	 * @param result
	 * @param refreshLastUpdate
	 */
	void updatePairLastResults(String driverID, String sessionName, CmdResult result, boolean refreshLastUpdate);

	/**
	 * Updates the result for the pairs and writes updates to the cache and DB. Must define a driver and sessionName.
	 * 
	 * @param driverID
	 *            of driver the pair is a member of or <code>null</code> for all sessions on a driver
	 * @param sessionName
	 *            of sequence pair is a member of
	 * @param result
	 *            the result to use
	 * @param volumeID
	 *            of specific pair to update, or <code>null</code> so all pairs on the driver are examined for a match.
	 */
	void updatePairLastResultsByDriver(String driverID, String sessionName, CmdResult result, String volumeID);

	/**
	 * Updates the pending state for the pair and writes updates to the cache and DB. Will update the pair regardless of the current pending state (if any).
	 * 
	 * @param pair
	 *            to update
	 */
	void updatePairPendingState(PairLocal pair);
	
	/**
	 * Updates the pending state for the pair and writes updates to the cache and DB. Will update the pair regardless of the current pending state (if any).
	 * 
	 * @param driverID
	 *            of driver the pair is a member of
	 * @param sessionName
	 *            of sequence pair is a member of
	 * @param volumeID
	 *            of the pair
	 * @param pendingState
	 *            to set
	 */
	void updatePairPendStateByDriverPairNotDefined(String driverID, String sessionName, String volumeID, String pendingState);

	/**
	 * Updates the given pair instance setting the given state.
	 * <ul>
	 * <li>Updates the state of the pair in the database</li>
	 * <li>Updates the state of the pair in cache to match those in the pair's state</li>
	 * <li>Fires the stateChange event</b>
	 * </ul>
	 * @param pair
	 *            pair to set state in memory and into the database. Preferred method.
	 * @param state
	 *            to set
	 */
	void updatePairState(PairLocal pair, String state);

	/**
	 * Update pair setought consistency state in database and cache to match specified state
	 * 
	 * @param pairInfo
	 *            to set state in memory and into the database. Preferred method.
	 * @param newStateToSet
	 *            state to set
	 * @param isConsistent
	 *            boolean
	 * @param pendingState
	 *            to update the state on the db
	 */
	void updatePairStateAndConsistency(PairLocal pairInfo, String newStateToSet, boolean isConsistent, String pendingState);
	
	/**
	 * Update pair setought consistency state in database and cache to match specified state
	 * 
	 * @param pairInfo
	 *            to set state in memory and into the database. Preferred method.
	 * @param newStateToSet
	 *            state to set
	 * @param isConsistent
	 *            boolean
	 * @param isShadowing
	 *            boolean
	 */
	void updatePairStateConsistencyAndShadowing(PairLocal pairInfo, String newStateToSet, boolean isConsistent, boolean isShadowing);
	
	/**
	 * Update pair sought consistency state in database and cache to match specified state
	 * 
	 * @param pair
	 *            to set state in memory and into the database. Preferred method.
	 * @param newStateToSet
	 *            the state to which the pair is to be set
	 * @param isConsistent
	 *            boolean
	 */
	void updatePairStateAndConsistency(PairLocal pair, String newStateToSet, boolean isConsistent);

	/**
	 * Update pair state in database and cache to match specified state
	 * 
	 * @param driverID
	 * @param sessionName
	 * @param volumeID
	 * @param isInCG
	 *            set to
	 * @param newStateToSet
	 *            to set
	 */
	void updatePairStatesInDriver(String driverID, String sessionName, String volumeID, boolean isInCG, String newStateToSet);
	
	/**
	 * Update pair state in database and cache to match specified state
	 * 
	 * @param driverID
	 * @param sessionName
	 * @param volumeID
	 * @param isInCG
	 *            set to
	 * @param newPendingState
	 *            to set
	 * @param isShadowing
	 *            to set
	 */
	void updatePairStatesAndConsistencyInDriver(String driverID, String sessionName, String volumeID, boolean isInCG, String newPendingState, boolean isShadowing);

	/**
	 * Update pair out of sync counts using a map derived from a DS8000 relationship.
	 * 
	 * @param pairCountMap
	 *            derived from the DS8000
	 */
	void updateOutOfSyncCountsForPairs(Map<PairLocal, Relationship<?, ?>> pairCountMap);

	/**
	 * Clears the pair out of sync counts.
	 * 
	 * @param pairsToClear to be cleared.
	 */
	void clearOutOfSyncCountsForPairs(Collection<PairLocal> pairsToClear);

	/**
	 * Add a copy mode code to the pairFlat information using a know mode and selected pairs.
	 * 
	 * <p>The pairs selected are then updated in the DB.</p>
	 * 
	 * @param pairs that were selected earlier in the controller.
	 * @param copyMode assigned to the pairs 
	 */
	void addCopyModeToPairs(Collection<PairLocal> pairs, int copyMode);

	/**
	 * Update all pairs which match the driverID and sessionID, and replace the driverName to the newDriverName
	 *
	 * @param driverID
	 *            that we are looking for
	 * @param sessionName
	 *            that we are scanning for pairs
	 * @param oldDriverName
	 * @param newDriverName
	 */
	void changeDriverName(String driverID, String sessionName, String oldDriverName, String newDriverName);

	/**
	 * Returns pair count with shadowing which match the given booleans
	 * 
	 * @param driverID
	 * @param sessionName
	 * @param shadowing
	 * @param inCG
	 */
	int findNumPairsByShadowingInCg(String driverID,
			String sessionName, boolean shadowing, boolean inCG) ;
	
	/**
	 * Determines if the driver has any pairs in the session that are shadowing. No CG restrictions.
	 * 
	 * @param driverID
	 * @param sessionName
	 * @param roleState
	 * @param shadowing
	 * @returns true if pairs are shadowing
	 */
	boolean hasPairsInDriverByShadowing(String driverID, String sessionName, String roleState, boolean shadowing);
	
	/**
	 * Sets the pair's check for multi target fail over in the cache and db.
	 * 
	 * @param pair
	 * @param shouldCheckForMultiTargetFailover
	 */
	void updatePairCheckForMultiTargetFailover(PairLocal pair, boolean shouldCheckForMultiTargetFailover);
}
