/*
 * Reports an SVC box's code level and compares it with a required level, while both feature-code
 * checks answer false. getCodeLevel serves a cached level for up to 20 minutes, otherwise it goes
 * through queryCodeLevelFromHardware to queryCodeLevel, which asks the SvcManager for system
 * details and parses the level. Both methods write the two volatile cache fields. An UNKNOWN level
 * is never served from the cache, so the next call queries again.
 */
package com.ibm.csm.server.hw.lic.svc;

import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.lic.CodeLevel;
import com.ibm.csm.server.hw.lic.FeatureCode;
import com.ibm.csm.server.hw.lic.FeatureCodeService;
import com.ibm.csm.server.hw.lic.VRMF;
import com.ibm.csm.server.hw.svc.SvcManager;
import com.ibm.csm.server.log.Log;

public class SVCFeatureCodeService implements FeatureCodeService {

	private String boxName;
	
	/** Represents the last queried system's code level */ 
	private volatile CodeLevel cachedCurrentCodeLevel = null;
	/**
	 * Starting at 0 makes the first expiry check report the cache as expired.
	 */
	private volatile long lastCodeLevelCacheUpdate = 0;
	
	//the max time the boxes code level can be stored in cache before next call will query the hardware
	private static final long MAX_CACHE_AGE = 1200000; // millis = 20 min
	
	public SVCFeatureCodeService(String boxName){
		this.boxName = boxName;
	}
	
	/**
	 * Expired once the age reaches 1200000 ms, e.g. an update at 5000 ms counts as expired from
	 * 1205000 ms on.
	 */
	private boolean isCacheExpired(long lastCacheUpdate){
		long cacheAge = System.currentTimeMillis() - lastCacheUpdate;
		if(cacheAge >= MAX_CACHE_AGE)
			return true;
		return false;
	}
	
	@Override
	public boolean isFeatureCodeInstalled(FeatureCode featureCode) {
		return false;
	}

	/**
	 * Answers false when either level is null or the current level is UNKNOWN. Otherwise versions
	 * are compared first and isLessThan decides only on equal versions, e.g. current version 7
	 * against required 8 gives true.
	 */
	public boolean isCodeLevelLessThan(String codeLevelString) {
		CodeLevel validLevel = VRMF.parseString(codeLevelString);
		CodeLevel currentLevel = getCodeLevel();
		if(validLevel == null || currentLevel == null)
			return false;
		if(currentLevel.equals(VRMF.UNKNOWN))
			return false;
		//TODO verify this logic based on code levels being used
		//Keep in mind the version field for SVC and RVC
		if(currentLevel.getVersion() < validLevel.getVersion())
			return true;
		else if(currentLevel.getVersion() > validLevel.getVersion())
			return false;
		else if(currentLevel.isLessThan(validLevel))
			return true;
		else 
			return false;
	}
	
	protected CodeLevel getCodeLevel(){
		String METHOD = "getCodeLevel";
		// Fast path returns without logging or querying.
		if(cachedCurrentCodeLevel != null && cachedCurrentCodeLevel != VRMF.UNKNOWN && !isCacheExpired(lastCodeLevelCacheUpdate))
			return cachedCurrentCodeLevel;
		Log.entry(this, METHOD, boxName);
		CodeLevel currentCodeLevel = VRMF.UNKNOWN;
		try{
			Log.debug(this, METHOD, "Querying hardware for code level");
			currentCodeLevel = queryCodeLevelFromHardware();
		}
		catch(DataUnavailableException due){
			// Clearing the cache forces the next call to query again; the failure turns into
			// UNKNOWN instead of propagating.
			cachedCurrentCodeLevel = null;
			Log.exception(this, METHOD, due);
			return VRMF.UNKNOWN;
		}
		// Stores the result again and refreshes the timestamp after queryCodeLevel has already
		// done so.
		cachedCurrentCodeLevel = currentCodeLevel;
		lastCodeLevelCacheUpdate = System.currentTimeMillis();
		Log.exit(this, METHOD, "code level = " + currentCodeLevel);
		return currentCodeLevel;
	}
	
	protected ECMgrInterface getElementCatalog(){
		return CSM.getECMgr();
	}
	
	protected CodeLevel queryCodeLevelFromHardware() throws DataUnavailableException{
		return queryCodeLevel(false, false);
	}
	protected CodeLevel queryCodeLevel( boolean useCurrentCachedVersion, boolean noHWCheck ) throws DataUnavailableException {

		// Queries only when no usable level is cached, or when the cache is expired and the caller
		// did not ask to keep the cached level.
		if (!isCodeLevelCached() || (!useCurrentCachedVersion && needToUpdateCodeLevel())) {

			// With hardware checks off, the answer is the cache, or UNKNOWN when it is empty.
			if (noHWCheck) {
				// hardware query not allowed, answer with whatever is cached
				if (this.cachedCurrentCodeLevel == null) {
					return VRMF.UNKNOWN;
				}

				return this.cachedCurrentCodeLevel;
			}

			final SvcManager svcManager = getSVCManager();
			try {
				SVCDetailsResult result = svcManager.querySystemDetails( this.boxName );

				if( !result.isSuccessful() ) {
					throw new DataUnavailableException( "Failed query: " + result.toString() );
				}
				String codeLevel=result.getSvcDetails().getCodeLevel();
				int endIndex=codeLevel.indexOf("(");
				String vrmfString=codeLevel.substring(0, endIndex).trim();
				this.cachedCurrentCodeLevel = VRMF.parseString(vrmfString);
				this.lastCodeLevelCacheUpdate = System.currentTimeMillis();
				return this.cachedCurrentCodeLevel;
			}catch( DataUnavailableException due ) {
				throw due;
			}
			catch( Throwable t ) {
				Log.exception( this, "queryFeatureCodes()", t );
				throw new DataUnavailableException( "Error occurred querying box for feature codes", t );
			}
		}

		return this.cachedCurrentCodeLevel;
	}
	
	protected SvcManager getSVCManager(){
		return CSM.getSvcHwMgr();
	}
	
	/**
	 * Checked exception that signals a failed or unusable code-level query within this class.
	 */
	private static class DataUnavailableException extends Exception{
		
		private static final long serialVersionUID = 1L;
		
		public DataUnavailableException(String message, Throwable causedBy){
			super(message, causedBy);
		}
		
		public DataUnavailableException(String message){
			super(message);
		}
		
	}
	
	@Override
	public boolean isFeatureCodeInstalled(FeatureCode featureCode,
			boolean noHWCheck) {
		return false;
	}
	public String getCodeLevelString(){
		return getCodeLevel().getCodeLevelString();
	}
	/**
	 * Null and UNKNOWN both count as not cached.
	 */
	private boolean isCodeLevelCached(){
		if(this.cachedCurrentCodeLevel == null || this.cachedCurrentCodeLevel == VRMF.UNKNOWN)
			return false;
		return true;
	}
	private boolean needToUpdateCodeLevel(){
		if (!isCacheExpired(this.lastCodeLevelCacheUpdate))
			return false;
		return true;
	}

}
