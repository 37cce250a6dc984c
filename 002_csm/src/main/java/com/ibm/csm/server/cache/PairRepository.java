package com.ibm.csm.server.cache;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.VolumeRelationshipSummary;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pairs of all sessions (REPMGR.PAIR). Queries and changes go to the database through
 * SessionDBCmdHandler, whose methods of the same names take the arguments in the same order. Each
 * pair read is handed out as the one object kept here for it, which also holds what is only kept
 * in memory (out-of-sync counts, copy modes, progress); a map from each volume to its pairs tells
 * the sessions a volume is in.
 */
public class PairRepository implements IPairRepository {

    /** The pairs by session, source and target, the key of a row. */
    private final Map<String, PairLocal> pairs = new ConcurrentHashMap<String, PairLocal>();

    /** The pairs of each volume, by volume ID. */
    private final Map<String, VolumeSessionPairMap> volumes = new ConcurrentHashMap<String, VolumeSessionPairMap>();

    private volatile boolean initialized = false;

    private static String key(PairLocal pair) {
        return pair.getSessionName() + "\u0000" + pair.getSourceID() + "\u0000" + pair.getTargetID();
    }

    /** The kept object of the pair read, brought up to the row's values; null for null. */
    private PairLocal canonical(PairLocal read) {
        if (read == null) {
            return null;
        }
        PairLocal kept = pairs.get(key(read));
        if (kept == null || kept == read) {
            insertPairIntoObjectModel(read);
            return read;
        }
        if (read.getState() != null) {
            kept.setState(read.getState());
        }
        if (read.getDriverID() != null) {
            kept.setDriverID(read.getDriverID());
        }
        kept.setSequenceName(read.getSequenceName());
        kept.setPendingState(read.getPendingState());
        kept.setNew(read.getIsNew());
        kept.setTimestamp(read.getTimestamp());
        kept.setShadowing(read.getIsShadowing());
        kept.setConsistent(read.getIsConsistent());
        kept.setLastResult(read.getLastResult());
        kept.setPendingReasonCode(read.getPendingReasonCode());
        kept.setInHWConsistencyGroup(read.getIsInHWConsistencyGroup());
        kept.setDirection(read.getDirection());
        kept.setCopysetID(read.getCopysetID());
        return kept;
    }

    private Collection<PairLocal> canonical(Collection<PairLocal> read) {
        List<PairLocal> kept = new ArrayList<PairLocal>();
        if (read != null) {
            for (PairLocal pair : read) {
                kept.add(canonical(pair));
            }
        }
        return kept;
    }

    private void close(SessionDBCmdHandler db, String method) {
        try {
            db.close();
        } catch (CSMDBException e) {
            Log.exception(this, method + ":close()", e);
        }
    }

    /** Writes the pair's state, pending state, flags, timestamp and last result to its row. */
    private void write(SessionDBCmdHandler db, PairLocal pair) throws CSMDBException {
        if (pair.getLastResult() != null) {
            db.updatePairInformation(pair, pair.getState(), pair.getPendingState(), pair.getIsNew(), pair.getTimestamp(),
                    pair.getIsShadowing(), pair.getIsConsistent(), pair.getLastResult(), pair.getPendingReasonCode(),
                    pair.getIsInHWConsistencyGroup(), pair.getDirection());
        } else {
            db.updatePairInformation(pair, pair.getState(), pair.getIsNew(), pair.getTimestamp(), pair.getIsConsistent(),
                    pair.getIsShadowing(), pair.getIsInHWConsistencyGroup());
            db.updatePairPendingState(pair);
        }
    }

    /** A change made to each of some pairs before they are written. */
    private interface Change {
        void apply(PairLocal pair);
    }

