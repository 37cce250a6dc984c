/*
 * Turns each requested CopySet into persisted records. It fills in the copyset's element details
 * from storage and inserts one copyset row plus one point row per element into the database. For
 * each sequence of the session it then finds or creates a driver and records a pair in the
 * context's repository transaction. Pairs that have a driver are collected in driversAndPairs, one
 * DriverPairMap per sequence name, which getDriversAndPairs exposes for the pair-creation step.
 * Each failure becomes a CmdResult in that copyset's AddResults, registered in the shared
 * CreateCopysetContext, and the context's transactions are rolled back before the copyset is
 * abandoned; the other copysets still go ahead.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.DriverException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 
 * Responsible helping with persisting information from create copysets
 * 
 */
public class CopysetPersistence {

    /**
     * Consistency level written into every copyset row created here.
     */
    private static final String SESSION_LEVEL_CONSISTENCY = "SESSION";
    private final CreateCopysetContext context;
    private final CopysetCreation.StepProgress progress;

    /**
     * Keyed by sequence name and filled across every createCopysets call on this instance; nothing
     * here clears it. Each DriverPairMap groups that sequence's pairs by driver.
     */
    private HashMap<String,DriverPairMap> driversAndPairs = new HashMap<String,DriverPairMap>();
    /**
     * Together with VOLCLASSPACKAGE, builds the reflective class name in
     * getVolumeIdentificationFromElement.
     */
    private static final String VOLCLASS = "VolumeIdentification";
    private static final String VOLCLASSPACKAGE = "com.ibm.csm.common.hw.base.";

    public CopysetPersistence(CreateCopysetContext context, CopysetCreation.StepProgress progress) {
        this.context = context;
        this.progress = progress;
    }
    
    public HashMap<String, DriverPairMap> getDriversAndPairs() {
        return this.driversAndPairs;
    }

