package com.ibm.csm.server.session;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.DriverHelper;
import com.ibm.csm.server.session.driver.ESSBackupHelper;
import com.ibm.csm.server.session.driver.ESSGMHelper;
import com.ibm.csm.server.session.driver.ESSGMTurboHelper;
import com.ibm.csm.server.session.driver.ESSHelper;
import com.ibm.csm.server.session.driver.SVCHelper;
import com.ibm.csm.server.session.driver.XIVMMHelper;
import com.ibm.csm.server.session.driver.XIVSnapHelper;
import com.ibm.csm.server.session.selection.BaseChooserRules;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helper methods used during session processing.
 *
 */
public class ProcessorHelper {

    // Constants for creating chooser name
    public static final String ID_SEPARATOR = ":";
    public static final String VOLIDENT_PACKAGE = "com.ibm.storage.hw.common.";
    public static final String VOLIDENT_CLASS = "VolumeIdentification";
    public static final String ESS = "ESS";
    public static final String CHOOSER_PACKAGE = "com.ibm.csm.server.session.selection.";
    public static final String CHOOSER = "ChooserRules";
    
    // Constants for creating helper class
    private static final String HELPER_PACKAGE = "com.ibm.csm.server.session.driver.";
    private static final String HELPER_CLASS = "Helper";
    
    //cache of element information. Cache gets rebuilt every time element information
    //is queried from EC upon copyset creation, see getElementInfoForCreateCopyset()
    private static ElementCache elementCache=new ElementCache(new Element[]{});

    public static String translateVolID(String oldID) {
        // Translate an ESS-family volume key into its element ID; other IDs are returned unchanged
        String newID = oldID;
        // oldID must contain a colon, and the text before the first one is the device type, so
        // "ESS:..." gives "ESS". Without a colon, substring throws before the try.
        int	firstColonIndex = oldID.indexOf(ID_SEPARATOR);
        String deviceType = oldID.substring(0, firstColonIndex);
        if (deviceType.equals(ESS)
            || deviceType.equals("DS6000")
            || deviceType.equals("DS6000")) {
            try {
                // On failure the input comes back unchanged, because newID still holds oldID.
                newID = ESSVolumeIdentification.buildElementIDFromKey (oldID);
                RMLog.log.trace ("ProcessorHelper", "translateVolID", "id is = "+ newID);
            } catch (Exception nfe) { return newID; }
        } else if (SVCUtils.isSVCDeviceType(deviceType)) {
            // TODO: Insert translation for SVC volume!
        }
        // Device types outside the ESS branch, SVC included, come back unchanged.
        return newID;
    }
    
    public static String translateVolIDToKey(String oldID) {
        // Translate an ESS-family element ID into its volume key; other IDs are returned unchanged
        String newID = oldID;
        // The same colon rule applies as in translateVolID.
        int	firstColonIndex = oldID.indexOf(ID_SEPARATOR);
        String deviceType = oldID.substring(0, firstColonIndex);
        if (deviceType.equals(ESS) 
            || deviceType.equals("DS6000")
            || deviceType.equals("DS6000")) {
            try {
                newID = ESSVolumeIdentification.buildElementKeyFromID(oldID);
                RMLog.log.trace ("ProcessorHelper", "translateVolIDToKey", "id is = "+ newID);
            } catch (Exception nfe) { return oldID; }
        } else if (SVCUtils.isSVCDeviceType(deviceType)) {
            // TODO: Insert translation for SVC volume!
        }
        return newID;
    }
    
    public static String[] getElementKeys(String[] elementIDs) throws Exception {
        ArrayList<String> elementKeyVector = new ArrayList<String>();
        for (int i=0; i<elementIDs.length; i++) {
            // The output keeps the input's order and length. An ID that cannot be translated
            // passes through as is.
            elementKeyVector.add(translateVolIDToKey(elementIDs[i]));
        }
        return elementKeyVector.toArray(new String[0]);
    }
    