    private void change(String method, Collection<PairLocal> targets, Change change) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            for (PairLocal pair : targets) {
                change.apply(pair);
                try {
                    write(db, pair);
                } catch (CSMDBException e) {
                    Log.exception(this, method, e);
                    // the kept object takes the row's values again
                    canonical(SessionDBCmdHandler.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName()));
                }
            }
        } finally {
            close(db, method);
        }
    }

    private static Collection<PairLocal> inStates(Collection<PairLocal> all, Collection<String> states, boolean in) {
        List<PairLocal> found = new ArrayList<PairLocal>();
        for (PairLocal pair : all) {
            if (states.contains(pair.getState()) == in) {
                found.add(pair);
            }
        }
        return found;
    }

    // ----- the object model

    @Override
    public synchronized void initialize() {
        Log.entry(this, "initialize");
        pairs.clear();
        volumes.clear();
        try {
            for (PairLocal pair : SessionDBCmdHandler.findAllPairs()) {
                insertPairIntoObjectModel(pair);
            }
            initialized = true;
        } catch (CSMDBException e) {
            Log.exception(this, "initialize", e);
        }
        Log.exit(this, "initialize", pairs.size());
    }

    @Override
    public boolean isInitilized() {
        return initialized;
    }

    @Override
    public synchronized void shutdown() {
        initialized = false;
        pairs.clear();
        volumes.clear();
    }

    @Override
    public void insertPairIntoObjectModel(PairLocal src) {
        pairs.put(key(src), src);
        addToVolume(src.getSourceID(), src.getSourceNickname(), src);
        addToVolume(src.getTargetID(), src.getTargetNickname(), src);
    }

    private void addToVolume(String volumeID, String nickname, PairLocal pair) {
        synchronized (volumes) {
            VolumeSessionPairMap map = volumes.get(volumeID);
            if (map == null) {
                map = new VolumeSessionPairMap(volumeID, nickname);
                volumes.put(volumeID, map);
            }
            map.addPairToMapping(pair);
        }
    }

    @Override
    public void removePairFromObjectModel(PairLocal pairInfo) {
        pairs.remove(key(pairInfo));
        for (String volumeID : new String[] { pairInfo.getSourceID(), pairInfo.getTargetID() }) {
            synchronized (volumes) {
                VolumeSessionPairMap map = volumes.get(volumeID);
                if (map != null) {
                    map.removePairFromMapping(pairInfo);
                    if (map.getListOfSessionsForVolume().isEmpty()) {
                        volumes.remove(volumeID);
                    }
                }
            }
        }
    }

    @Override
    public boolean hasPair(PairLocal reference) {
        return pairs.containsKey(key(reference));
    }

    @Override
    public void insertPair(PairLocal pairLocal) throws CSMDBException {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            insertPair(pairLocal, db);
        } finally {
            close(db, "insertPair");
        }
    }

    @Override
    public void insertPair(PairLocal pairInfo, SessionDBCmdHandler handler) throws CSMDBException {
        handler.insertPair(pairInfo);
        insertPairIntoObjectModel(pairInfo);
    }

    @Override
    public void removePair(PairLocal pairInfo, SessionDBCmdHandler handler) throws CSMDBException {
        handler.deletePair(pairInfo.getSessionName(), pairInfo.getSourceID(), pairInfo.getTargetID());
        removePairFromObjectModel(pairInfo);
    }

    @Override
    public void deletePair(String sessionName, String sourceID, String targetID) throws CSMDBException {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.deletePair(sessionName, sourceID, targetID);
        } finally {
            close(db, "deletePair");
        }
        PairLocal kept = pairs.get(sessionName + "\u0000" + sourceID + "\u0000" + targetID);
        if (kept != null) {
            removePairFromObjectModel(kept);
        }
    }

    @Override
    public void deleteAllPairs(String sessionName) throws CSMDBException {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.deleteAllPairs(sessionName);
        } finally {
            close(db, "deleteAllPairs");
        }
        for (PairLocal pair : new ArrayList<PairLocal>(pairs.values())) {
            if (pair.getSessionName().equals(sessionName)) {
                removePairFromObjectModel(pair);
            }
        }
    }

    // ----- volumes

    @Override
    public List<String> getListOfSessionsForVolume(String volumeID) {
        VolumeSessionPairMap map = volumes.get(volumeID);
        return map == null ? new ArrayList<String>() : map.getListOfSessionsForVolume();
    }

    @Override
    public Collection<PairLocal> findPairsByVolumeId(String volumeId) {
        List<PairLocal> found = new ArrayList<PairLocal>();
        for (PairLocal pair : pairs.values()) {
            if (volumeId.equals(pair.getSourceID()) || volumeId.equals(pair.getTargetID())) {
                found.add(pair);
            }
        }
        return found;
    }

    @Override
    public Map<String, ArrayList<String>> findSessionsByVolumeId(String[] volumeIds) {
        Map<String, ArrayList<String>> sessions = new LinkedHashMap<String, ArrayList<String>>();
        for (String volumeId : volumeIds) {
            sessions.put(volumeId, new ArrayList<String>(getListOfSessionsForVolume(volumeId)));
        }
        return sessions;
    }

    @Override
    public Map<String, HashSet<String>> findCopysetIDsByVolumeID(String volumeId) {
        return findCopysetIDsByVolumeID(new HashSet<String>(Arrays.asList(volumeId)));
    }

    /** @return the copy set IDs of the pairs of the volumes, by session */
    @Override
    public Map<String, HashSet<String>> findCopysetIDsByVolumeID(Set<String> volumeIds) {
        Map<String, HashSet<String>> copysets = new TreeMap<String, HashSet<String>>();
        for (PairLocal pair : pairs.values()) {
            if (volumeIds.contains(pair.getSourceID()) || volumeIds.contains(pair.getTargetID())) {
                HashSet<String> ids = copysets.get(pair.getSessionName());
                if (ids == null) {
                    ids = new HashSet<String>();
                    copysets.put(pair.getSessionName(), ids);
                }
                ids.add(pair.getCopysetID());
            }
        }
        return copysets;
    }

    /** The relationships of the volumes whose IDs start with one of the prefixes (all for none). */
    private VolumeRelationshipSummary summary(Collection<String> prefixes, boolean contains, boolean allKnown) {
        VolumeRelationshipSummary summary = new VolumeRelationshipSummary();
        Set<String> ids = new java.util.TreeSet<String>(volumes.keySet());
        Map<String, String> nicknames = new java.util.HashMap<String, String>();
        if (allKnown) {
            Hashtable<String, String> query = new Hashtable<String, String>();
            query.put("baseType", ECConstants.volumeConstant());
            for (Entity entity : ECMgr.getInstance().getElement(query).getEntities()) {
                ids.add(((Element) entity).getElementID());
                nicknames.put(((Element) entity).getElementID(), ((Element) entity).getNickname());
            }
        }
        for (String id : ids) {
            boolean wanted = prefixes == null;
            for (String prefix : prefixes == null ? new ArrayList<String>() : prefixes) {
                wanted |= contains ? id.contains(prefix) : id.startsWith(prefix);
            }
            if (wanted) {
                VolumeSessionPairMap map = volumes.get(id);
                summary.addVolume(map != null ? map.getVolumeRelationshipCharacteristics()
                        : new VolumeSessionPairMap(id, nicknames.get(id)).getVolumeRelationshipCharacteristics());
            }
        }
        return summary;
    }

    private static List<String> ids(List<Element> elements) {
        List<String> ids = new ArrayList<String>();
        for (Element element : elements) {
            ids.add(element.getElementID());
        }
        return ids;
    }

    @Override
    public VolumeRelationshipSummary getVolumeRelationshipSummary(List<Element> rootElements) {
        return summary(ids(rootElements), false, false);
    }

    @Override
    public VolumeRelationshipSummary getVolumeRelationshipSummary(List<Element> plexesToBeAccepted, boolean searchForCopySetsInFullMap) {
        return summary(ids(plexesToBeAccepted), false, searchForCopySetsInFullMap);
    }

    @Override
    public VolumeRelationshipSummary getVolumeRelationshipSummary() {
        return summary(null, false, false);
    }

    @Override
    public VolumeRelationshipSummary getVolumeRelationshipSummaryForAllKnownVolumes() {
        return summary(null, false, true);
    }

    @Override
    public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBox(String boxSerialNumber) {
        return summary(Arrays.asList(boxSerialNumber), true, true);
    }

    @Override
    public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenSubBox(String boxNameAndAnySerialNumberForSubboxName) {
        return summary(Arrays.asList(boxNameAndAnySerialNumberForSubboxName), true, true);
    }

    @Override
    public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBoxType(String boxType) {
        return summary(Arrays.asList(boxType), false, true);
    }

    // ----- queries of their own

    @Override
    public boolean areAllPairsInSequenceInState(String sessionName, String sequenceName, String state) {
        for (PairLocal pair : findPairsBySequence(sequenceName, sessionName)) {
            if (!state.equals(pair.getState())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public <P extends PairLocal> Collection<PairLocal> refreshPairs(Collection<P> stale, final String sessionName) {
        List<PairLocal> fresh = new ArrayList<PairLocal>();
        for (P pair : stale) {
            PairLocal read = canonical(SessionDBCmdHandler.findPair(pair.getSourceID(), pair.getTargetID(), sessionName));
            if (read != null) {
                fresh.add(read);
            }
        }
        return fresh;
    }

    @Override
    public PairLocal findPairByCopsetIDAndSequence(String sessionName, String copysetID, String sequenceName) {
        for (PairLocal pair : findPairsByCopyset(copysetID, sessionName)) {
            if (sequenceName.equals(pair.getSequenceName())) {
                return pair;
            }
        }
        return null;
    }

    /** @return the pair of the same copy set in the other sequence */
    @Override
    public PairLocal findPairByAssociatedPairAndSequence(PairLocal pair, String sequenceName) {
        return findPairByCopsetIDAndSequence(pair.getSessionName(), pair.getCopysetID(), sequenceName);
    }

    @Override
    public Collection<PairLocal> findPairsByDriverAndNotInStates(DriverLocal driverInfo, String... statesToIgnore) {
        return findPairsByDriverAndNotInStates(driverInfo.getSessionName(), driverInfo.getDriverName(), driverInfo.getSequenceName(),
                statesToIgnore);
    }

    @Override
    public Collection<PairLocal> findPairsByDriverAndNotInStates(String sessionName, String driverName, String sequenceName, String... states) {
        return inStates(findPairsByDriver(driverName, sessionName, sequenceName), Arrays.asList(states), false);
    }

    @Override
    public Collection<PairLocal> findPairsBySequenceByIsNew(String sessionName, String sequenceName, boolean isNew) {
        List<PairLocal> found = new ArrayList<PairLocal>();
        for (PairLocal pair : findPairsBySequence(sequenceName, sessionName)) {
            if (pair.getIsNew() == isNew) {
                found.add(pair);
            }
        }
        return found;
    }

    @Override
    public PairStateCount[] findSequencePairStateCount(String sessionName, String sequenceName) {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (PairLocal pair : findPairsBySequence(sequenceName, sessionName)) {
            Integer count = counts.get(pair.getState());
            counts.put(pair.getState(), count == null ? 1 : count + 1);
        }
        List<PairStateCount> result = new ArrayList<PairStateCount>();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            result.add(new PairStateCount(count.getKey(), count.getValue()));
        }
        return result.toArray(new PairStateCount[result.size()]);
    }

    @Override
    public int findNumPairsByShadowingInCg(String sessionName, String sequenceName, boolean shadowing, boolean inCG) {
        int count = 0;
        for (PairLocal pair : findPairsBySequence(sequenceName, sessionName)) {
            if (pair.getIsShadowing() == shadowing && pair.getIsInHWConsistencyGroup() == inCG) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean hasPairsInDriverByShadowing(String sessionName, String driverName, String sequenceName, boolean shadowing) {
        return findNumPairsInDriverByShadowing(sessionName, driverName, sequenceName, shadowing) > 0;
    }

    // ----- changes of their own

    @Override
    public void setAllPairsIsInCG(String sessionName, String driverName, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.setAllPairsIsInCG(sessionName, driverName);
        } catch (CSMDBException e) {
            Log.exception(this, "setAllPairsIsInCG", e);
        } finally {
            close(db, "setAllPairsIsInCG");
        }
    }

    @Override
    public void updateAllPairsStateInDriver(String sessionName, String driverName, String state, final boolean isConsistent,
            boolean newIsConsistent, String sequenceName, CmdResult lastResult, boolean doResync) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updateAllPairsStateInDriver(sessionName, driverName, state, isConsistent, newIsConsistent, sequenceName, lastResult);
        } catch (CSMDBException e) {
            Log.exception(this, "updateAllPairsStateInDriver", e);
        } finally {
            close(db, "updateAllPairsStateInDriver");
        }
        if (doResync) {
            change("updateAllPairsStateInDriver", findPairsByDriver(driverName, sessionName, sequenceName), new Change() {
                public void apply(PairLocal pair) {
                    pair.setNew(true);
                }
            });
        }
    }

    @Override
    public void updateAllPairsStateInDriverNotInStates(DriverControl driver, String[] states, String newState, String pendingState,
            String[] sessionNames, Date date) {
        updateNotInStates(driver, states, newState, pendingState, date, false);
    }

    @Override
    public void updateAllPairsStateInDriverNotInStatesAndClearPendingState(DriverControl driver, String[] states, String newState,
            String pendingState, String[] sessionNames, Date date) {
        updateNotInStates(driver, states, newState, pendingState, date, true);
    }

    private void updateNotInStates(DriverControl driver, String[] states, final String newState, final String pendingState, final Date date,
            final boolean clearPendingState) {
        change("updateAllPairsStateInDriverNotInStates",
                findPairsByDriverAndNotInStates(driver.getSessionName(), driver.getDriverName(), driver.getSequenceName(), states),
                new Change() {
                    public void apply(PairLocal pair) {
                        pair.setState(newState);
                        pair.setPendingState(clearPendingState ? "" : pendingState);
                        if (date != null) {
                            pair.setTimestamp(com.ibm.csm.common.RMUtil.getFormattedDate(date));
                        }
                    }
                });
    }

    @Override
    public void updateAllPairsStateInDriverNotInStates(DriverControl driver, String[] states, final String newState, final boolean isConsistent) {
        change("updateAllPairsStateInDriverNotInStates",
                findPairsByDriverAndNotInStates(driver.getSessionName(), driver.getDriverName(), driver.getSequenceName(), states),
                new Change() {
                    public void apply(PairLocal pair) {
                        pair.setState(newState);
                        pair.setConsistent(isConsistent);
                    }
                });
    }

    @Override
    public void updateAllPairsStateInSequence(String sessionName, String sequenceName, final String newState) {
        change("updateAllPairsStateInSequence", findPairsBySequence(sequenceName, sessionName), new Change() {
            public void apply(PairLocal pair) {
                pair.setState(newState);
            }
        });
    }

    @Override
    public void updatePairInfoByDriver(String sessionName, String driverName, final String inState, final String newState,
            final boolean isConsistent, final boolean isShadowing, final CmdResult lastResult, final boolean direction, String sequenceName) {
        change("updatePairInfoByDriver", inStates(findPairsByDriver(driverName, sessionName, sequenceName), Arrays.asList(inState), true),
                new Change() {
                    public void apply(PairLocal pair) {
                        pair.setState(newState);
                        pair.setConsistent(isConsistent);
                        pair.setShadowing(isShadowing);
                        pair.setLastResult(lastResult);
                        pair.setDirection(direction);
                    }
                });
    }

    @Override
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, String pendingState, boolean isNew,
            String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG, CmdResult lastResult, boolean forAllInCG,
            String sequenceName) {
        updateDriverPairs(sessionName, driverName, state, pendingState, isNew, timestamp, isConsistent, isShadowing, isInCG, lastResult,
                forAllInCG, sequenceName, null);
    }

    @Override
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, String pendingState, boolean isNew,
            String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG, CmdResult lastResult, boolean forAllInCG,
            String sequenceName, boolean direction) {
        updateDriverPairs(sessionName, driverName, state, pendingState, isNew, timestamp, isConsistent, isShadowing, isInCG, lastResult,
                forAllInCG, sequenceName, direction);
    }

    /** The pairs of the driver whose consistency group flag is forAllInCG; a null direction is kept. */
    private void updateDriverPairs(String sessionName, String driverName, final String state, final String pendingState,
            final boolean isNew, final String timestamp, final boolean isConsistent, final boolean isShadowing, final boolean isInCG,
            final CmdResult lastResult, boolean forAllInCG, String sequenceName, final Boolean direction) {
        change("updatePairInfoByDriver", findPairsByDriverByInCG(driverName, sessionName, sequenceName, forAllInCG), new Change() {
            public void apply(PairLocal pair) {
                pair.setState(state);
                pair.setPendingState(pendingState);
                pair.setNew(isNew);
                if (timestamp != null) {
                    pair.setTimestamp(timestamp);
                }
                pair.setConsistent(isConsistent);
                pair.setShadowing(isShadowing);
                pair.setInHWConsistencyGroup(isInCG);
                if (lastResult != null) {
                    pair.setLastResult(lastResult);
                }
                if (direction != null) {
                    pair.setDirection(direction);
                }
            }
        });
    }

    @Override
    public void updatePairsInStatesByDriver(String sessionName, String driverName, String sequenceName, final String newState,
            final boolean isInCG, final boolean isShadowing, final CmdResult lastResult, String copysetID, ArrayList<String> copySetStates) {
        change("updatePairsInStatesByDriver", inCopysetAndStates(sessionName, driverName, sequenceName, copysetID, copySetStates, true),
                new Change() {
                    public void apply(PairLocal pair) {
                        pair.setState(newState);
                        pair.setInHWConsistencyGroup(isInCG);
                        pair.setShadowing(isShadowing);
                        pair.setLastResult(lastResult);
                    }
                });
    }

    @Override
    public void updatePairsInStatesByDriver(String sessionName, String driverName, String sequenceName, final String newState,
            final boolean isInCG, final CmdResult lastResult, String copysetID, ArrayList<String> copySetStates) {
        change("updatePairsInStatesByDriver", inCopysetAndStates(sessionName, driverName, sequenceName, copysetID, copySetStates, true),
                new Change() {
                    public void apply(PairLocal pair) {
                        pair.setState(newState);
                        pair.setInHWConsistencyGroup(isInCG);
                        pair.setLastResult(lastResult);
                    }
                });
    }

    @Override
    public void updatePairInfoByDriverNotInState(String sessionName, String driverName, String sequenceName, final String newState,
            String notInState, final boolean isConsistent, final CmdResult lastResult, String copysetID) {
        change("updatePairInfoByDriverNotInState",
                inCopysetAndStates(sessionName, driverName, sequenceName, copysetID, Arrays.asList(notInState), false), new Change() {
                    public void apply(PairLocal pair) {
                        pair.setState(newState);
                        pair.setConsistent(isConsistent);
                        pair.setLastResult(lastResult);
                    }
                });
    }

    /** The pairs of the driver (and of the copy set, unless null) in, or not in, the states. */
    private Collection<PairLocal> inCopysetAndStates(String sessionName, String driverName, String sequenceName, String copysetID,
            Collection<String> states, boolean in) {
        List<PairLocal> found = new ArrayList<PairLocal>();
        for (PairLocal pair : inStates(findPairsByDriver(driverName, sessionName, sequenceName), states, in)) {
            if (copysetID == null || copysetID.equals(pair.getCopysetID())) {
                found.add(pair);
            }
        }
        return found;
    }

    @Override
    public void updatePairInfoByDriverIfInCG(String sessionName, String driverName, String sequenceName, boolean isInCG,
            final boolean isConsistent, final boolean isShadowing, final CmdResult lastResult, final String state) {
        change("updatePairInfoByDriverIfInCG", findPairsByDriverByInCG(driverName, sessionName, sequenceName, isInCG), new Change() {
            public void apply(PairLocal pair) {
                pair.setState(state);
                pair.setConsistent(isConsistent);
                pair.setShadowing(isShadowing);
                pair.setLastResult(lastResult);
            }
        });
    }

    @Override
    public void updatePairInformation(PairLocal pair, final String state, final boolean isInCG, final String pendingState,
            final boolean isConsistent, final boolean isShadowing, final CmdResult lastResult, boolean requireCopyCompleted) {
        change("updatePairInformation", Arrays.asList(canonical(pair)), new Change() {
            public void apply(PairLocal kept) {
                kept.setState(state);
                kept.setInHWConsistencyGroup(isInCG);
                kept.setPendingState(pendingState);
                kept.setConsistent(isConsistent);
                kept.setShadowing(isShadowing);
                kept.setLastResult(lastResult);
            }
        });
    }

    /** The pair became consistent (or not) at the timestamp. */
    @Override
    public void updatePairConsistency(PairLocal pair, final String timestamp, final boolean isConsistent) {
        change("updatePairConsistency", Arrays.asList(canonical(pair)), new Change() {
            public void apply(PairLocal kept) {
                kept.setTimestamp(timestamp);
                kept.setConsistent(isConsistent);
            }
        });
    }

    @Override
    public void updatePairLastResults(String sessionName, String sequenceName, CmdResult result) {
        updatePairLastResults(sessionName, sequenceName, result, false);
    }

    /** Every pair of the sequence gets the result; refreshLastUpdate also stamps the pairs with its time. */
    @Override
    public void updatePairLastResults(String sessionName, String sequenceName, final CmdResult result, final boolean refreshLastUpdate) {
        change("updatePairLastResults", findPairsBySequence(sequenceName, sessionName), new Change() {
            public void apply(PairLocal pair) {
                pair.setLastResult(result);
                if (refreshLastUpdate) {
                    pair.setTimestamp(com.ibm.csm.common.RMUtil.getFormattedDate(result.getBaseDate()));
                }
            }
        });
    }

    @Override
    public void updatePairStateAndConsistency(PairLocal pair, final String state, final boolean isConsistent, final String pendingState) {
        change("updatePairStateAndConsistency", Arrays.asList(canonical(pair)), new Change() {
            public void apply(PairLocal kept) {
                kept.setState(state);
                kept.setConsistent(isConsistent);
                kept.setPendingState(pendingState);
            }
        });
    }

    @Override
    public void updatePairStateConsistencyAndShadowing(PairLocal pair, final String state, final boolean isConsistent,
            final boolean isShadowing) {
        change("updatePairStateConsistencyAndShadowing", Arrays.asList(canonical(pair)), new Change() {
            public void apply(PairLocal kept) {
                kept.setState(state);
                kept.setConsistent(isConsistent);
                kept.setShadowing(isShadowing);
            }
        });
    }

    @Override
    public void updatePairStatesAndConsistencyInDriver(String sessionName, String driverName, String sequenceName, boolean isInCG,
            final String newPendingState, final boolean isShadowing) {
        change("updatePairStatesAndConsistencyInDriver", findPairsByDriverByInCG(driverName, sessionName, sequenceName, isInCG),
                new Change() {
                    public void apply(PairLocal pair) {
                        pair.setPendingState(newPendingState);
                        pair.setShadowing(isShadowing);
                    }
                });
    }

    @Override
    public void changeDriverName(String sessionName, String sequenceName, String oldDriverID, String newDriverID) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            SessionDBCmdHandler.changeDriverName(db, oldDriverID, newDriverID, sessionName, sequenceName);
            for (PairLocal pair : pairs.values()) {
                if (pair.getSessionName().equals(sessionName) && sequenceName.equals(pair.getSequenceName())
                        && oldDriverID.equals(pair.getDriverID())) {
                    pair.setDriverID(newDriverID);
                }
            }
        } catch (CSMDBException e) {
            Log.exception(this, "changeDriverName", e);
        } finally {
            close(db, "changeDriverName");
        }
    }

    // ----- what is kept in memory only

    @Override
    public void updateOutOfSyncCountsForPairs(Map<PairLocal, Relationship<?, ?>> pairCountMap) {
        long now = System.currentTimeMillis();
        for (Map.Entry<PairLocal, Relationship<?, ?>> entry : pairCountMap.entrySet()) {
            PairLocal kept = pairs.get(key(entry.getKey()));
            (kept == null ? entry.getKey() : kept).addOutOfSyncCount(entry.getValue().getNumberOutOfSync(), now);
        }
    }

    @Override
    public void clearOutOfSyncCountsForPairs(Collection<PairLocal> pairsToClear) {
        for (PairLocal pair : pairsToClear) {
            PairLocal kept = pairs.get(key(pair));
            (kept == null ? pair : kept).clearOutOfSyncCounts();
        }
    }

    @Override
    public void addCopyModeToPairs(Collection<PairLocal> pairsToMark, int copyMode) {
        for (PairLocal pair : pairsToMark) {
            PairLocal kept = pairs.get(key(pair));
            (kept == null ? pair : kept).addCopyMode(copyMode);
        }
    }

    @Override
    public void updatePairCheckForMultiTargetFailover(PairLocal pair, boolean shouldCheckForMultiTargetFailover) {
        PairLocal kept = pairs.get(key(pair));
        (kept == null ? pair : kept).setCheckForMultiTargetFailover(shouldCheckForMultiTargetFailover);
    }

    // ----- the same as the database's

    @Override
    public Set<String> findCopysetIDsForPairsBySequenceAndConsistency(String session, String sequence, String[] copysetIDs, boolean consistency) {
        return SessionDBCmdHandler.findCopysetIDsForPairsBySequenceAndConsistency(session, sequence, copysetIDs, consistency);
    }

    @Override
    public Set<String> findCopysetIDsForPairsBySequenceAndState(String session, String sequence, String[] copysetIDs, String state) {
        return SessionDBCmdHandler.findCopysetIDsForPairsBySequenceAndState(session, sequence, copysetIDs, state);
    }

    @Override
    public int findNumPairsInDriver(String sessionName, String driverName, String sequenceName) {
        try {
            return SessionDBCmdHandler.findNumPairsInDriver(sessionName, driverName, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "findNumPairsInDriver", e);
            return 0;
        }
    }

    @Override
    public int findNumPairsInDriverByShadowing(String sessionName, String driverID, String sequenceName, boolean isShadowing) {
        return SessionDBCmdHandler.findNumPairsInDriverByShadowing(sessionName, driverID, sequenceName, isShadowing);
    }

    @Override
    public int findNumPairsInSequenceByConsistency(String sessionName, String sequenceName, boolean isRecoverable) {
        return SessionDBCmdHandler.findNumPairsInSequenceByConsistency(sessionName, sequenceName, isRecoverable);
    }

    @Override
    public int findNumPairsInSequenceByShadowing(String sessionName, String sequenceName, boolean isShadowing) {
        return SessionDBCmdHandler.findNumPairsInSequenceByShadowing(sessionName, sequenceName, isShadowing);
    }

    @Override
    public int findNumPairsInDriverByState(String sessionName, String driverName, String sequenceName, String state) {
        return SessionDBCmdHandler.findNumPairsInDriverByState(sessionName, driverName, sequenceName, state);
    }

    @Override
    public int findNumPairsInDriverByState(String sessionName, String driverName, String sequenceName, String state, boolean isInCG) {
        return SessionDBCmdHandler.findNumPairsInDriverByState(sessionName, driverName, sequenceName, state, isInCG);
    }

    @Override
    public int findNumPairsInDriverInCG(String sessionName, String driverID, String sequenceName) {
        return SessionDBCmdHandler.findNumPairsInDriverInCG(sessionName, driverID, sequenceName);
    }

    @Override
    public int findNumPairsInDriverNotInCG(String sessionName, String driverID, String sequenceName) {
        return SessionDBCmdHandler.findNumPairsInDriverNotInCG(sessionName, driverID, sequenceName);
    }

    @Override
    public PairLocal findPair(String sourceID, String targetID, String sessionName) {
        return canonical(SessionDBCmdHandler.findPair(sourceID, targetID, sessionName));
    }

    @Override
    public PairLocal findPairBySourceAndSequence(String sourceID, String sessionName, String sequenceName) {
        return canonical(SessionDBCmdHandler.findPairBySourceAndSequence(sourceID, sessionName, sequenceName));
    }

    @Override
    public PairLocal findPairByTargetAndSequence(String targetID, String sessionName, String sequenceName) {
        return canonical(SessionDBCmdHandler.findPairByTargetAndSequence(targetID, sessionName, sequenceName));
    }

    @Override
    public Collection<PairLocal> findPairs(String sourceID, String targetID) {
        return canonical(SessionDBCmdHandler.findPairs(sourceID, targetID));
    }

    @Override
    public boolean findPairsAreAnyInSequenceShadowing(String sequenceName, String sessionName) {
        return SessionDBCmdHandler.findPairsAreAnyInSequenceShadowing(sequenceName, sessionName);
    }

    @Override
    public Collection<PairLocal> findPairsByCopyset(String copysetID, String sessionName) {
        return canonical(SessionDBCmdHandler.findPairsByCopyset(copysetID, sessionName));
    }

    @Override
    public Collection<PairLocal> findPairsByCopyType(String copytype) {
        return canonical(SessionDBCmdHandler.findPairsByCopyType(copytype));
    }

    @Override
    public Collection<PairLocal> findPairsByDriver(String driverID, String sessionName, String sequenceName) {
        return canonical(SessionDBCmdHandler.findPairsByDriver(driverID, sessionName, sequenceName));
    }

    @Override
    public Collection<PairLocal> findPairsByDriverAndState(String sessionID, String driverID, String pairState, String sequenceName) {
        return canonical(SessionDBCmdHandler.findPairsByDriverAndState(sessionID, driverID, pairState, sequenceName));
    }

    @Override
    public Collection<PairLocal> findPairsByDriverAndStateNicknameAsKey(String sessionID, String driverID, String pairState, String sequenceName) {
        return canonical(SessionDBCmdHandler.findPairsByDriverAndStateNicknameAsKey(sessionID, driverID, pairState, sequenceName));
    }

    @Override
    public Collection<PairLocal> findPairsByDriverByInCG(String driverID, String sessionName, String sequenceName, boolean isInCG) {
        return canonical(SessionDBCmdHandler.findPairsByDriverByInCG(driverID, sessionName, sequenceName, isInCG));
    }

    @Override
    public Collection<PairLocal> findPairsByDriverByIsNew(String driverID, String sessionName, String sequenceName, boolean isNew) {
        return canonical(SessionDBCmdHandler.findPairsByDriverByIsNew(driverID, sessionName, sequenceName, isNew));
    }

    @Override
    public Collection<PairLocal> findPairsByDriverNotInCG(String driverID, String sessionName, String sequenceName) {
        return canonical(SessionDBCmdHandler.findPairsByDriverNotInCG(driverID, sessionName, sequenceName));
    }

    @Override
    public Collection<PairLocal> findPairsBySequence(String sequenceName, String sessionName) {
        return canonical(SessionDBCmdHandler.findPairsBySequence(sequenceName, sessionName));
    }

    @Override
    public Collection<PairLocal> findPairsBySequenceAndState(String sessionID, String sequencename, String pairState) {
        return canonical(SessionDBCmdHandler.findPairsBySequenceAndState(sessionID, sequencename, pairState));
    }

    @Override
    public Collection<PairLocal> findPairsBySequenceByInCG(String sessionName, String sequenceName, boolean isInCG) {
        return canonical(SessionDBCmdHandler.findPairsBySequenceByInCG(sessionName, sequenceName, isInCG));
    }

    @Override
    public Collection<PairLocal> findPairsBySequenceStateAndPendingState(String sessionID, String sequencename, String pairState, String pendingState) {
        return canonical(SessionDBCmdHandler.findPairsBySequenceStateAndPendingState(sessionID, sequencename, pairState, pendingState));
    }

    @Override
    public String findSequenceConsistencyTimestamp(String sessionName, String sequenceName, boolean isShadowingCheck) {
        return SessionDBCmdHandler.findSequenceConsistencyTimestamp(sessionName, sequenceName, isShadowingCheck);
    }

    @Override
    public int[] findSequencePairCounts(String sessionName, String sequenceName) {
        // the handler gives total, shadowing, consistent, exception and warning (zeros on failure);
        // the callers read 0 total, 1 shadowing, 2 recoverable, 3 exception, 4 in hardware CG, 5 warning
        int[] counts = Arrays.copyOf(SessionDBCmdHandler.findSequencePairCounts(sessionName, sequenceName), 5);
        int inHardwareCG = SessionDBCmdHandler.findPairsBySequenceByInCG(sessionName, sequenceName, true).size();
        return new int[] { counts[0], counts[1], counts[2], counts[3], inHardwareCG, counts[4] };
    }

    @Override
    public void updateAllPairsInCGByDriver(String sessionName, String driverName, String sequenceName, boolean isInCG) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updateAllPairsInCGByDriver(sessionName, driverName, sequenceName, isInCG);
        } catch (CSMDBException e) {
            Log.exception(this, "updateAllPairsInCGByDriver", e);
        } finally {
            close(db, "updateAllPairsInCGByDriver");
        }
    }

    @Override
    public void updateAllPairsInDriverAfterCmd(String sessionName, String driverName, String pairState, String pendingState, String msgID, String[] msgInserts, Date timestamp, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updateAllPairsInDriverAfterCmd(sessionName, driverName, pairState, pendingState, msgID, msgInserts, timestamp, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updateAllPairsInDriverAfterCmd", e);
        } finally {
            close(db, "updateAllPairsInDriverAfterCmd");
        }
    }

    @Override
    public void updateAllPairsStateInDriver(String sessionName, String driverName, String inState, String newState, boolean isConsistent, boolean isShadowing, boolean direction, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updateAllPairsStateInDriver(sessionName, driverName, inState, newState, isConsistent, isShadowing, direction, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updateAllPairsStateInDriver", e);
        } finally {
            close(db, "updateAllPairsStateInDriver");
        }
    }

    @Override
    public void updateAllPairsStateInDriver(String sessionName, String driverName, String inState, String newState, boolean isShadowing, boolean direction, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updateAllPairsStateInDriver(sessionName, driverName, inState, newState, isShadowing, direction, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updateAllPairsStateInDriver", e);
        } finally {
            close(db, "updateAllPairsStateInDriver");
        }
    }

    @Override
    public void updateAllPairsStateInDriver(String sessionName, String driverName, String inState, String newState, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updateAllPairsStateInDriver(sessionName, driverName, inState, newState, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updateAllPairsStateInDriver", e);
        } finally {
            close(db, "updateAllPairsStateInDriver");
        }
    }

    @Override
    public void updateAllPairsStateInSequence(String sessionName, String sequenceName, String newState, boolean newIsConsistent, CmdResult lastResult) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updateAllPairsStateInSequence(sessionName, sequenceName, newState, newIsConsistent, lastResult);
        } catch (CSMDBException e) {
            Log.exception(this, "updateAllPairsStateInSequence", e);
        } finally {
            close(db, "updateAllPairsStateInSequence");
        }
    }

    @Override
    public void updateAllPairStates(String sessionName, String driverName, boolean inNew, String newState, String msgID, String[] msgInserts, Date timestamp, String sequenceName, boolean newIsNew, boolean newIsDirection, boolean newIsConsistent, boolean newIsShadowing) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updateAllPairStates(sessionName, driverName, inNew, newState, msgID, msgInserts, timestamp, sequenceName, newIsNew, newIsDirection, newIsConsistent, newIsShadowing);
        } catch (CSMDBException e) {
            Log.exception(this, "updateAllPairStates", e);
        } finally {
            close(db, "updateAllPairStates");
        }
    }

    @Override
    public void updateAllPairStatesInCG(String sessionName, String driverName, boolean inCG, String newState, String msgID, String[] msgInserts, Date timestamp, String sequenceName, boolean newIsInCG, boolean newIsDirection, boolean newIsConsistent, boolean newIsShadowing) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updateAllPairStatesInCG(sessionName, driverName, inCG, newState, msgID, msgInserts, timestamp, sequenceName, newIsInCG, newIsDirection, newIsConsistent, newIsShadowing);
        } catch (CSMDBException e) {
            Log.exception(this, "updateAllPairStatesInCG", e);
        } finally {
            close(db, "updateAllPairStatesInCG");
        }
    }

    @Override
    public void updateAllPairStatesInDriver(String sessionName, String driverName, String newState, String msgID, String[] msgInserts, Date timestamp, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updateAllPairStatesInDriver(sessionName, driverName, newState, msgID, msgInserts, timestamp, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updateAllPairStatesInDriver", e);
        } finally {
            close(db, "updateAllPairStatesInDriver");
        }
    }

    @Override
    public void updatePairConsistency(PairLocal pair, boolean isNew, boolean isConsistent, boolean isInCG) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairConsistency(pair, isNew, isConsistent, isInCG);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairConsistency", e);
        } finally {
            close(db, "updatePairConsistency");
        }
    }

    @Override
    public void updatePairConsistency(String sourceID, String driverName, String sessionName, boolean isNew, boolean isConsistent, boolean isInCG, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairConsistency(sourceID, driverName, sessionName, isNew, isConsistent, isInCG, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairConsistency", e);
        } finally {
            close(db, "updatePairConsistency");
        }
    }

    @Override
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, boolean isInCG, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInfoByDriver(sessionName, driverName, state, isInCG, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInfoByDriver", e);
        } finally {
            close(db, "updatePairInfoByDriver");
        }
    }

    @Override
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG, CmdResult lastResult, boolean forAllInCG, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInfoByDriver(sessionName, driverName, state, isNew, timestamp, isConsistent, isShadowing, isInCG, lastResult, forAllInCG, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInfoByDriver", e);
        } finally {
            close(db, "updatePairInfoByDriver");
        }
        // the kept objects, which the driver holds, take the rows' new values
        findPairsByDriver(driverName, sessionName, sequenceName);
    }

    @Override
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG, CmdResult lastResult, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInfoByDriver(sessionName, driverName, state, isNew, timestamp, isConsistent, isShadowing, isInCG, lastResult, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInfoByDriver", e);
        } finally {
            close(db, "updatePairInfoByDriver");
        }
    }

    @Override
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, CmdResult lastResult, String sequenceName, boolean isShadowing, boolean forAllInCG) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInfoByDriver(sessionName, driverName, state, lastResult, sequenceName, isShadowing, forAllInCG);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInfoByDriver", e);
        } finally {
            close(db, "updatePairInfoByDriver");
        }
    }

    @Override
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, String timestamp, boolean isNew, boolean isConsistent, boolean isShadowing, boolean isInCG, CmdResult cr, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInfoByDriver(sessionName, driverName, state, timestamp, isNew, isConsistent, isShadowing, isInCG, cr, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInfoByDriver", e);
        } finally {
            close(db, "updatePairInfoByDriver");
        }
    }

    @Override
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, String timestamp, boolean isShadowing, boolean isConsistent, CmdResult lastResult, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInfoByDriver(sessionName, driverName, state, timestamp, isShadowing, isConsistent, lastResult, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInfoByDriver", e);
        } finally {
            close(db, "updatePairInfoByDriver");
        }
    }

    @Override
    public void updatePairInfoByDriver(String sessionName, String driverName, String state, String timestamp, boolean isShadowing, CmdResult lastResult, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInfoByDriver(sessionName, driverName, state, timestamp, isShadowing, lastResult, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInfoByDriver", e);
        } finally {
            close(db, "updatePairInfoByDriver");
        }
    }

    @Override
    public void updatePairInfoByDriver(String sessionName, String driverName, String sequenceName, String state, String pendingState, int direction, String timestamp, int isShadowing, int isConsistent, CmdResult lastResult) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInfoByDriver(sessionName, driverName, sequenceName, state, pendingState, direction, timestamp, isShadowing, isConsistent, lastResult);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInfoByDriver", e);
        } finally {
            close(db, "updatePairInfoByDriver");
        }
    }

    @Override
    public void updatePairInformation(PairLocal pair, String state, boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInformation(pair, state, isNew, timestamp, isConsistent, isShadowing, isInCG);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInformation", e);
        } finally {
            close(db, "updatePairInformation");
        }
    }

    @Override
    public void updatePairInformation(PairLocal pair, String state, boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, CmdResult lastResult) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInformation(pair, state, isNew, timestamp, isConsistent, isShadowing, lastResult);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInformation", e);
        } finally {
            close(db, "updatePairInformation");
        }
    }

    @Override
    public void updatePairInformation(PairLocal pair, String state, String timestamp, boolean isConsistent, boolean isShadowing) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInformation(pair, state, timestamp, isConsistent, isShadowing);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInformation", e);
        } finally {
            close(db, "updatePairInformation");
        }
    }

    @Override
    public void updatePairInformation(PairLocal pair, String state, String pendState, boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, CmdResult lastResult) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInformation(pair, state, pendState, isNew, timestamp, isConsistent, isShadowing, lastResult);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInformation", e);
        } finally {
            close(db, "updatePairInformation");
        }
    }

    @Override
    public void updatePairInformation(PairLocal pair, String state, String pendState, boolean isNew, String timestamp, boolean isShadowing, boolean isConsistent, CmdResult lastResult, int pendingResonCode, boolean isInHWCG, boolean direction) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInformation(pair, state, pendState, isNew, timestamp, isShadowing, isConsistent, lastResult, pendingResonCode, isInHWCG, direction);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInformation", e);
        } finally {
            close(db, "updatePairInformation");
        }
    }

    @Override
    public void updatePairInformation(String sourceID, String driverName, String sessionName, String state, boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInformation(sourceID, driverName, sessionName, state, isNew, timestamp, isConsistent, isShadowing, isInCG, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInformation", e);
        } finally {
            close(db, "updatePairInformation");
        }
    }

    @Override
    public void updatePairInformation(String sourceID, String driverName, String inState, String sessionName, String state, boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInformation(sourceID, driverName, inState, sessionName, state, isNew, timestamp, isConsistent, isShadowing, isInCG, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInformation", e);
        } finally {
            close(db, "updatePairInformation");
        }
    }

    @Override
    public void updatePairInState(String sessionName, String driverName, String instate, String newstate, boolean isNew, String timestamp, boolean isConsistent, boolean isShadowing, boolean isInCG, CmdResult lastResult, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairInState(sessionName, driverName, instate, newstate, isNew, timestamp, isConsistent, isShadowing, isInCG, lastResult, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairInState", e);
        } finally {
            close(db, "updatePairInState");
        }
    }

    @Override
    public void updatePairIsInCG(PairLocal pair, boolean isInCG) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairIsInCG(pair, isInCG);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairIsInCG", e);
        } finally {
            close(db, "updatePairIsInCG");
        }
    }

    @Override
    public void updatePairIsShadowing(String sessionID, String source, String target, boolean isShadowing) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairIsShadowing(sessionID, source, target, isShadowing);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairIsShadowing", e);
        } finally {
            close(db, "updatePairIsShadowing");
        }
    }

    @Override
    public void updatePairIsShadowingByDriver(String sessionName, String driverName, boolean isShadowing, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairIsShadowingByDriver(sessionName, driverName, isShadowing, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairIsShadowingByDriver", e);
        } finally {
            close(db, "updatePairIsShadowingByDriver");
        }
    }

    @Override
    public void updatePairLastResult(PairLocal pair) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairLastResult(pair);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairLastResult", e);
        } finally {
            close(db, "updatePairLastResult");
        }
    }

    @Override
    public void updatePairLastResultsByDriver(String driverName, String sessionName, CmdResult cr, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairLastResultsByDriver(driverName, sessionName, cr, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairLastResultsByDriver", e);
        } finally {
            close(db, "updatePairLastResultsByDriver");
        }
    }

    @Override
    public void updatePairPendingState(PairLocal pair) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairPendingState(pair);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairPendingState", e);
        } finally {
            close(db, "updatePairPendingState");
        }
    }

    @Override
    public void updatePairPendStateByDriverPairNotDefined(String sessionName, String driverName, String pendState, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairPendStateByDriverPairNotDefined(sessionName, driverName, pendState, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairPendStateByDriverPairNotDefined", e);
        } finally {
            close(db, "updatePairPendStateByDriverPairNotDefined");
        }
    }

    @Override
    public void updatePairState(PairLocal pair, String state) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairState(pair, state);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairState", e);
        } finally {
            close(db, "updatePairState");
        }
    }

    @Override
    public void updatePairStateAndConsistency(PairLocal pair, String state, boolean isConsistent) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairStateAndConsistency(pair, state, isConsistent);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairStateAndConsistency", e);
        } finally {
            close(db, "updatePairStateAndConsistency");
        }
    }

    @Override
    public void updatePairStatesInDriver(String sessionName, String driverName, String state, boolean allInCG, String sequenceName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.updatePairStatesInDriver(sessionName, driverName, state, allInCG, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "updatePairStatesInDriver", e);
        } finally {
            close(db, "updatePairStatesInDriver");
        }
    }
}