    /**
     * 
     * @param copySets
     *            the CopySet objects specifying characteristics of the copysets to be created
     */
    public void createCopysets(List<CopySet> copySets) {
        String METHOD_NAME = "createCopysets";
        Log.entry(this, METHOD_NAME);
        // the cached form of the session's storage model
        StateMgr sm = context.getStateManager();
        // iterate over the CopySets
        for (CopySet copySet : copySets) {
            // Every failure for this copyset goes into this one list, through the AddResults
            // wrapping it.
            ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
            // object to associate with current copyset; tracks success or failure of copyset creation
            AddResults theCreateResult = new AddResults(allResults, false);
            // Registered before any work, so updateElementDetails and the pair-creation step can
            // find this copyset's results through the context.
            context.setAddResults(copySet, theCreateResult);
            List<Element> elements = null;
            try {
                // retrieve information about array(s) and volumes that host a specified CopySet
                Log.trace(this, METHOD_NAME, "getElementInfoForCreateCopyset");
                // A true return means the element lookup produced failures. Those results already
                // sit in allResults, because updateElementDetails writes into the same list.
                boolean isError = updateElementDetails(copySet); // get elements from storage
                elements = copySet.getElements();
                Log.trace(this, METHOD_NAME, "getElements() - " + isError);
                if (isError) {
                    theCreateResult.setError(true);
                    // Progress is counted here because this continue is outside the try whose
                    // finally counts it. The RMException path does the same, so each copyset is
                    // counted once.
                    progress.incrementCompletion();
                    continue; // skip copy set
                }
            } catch (RMException rme) {
                Log.exception(this, METHOD_NAME, rme);
                allResults.add(new CmdResult(rme.getMessageID(), rme.getInserts(), context.getCmdDate()));
                theCreateResult.setError(true);
                progress.incrementCompletion();
                continue; // skip this copy set
            }
            // create copyset local
            CopysetLocal copyLocal = null;
            // The outer try catches any Throwable, rolling back and marking the copyset failed.
            // Its finally counts progress once, even after the continue and break paths inside.
            try {
                try {
                    copyLocal = createCopysetLocalAndPutInDB(copySet);
                } catch (CopysetCreation.CreateCopysetLocalException ccle) {
                    allResults.add(ccle.getCmdResult());
                    try {
                        // A failed rollback is only logged, and the copyset is still marked
                        // failed.
                        context.rollbackTransactions();
                    } catch (CSMDBException csmdbe) {
                        Log.exception(this, "createCopysets(cpsetlocal)", csmdbe);
                    }
                    theCreateResult.setError(true);
                    continue; // skip this copy set
                }
                if (theCreateResult.isError()) continue; // skip this copy set
                // create point locals
                // int index of current element on copy set
                for (int k = 0; k < elements.size(); ++k) {
                    Element currElement = elements.get(k);
                    Log.trace(this, METHOD_NAME, "position: " + k + " elementID = " + currElement.getElementID()
                                                 + ", elementKey = " + currElement.getInternalName());
                    // create and persist point
                    try {
                        createPointLocalAndPutInDB(currElement.getElementID(), k, copyLocal.getCopysetID());
                    } catch (CopysetCreation.CreatePointLocalException cple) {
                        allResults.add(cple.getCmdResult());
                        try {
                            context.rollbackTransactions();
                        } catch (CSMDBException csmdbe) {
                            Log.exception(this, "createCopysets(point_local)", csmdbe);
                        }
                        theCreateResult.setError(true);
                        // Break leaves the element loop, and the error check after it then skips
                        // every sequence for this copyset.
                        break; // give up on pairs for this copy
                    }
                }
                if (theCreateResult.isError()) continue; // skip this copy set
                // Interrogate the model for all sequences for this session, creating pairs,
                // Create Pairs.
                for (Sequence currSeq : context.getOrderedSequences()) {
                    Log.trace(this, METHOD_NAME, "on Sequence " + currSeq.getName());
                    // Direction comes from the state manager's cached sequence info and is stored
                    // on the pair.
                    boolean seqDir = sm.getSequenceInfo(currSeq.getName()).getSeqDirection();
                    // A sequence's source and target are indexes into the element list. For
                    // example, source 0 and target 1 pair the first two elements of the copyset.
                    Element sourceElement = elements.get(currSeq.getSource());
                    Element targetElement = elements.get(currSeq.getTarget());
                    // The source type prefixes the driver type. createDriverLocalAndPutInDB
                    // rejects a target whose specific type differs.
                    String elementType = sourceElement.getSpecificType();
                    // Gather data from a sequence and create a driver object
                    String baseCopyType = this.getBaseCopyType(currSeq.getInternalSeqType());
                    DriverLocal driverLocal = null;
                    // A driver is made only for a visible sequence (visibility 0) or one whose
                    // base copy type is "Backup". Other sequences still get a pair, but with an
                    // empty driver name and no entry in driversAndPairs.
                    if(currSeq.getVisibility() == 0 | "Backup".equals(baseCopyType)) {
                        // create driver
                        // determine the driver type value
                        String copyTypeForDriverType = getCopyTypeForDriver(baseCopyType);
                        // For example, a specific type "Abc" with base type "GMTurbo" gives
                        // "AbcGM", which later names the driver control class.
                        String driverType = elementType + copyTypeForDriverType;
                        Log.trace(this, METHOD_NAME, "driverType=" + driverType);
                        // create and persist driver
                        try {
                            driverLocal = createDriverLocalAndPutInDB(copySet.getCopySetID(), sourceElement, targetElement, currSeq.getName(), baseCopyType, driverType);
                        } catch (CopysetCreation.CreateDriverLocalException cdle) {
                            allResults.add(cdle.getCmdResult());
                            try {
                                context.rollbackTransactions();
                            } catch (CSMDBException csmdbe) {
                                Log.exception(this, "createCopysets(point_local)", csmdbe);
                            }
                            theCreateResult.setError(true);
                            // Break stops the loop over later sequences, and the error flag keeps
                            // this copyset marked failed.
                            break; // give up on further sequences for this copyset
                        }
                    }
                    else {
                        Log.trace(this, METHOD_NAME, "Sequence " + currSeq.getName() + " is hidden...will not create driver");
                    }
                    // create and persist pair
                    PairLocal pairLocal = null;
                    // Stays empty for a sequence that got no driver, and the pair is stored with
                    // that empty name.
                    String driverName = "";
                    if (driverLocal != null) {
                        driverName = driverLocal.getDriverName();
                    }
                    try {
                        Log.trace(this, METHOD_NAME, "Processing pair with source "
                                           + sourceElement.getElementID() + " and target "
                                           + targetElement.getElementID());                        
                        pairLocal = createPairLocalAndPutInRepository(copyLocal.getCopysetID(), sourceElement, targetElement, driverName,
                            currSeq.getName(), seqDir);
                        Log.trace(this, METHOD_NAME, "Pair created : " + sourceElement.getElementID()
                                           + " " + targetElement.getElementID());
                    } catch (CopysetCreation.CreatePairLocalException cple) {
                        allResults.add(cple.getCmdResult());
                        try {
                            context.rollbackTransactions();
                        } catch (CSMDBException csmdbe) {
                            Log.exception(this, "createCopysets(create_pair_local)", csmdbe);
                        }
                        theCreateResult.setError(true);
                        break; // give up on further sequences for this copyset
                    }
                    // Add the pair to the proper subset of pairs map (this will be later passed
                    // into DriverControl method createPairs()); only pairs with a driver are added
                    if (driverLocal != null) {
                        // The first pair for a sequence creates its DriverPairMap and fixes the
                        // create flags taken then. Later pairs of that sequence, from any copyset,
                        // reuse the same map and flags.
                        DriverPairMap driverMap = driversAndPairs.get(currSeq.getName());
                        if (null == driverMap) {
                            CmdFlags flags = getCmdFlags(sm, currSeq);
                            driverMap = new DriverPairMap(flags);
                            driversAndPairs.put(currSeq.getName(), driverMap);
                        }
                        driverMap.addPair(driverLocal, new PairExtended(pairLocal));
                    }
                    if (theCreateResult.isError()) continue;
                    // Commits once per sequence after its driver and pair are recorded, rather
                    // than once per copyset.
                    context.commitTransactions();
                }
            } catch (Throwable csmdbe) {
                // Catches any Throwable, including Errors, so an unexpected failure still marks
                // the copyset failed and rolls back instead of ending the whole loop.
                Log.exception(this, "createCopysets: unexpected exception", csmdbe);
                theCreateResult.setError(true);
                try {
                    context.rollbackTransactions();
                } catch (Exception e) {
                    Log.exception(this, "createCopysets: unexpected csmdb exception", e);                    
                }
            }
            finally {
                progress.incrementCompletion();
            }
        }
        // Called once after all copysets, whatever their outcome.
        progress.completeWork();
        Log.exit(this, METHOD_NAME);
    }

