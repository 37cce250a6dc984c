package com.ibm.csm.server.session;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.common.policy.rules.MMRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.checkcmd.CmdChecker;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.hw.lic.FeatureCode;
import com.ibm.csm.server.hw.lic.FeatureCodeService;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.ESERemoteCopyFeatureCode;
import com.ibm.csm.server.hw.lic.ess.FlashCopyFeatureCodes;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.selection.BaseChooserRules;
import com.ibm.csm.server.session.selection.ESSBackupChooserRules;
import com.ibm.csm.server.session.selection.ICompatibleSequence;
import com.ibm.csm.server.session.selection.ICompatibleVolumes;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance handles one batch. Chooser rules and session hardware types are cached per
 * instance, and the progress object accumulates steps, so every copyset validated through the same
 * instance shares them.
 */
public class CopysetCreation {
    private static final String CLASS_NAME = "CopysetCreation";

    protected Map<String, BaseChooserRules> chooserRulesCache = new HashMap<String, BaseChooserRules>();
    private final SessionLocal session;
    private final Date cmdDate;
    private CopysetCreationProgress progress;
    private StepProgress validateStepProgress, addToDatabaseStepProgress, createOnHardwareStepProgress,
            assimilationStepProgress;
    private CommandStatusListener listener;
    private String[] cachedHWTypes = null;

    /**
     * Simple constructor, this will create an instance that will take actions against
     * a session given it's configuration object (SessionLocal) and the date when this
     * operation was initiated.
     *
     * @param session  the session to take action against
     * @param cmdDate  the date when the operatiom was initiated
     */
    public CopysetCreation(SessionLocal session, Date cmdDate) {
        this(session, cmdDate, null);
    }

    /**
     * This constructor not only takes in a session and a date, but will also take in
     * a command status listener in order to send progress events back to the command
     * line user if necessary.
     *
     * @param session  the session to take action against
     * @param cmdDate  the date when the operatiom was initiated
     * @param listener the listener to send progress events back to
     */
    public CopysetCreation(SessionLocal session, Date cmdDate, CommandStatusListener listener) {
        this.session = session;
        this.cmdDate = cmdDate;
        this.listener = listener;
        // With a null listener no progress events are ever sent.
        progress = new CopysetCreationProgress(listener);
    }

    /**
     * This method takes in a list of copysets that should be added to a session.
     * This will take all of the copysets and validate them (to some extent) as well
     * as add them to the database, assimilate them, and finally create pairs on the
     * hardware.
     * @param copySets an array of copysets to add to this session.
     * @return a collection of AddResults objects that describe what happened with
     *         each copyset that was given.
     */
    public Collection<AddResults> addCopysets(CopySet[] copySets) {
        Log.entry(this, "addCopysets", "copySets.length = " + copySets.length);

        // Results keep the input order. Null entries get no entry, so the returned collection can
        // be shorter than the input. Copysets that are equal as keys share one entry, with the
        // later validation replacing the earlier one.
        Map<CopySet, AddResults> resultMap = new LinkedHashMap<CopySet, AddResults>(copySets.length);
        // We are going to try to create the copysets that are valid
        List<CopySet> copySetsToCreate = new ArrayList<CopySet>(copySets.length);

        // This must run before the loop, because the step progress fields are only created here.
        // For 3 copysets and 2 sequences the hardware step counts 6 units and each other step
        // counts 3.
        calculateTotalWorkUnits(copySets.length, session.getCopyRules().getSequences().size());

        // First we need to validate to the copysets.  This is required since
        // we are going to attempt to create all the valid copysets, but if
        // one copyset is invalid this does not stop us from trying to
        // attempt to create the others.
        for (CopySet copySet : copySets) {
            if (copySet != null) {
                AddResults validateResults = validateCopyset(copySet);
                resultMap.put(copySet, validateResults);
                if (copySet.isValid()) {
                    copySetsToCreate.add(copySet);
                }
            }
            // This runs for null entries too, since the step's total is copySets.length. Three
            // entries with one null still count three of three.
            validateStepProgress.incrementCompletion();
        }

        // There were no valid copysets after validation so, we just return
        // the array of results
        if (copySetsToCreate.isEmpty()) {
            // Mark the remaining steps complete since no copysets will be created.
            addToDatabaseStepProgress.completeWork();
            assimilationStepProgress.completeWork();
            createOnHardwareStepProgress.completeWork();
            Log.exit(this, "addCopysets", "No copysets to actually create.");
            return resultMap.values();
        }

        // There are copysets that are going to be added
        Map<CopySet, AddResults> createResultMap = createCopysets(copySetsToCreate);
        Iterator<Map.Entry<CopySet, AddResults>> iter = createResultMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<CopySet, AddResults> entry = iter.next();
            CopySet copySet = entry.getKey();
            AddResults createResults = entry.getValue();
            // The creation map must be keyed by the same copysets given to validation, because
            // their existing AddResults is looked up here and extended in place.
            AddResults addResults = resultMap.get(copySet);
            // Instead of creating a new AddResults object and replacing the one that is in the
            // map, we will add all the CmdResult(s) from the create into the existing AddResults.
            addResults.getAllResults().addAll(createResults.getAllResults());
            // The error flag only ever turns on. A validation result flagged for warnings stays in
            // error even when creation adds nothing wrong, and a creation error marks a result
            // that passed validation.
            boolean isError = addResults.isError() || createResults.isError();
            addResults.setError(isError);

        }
        Log.exit(this, "addCopysets");