    public static boolean mergeResults(CmdResult[] results, Collection<CmdResult> allResults) {
        boolean isError = false;
        if (results != null) {
            for (CmdResult currResult : results) {
                try {
                    // Results that are null or have no message key are neither added nor counted.
                    if (currResult!=null && currResult.getMsgKey()!=null) {
                        allResults.add(currResult);
                        // Any result type above 0 flags the whole batch, but the remaining results
                        // are still merged.
                        if (currResult.getResultType()>CmdResult.INFO) isError=true;
                    }
                } catch (Exception e) {
                    // An exception from one result is logged, and the loop moves on to the next.
                    RMLog.log.exception("ProcessorHelper", "mergeResults: exception", e);
                }
            }
        }
        return isError;
    }
    
    public static MergeResultCount mergeResultsWithCounts(CmdResult[] results, Collection<CmdResult> allResults) {
        int numError =0;
        int numSuccessful = 0;
        int numWarning = 0;
        if (results != null) {
            for (CmdResult currResult : results) {
                try {
                    if (currResult!=null && currResult.getMsgKey()!=null) {
                        allResults.add(currResult);
                        // Checked in the order error, success, warning, so each result is counted
                        // at most once. A result matching none is still added but not counted, so
                        // the counts can total fewer than the results added.
                        if (currResult.isError()) {
                            numError++;
                        } else if (currResult.isSuccessful()) {
                            numSuccessful++;
                        } else if (currResult.isWarning()) {
                            numWarning++;
                        }
                    }
                } catch (Exception e) {
                    RMLog.log.exception("ProcessorHelper", "mergeResults: exception", e);
                }
            }
        }
        return new MergeResultCount(numSuccessful, numError, numWarning);
    }
    
    public static class MergeResultCount{
        private int numSuccessFull=0;
        private int numError=0;
        private int numWarning=0;
        
        MergeResultCount(int numSuccessful, int numError, int numWarning){
            this.numSuccessFull=numSuccessful;
            this.numError=numError;
            this.numWarning=numWarning;
        }
        
        public int getNumSuccessFull() {
            return numSuccessFull;
        }
        public int getNumError() {
            return numError;
        }
        public int getNumWarning() {
            return numWarning;
        }
    }
    