    /**
     * 
     * @param copySet
     *            the CopySet to be updated
     * @return True if any failures occurred
     * @throws RMException
     *             on unrecoverable errors in communication with storage
     */
    protected boolean updateElementDetails(CopySet copySet)
                                                           throws RMException {
        // Fetches the list that createCopysets registered for this copyset, so lookup failures
        // land in that copyset's results.
        ArrayList<CmdResult> resultList = context.getResultsByCopySet(copySet).getAllResults();
        return ProcessorHelper.getElementInfoForCreateCopyset(copySet, context.getSessionName(), resultList,
            context.getCmdDate());
    }

    /**
     * Creates a local copyset and adds it to the database.
     * 
     * @param currCopySet
     * @return the created copyset
     */
    protected CopysetLocal createCopysetLocalAndPutInDB(CopySet currCopySet)
                                                                                              throws CopysetCreation.CreateCopysetLocalException {
        String METHOD = "createCopysetLocal";
        CopysetLocal copyLocal;
        try {
            // Built with the copyset's ID, internal name, the session consistency level and the
            // session name, then inserted straight into the context database.
            copyLocal = new CopysetLocal(currCopySet.getCopySetID(), currCopySet.getCopysetInternalName(),
                SESSION_LEVEL_CONSISTENCY, context.getSessionName(), false, true, new CmdResult(), true);
            context.getDB().insertCopySet(copyLocal);
            Log.trace(this, METHOD, "Copyset key created : " + currCopySet.getCopysetInternalName());
        } catch (DuplicateKeyException dke) {
            Log.exception(this, METHOD + " (duplicate entry)", dke);
            String[] failedCreateCopysetInserts = {currCopySet.getCopySetID(), context.getSessionName()};
            CmdResult failedCreateCopyset = new CmdResult("IWNR1004E", failedCreateCopysetInserts, context.getCmdDate());
            throw new CopysetCreation.CreateCopysetLocalException(failedCreateCopyset);
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            String[] failedCreateCopysetInserts = {currCopySet.getCopySetID(), context.getSessionName()};
            CmdResult failedCreateCopyset = new CmdResult("IWNR1005E", failedCreateCopysetInserts, context.getCmdDate());
            throw new CopysetCreation.CreateCopysetLocalException(failedCreateCopyset);
        }
        return copyLocal;
    }

