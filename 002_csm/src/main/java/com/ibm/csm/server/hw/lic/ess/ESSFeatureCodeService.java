/*
 * Decides whether a feature is usable on one ESS box by combining two checks: the box code level
 * against the feature's supported ranges, and the feature bits the box reports. The code level and
 * the feature-code query result are each cached for 20 minutes, in volatile fields with their own
 * timestamps. The code level comes from the element catalog first and falls back to a hardware
 * query only when allowed; that query also refreshes the feature-code cache. The no-hardware-check
 * path answers from cached data only, and getFeatureCodeString uses that path alone.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.common.hw.results.ess.IReadFeatureCodesQueryResult;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.lic.CodeLevel;
import com.ibm.csm.server.hw.lic.CodeLevelFeatureCode;
import com.ibm.csm.server.hw.lic.FeatureCode;
import com.ibm.csm.server.hw.lic.FeatureCodeService;
import com.ibm.csm.server.hw.lic.FeatureCodeTools;
import com.ibm.csm.server.hw.lic.VRMF;
import com.ibm.csm.server.hw.lic.VRMFIntervalCheck;
import com.ibm.csm.server.log.Log;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class ESSFeatureCodeService implements FeatureCodeService {
	private String boxName;
	
	private volatile CodeLevel cachedCurrentCodeLevel = null;
	/**
	 * Starting at 0 means the first check sees the cache as expired, since the current time minus
	 * zero far exceeds MAX_CACHE_AGE.
	 */
	private volatile long lastCodeLevelCacheUpdate = 0;
	
	private volatile QueryFeatureCodeResult cachedFeatureCodes = null;
	private volatile long lastFeatureCodeCacheUpdate = 0;
	
	/**
	 * Both caches share this limit of 1,200,000 ms; a cache stamped at time t stays fresh until t
	 * + 1,199,999 ms, because isCacheExpired uses a strict less-than.
	 */
	private static final long MAX_CACHE_AGE = 60 * 20 * 1000; // 20 minutes
	
	private static final String FEATURE_CODES_UNKNOWN = "unknown";
	private static final String MM = "MM";
	private static final String GM = "GM";
	private static final String MGM = "MGM";
	private static final String GM_PAUSE_WITH_CONSISTENCY = "GM_Pause_with_Consistency";
	private static final String MULTI_GM = "Multi-GM";
	private static final String ESE_RC = "ESE_RC";
	private static final String FC_SEPARATOR = " | ";
	private static final String SGC = "Safeguarded_Copy";
	private static final String MULTI_TARGET = "Multi-Tgt";
	
	public ESSFeatureCodeService(String boxName) {
		this.boxName = boxName;
	}

	/**
	 * Queries the box only once the feature-code cache has expired. A failed query propagates
	 * DataUnavailableException and leaves the previous cache and its timestamp as they were.
	 */
	public void updateCachedFeatureCodes() throws DataUnavailableException {
	       if (needToUpdateFeatureCodes()) {
	           queryFeatureCodes(false , false);
	        }	 
	}
	
	@Override
	public boolean isFeatureCodeInstalled(FeatureCode featureCode) {
		return isFeatureCodeInstalled(featureCode, false, false);
	}
	
	@Override
	public boolean isFeatureCodeInstalled(FeatureCode featureCode, boolean noHWCheck) {
	    // Public callers always pass useCurrentCachedVersion as false, so a feature-code cache
	    // older than 20 minutes is refreshed unless noHWCheck is set.
	    return isFeatureCodeInstalled(featureCode, false, noHWCheck);
	}
	
	/**
	 * Both flags are true, so the hardware part reads only cached feature codes and the code-level
	 * lookup never falls back to a hardware query, though it may still read the element catalog.
	 */
	private boolean isFeatureCodeInstalledNoHWCheck(FeatureCode featureCode) {
	    return isFeatureCodeInstalled(featureCode, true, true);
	}
	
	
	/**
	 * Either check can enable the feature. The code-level range is tried first, and the box's
	 * reported feature bits are consulted only if it fails. A type that is neither a
	 * CodeLevelFeatureCode nor an ESSHardwareEnabledFeatureCode is reported as not installed.
	 */
	private boolean isFeatureCodeInstalled(FeatureCode featureCode, boolean useCurrentCachedVersion , boolean noHwCheck) {
		boolean enabled = false;
		
		// if we've got a CodeLevelFeatureCode, check whether our code level is within
		// its supported ranges
		if (featureCode instanceof CodeLevelFeatureCode) {
			boolean checkCodeLevel = true;
			// MultiTargetFeatureCode skips the code-level check unless its configuration flag is
			// set, which leaves only the hardware check.
			if (featureCode instanceof MultiTargetFeatureCode) {
				MultiTargetFeatureCode mt = (MultiTargetFeatureCode) featureCode;
				if (!mt.shouldCheckCodeLeve()) {
					checkCodeLevel = false;
				}
			}
			if (checkCodeLevel) {
				enabled |= isCodeLevelFeatureCodeInstalled((CodeLevelFeatureCode)featureCode, noHwCheck);
			}
		}
		
		// if the code level didn't already enable the feature, ask the box
		// whether that feature code has been activated and installed
		
		if ( !enabled && featureCode instanceof ESSHardwareEnabledFeatureCode) {
			enabled |= isHardwareEnabledFeatureCodeInstalled((ESSHardwareEnabledFeatureCode)featureCode, useCurrentCachedVersion, noHwCheck);
		}
		
		return enabled;
	}
	
	/**
	 * An UNKNOWN level is only logged; the interval check still decides the result for it.
	 */
	protected boolean isCodeLevelFeatureCodeInstalled(CodeLevelFeatureCode featureCode, boolean noHWCheck) {
		VRMFIntervalCheck intervalCheck = new VRMFIntervalCheck(featureCode.getSupportedCodeLevels());
		CodeLevel currentCodeLevel = getCodeLevel(noHWCheck);
        if (currentCodeLevel.equals(VRMF.UNKNOWN)) {
		    Log.warning(this, "isCodeLevelFeatureInstalled", "Current code level is UNKNOWN.");
        }
        return intervalCheck.isWithinRange(currentCodeLevel);
	}
	
    private boolean isCacheExpired(long lastCacheUpdate ) {
        // An age of exactly MAX_CACHE_AGE counts as expired. If the clock moves backwards, the
        // difference is negative and the cache looks fresh.
        if ((System.currentTimeMillis() - lastCacheUpdate) < MAX_CACHE_AGE) {
            return false;
        }
        return true;
    }

	
	protected CodeLevel getCodeLevel() {
	    return getCodeLevel(false);
	}
	
	protected CodeLevel getCodeLevel(boolean noHWCall) {
		final String METHOD = "getCodeLevel";
		// A cached level is served until it is 20 minutes old, whatever noHWCall is, so a level
		// obtained from hardware is also returned to no-hardware callers.
		if ((cachedCurrentCodeLevel != null) && !isCacheExpired(lastCodeLevelCacheUpdate )) {
			return cachedCurrentCodeLevel;
		}
		
		Log.entry(this, METHOD, boxName, noHWCall);
		CodeLevel currentCodeLevel = VRMF.UNKNOWN;
		try {
			// query the EC to determine ESS code level
			currentCodeLevel = queryCodeLevelFromElementCatalog();
			// The hardware is queried only when the caller allows it. With noHWCall set, an
			// UNKNOWN from the catalog is itself cached and returned to every caller for the next
			// 20 minutes.
			if (currentCodeLevel.equals(VRMF.UNKNOWN) && !noHWCall) {
				Log.debug(this, METHOD, "Code level from Element Catalog is unknown, querying hardware");
				currentCodeLevel = queryCodeLevelFromHardware();
			}
		} catch (DataUnavailableException due) {
			cachedCurrentCodeLevel = null;
			Log.exception(this, METHOD, due);
		    return VRMF.UNKNOWN;
		}
		
		cachedCurrentCodeLevel = currentCodeLevel;
		lastCodeLevelCacheUpdate = System.currentTimeMillis();
		Log.exit(this, METHOD, "code level = " + currentCodeLevel);
		return currentCodeLevel;
	}
	
	protected ECMgrInterface getElementCatalog() {
		return CSM.getECMgr();
	}
	
	/**
	 * The level is stored as the box element's type string and parsed with VRMF.parseString. A
	 * missing element, or any Throwable while reading or parsing, yields VRMF.UNKNOWN.
	 */
	protected CodeLevel queryCodeLevelFromElementCatalog() {
		CodeLevel codeLevel = VRMF.UNKNOWN;
		final String METHOD = "queryCodeLevelFromElementCatalog";
		
		// now try and read from our specified box to find out it's code level
		ESSElementHelper helper = new ESSElementHelper(getElementCatalog(), boxName);
		try {
			Element element = helper.getBoxElement();
			if (element == null) {
				return codeLevel;
			}
			String codeLevelInDatabase = element.getElementType();
			Log.trace(this, METHOD, "found this value from database: " + codeLevelInDatabase);
			codeLevel = VRMF.parseString(codeLevelInDatabase);
		} catch (Throwable t) {
			Log.exception(this, METHOD, t);
		}
		return codeLevel;
	}
	
	/**
	 * Goes through queryFeatureCodes, so a result under 20 minutes old is reused, and a fresh
	 * query refreshes that cache. The four microcode numbers become the VRMF in the order shown.
	 */
	protected CodeLevel queryCodeLevelFromHardware() throws DataUnavailableException {
		QueryFeatureCodeResult result = queryFeatureCodes(false, false);
		IReadFeatureCodesQueryResult queryResult = result.getReadFeatureCodesQueryResult(); 
		return new VRMF(queryResult.getMicrocodeVersionNumber(),
							queryResult.getMicrocodeReleaseNumber(),
							queryResult.getMicrocodeMaintenanceReleaseNumber(),
							queryResult.getMicrocodeFixNumber());
	}
	
	/**
	 * A cached result is returned if the caller accepts any cached copy or the copy is under 20
	 * minutes old. Otherwise noHWCheck returns the stale cache. Only when neither applies is the
	 * box queried.
	 */
	protected QueryFeatureCodeResult queryFeatureCodes(boolean useCurrentCachedVersion, boolean noHWCheck) throws DataUnavailableException {
		
		if ( areFeatureCodesCached() && (useCurrentCachedVersion || !needToUpdateFeatureCodes())) {
			return cachedFeatureCodes;
		}
		
		// If noHWCheck is set we use only current information
		    if (noHWCheck) {
		    	// With nothing cached, a result carrying message id IWNH1210E is returned instead
		    	// of an exception. It is not stored, so later calls still find no cached feature
		    	// codes.
		    	if(cachedFeatureCodes==null){
		    		return new QueryFeatureCodeResult("IWNH1210E",new String[]{"essName"});
		    	}
		    	return cachedFeatureCodes;
		    }
		 
		
		ESSManager essManager = getESSManager();
		try {
		    QueryFeatureCodeResult result = essManager.queryFeatureCodes(boxName);
		    // An unsuccessful result is never cached; it becomes a DataUnavailableException
		    // carrying the result text.
		    if (!result.isSuccessful()) {
	            throw new DataUnavailableException("Failed query: " + result.toString());
	        }
	        cachedFeatureCodes = result;
	        lastFeatureCodeCacheUpdate = System.currentTimeMillis();
		    return result;
		} catch (DataUnavailableException due) {
		     throw due;
		} catch (Throwable t) {
			 Log.exception(this, "queryFeatureCodes()", t);
			 throw new DataUnavailableException("Error occurred querying box for feature codes", t);
		}
	}
	
	protected ESSManager getESSManager() {
		return CSM.getEssHwMgr();
	}

	public boolean isHardwareEnabledFeatureCodeInstalled(ESSHardwareEnabledFeatureCode code, boolean useCurrentCachedVersion) {
		return isHardwareEnabledFeatureCodeInstalled(code, useCurrentCachedVersion, false);
	}
	
	/**
	 * A user setting from FeatureCodeTools.isUserEnabled returns true before any query. Otherwise
	 * a new ReadFeatureCodesQueryResult is built from the return code and response data, and the
	 * feature code judges that. A missing read part or a failed query gives false, so an
	 * unreachable box reads as lacking the feature.
	 */
	public boolean isHardwareEnabledFeatureCodeInstalled(ESSHardwareEnabledFeatureCode code, boolean useCurrentCachedVersion , boolean noHWCheck) {
		final String METHOD = "isHardwareEnabledFeatureCodeInstalled";
		boolean retVal = false;

		if (FeatureCodeTools.isUserEnabled(code)) {
			Log.exit(this, METHOD, "feature code has been enabled by user setting");
			return true;
		}
		
		try{
			QueryFeatureCodeResult queryFeatureCodesResult = queryFeatureCodes(useCurrentCachedVersion, noHWCheck);
	
			if(queryFeatureCodesResult.getReadFeatureCodesQueryResult()!=null){
				ReadFeatureCodesQueryResult result = new ReadFeatureCodesQueryResult(queryFeatureCodesResult.getReadFeatureCodesQueryResult().getReturnCode(), queryFeatureCodesResult.getReadFeatureCodesQueryResult().getResponseData());
			
				retVal = code.isFeatureEnabledOnHardware(result);
			}
		}catch(DataUnavailableException due){
			Log.exception(this, "isHardwareEnabledFeatureCodeInstalled", due);
			retVal = false;
		}
		
		return retVal;
	}	
	
	
    /**
     * isHardwareEnabledFeatureCodeInstalled turns this into false and getCodeLevel turns it into
     * VRMF.UNKNOWN, while updateCachedFeatureCodes lets it escape.
     */
    private static class DataUnavailableException extends Exception {
        private static final long serialVersionUID = 1L;

        public DataUnavailableException(String message, Throwable causedBy) {
             super(message, causedBy);
        }
        
        public DataUnavailableException(String message) {
            super(message);
        }
    }
    
    /**
     * Passes true, so the string reflects the cached or catalog level and never triggers a
     * hardware query.
     */
    public String getCodeLevelString() {
    	return getCodeLevel(true).getCodeLevelString();
    }
    
   /**
    * Each code found adds its tag, so the result starts and ends with the separator, e.g. " | MM |
    * GM | ". It is " | unknown | " when nothing is cached, and just " | " when the cache holds no
    * enabled features.
    */
   public String getFeatureCodeString() {
       StringBuilder strB = new StringBuilder();
       strB.append(FC_SEPARATOR);
       if (areFeatureCodesCached()) {
           if ( isFeatureCodeInstalledNoHWCheck(new MetroMirrorFeatureCode())) {
               strB.append(MM).append(FC_SEPARATOR);
           }
           if ( isFeatureCodeInstalledNoHWCheck(new GlobalMirrorFeatureCode())) {
               strB.append(GM).append(FC_SEPARATOR);
           }
           if ( isFeatureCodeInstalledNoHWCheck(new MGMFeatureCode())) {
               strB.append(MGM).append(FC_SEPARATOR);
           }    
           if ( isFeatureCodeInstalledNoHWCheck(new MultipleGlobalMirrorFeatureCode())) {
               strB.append(MULTI_GM).append(FC_SEPARATOR);
           }
           if ( isFeatureCodeInstalledNoHWCheck(new ESERemoteCopyFeatureCode())) {
               strB.append(ESE_RC).append(FC_SEPARATOR);
           }
           if ( isFeatureCodeInstalledNoHWCheck(new GMPauseWithConsistencyFeatureCode())) {
               strB.append(GM_PAUSE_WITH_CONSISTENCY).append(FC_SEPARATOR);
           }
           if ( isFeatureCodeInstalledNoHWCheck(new MultiTargetFeatureCode())) {
               strB.append(MULTI_TARGET).append(FC_SEPARATOR);
           }
           if ( isFeatureCodeInstalledNoHWCheck(new SafeguardedCopyFeatureCode())) {
               strB.append(SGC).append(FC_SEPARATOR);
           }         

       } else {
           strB.append(FEATURE_CODES_UNKNOWN).append(FC_SEPARATOR);
       }
       
       return strB.toString();
    }
    
    
    /**
     * True once the timestamp is 20 minutes or more old, which includes the time before the first
     * successful query, while the timestamp is still 0.
     */
    private boolean needToUpdateFeatureCodes() {
        if (!isCacheExpired(lastFeatureCodeCacheUpdate)) {
            return false;
        }
        return true;
    }
    
    private boolean areFeatureCodesCached() {
        if (cachedFeatureCodes != null) {
            return true;
        }
        return false;
    }
}