    /**
     * Calls EC and gets Element information for all the elements involved in the copyset 
     * that has just been created. If all elements are found, they are set on the copyset.
     * If any errors occur, they are added to allResults and true is returned.
     * 
     * @param copyset - the copyset whose elements are looked up
     * @param sessionName - the session the copyset belongs to
     * @param allResults - the CmdResult list to use for error reporting
     * @param cmdDate - the date of this command's creation
     * @return true is any problem was encountered, else false
     * @throws RMException on error getting EC information
     */
    public static boolean getElementInfoForCreateCopyset(CopySet copyset, String sessionName, ArrayList<CmdResult> allResults, Date cmdDate) throws RMException {
        RMLog.log.entry("ProcessorHelper","getElementInfoForCreateCopyset", copyset.getCopySetID()+":"+sessionName );

        boolean isError = false;
        List<Element> elements = copyset.getElements();
        
        // Attempt to retrieve the from cache first
        Element[] cachedElements = elementCache.getElements(elements.toArray(new Element[elements.size()]));
        // A full cache hit skips EC entirely and always reports no error.
        if(cachedElements!=null){
            RMLog.log.trace("ProcessorHelper", "getElementInfoForCreateCopyset", "Found all elements in the cache");
            copyset.setElements(Arrays.asList(cachedElements));
            
            RMLog.log.exit("ProcessorHelper","getElementInfoForCreateCopyset", "isError: "+isError);
            return isError;
        }
        
        /* positions of the elements still to be found, keyed by element ID */
        Hashtable<String, ElementPosition> elementsNeeded = new Hashtable<String, ElementPosition>();
        
        ArrayList<Element> allElements = new ArrayList<Element>();
        try{
        
            ECMgrInterface elementProvider = CSM.getECMgr();
            for (int i=0; i<elements.size(); i++){
                Element currElement =elements.get(i);
                // A null entry is not queried, and its slot stays null in the list set on the
                // copyset. A null entry also always misses the cache.
                if(currElement==null){
                    RMLog.log.trace("ProcessorHelper", "getElementInfoForCreateCopyset", "element at index "+i +" was null, cannot query on that, moving on.");
                    continue;
                }
                
                // Keyed by element ID, so a duplicate ID keeps only its last position. The earlier
                // slot is never filled and stays null even when no error is reported.
                elementsNeeded.put(currElement.getElementID(), new ElementPosition(currElement, i));
                
                RMLog.log.trace("ProcessorHelper", "getElementInfoForCreateCopyset", "element "+currElement.getElementID()+" is at position "+i);

                Hashtable<String, String[]> attributes = new Hashtable<String, String[]>();
                // The literal "PARENT" means the element is queried by its own ID. Any other value
                // is queried by parent ID, and that query may return extra elements. getParentID()
                // must not be null.
                if (currElement.getParentID().equals ("PARENT") ) {
                    attributes.put("elementID", new String[]{currElement.getElementID()});
                } else {
                    attributes.put("parentID", new String[]{currElement.getParentID()});
                }

                ElementCatalogResult ecResult = elementProvider.getElement(attributes);
                RMLog.log.trace("ProcessorHelper", "getElementInfoForCreateCopyset", "called ec for element");

                if (ecResult == null){
                    throw new Exception ("should not have gotten a null result");
                }

                // An error result is only traced. Its entities are still read below, and any
                // element still missing is reported later as IWNR1193E.
                if (ecResult.getResultType() > CmdResult.INFO) {
                    // safety net.  hopefully we never get here
                    RMLog.log.trace("ProcessorHelper", "getElementInfoForCreateCopyset", "ec call returned an error "+ecResult);
                }

                // use the element results, also in the error case
                Object[] elementObjects = (Object[])ecResult.getEntities();
                if (elementObjects != null && elementObjects.length != 0) {
                    // Only an array whose runtime type is Element[] is used. An Object[] that
                    // holds elements is skipped without notice.
                    if (elementObjects instanceof Element[]) {
                        Element elemArray[] = (Element[])elementObjects;
                        for (Element elem : elemArray) {
                            allElements.add(elem);
                        }
                    }
                }

            }
        } catch (Exception e){
            // Any failure in the loop, including a null EC result, becomes RMException IWNR1052E
            // for the session. Nothing is added to allResults and the cache is left unchanged.
            RMLog.log.exception("ProcessorHelper", "getElementInfoForCreateCopyset: unknown calling EC",e);
            throw new RMException("IWNR1052E",new String[]{sessionName});
        }
        RMLog.log.trace("ProcessorHelper", "getElementInfoForCreateCopyset", "ec call returned successfully");
        
        ArrayList<Element> elementsFound = new ArrayList<Element>();
        // Pre-fill with nulls so set(position) works for every index from 0 to elements.size()-1.
        for(int x=0; x<elements.size(); x++){
            elementsFound.add(null);
        }
                
        Element[] elementArray = allElements.toArray(new Element[allElements.size()]);
        // The cache is replaced with everything EC returned, including elements that were not
        // asked for, even when some requested IDs were missing. Its ten-second window starts now.
        elementCache = new ElementCache(elementArray);
        
        for(Element element: elementArray){
            // Elements EC returned but not requested are ignored here and kept only in the cache.
            ElementPosition elementPosition = elementsNeeded.get(element.getElementID());
            if (elementPosition != null) {
                RMLog.log.trace("ProcessorHelper", "getElementInfoForCreateCopyset", "elementID="+element.getElementID()+ ", "+"elementKey="+element.getInternalName());
                RMLog.log.trace("ProcessorHelper", "getElementInfoForCreateCopyset", "placing element at position "+elementPosition.position);
                elementsFound.set(elementPosition.position, element);
                // remove element from hash table to indicate that it was found
                elementsNeeded.remove(element.getElementID());
            }
        }
        
        // One IWNR1193E is added per missing distinct ID, in Hashtable order, which is
        // unspecified. On this path the copyset's elements are left unchanged.
        if (elementsNeeded.size() > 0) {
            /* the elements found did not match the specified elements.  the elements
             * we were looking for are those remaining in the list.  so, create a CmdResult 
             * that tells this error from the list of elements that were not found. */
            isError=true;
            Collection<ElementPosition> notFoundElements = elementsNeeded.values();
            Iterator<ElementPosition> notFoundElementsIt = notFoundElements.iterator();
            while (notFoundElementsIt.hasNext()) {
                ElementPosition currElementPos = notFoundElementsIt.next();
                CmdResult result = new CmdResult("IWNR1193E",new String[]{copyset.getCopySetID(), sessionName, currElementPos.element.getElementID()}, cmdDate);
                allResults.add(result);
           }
        } else {
            /* only fill in Elements if all elements were found.  though it is
             * possible to go on with only some of the elements found, the error message is much
             * confusing */
            
            // fill in the element list
            copyset.setElements(elementsFound);
        }
        RMLog.log.exit("ProcessorHelper","getElementInfoForCreateCopyset", "isError: "+isError);
        return isError;
    }
    