    /**
     * Creates a local point and adds it to the local database
     * 
     * @param elementID
     * @param pointNumber
     * @param copysetID
     */
    protected void createPointLocalAndPutInDB(String elementID, int pointNumber, String copysetID)
                                                                                                  throws CopysetCreation.CreatePointLocalException {
        String METHOD = "createPointLocalAndPutInDB";
        try {
            // persist the point into the local database
            context.getDB().insertPoint(new PointLocal(elementID, pointNumber, context.getSessionName(), copysetID));
            Log.trace(this, METHOD, "point created : " + elementID);
        } catch (DuplicateKeyException dke) {
            Log.exception(this, METHOD + "(duplicate entry)", dke);
            String[] failedCreatePointInserts = {copysetID, context.getSessionName(), elementID};
            CmdResult failedCreatePoint = new CmdResult("IWNR1006E", failedCreatePointInserts, context.getCmdDate());
            throw new CopysetCreation.CreatePointLocalException(failedCreatePoint);
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            String[] failedCreatePointInserts = {copysetID, context.getSessionName(), elementID};
            CmdResult failedCreatePoint = new CmdResult("IWNR1007E", failedCreatePointInserts, context.getCmdDate());
            throw new CopysetCreation.CreatePointLocalException(failedCreatePoint);
        } //catch
    } //createPointLocal

    /**
     * 
     * @param internalSeqType
     *            the internal type of the sequence
     * @return the baseCopyType string
     */
    protected String getBaseCopyType(String internalSeqType) {
        String METHOD = "getBaseCopyType";
        // "GC" becomes "MM", while "GMSVC" and "GMXIV" both become "GM"; any other type is
        // returned unchanged. For example, "GMSVC" yields "GM" and "MM" stays "MM".
        String baseCopyType = internalSeqType;
        // get the copy type
        // Parse the sequence internal type to get the overall copy type
        if (baseCopyType.equals("GC")) {
            baseCopyType = "MM";
        } else if (baseCopyType.equals("GMSVC")) {
            baseCopyType = "GM";
        } else if (baseCopyType.equals("GMXIV")) {
            baseCopyType = "GM";
        }
        Log.trace(this, METHOD, "baseCopyType=" + baseCopyType);
        return baseCopyType;
    } //getBaseCopyType

    protected String getCopyTypeForDriver(String baseCopyType) {
        String copyTypeForDriverType = baseCopyType;
        // Only "GMTurbo" is changed, to "GM". The driver type then uses "GM", while the driver
        // record and the driver-name lookup keep the unmapped base type.
        if (baseCopyType.equals("GMTurbo")) {
            copyTypeForDriverType = "GM";
        }
        return copyTypeForDriverType;
    }

    protected CmdFlags getCmdFlags(StateMgr sm, Sequence sequence) {
        String METHOD_NAME = "getCmdFlags";
        // get sequence options
        SequenceOptions so = sequence.getSequenceOption(sm.getProductionRole());
        if (null == so) {
            Log.trace(this, METHOD_NAME, "using default options for createPair");
            so = sequence.getSequenceOption("default");
        } else {
            Log.trace(this, METHOD_NAME, "found non-default options for createPair");
        }
        // May be null; it is returned as is and stored in the DriverPairMap.
        CmdFlags flags = so.getDefaultCreateFlags();
        if(flags == null) {
            Log.trace(this, METHOD_NAME, "no default flags found for seq " + sequence.getName() + " passing in a null set of flags");
        } else {
            Log.trace(this, METHOD_NAME, "flags found for seq " + sequence.getName() + " flags: " + flags.toString());
        }
        return flags;
    }    
    
