package com.ibm.csm.server.cache;

import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.VolumeRelationshipCharacteristics;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds, for one volume, every pair that volume belongs to, grouped by session name and then keyed
 * by source ID plus target ID.
 */
public class VolumeSessionPairMap {
	private final static int MAP_CAPACITY = 16; // 16
	private final static float MAP_LOAD_FACTOR = 0.75f; // 0.75f
	private final static int MAP_CONCURRENCY = 1;
	
	/**
	 * Writes go through overallLock because the inner per-session maps are plain HashMaps; the
	 * outer ConcurrentHashMap lets the read methods iterate without taking the lock.
	 */
	private Map<String, Map<String, PairLocal>> sessionPairMapping = new ConcurrentHashMap<String, Map<String, PairLocal>>(MAP_CAPACITY, MAP_LOAD_FACTOR, MAP_CONCURRENCY);
	private final Object overallLock = new Object();
	private String volumeID;
	private String volumeNickname;
	
	public VolumeSessionPairMap(String volumeID, String volumeNickname) {
		this.volumeID = volumeID;
		this.volumeNickname = volumeNickname;
	}
	
	/**
	 * Source ID followed by target ID with no separator, so a second pair with the same source and
	 * target in the same session replaces the first.
	 */
	private String generatePairKey(PairLocal pair){
		return pair.getSourceID()+pair.getTargetID();
	}
	
	public String getVolumeID(){
		return volumeID;
	}
	
	/**
	 * Add the given PairLocal to the map.  The map contains every pair from this volume in each session broken up into keys that 
	 * represent the session.
	 * @param pair the PairLocal to add to the map
	 */
	public void addPairToMapping(PairLocal pair){
		String METHOD = "addPairToMapping"; 
		synchronized(overallLock){
			try{
				// A null pair is ignored rather than logged.
				if(pair != null){
					String pairID = generatePairKey(pair);
					Map<String, PairLocal> pairListBySess = sessionPairMapping.get(pair.getSessionName());
					if(pairListBySess == null){
						pairListBySess = new HashMap<String, PairLocal>();
						pairListBySess.put(pairID, pair);
						sessionPairMapping.put(pair.getSessionName(), pairListBySess);
					}else{
						pairListBySess.put(pairID, pair);
					}
				}
			}catch(Exception e){
				Log.exception(this, METHOD, e);
			}
		}
	}
	
	/**
	 * Search the mapping for the given pair and remove it if it exists.
	 * @param pair the PairLocal to look for in the map and remove
	 */
	public void removePairFromMapping(PairLocal pair){
		String METHOD = "removePairFromMapping"; 
		synchronized(overallLock){
			try{
				if(pair != null){
					String pairID = generatePairKey(pair);
					Map<String, PairLocal> pairListBySess = sessionPairMapping.get(pair.getSessionName());
					if(pairListBySess != null){
						pairListBySess.remove(pairID);
						// A session whose last pair is removed is dropped, so the session list
						// only ever names sessions that still hold at least one pair.
						if(pairListBySess.isEmpty())
							sessionPairMapping.remove(pair.getSessionName());
					}
				}
			}catch(Exception e){
				Log.exception(this, METHOD, e);
			}
		}
	}
	
	/**
	 * @return a list of sessions that contain this volume
	 */
	public List<String> getListOfSessionsForVolume(){
		if(!sessionPairMapping.isEmpty()){
			// Returns a new list, so callers may change it without touching the map.
			return new ArrayList<String>(sessionPairMapping.keySet());
		}else{
			return new ArrayList<String>();
		}
	}
	