    /**
     * Dynamically created chooser used to determine the element for cloning 
     */
    public static BaseChooserRules retrieveChooserRules(String specificType, String copyType, String sessionName, String seqName) {
        RMLog.log.entry("BaseChooserRules", "retrieveChooserRules", specificType+"|"+copyType+"|"+sessionName+"|"+seqName);
        BaseChooserRules chooser = null;
        try {
				Object sObject = null;

					Class[] sParmTypes = new Class[2];
					// start by creating the chooser rules class based on the device type 
					String chooserName = null;
					String cType = null;
					
					// GC, HSIB and SVC GM are mapped onto MM, so their class name uses MM.
					if (copyType.equals("GC") || copyType.equals("HSIB") || (SVCUtils.isSVCDeviceType(specificType) && copyType.equals("GM"))) {
						cType = "MM";  // Always use MM hardware rules for GC, HSIB, or SVC GM 
					} else {
						cType = copyType; 
					}
				    
					// Example: specificType "ess" with copyType "GC" gives ESSMMChooserRules in
					// CHOOSER_PACKAGE, and with "GM" it gives ESSGMChooserRules. Only specificType
					// is upper-cased, so copyType must already match the class name's case.
					chooserName = specificType.toUpperCase() + cType + CHOOSER;
				
					String sClassName = CHOOSER_PACKAGE + chooserName;
					RMLog.log.trace("BaseChooserRules", "retrieveChooserRules", "className = " + sClassName);
		
					sParmTypes[0] = String.class; // session name
					sParmTypes[1] = String.class;

					// The chooser class needs a public constructor taking (String, String): the
					// session name, then the sequence name.
					Constructor constructor = Class.forName(sClassName).getConstructor( sParmTypes);

					Object [] sObjs = new Object[2];
					sObjs[0] = sessionName;
					sObjs[1] = seqName;
					sObject = constructor.newInstance( sObjs);
													
					chooser = (BaseChooserRules) sObject; // explicit cast
	            
				}catch (Exception e){
						RMLog.log.entry("BaseChooseRules", "retrieveChooseRules", "Choose rules for this copy type are not defined");
				}
        
        // Null when the class is missing, lacks that constructor, fails to construct or is not a
        // BaseChooserRules. Callers must handle null.
        return chooser;
    }

    /**
     * Method to determine driver to use for given hardware type and copy type
	 * 
     * @param hwType - hardware type of storage server
     * @param baseCopyType - the basic copy type to perform 
     * 
     * @return name of the driver we should use
	 */
    public static String determineDriverName(String hwType, String baseCopyType, VolumeIdentification src, VolumeIdentification tgt, String sessionName, String seqName) {
        final String METHOD = "determineDriverName";
        RMLog.log.entry("ProcessorHelper", METHOD, hwType + " " + baseCopyType);
        String driverName = null;
        DriverHelper helper = getDriverHelper(hwType, baseCopyType); 
        RMLog.log.debug("ProcessorHelper", METHOD, "Helper class is: " + (helper!=null ? helper.getClass() : null));
        // When no helper exists for the hardware type, the driver name is null.
        if (helper != null) {
            driverName = helper.computeDriverName(src, tgt, sessionName, seqName);
        }
        RMLog.log.exit("ProcessorHelper", METHOD, driverName);
        return driverName;
	}
    