    /**
     * Creates the local driver and puts it into the repository.
     * 
     * @param copysetID
     * @param sourceElement
     * @param targetElement
     * @param seqName
     * @param baseCopyType
     * @param driverType
     * @return the found or created driver
     */
    protected DriverLocal createDriverLocalAndPutInDB(String copysetID, Element sourceElement,
                                                      Element targetElement, String seqName,
                                                      String baseCopyType, String driverType)
            throws CopysetCreation.CreateDriverLocalException {
        String METHOD = "createDriverLocalAndPutInDB";
        DriverLocal driverLocal; // holds return value
        //determine driver name		
        // Use the specific type to get a volumeIdentification object for each of the
        // sources involved in the copy.
        String sVolType = sourceElement.getSpecificType();
        String tVolType = targetElement.getSpecificType();
        // Source and target must share a specific type. A mismatch fails with IWNR1087E before any
        // volume object or driver lookup.
        if(!sVolType.equals(tVolType)) {
            String[] inserts = {copysetID, context.getSessionName()};
            CmdResult failedCreateCopyset = new CmdResult("IWNR1087E", inserts, context.getCmdDate());
            throw new CopysetCreation.CreateDriverLocalException(failedCreateCopyset);
        }

        VolumeIdentification sVolObject = null;
        VolumeIdentification tVolObject = null;
        // A failure to build either volume object maps to IWNR1012E with the copyset, session,
        // source and target IDs.
        try {
            sVolObject = getVolumeIdentificationFromElement(sourceElement);
            tVolObject = getVolumeIdentificationFromElement(targetElement);
        } catch (Exception cnfe) {
            Log.exception(this, METHOD + ": error creating specific VolumeIdentification object", cnfe);
            String[] failedCreateCopysetInserts = {
                                                   copysetID,
                                                   context.getSessionName(),
                                                   sourceElement.getElementID(),
                                                   targetElement.getElementID()};
            CmdResult failedCreateCopyset = new CmdResult("IWNR1012E", failedCreateCopysetInserts, context.getCmdDate());
            throw new CopysetCreation.CreateDriverLocalException(failedCreateCopyset);
        }
        //use the specific volume ID objects to get the driver name
        String driverName = ProcessorHelper.determineDriverName(sourceElement
                                                                    .getSpecificType(), baseCopyType, sVolObject,
            tVolObject, context.getSessionName(), seqName);
        Log.trace(this, METHOD, "Driver name = " + driverName);
        // A null driver name fails with IWNR1017E, using the same inserts as the volume failure.
        if (null != driverName) {
        	//look for the driver.
            try{
            	// An existing driver for this session, sequence and name is reused, so copysets on
            	// the same sequence can share one driver. A null lookup is turned into an
            	// exception so that the catch below creates a new driver.
            	driverLocal = Repository.driver.findDriver(new DriverIdentifier(context
                        .getSessionName(), seqName, driverName));
            	if (driverLocal == null) {
            	    throw new Exception("driver not found");
            	}
            	return driverLocal;
            }catch(Exception fe){
	            try {
	                // The new driver's control object is built by reflection from driverType, and
	                // the driver is then inserted through the repository using the context
	                // database. Any failure here maps to IWNR1014E with the driver name as the
	                // third insert.
	                DriverControl dc = createControlObject(driverName, driverType, context.getSessionName(),
	                        seqName);
	                driverLocal = new DriverLocal(driverName, baseCopyType, false, driverType, 0, dc, seqName,
	                    context.getSessionName(), true, null, false, null, null, true);
	                // add the driver to the local drivers
	                Repository.driver.insertDriver(driverLocal, context.getDB());
	                Log.trace(this, METHOD, "Driver created : " + driverLocal.getDriverName());
	                return driverLocal;
	            } catch (Exception ce) {
	                Log.exception(this, METHOD + ": error creating driver ejb", ce);
	                String[] failedCreateCopysetInserts = {copysetID, context.getSessionName(), driverName};
	                CmdResult failedCreateCopyset = new CmdResult("IWNR1014E", failedCreateCopysetInserts, context.getCmdDate());
	                throw new CopysetCreation.CreateDriverLocalException(failedCreateCopyset);
	            }
            }
        } //if driver name not null
        else {
            String[] failedCreateCopysetInserts = {
                                                   copysetID,
                                                   context.getSessionName(),
                                                   sourceElement.getElementID(),
                                                   targetElement.getElementID()};
            CmdResult failedCreateCopyset = new CmdResult("IWNR1017E", failedCreateCopysetInserts, context.getCmdDate());
            throw new CopysetCreation.CreateDriverLocalException(failedCreateCopyset);
        }
    } //createDriverLocal