	/**
	 * @return a class that describes the relationship of this volume to all pairs.  This method will iterate over all pairs this 
	 * volume is part of by session and assign relationship attributes based on each pairs characteristics. 
	 */
	public VolumeRelationshipCharacteristics getVolumeRelationshipCharacteristics(){
		String METHOD = "getVolumeRelationshipCharacteristics";
		VolumeRelationshipCharacteristics vrc = new VolumeRelationshipCharacteristics(volumeID, volumeNickname);//capcity will be 0 at this stage of initialization
		try{
			vrc.setListOfSessions(getListOfSessionsForVolume());
			// Every pair overwrites the capacity, so the value left is the size taken from the
			// last pair visited.
			for(Map<String, PairLocal> pairsInSession : sessionPairMapping.values()){
				List<PairLocal> pairs;
				synchronized(overallLock){
					pairs = new ArrayList<PairLocal>(pairsInSession.values());
				}
				for(PairLocal pair : pairs){
					SequenceInfo si = StateMgr.getStateMgr(pair.getSessionName()).getSequenceInfo(pair.getSequenceName());				
					boolean isSourceVolumeOnHW = isVolumeASourceOnTheHardware(si, pair, volumeID);	
					
					// Any copy type other than FC, Backup or Snap is treated as remote copy.
					if(isPointInTimeCopy(si.getBaseCopyType())){
						if(isSourceVolumeOnHW){
							vrc.setPointInTimeCopySource(true);
							vrc.setCapacity(pair.getSourceSize());
						}else{
							vrc.setPointInTimeCopyTarget(true);
							vrc.setCapacity(pair.getTargetSize());
						}
					}else{//Global Mirror or Metro Mirror
						if(isSourceVolumeOnHW){
							vrc.setRemoteCopySource(true);
							vrc.setCapacity(pair.getSourceSize());
						}else{
							vrc.setRemoteCopyTarget(true);
							vrc.setCapacity(pair.getTargetSize());
						}
					}
				}
			}
		}catch(Exception e){
			Log.exception(this, METHOD, e);
		}
		return vrc;
	}
	
	private boolean isVolumeSrcInPair(PairLocal pair, String volumeID){
		if(pair.getSourceID().equalsIgnoreCase(volumeID)) return true;
		else return false;
	}
	
	/**
	 * 
		 * Normal role pair: A--> B usual Master A actual source hardware is
		 * embedded in session name direction is forward (true) and source is
		 * master not target. This translates to volume A is a source.
		 * 
		 * Normal role pair: A<-- B usual Master B actual source hardware is
		 * embedded in session name direction is reverse (false) and target is
		 * master not source. This translates to volume A is a target.
		 * 
		 * Reverse role pair: A--> B target B becomes master as in H2-H1 pair,
		 * source is usual Master A usual source (A) in session name direction is
		 * reverse (false) and targetis master not source. This translates to
		 * volume A is a source.
		 * 
		 * Reverse role pair: A<-- B target A becomes master as in H2-H1 pair,
		 * target is usual Master B usual source (B) is embedded in session name
		 * direction is forward (true) and source is master not target. This
		 * translates to volume A is a target
	 * @param si
	 * @param pair
	 * @param volumeID
	 * @return true if the volume is the source on the hardware and false otherwise
	 */
	private boolean isVolumeASourceOnTheHardware(SequenceInfo si, PairLocal pair, String volumeID) 
	{
		// The volume is the hardware source when it is the pair source and the direction is
		// forward (true), or when it is the pair target and the direction is reverse (false). For
		// example, a target volume in a reversed sequence counts as a source.
		boolean seqDir = si.getSeqDirection();

		if(pair.getSourceID().equalsIgnoreCase(volumeID))//VOLUME IS A SOURCE IN PAIR
		{
			if (seqDir) //NORMAL
				return true;
			else
				return false;
		}
		else//VOLUME IS A TARGET IN PAIR
		{
			if(!seqDir)//REVERSE
				return true;
			else 
				return false;
		}
	}
	
	/**
	 * Case-insensitive, so "fc" and "SNAP" also count as point-in-time copy types.
	 */
	private boolean isPointInTimeCopy(String baseCopyType){
		if("FC".equalsIgnoreCase(baseCopyType) || "Backup".equalsIgnoreCase(baseCopyType) || "Snap".equalsIgnoreCase(baseCopyType)) return true;
		else return false;
	}

	@Override
	public String toString(){
		String EOL = System.getProperty("line.separator");
		StringBuffer buf = new StringBuffer("-------- VOLUME SESSION MAP FOR VOLUME ").append(getVolumeID()).append(" -------").append(EOL);
		
			buf.append("All Sessions").append(EOL);
			for(Map.Entry<String, Map<String, PairLocal>> entry: sessionPairMapping.entrySet()){
				buf.append("\t").append("SESSION: ").append(entry.getKey()).append(EOL);
				
				buf.append("\t\t").append("ALL PAIRS IN SESSIONS VOLUME IS IN");
				for(PairLocal pair: entry.getValue().values()){
					buf.append("\t\t--->\t").append("source: ").append(pair.getSourceID()).append(" target: ").append(pair.getTargetID()).append(" rolepair: ").append(pair.getSequenceName()).append(EOL);
				}
			}
		return buf.toString();
	}
	
	public String getVolumeNickname(){
		return volumeNickname;
	}
}
