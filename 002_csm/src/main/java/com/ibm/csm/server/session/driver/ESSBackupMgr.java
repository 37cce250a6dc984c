/*
 * Keeps an in-memory cache of one session's backups for one backup sequence and mirrors every
 * change to the database through SessionDBCmdHandler. Backup results live in a BackupInfo, and the
 * volumes of each backup live in volumesByBackupID, keyed by backup ID and then by volume ID. The
 * constructor loads or creates the BackupInfo, and initialize() must then run to fill the volume
 * maps and the backup list. The add, expire, delete and remove paths hold backupsLock, change
 * memory first and then the database, and most of them stamp lastTimeBackupsChanged. The query
 * methods derive validity, expiry targets, limits and scheduling answers from these two
 * structures.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.events.BackupAutoRollEvent;
import com.ibm.csm.common.results.query.BackupDetails;
import com.ibm.csm.common.results.query.BackupInfo;
import com.ibm.csm.common.results.query.BackupResult;
import com.ibm.csm.common.results.query.BackupVolume;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ESSBackupMgr implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Upper bound that maxBackupsReached passes to setMaxBackups; a per-session configured value
	 * can only lower it, never raise it.
	 */
	public final static int MAX_BACKUPS = 500;
	/**
	 * Kept as a string because initializeVolumeMap parses it as a BigDecimal, both as the
	 * configuration default and as the fallback for out-of-range values.
	 */
	public final static String DEFAULT_LOADFACTOR = "0.75";
	public final static int DEFAULT_INIT_CAPACITY = 16; 

	private ESSBackupDriver backupDriver = null;
	private BackupInfo backupInfo = null;
	/**
	 * Backup ID to (volume ID to BackupVolume). The inner maps are plain HashMaps, so writers in
	 * this class change them only while holding backupsLock.
	 */
	private ConcurrentHashMap<Integer, HashMap<String, BackupVolume>> volumesByBackupID = new ConcurrentHashMap<>();
	
	/**
	 * Epoch milliseconds of the last change made by initialize, addBackup, addBackupVolume,
	 * expireBackup or removeBackupResult; public so other code can tell whether the cached backups
	 * changed.
	 */
	public Long lastTimeBackupsChanged = new Long(0);
	// Guards the maps and backupInfo. Kept apart from lastTimeBackupsChanged, which is reassigned
	// on every change.
	final Object[] backupsLock = new Object[0];
	
	/**
	 * Loads the BackupInfo for the driver's session and sequence, or creates one and inserts it if
	 * the database has none. Database errors are only logged: if the lookup throws, backupInfo
	 * stays null, and if only the insert throws, the new unsaved object is kept.
	 */
	public ESSBackupMgr(ESSBackupDriver backupDriver) {
		setBackupDriver(backupDriver);
		try {
			backupInfo = SessionDBCmdHandler.getBackupInfo(backupDriver.getSessionName(), backupDriver.getSequenceName());
			if (backupInfo == null) {
				backupInfo = new BackupInfo(backupDriver.getSessionName(), backupDriver.getSequenceName(), backupDriver.getBackupRecoverySequence());
				SessionDBCmdHandler.insertBackupInfo(backupInfo);
			}
		} catch (CSMDBException | SQLException e) {
			RMLog.log.exception(this, "ESSBackupMgr", e);
		}
	}
	
	/**
	 * Rebuilds the cache from the database under backupsLock: volumes are grouped by backup ID
	 * first, then each backup result is matched with its group. Database exceptions propagate to
	 * the caller. Entries are merged into volumesByBackupID as it stands rather than into a
	 * cleared map.
	 */
	public void initialize() throws CSMDBException, SQLException {
		final String METHOD = "initialize()";
		Log.entry(this, METHOD, "initializing ESSBackupMgr for session " + getSessionName() + " and role pair " + getBackupSequence());
		Date beforetime;
		Date aftertime;
		List<BackupResult> backups;
		
		synchronized (backupsLock) {
			Date beforeFindBackups = new Date();
			int volBackupID;
			
			// get all backup volumes for the role pair
			beforetime = new Date();
			List<BackupVolume> volumes = SessionDBCmdHandler.findBackupVolumesBySessionAndRolePair(getSessionName(), getBackupSequence());
			aftertime = new Date();
			
			Log.info(this, METHOD, "retrieved " + volumes.size() + " volumes for the session " + getSessionName() + " and rolepair " + getBackupSequence() + " in " + (aftertime.getTime() - beforetime.getTime()) + " milliseconds");
		
			// build the volume map for each backup
			beforetime = new Date();
			// A size of 1 makes initializeVolumeMap size each new map from the number of pairs in
			// the driver rather than from this value.
			int numVolumes = 1;
			for (BackupVolume vol : volumes) {
				volBackupID = vol.getBackupID();
				
				HashMap<String, BackupVolume> volumesForTheBackup = volumesByBackupID.get(volBackupID); 
				// The first volume seen for a backup ID creates that backup's map; later volumes
				// with the same ID join it, and a repeated volume ID replaces the earlier entry.
				if (volumesForTheBackup == null) {
					HashMap<String, BackupVolume> vols = initializeVolumeMap(numVolumes);
					vols.put(vol.getVolumeID(), vol);
					volumesByBackupID.put(Integer.valueOf(volBackupID), vols);
				} else {
					volumesForTheBackup.put(vol.getVolumeID(), vol);
				}
			}
			
			// retrieve all backup results
			backups = SessionDBCmdHandler.findBackupResultsBySessionAndSequence(getSessionName(), getBackupSequence());
			for (BackupResult br : backups) {
				// A result whose own message key is IWNR2834I is flagged as blocking expansion at
				// once; otherwise the loop below flags it if any of its volumes carries IWNR2835I.
				if ("IWNR2834I".equals(br.getMsgKey())) {
					br.setBlockingExpansion(true);
				}
				HashMap<String, BackupVolume> volumesForTheBackup = volumesByBackupID.get(Integer.valueOf(br.getBackupID()));
				if (volumesForTheBackup != null) {
					// The copy-set count is recomputed from the loaded volumes; a result with no
					// volume rows keeps the count it was stored with.
					br.setNumCopySets(volumesForTheBackup.size());
					if (!br.isBlockingExpansion()) {
						for (BackupVolume v : volumesForTheBackup.values()) {
							if ("IWNR2835I".equals(v.getMsgKey())) {
								br.setBlockingExpansion(true);
								break;
							}
						}
					}
				}
			}
			aftertime = new Date();
			Log.info(this, METHOD, "processed all volumes for the session in " + (aftertime.getTime() - beforetime.getTime()) + " milliseconds");
			// Replaces the whole backup list in BackupInfo with the freshly read results.
			backupInfo.setBackups(backups);
			lastTimeBackupsChanged = Long.valueOf(System.currentTimeMillis());
			
			Date afterFindBackups = new Date();
			long findTimeMillis = afterFindBackups.getTime() - beforeFindBackups.getTime();
			
			Log.keyEvent(this, METHOD, "initialization executed in approximately " + (findTimeMillis/1000) + 
					" secs (" + findTimeMillis + " milliseconds)", getSessionName());
		}		
		Log.exit(this, METHOD, " " + backups.size() + "backups were found for session " + backupInfo.getSessionName() + " and sequence " + backupInfo.getBackupSequence());
	}
	
	/**
	 * Sizes a new volume map as expectedSize divided by the configured load factor, rounded up to
	 * a whole number. For example, expectedSize 10 with load factor 0.75 gives 13.33, which rounds
	 * up to capacity 14. Any exception, such as a non-numeric load factor or a failed pair count
	 * query, is logged, and a default HashMap is used instead.
	 */
	private HashMap<String, BackupVolume> initializeVolumeMap(int expectedSize) {
		String METHOD = "initializeVolumeMap";
		Log.entry(this, METHOD, "expected size =  " + expectedSize);
		
		HashMap<String, BackupVolume> volumeMap = null;
	
		try {
			String loadProp = CSMConfiguration.get("csm.server.session.backup.cache.loadfactor", DEFAULT_LOADFACTOR);
			Log.debug(this, METHOD, "Hashmap Load Factor is " + loadProp);
			BigDecimal loadFactor = new BigDecimal(loadProp.trim());
		
			// Only load factors in (0, 1] are accepted; for example 1.5 or 0 fall back to 0.75.
			if (loadFactor.compareTo(BigDecimal.ZERO) <= 0 || loadFactor.compareTo(BigDecimal.ONE) > 0) {
				loadFactor = new BigDecimal(DEFAULT_LOADFACTOR);
			}
			
			int initialCapacity = DEFAULT_INIT_CAPACITY;
			// An expected size of exactly 1 is treated as a request to size from the driver's pair
			// count, which is read from the database.
			if (expectedSize == 1) {
				expectedSize = getNumPairsInDriver();
			}
			
			// The rounding mode argument 0 is ROUND_UP, and the result keeps the integer scale of
			// expectedSize, so any fraction rounds up to the next integer; an expectedSize of 0
			// gives capacity 0.
			BigDecimal capacityResult = new BigDecimal(expectedSize).divide(loadFactor,0);
			initialCapacity = capacityResult.intValue();
			Log.debug(this, METHOD, "Initializing the volume result hashmap with initial capacity " + initialCapacity + " and a load factor of " +
					loadFactor.toString());
			volumeMap = new HashMap<>(initialCapacity, loadFactor.floatValue());
		} catch (Throwable t) {
			Log.exception(this, METHOD, "error initializing volume result hashmap - default initialization is used.", t);
		} finally {
			// The finally block guarantees a non-null map even when the try block failed before
			// the map was built.
			if (volumeMap == null) {
				volumeMap  = new HashMap<>();
			}
		}
		Log.exit(this, METHOD);
		return volumeMap;
	}
	
	/**
	 * Builds a map presized for the collection; a duplicate volume ID keeps the last volume seen,
	 * and a one-element collection is sized from the driver's pair count.
	 */
	private HashMap<String, BackupVolume> createVolumeMap(Collection<BackupVolume> volList) {
		HashMap<String, BackupVolume> volumeMap = initializeVolumeMap(volList.size());
		for (BackupVolume vol: volList) {
			volumeMap.put(vol.getVolumeID(), vol);
		}
		return volumeMap;
	}
	
	/**
	 * Adds the result to BackupInfo and replaces any existing volume map for that backup ID, then
	 * persists the info and inserts the result with its volumes. It always returns true; a
	 * database failure propagates after the in-memory state has already been changed.
	 */
	public boolean addBackup(BackupResult backup, Collection<BackupVolume> backupVolumes) throws CSMDBException, SQLException {
		final String METHOD = "addBackup";
		Log.entry(this, METHOD);
		
		synchronized (backupsLock) {
			backupInfo.addBackup(backup);
			volumesByBackupID.put(Integer.valueOf(backup.getBackupID()), createVolumeMap(backupVolumes));
			
			SessionDBCmdHandler.updateBackupInfo(backupInfo, false);
			SessionDBCmdHandler.insertBackupResult(backup, backupInfo.getBackupSequence(), backupVolumes);
			lastTimeBackupsChanged = Long.valueOf(System.currentTimeMillis());
		}
		Log.exit(this, METHOD);
		return true;
	}
	
	/**
	 * Adds or replaces one volume in a backup, creating the backup's map if it is missing, then
	 * writes the new copy-set count and inserts the volume row. The backup ID must already exist
	 * in BackupInfo, because its result is updated.
	 */
	public void addBackupVolume(int backupID, BackupVolume newVolume) throws CSMDBException, SQLException {
		final String METHOD = "addBackupVolume";
		Log.entry(this, METHOD, "adding volume " + newVolume.getVolumeID() + "to backup " + String.valueOf(backupID));
	
		synchronized (backupsLock) {
				// add volume to the list in memory
				HashMap<String, BackupVolume> volumeMapForBackup = volumesByBackupID.get(Integer.valueOf(backupID));
				if (volumeMapForBackup == null) {
					volumeMapForBackup = initializeVolumeMap(1);
					volumesByBackupID.put(Integer.valueOf(backupID), volumeMapForBackup);
				}
				// Putting a volume ID that is already present replaces it, so the copy-set count
				// below does not grow for a duplicate.
				volumeMapForBackup.put(newVolume.getVolumeID(), newVolume);
				
				// update the number of copy sets in backup result.
				BackupResult backup = getBackup(backupID);
				backup.setNumCopySets(volumeMapForBackup.size());
				
				SessionDBCmdHandler.updateBackupResult(backup, getSessionName(), getBackupSequence());
	
				SessionDBCmdHandler.insertBackupVolume(getSessionName(), getBackupSequence(), backupID, newVolume.getVolumeID(), newVolume);
				lastTimeBackupsChanged = Long.valueOf(System.currentTimeMillis()); 	
			}
		Log.exit(this, METHOD);
	}
	
	/**
	 * Expires every backup whose ID is at or below the given ID; for example, with backups 3, 5
	 * and 9, expiring 5 removes 3 and 5. Database errors are logged, and any steps already done
	 * stay done.
	 */
	public void expireBackup(int backupIDToExpire) {
		final String METHOD = "expireBackup";
		Collection<Integer> backupsToRemove = new ArrayList<>();  
		Log.entry(this, METHOD, "expiring backup " + String.valueOf(backupIDToExpire) + "from session ");
		try {
			synchronized (backupsLock) {
				for(BackupResult br : getAllBackups()) {
					int backupID = br.getBackupID();
					if (backupID <= backupIDToExpire) {
						Log.info(this, METHOD, "backup " + String.valueOf(backupID) + " is being removed from the backupmgr for session " + backupDriver.sessionName);
						backupsToRemove.add(Integer.valueOf(backupID));
						
						HashMap<String, BackupVolume> volumeMap = volumesByBackupID.get(Integer.valueOf(backupID));
						if (volumeMap != null) {
							SessionDBCmdHandler.removeBackupVolume(backupInfo.getSessionName(), backupInfo.getBackupSequence(), backupID, null, true);
							volumesByBackupID.remove(Integer.valueOf(backupID));
						} else {
							Log.info(this, METHOD, "volume map is NULL for backup " + String.valueOf(backupID) + ". THIS SHOULD NOT HAPPEN!!!");
						}
					}
				}
				// Results are removed from BackupInfo only after the loop over getAllBackups ends,
				// so that collection is not changed while it is being iterated.
				for(Integer bId: backupsToRemove) {
					backupInfo.removeBackup(bId);
					SessionDBCmdHandler.removeBackupResult(backupInfo.getSessionName(), backupInfo.getBackupSequence(), bId);
				}
				
				SessionDBCmdHandler.updateBackupInfo(backupInfo, false);
				lastTimeBackupsChanged = Long.valueOf(System.currentTimeMillis());		
			}
		} catch (CSMDBException | SQLException e) {
			RMLog.log.exception(this, METHOD, e);
		}
		Log.exit(this, METHOD);
	}
	
	/**
	 * Removes each pair's source volume from every cached backup, then drops the backups left with
	 * no volumes, recounts copy sets, persists the info, and revalidates. Database errors are
	 * logged, and the work done before the failure is kept.
	 */
	public void deleteVolumes(ArrayList<PairLocal> pairs) {
		final String METHOD = "deleteVolumes";
		Log.entry(this, METHOD);	
		ArrayList<Integer> backupsToRemove = new ArrayList<>();

		try {
			synchronized (backupsLock) {
				// Remove the volumes of the given pairs from every backup held in memory.
				for (PairLocal pair : pairs) {
					// The map key is taken from a BackupVolume built from the pair's source ID.
					BackupVolume tempVol = new BackupVolume(pair.getSourceID());
					StringBuffer traceString = new StringBuffer("Volume " + pair.getSourceID() + "removed from backups: ");

					for (Map.Entry<Integer, HashMap<String, BackupVolume>> set: volumesByBackupID.entrySet()) {
						HashMap<String, BackupVolume> map = set.getValue();
						if (map != null) {
							map.remove(tempVol.getVolumeID());
						}
						// A backup emptied by an earlier pair is collected again for each later
						// pair, so backupsToRemove can hold the same ID more than once.
						if (map == null || map.isEmpty()) {
							backupsToRemove.add(set.getKey());
						}
						// The trace lists every backup that was visited, whether or not it held
						// the volume.
						traceString.append(set.getKey().toString()).append(", ");
					}
					SessionDBCmdHandler.removeBackupVolume(backupInfo.getSessionName(), backupInfo.getBackupSequence(), backupInfo.getLastBackupID(), pair.getSourceID(), true);
					Log.trace(this, METHOD,  traceString.toString());
				}

				// remove any backups that have had all of their volumes removed.  
				for(Integer id : backupsToRemove) {
					volumesByBackupID.remove(id);
					backupInfo.removeBackup(id);
					SessionDBCmdHandler.removeBackupResult(backupInfo.getSessionName(), backupInfo.getBackupSequence(), id);
					Log.trace(this, METHOD,  "All volumes removed from backup " + id.toString() + ". The backup is being removed from the backupmgr");
				}
				// This runs after the emptied backups are gone, so only the remaining backups
				// are counted.
				updateNumCopySets();
				SessionDBCmdHandler.updateBackupInfo(backupInfo, false);		
				// Removing failed volumes can leave an error backup with only successful volumes,
				// which this call then marks valid.
				validateSuccessfulBackups();
			}
		} catch (CSMDBException | SQLException e) {
			Log.exception(this, METHOD, e);
		}
		Log.exit(this, METHOD);
	}
	
	/**
	 * Backups with no entry in volumesByBackupID keep their stored copy-set count.
	 */
	private void updateNumCopySets() {
		for(BackupResult br: getAllBackups()) {
			int id = br.getBackupID();
			HashMap<String, BackupVolume> vols = volumesByBackupID.get(Integer.valueOf(id));
			if (vols != null) {
				br.setNumCopySets(vols.size());
			}
		}
	}
	
	/**
	 * Expires every backup with an ID up to the last backup ID, then deletes the BackupInfo row. A
	 * last backup ID of 0 skips the expiry step.
	 */
	public void deleteBackupInfoFromDB() {
		final String METHOD = "deleteBackupInfoFromDB";
		Log.entry(this, METHOD);
		
		try {
			if (backupInfo.getLastBackupID() != 0) {
				expireBackup(backupInfo.getLastBackupID()); 
			}
			SessionDBCmdHandler.removeBackupInfo(backupInfo.getSessionName(), backupInfo.getBackupSequence());
		} catch (CSMDBException e) {
			RMLog.log.exception(this, "deleteBckupInfoFromDB", e);
		}
		Log.exit(this, METHOD);
	}
	
	/**
	 * Marks a backup invalid with the given key and inserts and persists it; if previous is set,
	 * it does the same for every older backup. The key IWNR2830E also tags the successful volumes
	 * of each invalidated backup with IWNR2833E, and the keys IWNR2810E and IWNR2830E post a
	 * BackupAutoRollEvent. The backup ID must exist in BackupInfo.
	 */
	public void invalidateBackup(int backupID, String msgKey, String[] inserts, boolean previous) {
		final String METHOD = "invalidateBackup";
		Log.entry(this, METHOD);
	
		BackupResult backup = backupInfo.getBackupResult(backupID);
		backup.setMsgKey(msgKey);
		backup.setInserts(inserts);
		backup.setValid(false);
		Log.info(this, METHOD, "backup " + String.valueOf(backupID) + " invalidated");
		try {
			SessionDBCmdHandler.updateBackupResult(backup, getSessionName(), getBackupSequence());
			if ("IWNR2830E".equals(msgKey)) {
				setErrorMsgOnVols("IWNR2833E", backup);
			}
		} catch (CSMDBException | SQLException e) {			
			RMLog.log.exception(this, METHOD, e);
		}
		if ("IWNR2810E".equals(msgKey) || "IWNR2830E".equals(msgKey)) {
			// The event sits outside the try block, so it is posted even when the database update
			// failed.
			EventService.postEvent(new BackupAutoRollEvent(backupID, backup.getBackupTime(), backup.getSession()));
		}
		
		if (previous) {
			// Invalidate all previous backups to this
			for(BackupResult br : backupInfo.getBackupMap().headMap(backupID).values()) {
				br.setValid(false);
				br.setMsgKey(msgKey);
				// Older backups get inserts built from their own time, ID and session rather than
				// from the inserts passed in.
				br.setInserts(new String[] {br.getBackupTime(), String.valueOf(br.getBackupID()), br.getSession()});
				Log.info(this, METHOD, "backup " + String.valueOf(br.getBackupID()) + " invalidated");
				try {
					SessionDBCmdHandler.updateBackupResult(br, getSessionName(), getBackupSequence());
					if ("IWNR2830E".equals(msgKey)) {
						setErrorMsgOnVols("IWNR2833E", br);
					}
				} catch (CSMDBException | SQLException e) {			
					RMLog.log.exception(this, METHOD, e);
				}
				if ("IWNR2810E".equals(msgKey) || "IWNR2830E".equals(msgKey)) {
					// The event for an older backup carries that backup's ID and time but the
					// session of the backup that was passed in.
					EventService.postEvent(new BackupAutoRollEvent(br.getBackupID(), br.getBackupTime(), backup.getSession()));
				}
			}
		}
	}
	
	/**
	 * Only volumes marked successful get the new key and inserts (backup time, backup ID, volume
	 * ID), but the whole volume list is written back in one call.
	 */
	private void setErrorMsgOnVols(String msg, BackupResult backup) throws CSMDBException, SQLException {
		int backupID = backup.getBackupID();
		String backupTime = backup.getBackupTime();
		
		Collection<BackupVolume> volumeList = getBackupVolumeList(backupID);
		for (BackupVolume backupVol : volumeList ) {
			if (backupVol.isSuccessful()) {
				backupVol.setMsgKey(msg);
				backupVol.setInserts(new String[] {backupTime, String.valueOf(backupID), backupVol.getVolumeID()});
			}
		}	
		SessionDBCmdHandler.updateAllBackupVolumesForBackupID(getSessionName(), getBackupSequence(), backupID, volumeList);

	}
	
	@Deprecated
	public void reValidateBackupResult(int backupID, String msgKey, String[] inserts) {
		final String METHOD = "reValidateBackup";
		BackupResult backupToRevalidate; 
		Log.entry(this, METHOD);
		
		backupToRevalidate = getBackup(backupID);
		int lastWarningBackupID = getLastBackupIDWithWarning();
		int backupIDToMarkConsistent = 0;
		try {
			if (lastWarningBackupID != 0) {
				// a backup newer than the last warning backup takes over the warning
				if (backupID > lastWarningBackupID) {
					// update this backup to be a warning with warning message		
					backupToRevalidate.setMsgKey("IWNR2821W");
					backupToRevalidate.setValid(false);		
					
					// now update the last warning backup with a valid message
					BackupResult warningBackup = getBackup(lastWarningBackupID);
					
					warningBackup.setMsgKey(msgKey);
					warningBackup.setValid(true);	
					backupIDToMarkConsistent = warningBackup.getBackupID();
						
					SessionDBCmdHandler.updateBackupResult(warningBackup, getSessionName(), getBackupSequence());
				} else {
					backupToRevalidate.setMsgKey(msgKey);
					backupToRevalidate.setValid(true);
					backupIDToMarkConsistent = backupToRevalidate.getBackupID();
				}
			} else {
				backupToRevalidate.setMsgKey("IWNR2821W");
				backupToRevalidate.setValid(false);
			}
			if (inserts != null) {
				backupToRevalidate.setInserts(inserts);
			}
			// Every branch marks this backup as having all volumes backed up, including the
			// branches that leave it invalid.
			backupToRevalidate.setAllVolumesBackedUp(true);
			Log.info(this, METHOD, "backup " + String.valueOf(backupID) + " validated");
	
			SessionDBCmdHandler.updateBackupResult(backupToRevalidate, getSessionName(), getBackupSequence());
			// Only the backup that became valid has its pairs marked consistent; each pair is
			// looked up with the volume ID passed as both the source and the target.
			if (backupIDToMarkConsistent != 0) {
				Collection<BackupVolume> backupVols = getBackupVolumeList(backupIDToMarkConsistent);
				Collection<PairLocal> pairsToMarkConsistent = new ArrayList<>(backupVols.size());
				for(BackupVolume vol:backupVols) {
					PairLocal pair = Repository.pair.findPair(vol.getVolumeID(), vol.getVolumeID(), backupDriver.sessionName);
					pairsToMarkConsistent.add(pair);
				}
				backupDriver.pairsSetIsConsistent(pairsToMarkConsistent, true);
			}
		} catch (CSMDBException | SQLException e) {
			RMLog.log.exception(this, METHOD, e);
		}	
		Log.exit(this, METHOD);
	}
	
	/**
	 * Revalidates every backup that is in error, or in warning with key IWNR2821W, once all of its
	 * volumes are successful. A backup with no cached volumes passes that check. A failure on one
	 * backup is logged, and the loop goes on to the next one.
	 */
	public void validateSuccessfulBackups() {
		final String METHOD = "validateSuccessfulBackups";
		Log.entry(this, METHOD);
		for(BackupResult br : getAllBackups()) {
			if (br.isError() || (br.isWarning() && "IWNR2821W".equals(br.getMsgKey()))) {
				int backupID = br.getBackupID();
				if (allBackupVolsSuccessful(backupID)) {
					try {
						// The keys IWNR2823E and IWNR2824E are kept as they are; any other key is
						// replaced by IWNR2800I with session, time and ID inserts.
						if (!"IWNR2823E".equals(br.getMsgKey()) && !"IWNR2824E".equals(br.getMsgKey())) {
							br.setMsgKey("IWNR2800I");
							br.setInserts(new String[] {getSessionName(), br.getBackupTime(), String.valueOf(backupID)});
						}
						br.setValid(true);		
						br.setAllVolumesBackedUp(true);
						Log.info(this, METHOD, "backup " + String.valueOf(backupID) + " validated");
		
						SessionDBCmdHandler.updateBackupResult(br, getSessionName(), getBackupSequence());
						Collection<BackupVolume> backupVols = getBackupVolumeList(backupID);
						Collection<PairLocal> pairsToMarkConsistent = new ArrayList<>(backupVols.size());
						for(BackupVolume vol:backupVols) {
							PairLocal pair = Repository.pair.findPair(vol.getVolumeID(), vol.getVolumeID(), backupDriver.sessionName);
							pairsToMarkConsistent.add(pair);
						}
						backupDriver.pairsSetIsConsistent(pairsToMarkConsistent, true);
					} catch (CSMDBException | SQLException e) {
						RMLog.log.exception(this, METHOD, e);
					}	
				}
			}
		}
		Log.exit(this, METHOD);
	}
	
	/**
	 * The per-session configured limit defaults to the hardware value and is clamped to it; for
	 * example, a configured 800 with hardware 500 gives 500, while a configured 100 stays 100. The
	 * result is set in memory only.
	 */
	public void setMaxBackups(int maxBackupsFromHw) {
			int max = CSMConfiguration.get("csm.server.session.options.max.backups." + backupInfo.getSessionName(), maxBackupsFromHw);	
			if (max > maxBackupsFromHw) {
				max = maxBackupsFromHw;
			}
			
			backupInfo.setMaxBackups(max);
			Log.info(this, "setMaxBackups ", String.valueOf(max));
	}
	
	/**
	 * Refreshes the limit first, so a configuration change takes effect here. It returns true when
	 * the count has reached the limit; for example, 500 backups with a limit of 500 gives true.
	 */
	public boolean maxBackupsReached() {
		setMaxBackups(MAX_BACKUPS);	
		if (backupInfo.getBackups().size() >= backupInfo.getMaxBackups()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Decides whether enough minutes have passed since the last backup. A per-session configured
	 * frequency overrides the argument, and a frequency of 0 or no recorded last backup time
	 * always allows a backup.
	 */
	public boolean isBackupAllowed(int frequency, Date currTime) {
		final String METHOD = "isBackupAllowed";
		int frequencyToCheck;
	
		frequencyToCheck = CSMConfiguration.get("csm.server.session.options.backup.frequency." + backupDriver.sessionName, frequency);
		
		if (backupInfo.getLastBackupTime() == null || frequencyToCheck == 0) {
			Log.exit(this, METHOD, "last backup time is null or frequency is set to 0");
			return true;
		}
		// The time compared is taken from the last backup ID rather than from the stored last
		// backup time.
		Date lastTime = BackupResult.getDateFromBackupID(backupInfo.getLastBackupID());
		// convert everything to LocalDateTime for easier manipulation - clip seconds and milliseconds.
		LocalDateTime fromCurrTime = LocalDateTime.ofInstant(currTime.toInstant(), ZoneId.systemDefault());
		LocalDateTime currTimeMinusSeconds = fromCurrTime.truncatedTo(ChronoUnit.MINUTES);
		LocalDateTime fromlastBackup = LocalDateTime.ofInstant(lastTime.toInstant(), ZoneId.systemDefault());
		LocalDateTime lastBackupMinusSeconds = fromlastBackup.truncatedTo(ChronoUnit.MINUTES);
		LocalDateTime lastBackupPlusFrequency = lastBackupMinusSeconds.plus(frequencyToCheck, ChronoUnit.MINUTES);
		Log.info(this, METHOD, "frequency is set to " + frequencyToCheck + " lastbackup: " + lastBackupMinusSeconds.toString() + " currTime: " + currTimeMinusSeconds.toString() + " lastbackupPlusFrequency: " + lastBackupPlusFrequency);
		// Both times are truncated to the minute before the comparison. For example, a last backup
		// at 10:07:45 with frequency 15 gives 10:22, so 10:22:05 is allowed and 10:21:59 is not.
		if (currTimeMinusSeconds.compareTo(lastBackupPlusFrequency) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the live values view of the backup's map, so later changes to the map show through;
	 * an unknown backup gets a new empty list.
	 */
	public Collection<BackupVolume> getBackupVolumeList(int backupID) {
		HashMap<String, BackupVolume> volumeMap = volumesByBackupID.get(Integer.valueOf(backupID));
		if (volumeMap == null || volumeMap.values() == null) {
			return new ArrayList<>();
		} else {
			return volumeMap.values();
		}
	}
	
	/**
	 * An unknown backup gets a new empty map that is not stored, so entries put into it are not
	 * cached.
	 */
	public HashMap<String, BackupVolume> getBackupVolumeMap(int backupID) {
		HashMap<String, BackupVolume> volumes = volumesByBackupID.get(Integer.valueOf(backupID));
		if (volumes == null) {
			return new HashMap<>();
		} 
		return volumes;
	}
	
	public BackupVolume getBackupVolume(int backupID, String volumeID) {
		HashMap<String, BackupVolume> volumes = volumesByBackupID.get(Integer.valueOf(backupID));
		if (volumes == null) {
			return null;
		} 
		return volumes.get(volumeID);
	}
	
	public ESSBackupDriver getBackupDriver() {
		return backupDriver;
	}

	private void setBackupDriver(ESSBackupDriver backupDriver) {
		this.backupDriver = backupDriver;
	}
	
	/**
	 * Database count of pairs in this driver's session, driver and sequence; it sizes volume maps
	 * when the expected size is 1.
	 */
	private int getNumPairsInDriver() throws CSMDBException {
		return SessionDBCmdHandler.findNumPairsInDriver(backupDriver.getSessionName(), backupDriver.getDriverName(), backupDriver.getSequenceName());
	}
	
	public void setBackupInfo(BackupInfo backupInfo) {
		this.backupInfo = backupInfo;
	}
	
	public BackupInfo getBackupInfo() {
		return backupInfo;
	}
	
	/**
	 * Session name and sequence are read from backupInfo, not from the driver, so these helpers
	 * need a non-null backupInfo.
	 */
	private String getSessionName() {
		return backupInfo.getSessionName();
	}
	
	private String getBackupSequence() {
		return backupInfo.getBackupSequence();
	}
	
	public BackupResult getBackup(int backupID) {
		return backupInfo.getBackupResult(backupID);
	}
	
	public Collection<BackupResult> getAllBackups() {
		return backupInfo.getBackups();
	}

	public int getLastBackupID() {
		return backupInfo.getLastBackupID();
	}
	
	public BackupDetails buildBackupDetails(int backupID) {
		BackupResult backup = backupInfo.getBackupResult(backupID);
		BackupDetails details = new BackupDetails(backup);
		details.setBackupSeqName(backupInfo.getBackupSequence());
		// The volumes are copied so the details do not follow later changes to the live map.
		Collection<BackupVolume> volList = new ArrayList<>(getBackupVolumeList(backupID));
		details.setBackupVolumes(volList);
		return details;
	}
	
	/**
	 * When the backup count has reached the limit, returns the (count - max + 1)th oldest backup,
	 * walking the keys in ascending order. For example, 502 backups with a limit of 500 gives the
	 * third-oldest. Below the limit, the ID stays 0, and getBackup(0) is returned.
	 */
	public BackupResult findBackupAtMaxPos() {
		int backupToReturn = 0;
		int maxBackups = backupInfo.getMaxBackups();
		int maxBackupDifference = 0;
		if (backupInfo.getBackups().size() >= maxBackups  ) {
			maxBackupDifference = backupInfo.getBackups().size() - maxBackups + 1;
			int backupCount = 0;
			NavigableSet<Integer> backupKeys = backupInfo.getBackupMap().keySet();
			for (Integer backupID: backupKeys) {	
				if (backupCount >= maxBackupDifference) {
					break;
				}
				if (backupCount < maxBackupDifference) {
					backupToReturn = backupID.intValue();
					backupCount++;
				}
			}
		}
		return getBackup(backupToReturn);
	}
	
	/**
	 * Checks the newest backup first, then scans from newest to oldest for a warning. It returns 0
	 * when there are no backups or none is in warning.
	 */
	public int getLastBackupIDWithWarning() {
	   int lastBackupID = backupInfo.getLastBackupID();
		if (lastBackupID == 0) {
			return 0;
		}
		BackupResult lastBackup = this.getBackup(lastBackupID);
		if (lastBackup != null && lastBackup.isWarning()) {
			return lastBackupID;
		} else {  
			NavigableMap<Integer, BackupResult> backupsReversed = backupInfo.getBackupMap().descendingMap();
			if (backupsReversed != null) {
				for(BackupResult br : backupsReversed.values()) {
					if (br.isWarning()) {
						return br.getBackupID();
					}
				}
			}
		} 
		return 0;
	}
	
	/**
	 * An ID of 0 clears the last recovered backup; any other ID must exist, and that backup's time
	 * is stored. The info is persisted in both cases.
	 */
	public void recoveredToBackup(int backupID) throws CSMDBException, SQLException {
		final String METHOD = "recoveredToBackup";
		
		Log.info(this, METHOD, "backupID = " + String.valueOf(backupID));
		if (backupID == 0) {
			backupInfo.setLastRecoveredBackup(null);
		} else {
			BackupResult recoveredBackup = backupInfo.getBackupResult(backupID);     
			backupInfo.setLastRecoveredBackup(recoveredBackup.getBackupTime());
			Log.info(this, METHOD, "last recovered backup = " + recoveredBackup.getBackupTime());
		}
		SessionDBCmdHandler.updateBackupInfo(backupInfo, false);
	}
	
	public void setLastRecoveredBackupID(int backupID) throws CSMDBException, SQLException {
		Log.info(this,  "setLastRecoverdBackupID", "backupID = " + String.valueOf(backupID));
		backupInfo.setLastRecoveredBackupID(backupID);
		SessionDBCmdHandler.updateBackupInfo(backupInfo, false);
	}
	
	/**
	 * Matches the pair by its source ID against each volume ID in the backup, using a linear scan.
	 */
	public boolean isPairInBackup(PairLocal pair, int backupID) {
		Collection<BackupVolume> volumesInBackup = getBackupVolumeList(backupID);
		for(BackupVolume vol: volumesInBackup) {
			if (vol.getVolumeID().equals(pair.getSourceID())) {
				return true;
			}
		}
		Log.info(this, "isPairInBackup", "pair with source = " + pair.getSourceID() + " and target = " + pair.getTargetID() + " was not found in backup " + String.valueOf(backupID));
		return false;
	}
	
	/**
	 * Groups the backup's volumes by the backup ID to expire for each one. If every volume was
	 * backed up, all of them go under the given ID. Otherwise each volume whose check-in failed
	 * goes under the newest older backup where that same volume checked in successfully. For
	 * example, volume A failed in 9 but succeeded in 7 and 5, so it goes under 7. A volume with no
	 * such older backup stays under the given ID, and an empty backup gives an empty map.
	 */
	public HashMap<Integer, Collection<BackupVolume>> getVolumesToExpireByBackupID(int backupIDFromCmd) {
		final String METHOD = "getVolumesToExpireByBackupID";
		Log.entry(this, METHOD);
		BackupResult backupFromCmd;
		HashMap<Integer, Collection<BackupVolume>> expireVolsByBackupID = new HashMap<Integer, Collection<BackupVolume>>();

		Collection<BackupVolume> volsInBackup = getBackupVolumeList(backupIDFromCmd);					
		if (volsInBackup == null || volsInBackup.isEmpty()) {
			Log.exit(this, METHOD, "ERROR - no volumes in backup " + String.valueOf(backupIDFromCmd));
		} else {
			backupFromCmd = getBackup(backupIDFromCmd);
			if (backupFromCmd.areAllVolumesBackedUp()) {
				expireVolsByBackupID.put(Integer.valueOf(backupIDFromCmd), volsInBackup);
				Log.exit(this, METHOD, "all volumes backed up with backup ID = " + backupIDFromCmd);
			} else {
				int backupIDToExpire;
				for (BackupVolume volume : volsInBackup) {
					backupIDToExpire = backupIDFromCmd;
					BackupVolume volumeResult;
					if (!volume.isCheckinSuccess()) {
						// Older backups are copied into a TreeMap and walked newest first, so the
						// first match is the most recent successful check-in.
						TreeMap<Integer, BackupResult> headMap = new TreeMap<>(backupInfo.getBackupMap().headMap(backupIDFromCmd));
						NavigableMap<Integer, BackupResult> backupsReversed = headMap.descendingMap();
						for (BackupResult prevBackup: backupsReversed.values()) {
							if (prevBackup.getBackupID() >= backupIDFromCmd) {
								Log.error(this, METHOD, "backup result map is out of order - this should not happen.");
								continue;
							}
							HashMap<String, BackupVolume> volumeResultsForPrevBackup = getBackupVolumeMap(prevBackup.getBackupID());
							
							volumeResult = volumeResultsForPrevBackup.get(volume.getVolumeID());
							if (volumeResult != null && volumeResult.isCheckinSuccess()) {
								backupIDToExpire = prevBackup.getBackupID();
								break;
							}
						}
					}
					Collection<BackupVolume> volsToExpireForBackup = expireVolsByBackupID.get(Integer.valueOf(backupIDToExpire));
					if (volsToExpireForBackup == null) {
						volsToExpireForBackup = new ArrayList<>();
						expireVolsByBackupID.put(Integer.valueOf(backupIDToExpire), volsToExpireForBackup);
					}
					// The volume object stored is the one from the given backup, even when it is
					// filed under an older backup ID.
					volsToExpireForBackup.add(volume);
					Log.info(this, METHOD, "Volume = " + volume.getVolumeID() + ", last successful backup found = " + backupIDToExpire);
				}
			}
		}
		return expireVolsByBackupID;
	}
	
	/**
	 * The same grouping, but driven by the pairs' source IDs, and it also searches older backups
	 * when a pair has no volume in the given backup. Here the matching older volume object is
	 * stored. A pair found in no backup is logged and skipped. The backup's completeness flag is
	 * read only when the pair's volume exists, since the null test short-circuits.
	 */
	public HashMap<Integer, Collection<BackupVolume>> getVolumesToExpireByBackupID(int backupIDFromCmd, Collection<PairLocal> pairs) {
		final String METHOD = "getVolumesToExpireByBackupID(int, pairs)";
		Log.entry(this, METHOD);
		HashMap<Integer, Collection<BackupVolume>> expireVolsByBackupID = new HashMap<>();
		BackupResult backupFromCmd;

		HashMap<String, BackupVolume> volsInBackup = getBackupVolumeMap(backupIDFromCmd);
		int backupIDToExpire;
		BackupVolume volume;
		backupFromCmd = getBackup(backupIDFromCmd);					
		for (PairLocal pair : pairs) {	
			backupIDToExpire = backupIDFromCmd;
			volume = volsInBackup.get(pair.getSourceID());
			if ( volume == null || ((!backupFromCmd.areAllVolumesBackedUp()) && (!volume.isCheckinSuccess())) ) {
				TreeMap<Integer, BackupResult> headMap = new TreeMap<>(backupInfo.getBackupMap().headMap(backupIDFromCmd));
				NavigableMap<Integer, BackupResult> backupsReversed = headMap.descendingMap();
				for (BackupResult prevBackup: backupsReversed.values()) {
					if (prevBackup.getBackupID() >= backupIDFromCmd) {
						continue;
					}
					HashMap<String, BackupVolume> volumeResultsForPrevBackup = getBackupVolumeMap(prevBackup.getBackupID());
					BackupVolume prevVolume = volumeResultsForPrevBackup.get(pair.getSourceID());
					if (prevVolume != null && prevVolume.isCheckinSuccess()) {
						volume = prevVolume;
						backupIDToExpire = prevBackup.getBackupID();
						break;
					}
				}
			} else {
				backupIDToExpire = backupIDFromCmd;
			}
			if (volume != null) {
				Collection<BackupVolume> volsToExpireForBackup = expireVolsByBackupID.get(Integer.valueOf(backupIDToExpire));
				if (volsToExpireForBackup == null) {
					volsToExpireForBackup = new ArrayList<>();
					expireVolsByBackupID.put(Integer.valueOf(backupIDToExpire), volsToExpireForBackup);
				}
				volsToExpireForBackup.add(volume);
				Log.info(this, METHOD, "Volume = " + volume.getVolumeID() + ", last successful backup found = " + backupIDToExpire);
			} else {
				Log.info(this, METHOD, "Backup volume result not found for source: " + pair.getSourceID());
			}
		}
		Log.exit(this, METHOD);
		return expireVolsByBackupID;
	}
	
	/**
	 * True only if every pair's source has a volume in the backup whose check-in succeeded. An
	 * empty pair collection gives true; an unknown backup gives false for any pair.
	 */
	public boolean allPairsInBackup(Collection<PairLocal> pairs, int backupID) {
		HashMap<String, BackupVolume> volsInBackup = getBackupVolumeMap(backupID);					
		if (volsInBackup != null) {
			for (PairLocal p : pairs) {			
				BackupVolume bv = volsInBackup.get(p.getSourceID());
				if (bv == null || !bv.isCheckinSuccess()) {
					return false;
				}
			}					
		}
		return true;
	}
	
	/**
	 * Uses isSuccessful, not the check-in status; a backup with no cached volumes counts as all
	 * successful.
	 */
	public boolean allBackupVolsSuccessful(int backupID) {
		Collection<BackupVolume> volsInBackup = getBackupVolumeList(backupID);
		for (BackupVolume bv : volsInBackup) {
			if (!bv.isSuccessful()) {
				return false;
			}
		}	
		return true;
	}
	
	/**
	 * True when no volume is successful, including when the backup has no cached volumes.
	 */
	public boolean allBackupVolsFailed(int backupID) {
		final String METHOD = "allBackupVolsFailed";
		Log.entry(this, METHOD, "backupID = " + String.valueOf(backupID));
		Collection<BackupVolume> volsInBackup = getBackupVolumeList(backupID);
		for (BackupVolume bv : volsInBackup) {
			if (bv.isSuccessful()) {
				Log.exit(this, METHOD, "false");
				return false;
			}
		}	
		Log.exit(this, METHOD, "true");
		return true;
	}
	
	/**
	 * Removes a single backup: each of its volume rows is deleted one by one, then its map, its
	 * result and the info are updated. A missing volume map is logged, but the result is still
	 * removed. Database errors are logged, and the steps already done are kept.
	 */
	public void removeBackupResult(int backupID) {
		final String METHOD = "removeBackupResult";
		Log.entry(this, METHOD, "remove backup " + String.valueOf(backupID) + "from session ");
		try {
			synchronized (backupsLock) {
				HashMap<String, BackupVolume> volumeMap = volumesByBackupID.get(Integer.valueOf(backupID));
				if (volumeMap != null) {
					Collection<BackupVolume> vols = volumeMap.values();
					for (BackupVolume vol: vols) {
						SessionDBCmdHandler.removeBackupVolume(backupInfo.getSessionName(), backupInfo.getBackupSequence(), backupID, vol.getVolumeID());
					}
					volumesByBackupID.remove(Integer.valueOf(backupID));
				} else {
					Log.error(this, METHOD, "volume map is NULL for backup " + String.valueOf(backupID) + ". THIS SHOULD NOT HAPPEN!!!");					
				}
				backupInfo.removeBackup(backupID);
				SessionDBCmdHandler.removeBackupResult(backupInfo.getSessionName(), backupInfo.getBackupSequence(), backupID);
				
				SessionDBCmdHandler.updateBackupInfo(backupInfo, false);
				lastTimeBackupsChanged = Long.valueOf(System.currentTimeMillis());
			}	
		} catch (CSMDBException | SQLException e) {
			RMLog.log.exception(this, METHOD, e);
		}
		Log.exit(this, METHOD);
	}
	
}