    protected VolumeIdentification getVolumeIdentificationFromElement(Element element) throws VolumeBuildException {
        String METHOD = "getVolumeIdentificationFromElement";
        // Use the specific type to get a volumeIdentification object for each of the
        // sources involved in the copy.
        String sVolType = element.getSpecificType();
        VolumeIdentification sVolObject = null;
        // For example, specific type "Abc" gives
        // com.ibm.csm.common.hw.base.abc.AbcVolumeIdentification, which must have a public
        // constructor taking the element's internal name as a String.
        String sClassName = VOLCLASSPACKAGE + sVolType.toLowerCase() + "." + sVolType
                            + VOLCLASS;
        Log.trace(this, METHOD, "VolID class for source = " + sClassName);
        try {
            Class[] sParmTypes = {String.class};
            Constructor constructor = Class.forName(sClassName).getConstructor(sParmTypes);
            Object[] sObjs = {element.getInternalName()};
            sVolObject = (VolumeIdentification) constructor.newInstance(sObjs);
        } catch (Throwable t) {
            Log.exception(this, METHOD + ": error creating specific VolumeIdentification object", t);
            throw new VolumeBuildException("Unable to create the correct type of volume for element: "
                                           + element.toString(), element.getElementID());
        }
        return sVolObject;
    }

    private DriverControl createControlObject(String driverName, String controlClass, String sessionName, String sequenceName)
                                                                                                 throws DriverException {
        String METHOD="createControlObject";
        Log.entry(this, METHOD, driverName+" "+controlClass);
        DriverControl dc = null;
        // For example, driver type "AbcGM" loads com.ibm.csm.server.session.driver.AbcGMDriver,
        // which must have a public constructor taking the driver name, session name and sequence
        // name in that order.
        String className = "com.ibm.csm.server.session.driver."+controlClass+"Driver";
        try {
            Class[] parmTypes= {String.class, String.class, String.class};
            Constructor constructor = Class.forName(className).getConstructor(parmTypes);
            Object [] objs = {driverName, sessionName, sequenceName};
            Object controlObject = constructor.newInstance(objs);
            dc = (DriverControl) controlObject;
        } catch(Exception iae) {    
            Log.exception(this, METHOD, iae);
            // Any reflection or construction failure becomes the same DriverException, and the
            // cause is only logged.
            throw new DriverException("IWNR2999E", null); 
        }
        Log.exit(this, METHOD);
        return dc;
    }
    
    /**
     * 
     * @param copysetID
     * @param sourceElement
     * @param targetElement
     * @param driverName
     * @param seqName
     * @param seqDir
     *            Indicates the direction of the sequence. True indicates normal direction, false indicates reversed.
     * @throws CopysetCreation.CreatePairLocalException
     */
    protected PairLocal createPairLocalAndPutInRepository(String copysetID, Element sourceElement,
                                                          Element targetElement, String driverName,
                                                          String seqName, boolean seqDir)
            throws CopysetCreation.CreatePairLocalException {
        String METHOD = "createPairLocalAndPutInRepository";
        try {
            //create the pairLocal object
            CmdResult result = new CmdResult("IWNR2001I", new String[] {context.getSessionName(), copysetID,
                                                                      sourceElement.getElementID(),
                                                                      targetElement.getElementID()});
            PairLocal pairLocal = new PairLocal(copysetID, sourceElement, targetElement, "Defined", driverName,
                context.getSessionName(), seqName, result, seqDir);
            //add the pair to the local pairs
            context.getRepositoryTransaction().addPair(pairLocal);
            return pairLocal;
        } catch (DuplicateKeyException dke) {
            Log.exception(this, METHOD + "(duplicate entry)", dke);
            String[] inserts = {
                                copysetID,
                                context.getSessionName(),
                                sourceElement.getElementID(),
                                targetElement.getElementID()};
            CmdResult result = new CmdResult("IWNR1010E", inserts, context.getCmdDate());
            throw new CopysetCreation.CreatePairLocalException(result);
        } catch (Exception ce) {
            Log.exception(this, METHOD, ce);
            String[] inserts = {
                                copysetID,
                                context.getSessionName(),
                                sourceElement.getElementID(),
                                targetElement.getElementID()};
            CmdResult result = new CmdResult("IWNR1011E", inserts, context.getCmdDate());
            throw new CopysetCreation.CreatePairLocalException(result);
        }
    } //createPairLocal

}