    private static DriverHelper getDriverHelper(String hwType, String baseCopyType) {
        DriverHelper helper = null;
        // hwType is compared ignoring case, but ESS copy types must match exactly. "Monitor"
        // shares the GM helper, and any other ESS type, including null, gets ESSHelper.
        if (hwType.equalsIgnoreCase(ESSECConstants.deviceTypeConstant())) {
            if ("GM".equals(baseCopyType) || "Monitor".equals(baseCopyType)) {
                helper = new ESSGMHelper();
            } else if ("GMTurbo".equals(baseCopyType)) {
                helper = new ESSGMTurboHelper();
            } else if ("Backup".equals(baseCopyType)) {
                helper = new ESSBackupHelper();
            } else {
                helper = new ESSHelper();
            }
        } else if (SVCECConstants.deviceSpecificTypeConstant().equalsIgnoreCase(hwType)) {
            helper = new SVCHelper();
        } else if (XIVECConstants.deviceTypeConstant().equalsIgnoreCase(hwType)) {
            // The XIV copy type ignores case, and anything other than "Snap", including null, gets
            // the MM helper. An unrecognized hwType yields null.
            if ("Snap".equalsIgnoreCase(baseCopyType)) {
                helper = new XIVSnapHelper();
            }
            else {
                helper = new XIVMMHelper();
            }
        }
        return helper;
    }
    
    /**
     * This is one shared locker. The deprecated wrappers below delegate to it, so they and
     * getSessionLocker() callers see the same locks.
     */
    private static SessionLocker sessionLocker = new SessionLocker();

    public static SessionLocker getSessionLocker() {
        return sessionLocker;
    }

     /**
     * This method checks the lock on a session
     * @param sessionName the session to check
     * @return true if session is locked. false otherwise.
     * @deprecated use {@link #getSessionLocker()}
     */
    @Deprecated public static boolean checkLock(String sessionName) {
        return sessionLocker.checkLock(sessionName);
    }
    
    /**
     * Locks a session by name through the session locker.
     * @param sessionName the session to lock
     * @deprecated use {@link #getSessionLocker()}
     */
    @Deprecated public static boolean getLock(String sessionName) throws SessionNoLongerExistsException {
        return sessionLocker.getLock(sessionName);
    }
    
    /**
     * Remove a lock placed over this sessionName.
     * @param sessionName the name of the session to release
     * @deprecated use {@link #getSessionLocker()}
     */
    @Deprecated public static void releaseLock(String sessionName) {
        sessionLocker.releaseLock(sessionName);
    }
    
    /**
     * Add CmdResult objects to results, one for each copyset in the specified
     * driver  
     * @param allResults - list of CmdResult objects to which this method adds the results
     * @param driver - the Driver object to query for pairs
     * @param sessionName - the session to which this Driver object belongs
     * @param cmdActionName - the name of the action the user is trying to do (e.g. session term)
     */
    public static void buildResultsForCopysetsInDriver(String sessionName, String cmdActionName, DriverLocal driver, ArrayList<CmdResult> allResults, Date cmdDate) {
        // Pairs are found by driver name, session and the driver's sequence. One IWNR1033E is
        // added per pair, so a copyset appears once for each of its pairs in this driver.
        Collection<PairLocal> allpairs = SessionDBCmdHandler.findPairsByDriver (driver.getDriverName(), sessionName, driver.getSequenceName());
        for (Iterator<PairLocal> pairs = allpairs.iterator(); pairs.hasNext(); ) {
            PairLocal currPair = pairs.next();
            String copysetName = currPair.getCopysetID();
            // The inserts are in the order action name, copyset ID, session name.
            String[] inserts = new String[]{cmdActionName, copysetName, sessionName};
            CmdResult newResult = new CmdResult("IWNR1033E", inserts, cmdDate);
            allResults.add(newResult);
        }
    }
    