        return resultMap.values();
    }

    protected void calculateTotalWorkUnits(final int copySetCount, final int sequenceCount) {
        float validateWeight = 0.05f;
        float databaseWeight = 0.05f;
        float assimilateWeight = 0.25f;
        float hardwareWeight = 0.65f;

        StateMgr sm = StateMgr.getStateMgr(session.getSessionName());
        // A session whose state starts with "Defined" weighs all four steps equally. Both weight
        // sets add up to 1.0.
        if (sm != null && sm.getState().startsWith("Defined")) {
            validateWeight = 0.25f;
            databaseWeight = 0.25f;
            assimilateWeight = 0.25f;
            hardwareWeight = 0.25f;
        }

        validateStepProgress = new StepProgress("VALIDATE", copySetCount, validateWeight);
        addToDatabaseStepProgress = new StepProgress("DATABASE", copySetCount, databaseWeight);
        assimilationStepProgress = new StepProgress("ASSIMILATE", copySetCount, assimilateWeight);
        // With no sequences this step has 0 units, which StepProgress reports as 100 percent.
        createOnHardwareStepProgress = new StepProgress("HARDWARE", (copySetCount * sequenceCount), hardwareWeight);

        // Each call appends four more steps to the shared progress object, so the weighted total
        // assumes this runs once per instance.
        progress.addStep(validateStepProgress);
        progress.addStep(addToDatabaseStepProgress);
        progress.addStep(assimilationStepProgress);
        progress.addStep(createOnHardwareStepProgress);
    }

    /**
     * This method is responsible for adding a single copyset to the session.  Basically,
     * this makes a call to addCopysets(CopySet[]) with the exception that the job is being
     * done on behalf of a single copyset.
     *
     * @param copySet the copyset that you want to add to this session/
     * @return an AddResults that describes how the copyset was added/failed.
     */
    public AddResults addCopyset(CopySet copySet) {
        // The copyset must be non-null. A null entry produces no result, and next() on the empty
        // collection throws NoSuchElementException.
        Collection<AddResults> results = addCopysets(new CopySet[] { copySet });
        return results.iterator().next();
    }

    /**
     * Gathers the element information for the copyset's elements.
     * This should be overridden to suite the needs of sub classes.
     *
     * @param currCopySet the copyset to gather the element information for
     * @param sessionName the name of the session
     * @param allResults the results list that any errors are added to
     * @return true if an error occurred
     * @throws RMException if the elements can not be gathered.
     */
    protected boolean shouldGetInfoForCreateCopySet(CopySet currCopySet, String sessionName,
            ArrayList<CmdResult> allResults) throws RMException {
        return ProcessorHelper.getElementInfoForCreateCopyset(currCopySet, sessionName, allResults, cmdDate);
    }

    protected ArrayList<Sequence> orderTheSequences(StateMgr sm) {
        return ProcessorHelper.orderSequences(sm);
    }

    /**
     * This method will validate a copyset.  Basically, this looks at the copyset's elements
     * in relation to the copy rules that the session is configured with to determine if
     * the elements can actually be added to the copyset.
     *
     * Sub-classes can alter this method to change the validation in the case of session and
     * copyset operation not just add.
     *
     *
     * @param currCopySet the copyset to validate to some extent.
     *
     * @return an AddResults describing the results of the validation.
     */
    public AddResults validateCopyset(CopySet currCopySet) {
        String METHOD_NAME = "validateCopyset";
        Log.entry(CLASS_NAME, METHOD_NAME, "sessionName = " + session.getSessionName());
        boolean isError = false;
        boolean inOtherSessionWarning = false;
        ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
        String sessionName = session.getSessionName();
        CopyRules copyRules = session.getCopyRules();
        List<Element> elements = null;

        // Populate the elements with their own info.
        // They should have all their vendor info about them.
        try {
            Log.trace(CLASS_NAME, METHOD_NAME, "getElementInfoForCreateCopyset");
            // Element details are gathered first because every check below reads the vendor data
            // filled in here: specific type, manufacturer and space-efficient type. A true return
            // means the errors are already in allResults.
            isError = shouldGetInfoForCreateCopySet(currCopySet, sessionName, allResults);
            elements = currCopySet.getElements();

            Log.trace(CLASS_NAME, METHOD_NAME, "getElements() - " + isError);
            if (isError) {
                currCopySet.setIsValid(false);
                return new AddResults(allResults, isError);
            }
        } catch (RMException rme) {
            Log.exception(CLASS_NAME, METHOD_NAME + ": rm error", rme);
            isError = true;
            CmdResult result = new CmdResult(rme.getMessageID(), rme.getInserts(), cmdDate);
            currCopySet.setIsValid(false);
            allResults.add(result);
            return new AddResults(allResults, isError);
        }

        Log.trace(CLASS_NAME, METHOD_NAME, "getCopysetValidationObject()...");
        // Subclasses can return their own validation object here.
        CopysetValidation validate = getCopysetValidationObject();

        // Let's call some common methods in the CopysetValidation object to quickly validate
        // the data.
        Log.trace(CLASS_NAME, METHOD_NAME, "validateHardware()...");
        CmdResult cres = validate.validateHardware(copyRules, currCopySet, sessionName);
        Log.trace(CLASS_NAME, METHOD_NAME, "validateHardware() - " + cres);
        if (!cres.isSuccessful()) {
            // Gives the hardware result the same base date as the results built here with cmdDate.
            cres.setBaseDate(cmdDate);
            isError = setInvalidCopySet(cres, allResults, currCopySet);
            return new AddResults(allResults, isError);
        }

        Log.trace(CLASS_NAME, METHOD_NAME, "continuing...");

        // This test will ensure that all of the elements in the copyset are of a
        // common type and that type matches the session type.
        // validate against the session
        String[] sessionHW = getSessionHWTypes(elements);
        // Every element must match every listed hardware type. The first element of another type
        // ends validation with IWNR1002E, and no further checks run.
        for (String hw : sessionHW) {
            for (Element e : elements) {
                if (!e.getSpecificType().equals(hw)) {
                    String elementInsert = null;
                    // The insert shows "ID (nickname)" only when a nickname is set and differs
                    // from the ID. Otherwise it shows just the ID.
                    if (StringUtil.isNotEmptyAndNotNull(e.getNickname()) && !e.getElementID().equals(e.getNickname())) {
                        elementInsert = e.getElementID() + " (" + e.getNickname() + ")";
                    } else {
                        elementInsert = e.getElementID();
                    }

                    CmdResult result = new CmdResult("IWNR1002E", new String[] { sessionName, elementInsert,
                            e.getSpecificType(), hw }, cmdDate);
                    allResults.add(result);
                    currCopySet.setIsValid(false);
                    return new AddResults(allResults, true);
                }
            }
        }

        CmdResult result = checkForUnsupportedVolumeTypes(elements, copyRules.getUnsupportedVolumeTypes(),
                session.getSessionName(), cmdDate);
        if (result != null) {
            isError = setInvalidCopySet(result, allResults, currCopySet);
            return new AddResults(allResults, isError);
        }
        String[] crRoles = copyRules.getRoles();
        Log.trace(CLASS_NAME, METHOD_NAME, "CopyRule's Name: " + copyRules.getName());
        // ensure that the number of elements in the copyset matches the copy rules
        // for the session.  If someone put more or less volumes, then we may see
        // unexpected conditions.
        ArrayList<Element> tempElements = new ArrayList<Element>();
        boolean allowESEVolumesinCopyset = true;
        allowESEVolumesinCopyset = isExtentSpaceEfficientAllowed();
        CopysetCreationCheckManufacturer checkMan = new CopysetCreationCheckManufacturer(copyRules);
        CopysetCreationCheckSpaceEfficient checkSE = new CopysetCreationCheckSpaceEfficient(copyRules, crRoles,
                allowESEVolumesinCopyset);
        CopysetCreationCheckProtected checkProtected = new CopysetCreationCheckProtected();

        // The role index counts only non-null elements, so each non-null element takes the next
        // role in crRoles order. A null lowers the count compared against the copy rules below.
        int crRoleCounter = 0;
        for (int i = 0; i < elements.size(); i++) {
            Element el = elements.get(i);
            if (el != null) {
                checkProtected.check(el);
                checkSE.check(el, crRoleCounter);
                checkMan.check(el);
                crRoleCounter++;

                Log.trace(CLASS_NAME, METHOD_NAME, "element at position " + i + " is " + el.getElementID());
                tempElements.add(el);
            }
        }

        // The warning is set as the last result first so that any error recorded below replaces
        // it.
        if (checkSE.doesCopysetNeedSEWarning()) {
            result = new CmdResult("IWNR1311W", new String[] { currCopySet.getCopySetID(),
                    session.getSessionName(), checkSE.getSEWarningVolumes() }, cmdDate);
            currCopySet.setLastResult(result);
            allResults.add(result);
        }
        // Unlike the checks above, these errors accumulate. Every failing rule adds its own
        // result, the last one recorded becomes the copyset's last result, and validation returns
        // once at the isError test below.
        if (checkProtected.doesCopysetContainProtectedVolumes()) {
            result = new CmdResult("IWNR1053E", new String[] { currCopySet.getCopySetID(),
                    session.getSessionName(), checkProtected.getProtectedVolumes() }, cmdDate);
            isError = setInvalidCopySet(result, allResults, currCopySet);
        }

        // The all-must-be-ESE and invalid-ESE flags are acted on only when the ESE setting is off.
        // With it on, they are not reported.
        if (!allowESEVolumesinCopyset) {
            if (checkSE.doesCopysetNeedToAllBeESE()) {
                result = new CmdResult("IWNR1327E", new String[] { currCopySet.getCopySetID(),
                        session.getSessionName(), checkSE.getAllMustBeESEVolumes() }, cmdDate);
                isError = setInvalidCopySet(result, allResults, currCopySet);
            }

            if (checkSE.doesCopysetContainInvalidESEVols()) {
                result = new CmdResult("IWNR1312E", new String[] { currCopySet.getCopySetID(),
                        session.getSessionName(), checkSE.getInvalidESEVolumes() }, cmdDate);
                isError = setInvalidCopySet(result, allResults, currCopySet);
            }
        }
        if (checkSE.doesCopysetContainMisplacedSEVols()) {
            result = new CmdResult("IWNR1307E", new String[] { currCopySet.getCopySetID(),
                    session.getSessionName(), checkSE.getMisplacedSEVolumes() }, cmdDate);
            isError = setInvalidCopySet(result, allResults, currCopySet);
        }

        if (checkMan.doesCopysetHaveUnknownManufacturer()) {
            result = new CmdResult("IWNR1308E", new String[] { currCopySet.getCopySetID(),
                    session.getSessionName(), checkMan.getUnknownManufacturerVolumes() },  cmdDate);
            isError = setInvalidCopySet(result, allResults, currCopySet);
        }

        if (checkMan.doesCopysetHaveInvalidManufacturer()) {
            result = new CmdResult("IWNR1309E", new String[] { currCopySet.getCopySetID(),
                    session.getSessionName(), checkMan.getInvalidManufacturerVolumes() }, cmdDate);
            isError = setInvalidCopySet(result, allResults, currCopySet);
        }

        if (checkMan.doesCopysetHaveManufacturerMismatch()) {
            result = new CmdResult("IWNR1310E", new String[] { currCopySet.getCopySetID(),
                    session.getSessionName() }, cmdDate);
            isError = setInvalidCopySet(result, allResults, currCopySet);
        }

        // Only non-null elements are counted against the number of volumes the copy rules require.
        if (tempElements.size() != copyRules.getNumVolumes()) {
            CmdResult incorrectNumResult = new CmdResult("IWNR1073E",
                    new String[] { currCopySet.getCopySetID(), sessionName, new Integer(elements.size()).toString(),
                            new Integer(copyRules.getNumVolumes()).toString() }, cmdDate);
            isError = setInvalidCopySet(incorrectNumResult, allResults, currCopySet);
        }

        if (isError) {
            return new AddResults(allResults, isError);
        }

        // From here on the list holds no nulls, so index k lines up with crRoles[k] and with the
        // sequences' source and target indexes.
        elements = tempElements;

        // validate mgm information is present
        if (!validate.validateMGM(copyRules, elements)) {
            CmdResult invalidH1H2MGMResult = new CmdResult("IWNR1074E", new String[] { currCopySet.getCopySetID(),
                    sessionName }, cmdDate);
            isError = setInvalidCopySet(invalidH1H2MGMResult, allResults, currCopySet);
            return new AddResults(allResults, isError);
        }

        // build the list of volume IDs
        String[] pointIDs = new String[elements.size()];
        for (int i = 0; i < elements.size(); i++) {
            Element e = elements.get(i);
            pointIDs[i] = e.getElementID();
        }

        Map<String, ArrayList<String>> sessionMap = Repository.pair.findSessionsByVolumeId(pointIDs);
        AddResults ar = validate.validateSessionsAndPermissions(currCopySet, sessionMap, sessionName);
        ArrayList<CmdResult> res = ar.getAllResults();
        for (int i = 0; i < res.size(); i++) {
            CmdResult cr = res.get(i);
            // Results about other sessions are turned into this session's messages. A volume
            // already in another copyset here, or missing permission on another session,
            // invalidates the copyset, while membership in another session is only a warning.
            // Every result is processed before returning.
            if ("IWNE9407E".equals(cr.getMsgKey())) {
                String[] inserts = cr.getInserts();
                CmdResult csResult = new CmdResult("IWNR1316E", new String[] { currCopySet.getCopySetID(),
                        inserts[0], sessionName }, cmdDate);
                isError = setInvalidCopySet(csResult, allResults, currCopySet);
                Log.trace(CLASS_NAME, METHOD_NAME, "Error: volume already in another copyset in this session "
                        + inserts[0]);
            } else if ("IWNE9430E".equals(cr.getMsgKey())) {
                String[] inserts = cr.getInserts();
                CmdResult securityResult = new CmdResult("IWNR1245E", new String[] { currCopySet.getCopySetID(),
                        sessionName, inserts[1], inserts[0] }, cmdDate);
                isError = setInvalidCopySet(securityResult, allResults, currCopySet);
                Log.trace(CLASS_NAME, METHOD_NAME, "Error: user does not have permissions for session " + inserts[0]);
            } else if ("IWNE9429W".equals(cr.getMsgKey())) {
                String[] inserts = cr.getInserts();
                CmdResult sessionWarning = new CmdResult("IWNR1246W", new String[] { currCopySet.getCopySetID(),
                        sessionName, inserts[0], inserts[1] }, cmdDate);
                allResults.add(sessionWarning);
                CmdResult lastResult = currCopySet.getLastResult();
                // if there isn't a last result set, or if the last result isn't an
                // error, then set the session warning as the last result.
                if (lastResult == null || !lastResult.isError()) {
                    currCopySet.setLastResult(sessionWarning);
                }
                inOtherSessionWarning = true;
            }
        }

        // If we got errors about volume already being in another session
        // or user does not have permission to take action on other session
        // then we need to return these results.
        if (isError) {
            return new AddResults(allResults, isError);
        }

        // ensure that the volumes for each role match the locations for that role
        StateMgr sm = getStateManager(sessionName);
        boolean locationError = false;

        // create an array of Integer collections to represent the locations for
        // the sequence roles
        @SuppressWarnings("unchecked")
        // there is no safe way to cast the collection except unchecked.
        Collection<Integer>[] siteLocations = new Collection[elements.size()];

        // Fill in the site locations appropriately for the hardware roles.
        for (int k = 0; k < elements.size(); k++) {
            String roleName = crRoles[k];
            Enumeration<Integer> slenum = sm.getLocationsByRole(roleName);
            siteLocations[k] = new ArrayList<Integer>();
            if (slenum != null) {
                while (slenum.hasMoreElements()) {
                    Integer loc = slenum.nextElement();
                    siteLocations[k].add(loc);
                }
            }
        }
        AddResults siteResults = validate.validateSiteLocations(currCopySet, siteLocations);
        ArrayList<CmdResult> siteRes = siteResults.getAllResults();
        for (int i = 0; i < siteRes.size(); i++) {
            CmdResult r = siteRes.get(i);
            if ("IWNE9428E".equals(r.getMsgKey())) {
                String[] inserts = r.getInserts();
                locationError = true;
                // For this error the third insert holds the role index as a decimal string; for
                // the warning below it is the second insert. The allowed locations are rebuilt
                // from the state manager for the message.
                String locNamesStr = CmdChecker.buildLocationString(sm.getLocationsByRole(crRoles[Integer
                        .parseInt(inserts[2])]));
                CmdResult failedCreateCopyset = new CmdResult("IWNR1054E", new String[] { currCopySet.getCopySetID(),
                        sessionName, inserts[1], locNamesStr }, cmdDate);
                isError = setInvalidCopySet(failedCreateCopyset, allResults, currCopySet);
            } else if ("IWNE9427W".equals(r.getMsgKey())) {
                String[] inserts = r.getInserts();
                String locNamesStr = CmdChecker.buildLocationString(sm.getLocationsByRole(crRoles[Integer
                        .parseInt(inserts[1])]));
                CmdResult siteWarning = new CmdResult("IWNR1055W", new String[] { currCopySet.getCopySetID(),
                        sessionName, locNamesStr, inserts[0] }, cmdDate);
                currCopySet.setLastResult(siteWarning);
                allResults.add(siteWarning);
            }
        }
        // Location warnings do not stop validation; only an IWNE9428E result does.
        if (locationError) {
            return new AddResults(allResults, isError);
        }

        // order the sequences.  This will place the members in the sequences
        // in the correct sequence index locations.  This is why it is important
        // to use the ProcessorHelper classes orderSequences instead of just pulling
        // them from the copy rules or state mgr objects.
        ArrayList<Sequence> orderedSequences = ProcessorHelper.orderSequences(sm);
        Log.trace(CLASS_NAME, METHOD_NAME, "orderedSequences length = " + orderedSequences.size());

        // Compatibility is checked before the minimum code level. If compatibility throws, the
        // code level is not checked for this copyset.
        try {
            // ensure that the pairs that are going to be created from the sequence
            // information is actually a compatible pair.  If there is an error,
            // then an exception is thrown.
            checkSequenceCompatibility(orderedSequences, elements, currCopySet, sessionName, sm, cmdDate);

            // check to see if the sequences being requested meet the minimum code level.
            checkSequenceMinCodeLevel(orderedSequences, elements, currCopySet, sessionName, sm, cmdDate);
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            Log.exception(CLASS_NAME, METHOD_NAME + ": incorrect number of volumes in copyset", aiobe);
            CmdResult incorrectNumResult = new CmdResult("IWNR1073E", new String[] { currCopySet.getCopySetID(),
                    sessionName, new Integer(elements.size()).toString(),
                    new Integer(copyRules.getNumVolumes()).toString() }, cmdDate);
            isError = setInvalidCopySet(incorrectNumResult, allResults, currCopySet);
        } catch (CopysetCreationSrcTgtDiffHWException e) {
            CmdResult failedCreateCopyset = new CmdResult("IWNR1087E", new String[] { currCopySet.getCopySetID(),
                    sessionName }, cmdDate);
            isError = setInvalidCopySet(failedCreateCopyset, allResults, currCopySet);
        } catch (CopysetCreationPairNotCompatibleException pnce) {
            isError = setInvalidCopySet(pnce.getIsCompatibleResult(), allResults, currCopySet);
        } catch (CopysetCreationPairNotMinCodeLevelException ccpnmcl) {
            isError = setInvalidCopySet(ccpnmcl.getIsMinCodeLevelResult(), allResults, currCopySet);
        } finally {
            if (isError) {
                return new AddResults(allResults, isError);
            }
        }

        // warnings from other sessions or space efficient volumes are flagged in the results
        if (inOtherSessionWarning || checkSE.doesCopysetNeedSEWarning()) {
            // Only the error flag of the returned result is set. isValid stays true, so a copyset
            // with just these warnings still goes on to creation while its AddResults reports an
            // error.
            isError = true;
        }

        return new AddResults(allResults, isError);
    }

    /**
     * This method is responsible for taking the result from a copyset validation and setting the
     * copyset to be invalid, and adding the result to the copyset and the results being
     * returned for the copyset validation.
     *
     * @param result     the result to add to the copyset and results being returned.
     * @param results    the results object that will be return to the caller.
     * @param cs         the copyset that is going to be invalidated
     *
     * @return always true as the copyset is invalid and has an error to report.
     */
    protected boolean setInvalidCopySet(CmdResult result, ArrayList<CmdResult> results, CopySet cs) {
        // Each call overwrites the copyset's last result, so after several failures the copyset
        // shows the last one recorded while the results list keeps them all.
        results.add(result);
        cs.setLastResult(result);
        cs.setIsValid(false);
        return true;
    }

    /**
     * This method will retrieve the hardware types that this session supports
     * according to the copy service state manager.
     *
     * @param elements the elements to the hardware types for.
     *
     * @return the hardware types that this session supports as assoicated with
     *         the copy service state manager.
     */
    protected String[] getSessionHWTypes(List<Element> elements) {
        // The types are fixed on the first call for this instance. If the state manager lists
        // none, the first element of the first copyset validated decides the type, and later
        // copysets are held to it. The first call needs a non-empty element list.
        if (this.cachedHWTypes != null) {
            return this.cachedHWTypes;
        }
        StateMgr sm = getStateManager(session.getSessionName());
        String[] hwTypes = sm.getHwTypes();
        if (hwTypes != null && hwTypes.length > 0) {
            this.cachedHWTypes = hwTypes;
        } else {
            this.cachedHWTypes = new String[] { elements.get(0).getSpecificType() };
        }
        return this.cachedHWTypes;
    }

    /**
     * This method sets up a database operation to store the information about the copysets in
     * the database.  It then will create pairs for each role pair that is available and needed
     * to create the copysets.
     *
     * @param copySets the copysets to create
     *
     * @return a map of each copyset to the AddResults that describe the actions that occurred
     *         when creating the copyset.
     */
    protected Map<CopySet, AddResults> createCopysets(List<CopySet> copySets) {
        // create connection to database...

        final String METHOD_NAME = "createCopysets";
        Log.entry(this, METHOD_NAME, "session = " + session.getSessionName());
        CreateCopysetContext context = new CreateCopysetContext.Builder(session, cmdDate).listener(listener)
                .database(new SessionDBCmdHandler()).build();
        try {
            try {
                // Storing the copysets and collecting their drivers and pairs runs with
                // auto-commit off, so a failure during it can be rolled back as one unit.
                context.getDB().setAutoCommit(false);
                CopysetPersistence copysetPersist = new CopysetPersistence(context, addToDatabaseStepProgress);
                copysetPersist.createCopysets(copySets);

                Map<String, DriverPairMap> driverAndPairs = copysetPersist.getDriversAndPairs();

                // Auto-commit goes back on before any IOS state change, assimilation or pair
                // creation begins.
                context.getDB().setAutoCommit(true);

                StateMgr stateMgr = StateMgr.getStateMgr(session.getSessionName());
                String sessionState = stateMgr.getState();

                // Find the HyperSwap capable sequences and advance their IOS load state.
                if (stateMgr.isNewHyperSwapRules()) {
                    List<String> seqs = ZOSHyperswapManager.findHSSequences(stateMgr);
                    for (String seqName : seqs) {
                        // Compare-and-set moves a sequence only out of the named starting state,
                        // so sequences in any other IOS load state are left as they are.
                        stateMgr.compareAndSetIOSStateForSequence(seqName, SequenceInfo.IOSLoadState.HS_Capable,
                                SequenceInfo.IOSLoadState.HS_Cmd_Available);
                        stateMgr.compareAndSetIOSStateForSequence(seqName, SequenceInfo.IOSLoadState.HF_Partly_Managed,
                                SequenceInfo.IOSLoadState.HF_Managed);
                    }
                }

                // In the Suspended state no assimilation or pair creation runs. Each copyset
                // without results gets one IWNR2001I result per sequence, naming the source and
                // target volume IDs.
                if ("Suspended".equals(sessionState)) {
                    // Pairs are not created on the hardware while the session is suspended;
                    // only report the pairs that belong to each copyset.
                    for (CopySet copyset : copySets) {
                        Map<CopySet, AddResults> resultMap = context.getResults();
                        AddResults addResults = resultMap.get(copyset);
                        if (addResults == null || addResults.getAllResults().isEmpty()) {
                            Hashtable<String, Sequence> sequences = session.getCopyRules().getSequences();
                            ArrayList<CmdResult> resultsArray = new ArrayList<CmdResult>(sequences.size());
                            List<Element> elements = copyset.getElements();

                            // Hashtable iteration order is not defined, so the order of these
                            // per-sequence results is not defined either.
                            for (Sequence sequence : sequences.values()) {
                                String copysetId = copyset.getCopySetID();

                                int sourceRole = sequence.getSource();
                                int targetRole = sequence.getTarget();
                                // A sequence whose role index falls outside this copyset's
                                // elements gets a logged warning instead of a result.
                                if ((sourceRole < elements.size()) && (targetRole < elements.size())) {
                                    String sourceId = elements.get(sourceRole).getElementID();
                                    String targetId = elements.get(targetRole).getElementID();
                                    resultsArray.add(new CmdResult("IWNR2001I", new String[] {
                                            session.getSessionName(), copysetId, sourceId, targetId },
                                            context.getCmdDate()));
                                } else {
                                    RMLog.log.warning(this, METHOD_NAME,
                                            "role value is higher than elements size: sourceRole = " + sourceRole
                                                    + " targetRole = " + targetRole + " elementSize = "
                                                    + elements.size());
                                }
                            }
                            resultMap.put(copyset, new AddResults(resultsArray, false));
                        }
                    }
                } else {
                    CopysetAssimilator assimilator = new CopysetAssimilator(context, assimilationStepProgress);
                    assimilator.assimilate(driverAndPairs);

                    CopysetPairCreator pairCreator = new CopysetPairCreator(context, createOnHardwareStepProgress);
                    pairCreator.createPairs(driverAndPairs);
                }

            } catch (Throwable t) {
                // Any Throwable, including Errors, is logged and rolled back here and not
                // rethrown. The caller gets whatever results the context had collected, so
                // copysets missing from them keep only their validation results.
                Log.exception(this, METHOD_NAME + ": unexpected exception", t);
                try {
                    context.getDB().rollback();
                } catch (CSMDBException csmdbe) {
                    Log.exception(this, METHOD_NAME, csmdbe);
                }
            }
        } finally {
            try {
                // The connection is closed on every path, and a failure to close is only logged.
                context.getDB().close();
            } catch (CSMDBException csmdbe) {
                Log.exception(this, METHOD_NAME, csmdbe);
            }

        }

        Log.exit(this, METHOD_NAME);

        return context.getResults();
    }

    /**
     * This method will check to see if the given volume type is an unsupported volume type for this
     * copyset.
     *
     * @param elements the array of volumes to check.
     * @param unsupportedVolumeTypes array of unsupported volume types to check against (may be null)
     *
     * @return CmdResult Error otherwise return null
     */
    protected CmdResult checkForUnsupportedVolumeTypes(List<Element> elements, String[] unsupportedVolumeTypes,
            String sessionName, Date cmdDate) {
        // If there have been no unsupported volume types specified just return.
        if (unsupportedVolumeTypes != null) {
            // Only the first element's type is compared, and a null array means no type is
            // excluded. The element list must not be empty.
            Element e = elements.get(0);
            for (int i = 0; i < unsupportedVolumeTypes.length; i++) {
                if (e.getElementType().equals(unsupportedVolumeTypes[i])) {
                    CmdResult result = new CmdResult("IWNR1247E", new String[] { sessionName,
                            e.getElementType() }, cmdDate);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * This method is responsible for checking the various sequences to make sure that the source and target
     * volumes for this sequence and compatible with each other given their device types and the specific
     * sequence type (FlashCopy Back, FlashCopy Forward)
     *
     * @param sequences an ordered array of sequences for state manager (or copy rules),
     * @param elements the volumes that are tied to each role.
     * @param cs the copyset being created
     * @param sessionName  session name, used to report back proper error messages
     * @param sm state manager reference (will get this in for the raw data)
     *
     *
     * @throws CopysetCreationSrcTgtDiffHWException   Invalid pair, source and target hardware types are different
     * @throws CopysetCreationPairNotCompatibleException Pair is not compatible
     * @throws ArrayIndexOutOfBoundsException Number of elements doesn't match the number of roles
     */
    protected void checkSequenceCompatibility(ArrayList<Sequence> sequences, List<Element> elements, CopySet cs,
            String sessionName, StateMgr sm, Date cmdDate) throws ArrayIndexOutOfBoundsException,
            CopysetCreationSrcTgtDiffHWException, CopysetCreationPairNotCompatibleException {

        final String METHOD = "checkSequenceCompatibility";
        //  ======================================================================
        // Now validate the elements in the sequence...both to see the validity of
        //  the pair and if the pair is compatible, and if not needed to by sequence
        //  type.
        //  ======================================================================
        for (Sequence currSeq : sequences) {
            // currSeq is the current sequence
            Log.trace(CLASS_NAME, METHOD, "on Sequence " + currSeq.getName());

            Element sourceElement = elements.get(currSeq.getSource());
            Element targetElement = elements.get(currSeq.getTarget());

            String sVolType = sourceElement.getSpecificType();
            String tVolType = targetElement.getSpecificType();

            if (!sVolType.equals(tVolType)) {
                // get out of the loop.  One type is different then the other we don't support this yet.
                throw new CopysetCreationSrcTgtDiffHWException();
            }

            // Ensure that the source and target are compatible with each other
            // based upon the device (sVolType) and the sequence type.
            Log.trace(CLASS_NAME, METHOD, "calling new isCompatible code");
            // get the sequence type from the volume in the primary source role
            // only if the sequence option role is matched with the primary
            // source role in the state manager
            // Otherwise, the sequence type comes from the sequence option default type
            SequenceOptions so = currSeq.getSequenceOption(sm.getProductionRole());
            // Each sequence needs an option either for the production role or named "default".
            // When both exist, the production role's option wins.
            if (so == null) {
                so = currSeq.getSequenceOption("default");
            }
            String seqType = so.getSequenceType();

            // Choosers come from a per-instance cache and are shared by every copyset validated
            // here, so setRules is applied again before each use.
            BaseChooserRules chooser = getChooserRules(sVolType, seqType, currSeq.getName());
            if (chooser == null) {
                Log.trace(CLASS_NAME, METHOD, "no chooser rules found...continue.");
                continue;
            }

            chooser.setRules(sm.getCopyRules());
            CmdResult isCompatibleResult = null;
            // A sequence chooser judges the source and target as a pair, while a volumes chooser
            // looks only at the source. Any other chooser type is skipped.
            if (chooser instanceof ICompatibleSequence) {
                // If we are acting as a sequence iCompatible tester, then we
                // send the source and target pair.

                ICompatibleSequence ics = (ICompatibleSequence) chooser;
                isCompatibleResult = ics.isCompatible(sourceElement, targetElement, cs.getCopySetID(), cmdDate);
            } else if (chooser instanceof ICompatibleVolumes) {

                // Only the source volume is checked.
                ICompatibleVolumes icv = (ICompatibleVolumes) chooser;
                isCompatibleResult = icv.isCompatible(sourceElement, cmdDate);
            } else {
                // Log a warning, we should never get here.
                Log.warning(this, METHOD, "Unexpected condition - chooser is not of the right type??");
                continue;
            }

            // Ensure that we have no errors; warnings are allowed.
            if (isCompatibleResult.getResultType() == CmdResult.ERROR) {
                // throw our exception containing the result of what happened.
                throw new CopysetCreationPairNotCompatibleException(isCompatibleResult);
            }

        } // end processing for currSeq

    }

    /**
     * This method is responsible for checking the various sequences to make sure that the hardware
     * is at the correct minimum code level in order to perform the sequence operations on the
     * source and target volumes.
     *
     * @param sequences an ordered array of sequences for state manager (or copy rules),
     * @param elements the volumes that are tied to each role.
     * @param cs the copyset being created
     * @param sessionName  session name, used to report back proper error messages
     * @param sm state manager reference (will get this in for the raw data)
     *
     *
     * @throws CopysetCreationPairNotMinCodeLevelException Pair is not at min code level
     * @throws ArrayIndexOutOfBoundsException Number of elements doesn't match the number of roles
     */
    protected void checkSequenceMinCodeLevel(ArrayList<Sequence> sequences, List<Element> elements, CopySet cs,
            String sessionName, StateMgr sm, Date cmdDate) throws ArrayIndexOutOfBoundsException,
            CopysetCreationPairNotMinCodeLevelException {

        final String METHOD = "checkSequenceMinCodeLevel";
        // One result collects the code-level findings of every sequence, and storageSystemList
        // gathers the systems involved, so a single exception reports all of them.
        CmdResult isMinCodeLevelResult = new CmdResult();
        Set<String> storageSystemList = new HashSet<String>();
        //  ======================================================================
        // Now validate the elements in the sequence...both to see the validity of
        //  the pair  and if the pair is at the correct min code level.
        //  ======================================================================
        for (Sequence currSeq : sequences) {
            // currSeq is the current sequence
            Log.trace(this, METHOD, "on Sequence " + currSeq.getName());

            Element sourceElement = elements.get(currSeq.getSource());
            String sVolType = sourceElement.getSpecificType();

            SequenceOptions so = currSeq.getSequenceOption(sm.getProductionRole());
            if (so == null) {
                so = currSeq.getSequenceOption("default");
            }
            String seqType = so.getSequenceType();

            BaseChooserRules chooser = getChooserRules(sVolType, seqType, currSeq.getName());
            if (chooser == null) {
                Log.trace(this, METHOD, "no chooser rules found...continue.");
                continue;
            }

            if (chooser instanceof ESSBackupChooserRules) {
                ESSBackupChooserRules essBackup = (ESSBackupChooserRules) chooser;
                essBackup.checkMinCodeLevel(sourceElement, cs.getCopySetID(), isMinCodeLevelResult, storageSystemList);
            } else {
                Log.trace(this, METHOD, "No code level check required on this sequence type");
            }

        } // end processing for currSeq

        // Ensure that we have no min code level errors
        if (isMinCodeLevelResult.getResultType() == CmdResult.ERROR) {
            // throw our exception containing the result of what happened.
            isMinCodeLevelResult.setInserts(new String[] { getStorageSystems(storageSystemList),
                    cs.getCopySetID(), sessionName });
            throw new CopysetCreationPairNotMinCodeLevelException(isMinCodeLevelResult);
        }

    }

    private boolean isMultiTarget(StateMgr sm) {
        if (sm.getCopyRules().getType().equals("MT")) {
            return true;
        } else {
            return false;
        }
    }

    private String getStorageSystems(Set<String> storageSystemList) {
        Iterator<String> it = storageSystemList.iterator();
        String storageSystems = "";
        while (it.hasNext()) {
            storageSystems += it.next().trim() + ", ";
        }

        // Joins the names with ", " and drops the trailing separator. For example, {"A", "B"}
        // gives "A, B, ", trimmed to "A, B," and cut to "A, B". HashSet order leaves the name
        // order unspecified.
        return storageSystems.trim().substring(0, storageSystems.trim().length() - 1);
    }

    /**
     * This method is responsible for finding the chooser rules for a given
     * device type and sequence type
     *
     * @param sVolType the hardware type of the volumes in the sequence
     * @param seqType the sequence type to get the chooser rules for.
     * @param seqName the sequence name to get the chooser rules for.
     *
     * @return null if no rules, otherwise the rules for the given device and sequence type
     */
    protected BaseChooserRules getChooserRules(String sVolType, String seqType, String seqName) {

        String key = new StringBuilder(sVolType).append(seqType).append(seqName).toString();
        BaseChooserRules chooser = chooserRulesCache.get(key);
        if (chooser == null) {
            chooser = retriveChooserRules(sVolType, seqType, seqName);
            // A null lookup is not cached, so a missing chooser is looked up again on every call.
            if (chooser != null) {
                chooserRulesCache.put(key, chooser);
            }
        }
        return chooser;
    }

    protected BaseChooserRules retriveChooserRules(String sVolType, String seqType, String seqName) {
        return ProcessorHelper.retrieveChooserRules(sVolType, seqType, session.getSessionName(), seqName);

    }

    /**
     * This class allows an exception class to be thrown with a lightweight
     * exception implementation so that the result object can be wrapped and
     * a warning and error message set in the exception that will be thrown.
     */
    static class CreateCopysetException extends Exception {
        private static final long serialVersionUID = 1923874L;

        private CmdResult result = null;

        public CreateCopysetException(CmdResult cr) {
            result = cr;
        }

        public CmdResult getCmdResult() {
            return result;
        }
    }

    static class CreateCopysetLocalException extends CreateCopysetException {
        private static final long serialVersionUID = 19333874L;

        public CreateCopysetLocalException(CmdResult cr) {
            super(cr);
        }
    }

    static class CreatePointLocalException extends CreateCopysetException {
        private static final long serialVersionUID = 1936574L;

        public CreatePointLocalException(CmdResult cr) {
            super(cr);
        }
    }

    static class CreatePairLocalException extends CreateCopysetException {
        private static final long serialVersionUID = 1936574L;

        public CreatePairLocalException(CmdResult cr) {
            super(cr);
        }
    }

    static class CreateDriverLocalException extends CreateCopysetException {
        private static final long serialVersionUID = 19312186574L;

        public CreateDriverLocalException(CmdResult cr) {
            super(cr);
        }
    }

    static class CopysetCreationSrcTgtDiffHWException extends Exception {
        private static final long serialVersionUID = 13241324L;

    }

    static class CopysetCreationPairNotCompatibleException extends Exception {
        private static final long serialVersionUID = -6237362504876198791L;
        private CmdResult isCompatibleResult = null;

        public CopysetCreationPairNotCompatibleException(CmdResult r) {
            isCompatibleResult = r;
        }

        public CmdResult getIsCompatibleResult() {
            return isCompatibleResult;
        }
    }

    static class CopysetCreationPairNotMinCodeLevelException extends Exception {
        private static final long serialVersionUID = 1L;
        private CmdResult isMinCodeLevelResult = null;

        public CopysetCreationPairNotMinCodeLevelException(CmdResult r) {
            isMinCodeLevelResult = r;
        }

        public CmdResult getIsMinCodeLevelResult() {
            return isMinCodeLevelResult;
        }
    }

    /**
     * Being a subclass, this is also caught by any handler for
     * CopysetCreationPairNotCompatibleException.
     */
    static class CopysetCreationPairCompatibleWarningException extends CopysetCreationPairNotCompatibleException {
        private static final long serialVersionUID = 176654678L;

        public CopysetCreationPairCompatibleWarningException(CmdResult r) {
            super(r);
        }
    }

    protected StateMgr getStateManager(String sessionName) {
        return CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
    }

    protected boolean isExtentSpaceEfficientAllowed() {
        // ESE volumes are allowed unless this setting is false.
        return CSMConfiguration.get("csm.server.support.allow_ese_volumes", true);
    }

    /**
     * returns the copyset validation object
     * @return copyset validation object
     */
    protected CopysetValidation getCopysetValidationObject() {
        return new CopysetValidation();
    }

    /**
     * Collects manufacturer findings across one copyset, with one check call per non-null element,
     * so the flags and lists cover the whole copyset.
     */
    class CopysetCreationCheckManufacturer {
        protected String firstManufacturer = null;
        protected StringBuffer manInvalidVols;
        protected StringBuffer manUnknownVols;
        protected boolean manufacturerInvalid = false;
        protected boolean manufacturerMismatch = false;
        protected boolean manufacturerUnknown = false;
        protected CopyRules copyRules = null;

        public CopysetCreationCheckManufacturer(CopyRules cr) {
            manInvalidVols = new StringBuffer();
            manUnknownVols = new StringBuffer();
            copyRules = cr;
        }

        public void check(Element elem) {
            String manufacturer = elem.getManufacturer();
            // The manufacturer must be non-null. An "UNK" volume is also invalid by
            // isInvalidManufacturer unless the session type is HSIB, so it is reported under both
            // messages.
            if (manufacturer.equals("UNK")) {
                if (manufacturerUnknown) {
                    manUnknownVols.append(", ").append(elem.getElementID());
                } else {
                    manUnknownVols.append(elem.getElementID());
                }
                manufacturerUnknown = true;
            }
            if (isInvalidManufacturer(manufacturer, copyRules)) {
                if (manufacturerInvalid) {
                    // Entries read "ID(manufacturer)" and are joined with ", ".
                    manInvalidVols.append(", ").append(elem.getElementID()).append("(").append(manufacturer)
                            .append(")");
                } else {
                    manInvalidVols.append(elem.getElementID()).append("(").append(manufacturer).append(")");
                }
                manufacturerInvalid = true;
            }
            if (firstManufacturer == null) {
                firstManufacturer = manufacturer;
            }
            // Mismatch compares with the first element checked, so one differing element anywhere
            // is enough.
            if (!firstManufacturer.equals(manufacturer)) {
                manufacturerMismatch = true;
            }
        }

        /**
         * Accepted are IBM always, any manufacturer when the copy rules type is HSIB, and HTC only
         * when the copy rules name is exactly "Metro Mirror Failover/Failback".
         */
        private boolean isInvalidManufacturer(String manufacturer, CopyRules copyRules2) {
            // everything is ok for IBM
            if (manufacturer.equals("IBM")) {
                return false;
            }
            // if it is a HSIB session, then anything goes
            if (this.copyRules.getType().equals("HSIB")) {
                return false;
            }
            // if it is a Metro Mirror Failover/Failback session, HTC is ok
            if (manufacturer.equals("HTC")
                    && this.copyRules.getName().equals("Metro Mirror Failover/Failback")) {
                return false;
            }
            return true;
        }

        public boolean doesCopysetHaveInvalidManufacturer() {
            return manufacturerInvalid;
        }

        public boolean doesCopysetHaveManufacturerMismatch() {
            return manufacturerMismatch;
        }

        public boolean doesCopysetHaveUnknownManufacturer() {
            return manufacturerUnknown;
        }

        public String getInvalidManufacturerVolumes() {
            return manInvalidVols.toString();
        }

        public String getUnknownManufacturerVolumes() {
            return manUnknownVols.toString();
        }

    }

    /**
     * Built once per copyset. Its flags and lists only ever grow, and check must be called with
     * roles in crRoles order.
     */
    protected static class CopysetCreationCheckSpaceEfficient {
        boolean misplacedTrackSpaceEfficient = false;
        StringBuilder seVols = new StringBuilder();

        boolean invalidExtentSpaceEfficient = false;
        StringBuilder eseVols = new StringBuilder();

        boolean needSpaceEfficientWarning = false;
        StringBuilder seWarning = new StringBuilder();

        boolean allMustBeESEError = false;
        StringBuilder allESE = new StringBuilder();

        boolean allowESEVolumesinCopyset = true;
        boolean firstVolumeIsESE = false;

        private Map<FeatureEntry, Boolean> featureCodeMap = new HashMap<FeatureEntry, Boolean>();

        private final String[] crRoles;
        private final CopyRules rules;

        public CopysetCreationCheckSpaceEfficient(CopyRules rules, String[] roles, boolean allowESEVolumes) {
            allowESEVolumesinCopyset = allowESEVolumes;
            crRoles = roles;
            this.rules = rules;
        }

        public boolean doesCopysetContainMisplacedSEVols() {
            return misplacedTrackSpaceEfficient;
        }

        public boolean doesCopysetContainInvalidESEVols() {
            return invalidExtentSpaceEfficient;
        }

        public boolean doesCopysetNeedToAllBeESE() {
            return allMustBeESEError;
        }

        public boolean doesCopysetNeedSEWarning() {
            return needSpaceEfficientWarning;
        }

        public String getMisplacedSEVolumes() {
            return seVols.toString();
        }

        public String getAllMustBeESEVolumes() {
            return allESE.toString();
        }

        public String getInvalidESEVolumes() {
            return eseVols.toString();
        }

        public String getSEWarningVolumes() {
            return seWarning.toString();
        }

        public void check(Element elem, int crRoleCounter) {
            final String METHOD = "check";
            // crRoleCounter must be below crRoles.length.
            String role = crRoles[crRoleCounter];

            // Are we checking an XIV volume?
            if (XIVUtils.isXIVEntity(elem.getElementID())) {
                return;
            }

            switch (elem.getSpaceEfficientType()) {
                case SE: {
                    // --- take care for SE Flash Copy
                    if (!isRoleFlashCopyTarget(role)) {
                        addElementToSEWarningList(elem, role);
                    }
                }
                    break;
                case TSE: {
                    // --- take care for TSE Flash Copy
                    if (!isFlashCopySession() && !isRoleFlashCopyTarget(role)) {
                        addElementToMisplacedTSEList(elem, role);
                    }
                }
                    break;
                case ESE: {
                    doExtentSpaceEfficientWarningCheck(elem, role);
                }
                    break;
                case NO: {
                    // --- take care the rule of all-must-be-ESE
                    if (firstVolumeIsESE) {
                        addElementToInvalidAllMustBeESEList(elem, role);
                    }
                }
                    break;
                default:
                    Log.warning(this, METHOD,
                            "Unexpected space efficient type: " + elem.getSpaceEfficientType());
                    // An unknown type is treated like SE only when the element reports itself as
                    // space efficient.
                    if (elem.isSpaceEfficient() && !isRoleFlashCopyTarget(role)) {
                        // treat it as a space efficient volume that only needs a warning
                        addElementToSEWarningList(elem, role);
                    }
                    break;
            }
        }

        protected boolean isRoleFlashCopyTarget(String role) {
            // Any role name beginning with "J" or "T" counts as a FlashCopy target.
            if (role.startsWith("J") || role.startsWith("T")) {
                return true;
            }

            return false;
        }

        protected boolean isMMSession() {
            return rules instanceof MMRules;
        }

        /**
         * These list builders write "ID(role)" entries separated by ", ". The first entry also
         * turns the matching flag on.
         */
        protected void addElementToInvalidAllMustBeESEList(Element elem, String role) {
            if (allMustBeESEError) {
                allESE.append(", ");
            } else {
                allMustBeESEError = true;
            }
            allESE.append(elem.getElementID()).append("(").append(role).append(")");
        }

        protected void addElementToSEWarningList(Element elem, String role) {
            if (needSpaceEfficientWarning) {
                seWarning.append(", ");
            } else {
                needSpaceEfficientWarning = true;
            }
            seWarning.append(elem.getElementID()).append("(").append(role).append(")");
        }

        protected void addElementToMisplacedTSEList(Element elem, String role) {
            if (misplacedTrackSpaceEfficient) {
                seVols.append(", ");
            } else {
                misplacedTrackSpaceEfficient = true;
            }
            seVols.append(elem.getElementID()).append("(").append(role).append(")");
        }

        private boolean isFixedBlockVolume(Element elem) {
            String volType = elem.getElementType();
            if ("FIXEDBLK".equals(volType) || "FIXEDBLK-520".equals(volType)
                    || "9337".equals(volType) || "FIXEDBLK".equals(volType)) {
                return true;
            }
            return false;
        }

        /**
         * The branches are tried in order. Outside FlashCopy sessions the remote-copy ESE feature
         * decides first. Next, the allow setting turns any ESE volume into a warning. Then the
         * FlashCopy ESE feature limits ESE to FlashCopy targets and the FlashCopy H1 source. With
         * neither feature the volume is invalid.
         */
        protected void doExtentSpaceEfficientWarningCheck(Element elem, String role) {
            // --- with the remote copy ESE feature code an ESE H1 volume requires
            //     the other volumes to be ESE as well
            if (doesBoxHaveRemoteCopyESEFeatureCode(elem) && !isFlashCopySession()) {
                if ("H1".equals(role)) {
                    this.firstVolumeIsESE = true;
                } else if (!this.firstVolumeIsESE && !isRoleFlashCopyTarget(role) && !isMMSession()) {
                    addElementToInvalidESEList(elem, role);
                }
            } else if (allowESEVolumesinCopyset) {
                addElementToSEWarningList(elem, role);
            } else if (doesBoxHaveFCESEFeatureCode(elem)) {
                if (!isRoleFlashCopyTarget(role) && !isRoleFlashCopySessionSource(role)) {
                    addElementToInvalidESEList(elem, role);
                }
            } else {
                addElementToInvalidESEList(elem, role);
            }
        }

        private boolean isFlashCopySession() {
            return rules instanceof FCRules;
        }

        protected boolean isRoleFlashCopySessionSource(String role) {
            return this.rules instanceof FCRules && "H1".equals(role);
        }

        protected void addElementToInvalidESEList(Element elem, String role) {
            if (invalidExtentSpaceEfficient) {
                eseVols.append(", ");
            } else {
                invalidExtentSpaceEfficient = true;
            }
            eseVols.append(elem.getElementID()).append("(").append(role).append(")");
        }

        protected boolean doesBoxHaveFCESEFeatureCode(Element elem) {
            return doesBoxHaveFeatureCode(elem, FlashCopyFeatureCodes.ESE);
        }

        protected boolean doesBoxHaveRemoteCopyESEFeatureCode(Element elem) {
            return doesBoxHaveFeatureCode(elem, new ESERemoteCopyFeatureCode());
        }

        private boolean doesBoxHaveFeatureCode(Element elem, FeatureCode feature) {
            final String METHOD = "doesBoxHaveFeatureCode";

            // Feature codes are looked up per box, keyed by the element's super parent ID.
            String boxElementID = elem.getSuperParentID();

            FeatureEntry fe = new FeatureEntry(boxElementID, feature);

            Boolean featureCodeEnabled = featureCodeMap.get(fe);

            if (featureCodeEnabled != null) {
                return featureCodeEnabled.booleanValue();
            }

            // box not in map
            try {
                // --- get the concrete feature service
                String essName = ESSElementHelper.getESSName(elem);
                FeatureCodeService service = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(essName);

                // --- query if the feature code is installed
                if (service.isFeatureCodeInstalled(feature)) {
                    featureCodeEnabled = new Boolean(true);
                } else {
                    featureCodeEnabled = new Boolean(false);
                }
                // Only answers from the feature service are cached. An IllegalArgumentException
                // yields false without caching, so the next volume on that box asks again.
                featureCodeMap.put(fe, featureCodeEnabled);
            } catch (IllegalArgumentException iae) {
                // -- something is wrong with the feature service configurations
                Log.exception(this, METHOD, iae);
                featureCodeEnabled = false;
            }

            return featureCodeEnabled;
        }

        private static class FeatureEntry {
            private final String boxElementID;
            private final FeatureCode feature;

            public FeatureEntry(String boxElementID, FeatureCode feature) {
                this.boxElementID = boxElementID;
                this.feature = feature;
            }

            /**
             * Equality uses the feature name, not the FeatureCode instance, so the new
             * ESERemoteCopyFeatureCode made on each call still finds the cached entry. hashCode
             * uses the same two fields.
             */
            @Override
            public boolean equals(Object o) {
                if (!(o instanceof FeatureEntry)) {
                    return false;
                }
                FeatureEntry f = (FeatureEntry) o;
                if (!boxElementID.equals(f.boxElementID)) {
                    return false;
                }
                if (!feature.getName().equals(f.feature.getName())) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return boxElementID.hashCode() + feature.getName().hashCode();
            }
        }
    }

    class CopysetCreationCheckProtected {
        protected boolean protectedVolumes = false;
        protected StringBuffer proVols = new StringBuffer();

        public CopysetCreationCheckProtected() {
        }

        public boolean doesCopysetContainProtectedVolumes() {
            return protectedVolumes;
        }

        public String getProtectedVolumes() {
            return proVols.toString();
        }

        /**
         * Entries read "ID", or "ID (nickname)" when a nickname is set, and are joined with ", ".
         */
        public void check(Element elem) {
            if (elem.isProtected()) {
                if (!protectedVolumes) {
                    proVols.append(elem.getElementID());
                } else {
                    proVols.append(", ").append(elem.getElementID());
                }
                if (!"".equals(elem.getNickname()) && null != elem.getNickname()) {
                    proVols.append(" (").append(elem.getNickname()).append(")");
                }
                protectedVolumes = true;
            }
        }
    }

    /**
     * This class tracks the progress of a single long running step.  Progress should be
     * incremented for each unit of work that has been completed, and at the end the step
     * should be completed and the progress object marked complete.
     */
    static class StepProgress {
        /**
         * The total amount of work to goal for this step.
         */
        private final int totalWork;

        /**
         * The number of work items that have been completed.
         */
        private AtomicInteger workCompleted = new AtomicInteger(0);

        /**
         * The weight of this step in relation to the full progress goal.
         */
        private final float weight;

        private CopysetCreationProgress actionTracker;

        private String name;

        /**
         * Constructs a new StepProgress for tracking the progress of a single Step of the
         * plan for creating vols.
         * @param name the name of this step
         * @param totalWork the amount of work to do for this goal.
         * @param weight the weight that this step has
         */
        public StepProgress(String name, int totalWork, float weight) {
            this.name = name;
            this.totalWork = totalWork;
            this.weight = weight;
        }

        public void incrementCompletion() {
            incrementCompletionBy(1);
        }

        public void incrementCompletionBy(int count) {
            Log.trace(this, "incrementCompletionBy", "increment count by: " + count);
            workCompleted.addAndGet(count);
            Log.trace(this, "incrementCompletionBy", "new count: " + workCompleted);
            // increment the step
            if (actionTracker != null) {
                actionTracker.actionIncrementedBy(count);
            }
        }

        public float getWeight() {
            return this.weight;
        }

        public int getProgress() {
            // a step without any work is complete
            if (totalWork == 0) {
                return 100;
            }
            // Integer division already truncates: 7 of 20 gives 700 / 20 = 35, and 1 of 3 gives
            // 33.
            return (int) Math.floor(workCompleted.get() * 100 / totalWork);
        }

        public int getCompleted() {
            return workCompleted.get();
        }

        public int getTotalWork() {
            return totalWork;
        }

        public void completeWork() {
            // Jumps to the total and passes on only the missing units. With 4 of 10 done it
            // reports 6, and a second call reports 0, so the overall count is never raised twice.
            int previousWorkDone = workCompleted.getAndSet(totalWork);

            Log.trace(this, "completeWork", "totalWork: " + totalWork + " previousWorkDone: " + previousWorkDone);

            if (actionTracker != null) {
                // let the action tracker know how many items where completed.
                actionTracker.actionIncrementedBy(totalWork - previousWorkDone);
            }
        }

        protected void setActionTracker(CopysetCreationProgress actionTracker) {
            this.actionTracker = actionTracker;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * This class keeps an action count that is incremented by
     * all of the step progress objects.  The class will also use the weight
     * assocaited to each step and throw a percent complete for all progress
     * objects in a single event.
     */
    static class CopysetCreationProgress {

        private List<StepProgress> steps = new ArrayList<StepProgress>();

        private CommandStatusListener listener;

        private static double ONE_HUNDRED_PERCENT = 100;
        private static double MIN_PERCENT_CHANGE_FOR_EVENT_THROW = 5.0;
        private AtomicInteger count = new AtomicInteger(0);
        private CommandStatusEvent lastEvent = null;

        public CopysetCreationProgress(CommandStatusListener listener) {
            this.listener = listener;
        }

        public void addStep(StepProgress step) {
            steps.add(step);
            step.setActionTracker(this);
        }

        protected void actionIncrementedBy(int count) {
            final String METHOD = "actionIncrementedBy";
            // The count is the running total of units across all steps. Each increment
            // re-evaluates the percent and may send an event.
            int currentCount = this.count.addAndGet(count);

            Log.trace(this, "actionIncrementedBy", "current count of actions are taken is " + currentCount);

            throwProgressEvent();
        }

        protected void throwProgressEvent() {
            final String METHOD = "throwProgressEvent";
            // We have listener and we have a valid progress event object to throw...
            if (listener != null) {
                CommandStatusEvent event = getCommandStatusEvent();

                // Events with a percent complete higher than 100 are never sent.
                if (event != null) {
                    boolean throwEvent = false;
                    double currentPercentComplete = event.getPercentComplete();

                    Log.trace(this, "throwProgressEvent", "percentComplete: " + currentPercentComplete);

                    // throw the first event and the 100 percent event, otherwise only
                    // throw when the percent complete grew by at least the minimum change.
                    if (currentPercentComplete <= ONE_HUNDRED_PERCENT) {
                        // The first event is always sent, and a 100 percent event is sent every
                        // time that value is reached. Otherwise the percent must have risen by at
                        // least 5: 10 to 15 is sent, but 10 to 14 is not. Drops are never sent.
                        if ((lastEvent == null) || (currentPercentComplete == ONE_HUNDRED_PERCENT)) {
                            throwEvent = true;
                        } else if (currentPercentComplete > lastEvent.getPercentComplete()) {
                            // if the current percent complete is some larger than the last event
                            if ((currentPercentComplete - lastEvent.getPercentComplete()) >= MIN_PERCENT_CHANGE_FOR_EVENT_THROW) {
                                throwEvent = true;
                            }

                        }
                    }
                    if (throwEvent) {
                        // trace the fact that we want to throw the event
                        Log.trace(this, METHOD, "throwing progress event for a percent complete of "
                                + currentPercentComplete);
                        lastEvent = event;
                        listener.commandStatusEvent(event);
                    }
                }
            }
        }

        public CommandStatusEvent getCommandStatusEvent() {
            int totalProgress = 0;
            CommandStatusEvent event = null;
            String actionName = null;

            for (StepProgress step : steps) {
                int stepProgress = step.getProgress();
                // Each step contributes floor(progress × weight). With all steps at 100 and the
                // default weights that is 5 + 5 + 25 + 65 = 100.
                int weightedProgress = (int) Math.floor(stepProgress * step.getWeight());

                // The command name is the first step, in addStep order, still below 100, or null
                // once all steps are complete.
                if ((actionName == null) && (stepProgress < 100)) {
                    actionName = step.getName();
                }

                totalProgress += weightedProgress;
            }

            event = new CommandStatusEvent(100, totalProgress);
            event.setCommandName(actionName);

            return event;
        }
    }

}