    /**
     * Used when stopping a session but want to take into account the policy
     * rules.  
     * @return list of Sequence objects in numerical order based on rules in CopyRules.
     */
    public static ArrayList<Sequence> orderSequences(StateMgr sm) {
        CopyRules rules = sm.getCopyRules();
        String productionRole = sm.getProductionRole();
        String activeHost = sm.getActiveHostLocation();
        ArrayList<Sequence> seqList = null;
        // The order comes from the production role first, then the active host location, then each
        // sequence's own order. A null list from getOrderedSequences falls through to the next
        // choice.
        if (productionRole != null) {
            seqList = rules.getOrderedSequences(productionRole);
            if (seqList != null) {
                return seqList;
            }
        }
        if (activeHost != null ) {
            seqList = rules.getOrderedSequences(activeHost);
            if (seqList != null) {
                return seqList;
            }
        }
        // if here, then user did not specify production role or active host location (or role was jacked up)
        Hashtable<String, Sequence> sequences = rules.getSequences();
        ArrayList<Sequence> orderedSequences = new ArrayList<Sequence>(sequences.size());
        for (int i=0;i<sequences.size(); i++) {
            orderedSequences.add(null);
        }
        for (Iterator<Sequence> it = sequences.values().iterator(); it.hasNext(); ) {
            Sequence sequence = it.next();
            // Fallback rule: each sequence order must be a distinct index from 0 to size-1. For
            // example, orders 2, 0 and 1 put the three sequences at those indexes. An order at or
            // past size throws, and a repeated order overwrites and leaves a null slot.
            orderedSequences.set(sequence.getSequenceOrder(), sequence);
        }
        return orderedSequences;
    }
    
    /**
     * Find the sequences in the Hashtable that have AssimilateFirst set to true 
     * and return them as a list.  The sequences will be in arbitrary order
     * @return a new list of sequences where assimilateFirst is true, empty if none were found. 
     */
    public static ArrayList<Sequence> assimilateSequences(Hashtable<String, Sequence> sequences) {
        ArrayList<Sequence> assimilateSequences = new ArrayList<Sequence>(sequences.size());
        Enumeration<Sequence> seqEnum = sequences.elements();
        while (seqEnum.hasMoreElements()) {
            Sequence sequence = seqEnum.nextElement();
            // A Hashtable's enumeration order is unspecified, so the order of the returned list is
            // too.
            if (sequence.isAssimilateFirst()) {
                assimilateSequences.add(sequence);
            }
        }
        return assimilateSequences;
    }

    /**
     * Used to run a threadAction properly
     */
    public static void runThreadAction(String sessionName, ThreadAction ta) {
        try {
            String actionclassname = ta.getActionClass();
            
            RMLog.log.keyEvent("ProcessorHelper", "runThreadAction", "running thread action => actionclassName = " + actionclassname, sessionName);
            
            Class[] sParmTypes = new Class[2];
            sParmTypes[0] = String.class; // session name
            sParmTypes[1] = String.class;
            Constructor constructor = Class.forName(actionclassname).getConstructor(sParmTypes);
            Object [] sObjs = new Object[2];
            sObjs[0] = sessionName;
            sObjs[1] = ta.getSequenceName();
            // The new instance is discarded, so the action must do all its work inside its
            // (String, String) constructor, which takes the session name and then the sequence
            // name.
            constructor.newInstance(sObjs);
        
        } catch (Exception e) {
            // Failures, including exceptions thrown by the action's constructor, are logged and
            // not rethrown, so the caller cannot tell whether the action ran.
            RMLog.log.exception("ProcessorHelper", "runThreadAction", e);
        } 
    }

    private static class ElementCache {
        /**
         * Set to 10000 ms, which is ten seconds.
         */
        private long maxAge = 10000L;
        private Date lastUsed = new Date();
        private Map<String, Element> elementCache= new HashMap<String, Element>();

        public ElementCache(Element[] elementList){
            for(Element element: elementList){
                // A repeated element ID keeps the last element given.
                elementCache.put(element.getElementID(), element);
            }
        }

        /*
         * returns null if there is a cache miss, otherwise an array of Element
         * where the element order corresponds to the input array
         */
        public synchronized Element[] getElements(Element[] queryElements){
            // Age counts from construction or the last full hit. A miss never refreshes it, so
            // hits within 10000 ms of each other keep the cache alive indefinitely.
            if( ((new Date()).getTime()-lastUsed.getTime())>maxAge){
                RMLog.log.trace("ElementCache", "getElements()", "element cache reached max age");
                return null;
            }

            Element[] elements = new Element[queryElements.length];
            for(int i=0; i<queryElements.length; i++){
                if(queryElements[i]==null){
                    return null;
                }
                // The lookup is by element ID only, and the cached element is returned in place of
                // the queried one.
                elements[i]=elementCache.get(queryElements[i].getElementID());
                if(elements[i]==null){
                    return null;
                }
            }

            // Only a complete hit refreshes the timestamp.
            lastUsed = new Date();
            return elements;
        }
    }
}
