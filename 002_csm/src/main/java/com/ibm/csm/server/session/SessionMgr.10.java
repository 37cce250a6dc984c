package com.ibm.csm.server.session;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.StringUtil;
import com.ibm.ess.api.client.zos.ZOSUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class SessionMgr implements SessionMgrInterface, CSMComponent {

    private static final String CLAZZ = SessionMgr.class.getName();

    /**
     * Unchecked so that validation can stop a query without declaring it. The handlers copy the
     * carried result's message key and inserts into their reply.
     */
    static class BadArgumentException extends RuntimeException {
        
        private static final long serialVersionUID = 1L;

        private final CmdResult result;
        
        public BadArgumentException(CmdResult result) {
            this.result = result;
        }

        public CmdResult  getCmdResult() { return result; }
        
    }

    protected void logPairInfo(PairInfo pairInfo) {
        // Two gates apply: the configuration property (off by default) and debug logging. Both
        // must be on before any string is built.
        if (!CSMConfiguration.get(
        "com.ibm.csm.server.session.SessionMgr.logPairInfo.debug",
        false)) {
            return; // property switch turns this logging OFF
        }
        if(!RMLog.log.isDebug()){
            return; // debug logging must be enabled
        }
        final String METHOD_NAME = "logPairInfo"; //$NON-NLS-1$
        
        if(pairInfo == null){
            Log.debug(this,METHOD_NAME,"null"); //$NON-NLS-1$
            return;
        }
        
        if(pairInfo.isSuccessful()){
            try{
                // needed to segment the long string output by rslogger
                Pair[] pairs = pairInfo.getPairs();
                if(pairs!=null){
                    // Pairs are logged in slices of 1024 so that no single debug line gets too
                    // long. For example, 2500 pairs give three calls, starting at 0, 1024 and
                    // 2048.
                    int count = 1024;
                    for(int i=0;i<pairs.length;i+=count){
                    	Log.debug(this, METHOD_NAME, pairInfo.toString(i,count)); // prevent length exceptions from rslogger
                    }
                }
            }catch(Exception e){
                Log.debug(this,METHOD_NAME,"There was an error while creating Pair Information String: " +e.getMessage()); //$NON-NLS-1$
            }
        } else {
        	Log.debug(this, METHOD_NAME, pairInfo.toString());
        }
    }

    /**
     * Queries the pairs by copyset-ID 
     *           
     * @param sessionName the session name - mandatory
     * @param copysetID the copyset-ID - mandatory
     * 
     * @return the pair information of the copyset provided
     */
    public PairInfo getPairInfoByCopyset(String sessionName,
    		String copysetID) {
        Log.entry("SessionMGr", "getPairInfo", sessionName); //$NON-NLS-1$ //$NON-NLS-2$
        
        // validate the inputs
        if (sessionName != null) {
            sessionName = sessionName.trim();        	
        }
        if (copysetID != null) {
        	copysetID = copysetID.trim();
        }
                
        // The object starts as the success result. Each failure path below overwrites its message
        // key, and most also overwrite its inserts. The inserts are copysetID first, then
        // sessionName, and either may be null.
        PairInfo pairInfo = new PairInfo("IWNR1534I", new String[] {
                copysetID, sessionName }, new Date());
        try {
            // name of the session must exist
            if (sessionName == null || sessionName.equals("")) { // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.simplifyConditional
                pairInfo.setMsgKey("IWNR1217E"); //$NON-NLS-1$
                pairInfo.setInserts(new String[0]);
                Log.message(this, "getPairInfo", pairInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getPairInfo", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return pairInfo;
            }

            // get the session result
            Log.trace(this, "getPairInfo", "Before getting session"); //$NON-NLS-1$ //$NON-NLS-2$
            boolean hasPermission = true;
            SessionLocal session = null;
            
            // Without view permission the session is never looked up, so the caller gets the same
            // IWNR1542E as for a session that does not exist, and the two cases cannot be told
            // apart.
            if(!canCurrentUserViewSession(sessionName)){ // <- this should take account of all types of permissions
                hasPermission = false;
            }
            if(hasPermission){
                session = findSession(sessionName);
            }
            Log.trace(this, "getPairInfo", "After getting session"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // check if the session exists
            if (session == null) {
                Log.trace(this,"getPairInfo","session entered not found"); //$NON-NLS-1$ //$NON-NLS-2$
                pairInfo.setMsgKey("IWNR1542E"); //$NON-NLS-1$
                Log.message(this, "getPairInfo", pairInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getPairInfo", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return pairInfo;
            }

            // is this a session that has pairs?
            CopyRules rules = session.getCopyRules();
            Log.trace(this,"getPairInfoByCopyset","Copy Rules are for copy type " + rules.getName());
            // Session types without pairs get IWNR1599E, with the copy type name as the second
            // insert.
            if(!sessionTypeHasPairs(rules)){
                Log.trace(this,"getPairInfoByCopyset","snapshot session type invalid"); //$NON-NLS-1$ //$NON-NLS-2$
                pairInfo.setMsgKey("IWNR1599E"); //$NON-NLS-1$
                pairInfo.setInserts(new String[] {sessionName,rules.getName()});
                Log.message(this, "getPairInfoByCopyset", pairInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getPairInfoByCopyset", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return pairInfo;
            }
            
            // check if a copyset-ID has been entered
            if (copysetID == null || copysetID.equals("")) {
                Log.trace(this,"getPairInfo","copysets not found - name passed in null or empty"); //$NON-NLS-1$ //$NON-NLS-2$
                pairInfo.setMsgKey("IWNR1536E"); //$NON-NLS-1$
                pairInfo.setInserts(new String[] {copysetID, sessionName });
                Log.message(this, "getPairInfo", pairInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getPairInfo", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return pairInfo;
            }

            // Check to see if the copyset exists
            //
            // The copyset ID may be:
            // 1.) an ESS copyset ID or wildcard.
            // 2.) an SVC entity.
            // 3.) an XIV entity.
            // 4.) invalid
            //
            
            CopysetLocal copyset = findCopysetUsingWildcard(copysetID,sessionName);

			/*    	
			**	1.) First look for an ESS copyset ID.
			*/
            
            if (copyset == null && SVCUtils.isSVCEntity(copysetID)
			||  XIVUtils.isXIVEntity(copysetID)                  ) {
//          2.) It is not an ESS copyset ID - could be an SVC entity ID - could map to something in the ECC.
                ElementCatalogResult res = CSM.getECMgr().getElement(copysetID);
                if (res.isSuccessful()) {
                    Object[] o = res.getEntities();
                    if ( o.length > 0 && o[0] instanceof Element) {
                        final Element e = (Element) o[0];
                        copyset = findCopysetUsingWildcard(e.getElementID(), sessionName);
                        // The pairs are queried with the element ID, not the text the caller
                        // typed, so the repository lookup below uses the same ID that found the
                        // copyset.
                        copysetID = e.getElementID(); // so the pairs are queried by the element ID later
                        // Here we fall-thru to the next step (below).
                    }
                }
            }
            
            /*
            ** 3.) check to see if we fell through processing and still not found..
            */

            if (copyset == null) {
                Log.trace(this,"getPairInfo","copysets not found"); //$NON-NLS-1$ //$NON-NLS-2$
                pairInfo.setMsgKey("IWNR1536E"); //$NON-NLS-1$
                pairInfo.setInserts(new String[] { copysetID, sessionName });
                Log.message(this, "getPairInfo", pairInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getPairInfo", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return pairInfo;
            }
            
            Log.trace(this,"getPairInfoByCopyset","copyset found=" + copyset.getCopysetID() );
            
            /*
            ** Finally - query the pairs by copysetID 
            */
           
            final IPairRepository pr = getPairRepository();
            final Collection<PairLocal> pairCollection = pr.findPairsByCopyset(copysetID, sessionName );

            Log.trace(this,"getPairInfoByCopyset","number pairs found="+pairCollection.size());

            // fill in the results
            pairInfo = fillInPairInfo(pairCollection, pairInfo);
        } catch (Exception e) {
            // Any failure, including one from the pair query or fillInPairInfo, gives IWNR1512E
            // with only the session name as insert.
            Log.exception(this,"getPairInfo: unexpected exception",e); //$NON-NLS-1$
            pairInfo.setMsgKey("IWNR1512E"); //$NON-NLS-1$
            pairInfo.setInserts(new String[] { sessionName });
        }
        
        Log.message(this, "getPairInfo", pairInfo); //$NON-NLS-1$
        Log.exit("SessionMgr", "getPairInfo", pairInfo); //$NON-NLS-1$ //$NON-NLS-2$

        return pairInfo; // $codepro.audit.disable
    }

    /*
     * Copyset query functionality
     */

    protected CopysetLocal findCopysetUsingWildcard(String copysetId, String sessionName) {
        return SessionDBCmdHandler.findCopysetUsingWildcard(copysetId,sessionName);
    }
    
    /**
     * Queries the session for snapshot info
     * @return SnapshotInfo
     */
    public SnapshotInfo getSnapshotInfo(String sessionName, 
             String groupName) {
          final String METHOD = "getSnapshotInfo";
          Log.entry(this, METHOD, sessionName, groupName);    
          SnapshotInfo snapshotInfo;
          try{
                //trim the input
                sessionName = StringUtil.trim(sessionName);
                groupName = StringUtil.trim(groupName);
                
                //check if the session name was empty
                checkArgIs(StringUtil.isNotEmptyAndNotNull(sessionName), "IWNR1254E", new String[0]);
                
                //check if the group name was empty
                checkArgIs(StringUtil.isNotEmptyAndNotNull(groupName), "IWNR1255E", new String[0]);
                
                StateMgr session = null;
                if (canCurrentUserViewSession(sessionName)) {
                    session = getSessionStateMgr(sessionName);
                }
                
                // A null session covers both a missing session and a user without view permission,
                // and both report IWNR1253E.
                checkArgIs(session != null, "IWNR1253E", new String[] { sessionName });
                
                snapshotInfo = session.getSnapshotInfo(groupName);
                
            }catch (BadArgumentException bae){
                Log.exception(this, METHOD, bae);
                CmdResult r = bae.getCmdResult();
                snapshotInfo = SnapshotInfo.failure(sessionName).causedBy(r).build();
            }
            Log.exit(this, METHOD, snapshotInfo);
            return snapshotInfo;
    }
    
    /**
     * Gets all available copy rules
     * @return the available copy rules
     */
    public CopyRulesResult getAvailableCopyRules() {
        final String METHOD = "getAvailableCopyRules()";
        Log.entry(this, METHOD, " ");
        Collection<CopyRules> rulesCollection = CopyRulesManager.getAvailableCopyRules();
        Collection<CopyRules> validRules = new ArrayList<CopyRules>(rulesCollection.size());
        // loop through the copy rules and determine if they are valid
        for(CopyRules cr : rulesCollection){
            Log.trace(this, METHOD, "Checking Rules: " + cr.getName());
            FeatureLicense flic = cr.getRequiredFeatureLicense();
            int minVersion = cr.getRequiredFeatureVersion();
            try {
                if( flic == null)
                {
                    // the feature license may be null - warn, then read it again from a new instance of the same rules
                    Log.warning(this, METHOD, "The Feature License is null for " + cr.getName());
                    // This replaces cr with a fresh instance of the same class, so that new
                    // instance is the one added to validRules. It needs a no-argument constructor;
                    // if that fails, the catch below drops the rule.
                    cr = (CopyRules) cr.getClass().newInstance(); // $codepro.audit.disable reflection
                    flic = cr.getRequiredFeatureLicense();
                    minVersion = cr.getRequiredFeatureVersion();
                    Log.trace(this, METHOD, "cr: " + cr.getName() + "flic: " + flic + " minVersion: " + minVersion);
                }
                // If the fresh instance also returns a null license, this dereference throws. The
                // catch below then logs it and leaves the rule out, and the loop continues with
                // the next rule.
                Log.trace(this, METHOD, "--- Feature License: " + flic.featureCode + " minVersion: " + minVersion);
                if(LicenseChecker.licenseCheck(flic, minVersion)){ // may be an exception..
                    // one more special case
                    if (cr.getName().endsWith("Basic HyperSwap") && ! ZOSUtility.isAnyConnectedTozOS()) {
                    	// It not valid to have a "Basic HyperSwap" session if there is
                    	// no mainframe attached to CSM - but we can only check this at
                    	// run-time.
                    }
                    else {
                        validRules.add(cr);                   	
                    }
                }
            } catch (Exception e) {
                Log.trace(this, METHOD, "License Check failed on " + cr.getName());
                Log.exception(this, METHOD, e);
            }            
        }
        
        String[] inserts = new String[0]; // $codepro.audit.disable throwArrayCheck
        CopyRulesResult results = new CopyRulesResult("IWNR1062I", inserts, new Date());
        // An empty result is still returned with an empty rules array. Only the message key
        // changes to the error.
        if (validRules.size() == 0) {
        	results.setMsgKey("IWNR1064E");
        }
        results.setRules(validRules.toArray(new CopyRules[0]));
        Log.exit(this, METHOD, results);
        return results;
    }
    
    /**
     * This method returns whether any server config in the Hardware Mapping
     * of CSM contains the "MultiTarget" feature.
     *  
     * @return True if a server config with the MultiTarget feature is attached
     */
    private boolean isMultiTargetHwAttached(){
        final String METHOD = "isMultiTargetHwAttached";
        Log.entry(this,METHOD);
        ESSServerConfigResults results = CSM.getEssHwMgr().queryHardwareMapping();
        ServerConfig[] configs = results.getServerConfig();
        for(ServerConfig c: configs){ // $codepro.audit.disable useInsteadForLoop
            // The scan stops at the first configuration with the feature.
            if(c.containsFeature("MultiTarget")){
                Log.exit(this,METHOD,true);
                return true;
            }
        }
        Log.exit(this,METHOD,false);
        return false;
    }
    
    /**
     * Base class for the 3 copyset query methods in SessionMgr
     */
    private abstract class CopySetFinder {
        public abstract CopySet[] finder();
    }
    
    /**
     * Validates the session and runs the given copyset query.
     * 
     * @param sessionName
     * @param f
     * @return
     */
    public CopysetInfo _getCopysets(String sessionName, CopySetFinder f) {
        final String METHOD = "_getCopysets";
        
        Log.entry(CLAZZ, METHOD, sessionName);
        
        sessionName = trimArg(sessionName);
                
        CopysetInfo copysetInfo = new CopysetInfo("IWNR1508I", new String[] { sessionName }, new Date() );
        
        copysetInfo.setSession(sessionName);
        
        try {
            // session name must exist
            checkArgIs((sessionName != null),"IWNR1213E", new String[0]); //$NON-NLS-1$
            checkArgIs(!"".equals(sessionName),"IWNR1213E", new String[0]); //$NON-NLS-1$
            
            SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
            // Existence is checked before permission, and both failures report IWNR1538E, so a
            // user without view rights cannot learn whether the session exists.
            checkArgIs(session != null, "IWNR1538E", new String[] { sessionName }); //$NON-NLS-1$
            
            if(!canCurrentUserViewSession(sessionName)){ // <- this should take account of all types of permissions
                throw new BadArgumentException(new RMCmdResult("IWNR1538E", new String[]{sessionName}));//$NON-NLS-1$;
            }
            
            CopySet[] cps = f.finder();
            copysetInfo.setCopysets(cps);

            
        } catch (BadArgumentException bae) {
            CmdResult r = bae.getCmdResult();
            copysetInfo.setMsgKey(r.getMsgKey());
            copysetInfo.setInserts(r.getInserts());
        } catch (Exception e) {
            Log.exception(this,METHOD, e);
            copysetInfo.setMsgKey("IWNR1509E"); //$NON-NLS-1$
        }
        
        Log.exit(CLAZZ, METHOD);
        return copysetInfo;
    }

    /**
     * Queries the copysets in the database - this one returns minimal copyset information
     * 
     * @param sessionName
     * @return
     */
    public CopysetInfo getAllCopysetsMinimal(final String sessionName) {
        Log.trace(CLAZZ, "getAllCopysetsMinimal", sessionName); //$NON-NLS-1$
        CopySetFinder f = new CopySetFinder() {
            public CopySet[] finder() {
                Collection<CopysetLocal> copysetCollection = SessionDBCmdHandler.findAllCopysets(sessionName);
                return QueryHelper.fillInMinimalCopysetInfo(copysetCollection,sessionName);
            }
        };
        return _getCopysets(sessionName, f);
    }

    /**
     * Query the copyset info by ID - single copyset
     * 
     * @param copysetID
     * @return copysetInfo
     */
    public CopysetInfo getCopyset(
            final String sessionName, 
            final String copysetID) {
            Log.trace(CLAZZ, "getCopyset", copysetID); //$NON-NLS-1$
            CopySetFinder f = new CopySetFinder() {
            public CopySet[] finder() {
                // The result holds at most one copyset. When nothing matches, an empty collection
                // is passed on.
                CopysetLocal cp = findCopysetUsingWildcard(copysetID,sessionName);
                
                if (  cp == null && SVCUtils.isSVCEntity(copysetID) || 
                      XIVUtils.isXIVEntity(copysetID)                                    ) {
                    // It might be an element in the Ele. Cat.
                     Element e = ECDBCmdHandler.findElementByElementIDorNickName(copysetID);
                     if (e!=null) {
                         // Now, we have the correct ID and we can query for it - and only it.
                         cp = findCopysetUsingWildcard(e.getElementID(),sessionName);
                     }
                }
                Collection<CopysetLocal> copysetCollection = new ArrayList<CopysetLocal>(1);
                if (cp != null)
                    copysetCollection.add(cp);
                return QueryHelper.fillInCopysetInfo(copysetCollection);
            }
        };
        return _getCopysets(sessionName, f);
    }

    /**
     * Query the copyset info for the session specified.
     * 
     * @param sessionName
     * @return
     */
    public CopysetInfo getAllCopysets(final String sessionName) {
        Log.trace(CLAZZ, "getAllCopysets", sessionName); //$NON-NLS-1$
        CopySetFinder f = new CopySetFinder() {
            public CopySet[] finder() {
                Collection<CopysetLocal> copysetCollection = 
                    SessionDBCmdHandler.findAllCopysets(sessionName);
                return QueryHelper.fillInCopysetInfo(copysetCollection);
            }
        };
        return _getCopysets(sessionName, f);
    }
    
    protected void logCopysetInfo(CopysetInfo copysetInfo) {
        // Two gates apply: the configuration property (off by default) and debug logging. Both
        // must be on before any string is built.
        if (!CSMConfiguration.get(
        "com.ibm.csm.server.session.SessionMgr.logCopysetInfo.debug",
        false)) {
            return; // property switch turns this logging OFF
        }
        if(!RMLog.log.isDebug()){
            return; // debug logging must be enabled
        }
        final String METHOD_NAME = "logCopysetInfo"; //$NON-NLS-1$
        
        if(copysetInfo == null){
            Log.debug(this,METHOD_NAME,"null"); //$NON-NLS-1$
            return;
        }  
        
        if(copysetInfo.isSuccessful()){
            try{
                // needed to segment the long string output by rslogger
                CopySet[] copysets = copysetInfo.getCopysets();
                if(copysets!=null){
                    // Copysets are logged in slices of 1024 so that no single debug line gets too
                    // long. For example, 2500 copysets give three calls, starting at 0, 1024 and
                    // 2048.
                    int count = 1024;
                    for(int i=0;i<copysets.length;i+=count){
                    	Log.debug(this, METHOD_NAME, copysetInfo.toString(i,count)); // prevent length exceptions from rslogger
                    }
                }
            }catch(Exception e){
                Log.debug(this,METHOD_NAME,"There was an error while creating Copyset Information String: " +e.getMessage()); //$NON-NLS-1$
            }
        }else{
            Log.debug(this,METHOD_NAME,copysetInfo.toString());
        }             
        
    }
    
    /**
     * get the available commands for the session
     * @param sessionName
     * @return AvailableCmds
     */
    public AvailableCmds getAvailableCommands(String sessionName) {
        final String METHOD = "getAvailableCommands"; //$NON-NLS-1$
        
        Log.entry(this, METHOD, sessionName);
        if (sessionName != null) {
            sessionName = sessionName.trim();        	
        }
        AvailableCmds availCmds = null;
        
        try {
            // name of the session must exist
            if (sessionName == null || sessionName.equals("")) {
                Log.exit(this,METHOD,"Session name specified was null or the empty string"); //$NON-NLS-1$
                return new AvailableCmds("IWNR1218E", new String [] { }, new Date()); //$NON-NLS-1$
            }

            // Permissions check - can it be viewed?
            boolean hasPermission = true;
            StateMgr session = null;
            
            try{
                // Only a CSMSecurityException counts as a denial. The session then stays null and
                // the caller gets IWNR1527E, the same as for a missing session. Any other
                // exception reaches the outer catch and gives IWNR1526E.
                CSMAccessController.checkPermission(new SessionPermission(sessionName));
            }catch (CSMSecurityException se) {
                hasPermission = false;
            }
            if(hasPermission){
                session = getSessionStateMgr(sessionName);
            }
            
            // Does it exist?
            if (session == null) {
                Log.exit(this,METHOD,"Session "+sessionName+" was not found"); //$NON-NLS-1$ //$NON-NLS-2$
                return new AvailableCmds("IWNR1527E", new String[] {sessionName}, new Date()); //$NON-NLS-1$
            }

            // Last item - what can we do to the session?
            availCmds = session.getAvailableCommands();
            
        } catch (Exception e) {
            Log.exception(this, METHOD, e); // $codepro.audit.disable
            availCmds = new AvailableCmds("IWNR1526E", new String[] { sessionName }, new Date()); //$NON-NLS-1$ 
        }

        Log.exit(this, METHOD, availCmds); // $codepro.audit.disable unusedObjects.leakedImplicitObjects
        return availCmds; // $codepro.audit.disable unusedObjects
    }
    
    public SequenceInfo getSequenceInfo( String sessionName, String sequenceName) {
        Log.entry("SessionMgr", "getSequenceInfo", 
                sessionName+" "+sequenceName); //$NON-NLS-1$ //$NON-NLS-2$
        
        //validate the inputs
        if (sessionName != null) {
            sessionName = sessionName.trim();        	
        }
        if (sequenceName != null) {
            sequenceName = sequenceName.trim();        	
        }
        
        boolean isError = false;
        SequenceInfo seqInfo = new SequenceInfo(sequenceName, sessionName);
        try {
            // name of the session must exist
            if (sessionName == null || sessionName.equals("")) { // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.simplifyConditional
                seqInfo.setMsgKey("IWNR1219E"); //$NON-NLS-1$
                seqInfo.setInserts(new String[0]);
                Log.message(this, "getSequenceInfo", seqInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getSequenceInfo", seqInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return seqInfo;
            }

            // get the session result
            Log.trace(this, "getSequenceInfo", "Before getting session"); //$NON-NLS-1$ //$NON-NLS-2$
            StateMgr session = null;
            if (canCurrentUserViewSession(sessionName)) {
                session = getSessionStateMgr(sessionName);
            }
            Log.trace(this, "getSequenceInfo", "After getting session"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // check if the session exists
            if (session == null) {
                Log.trace(this,"getSequenceInfo","session entered not found"); //$NON-NLS-1$ //$NON-NLS-2$
                seqInfo.setMsgKey("IWNR1532E"); //$NON-NLS-1$
                Log.message(this, "getSequenceInfo", seqInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getSequenceInfo", seqInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return seqInfo;
            }

            // is this a session that has sequences?
            SessionLocal theSession = findSession(sessionName);
            CopyRules rules = theSession.getCopyRules();
            // Session types without pairs also have no sequences to report, so IWNR1599E is
            // returned.
            if(!sessionTypeHasPairs(rules)){
                Log.trace(this,"getSequenceInfo","snapshot session type invalid"); //$NON-NLS-1$ //$NON-NLS-2$
                seqInfo.setMsgKey("IWNR1599E"); //$NON-NLS-1$
                seqInfo.setInserts(new String[] {sessionName,rules.getName()});
                Log.message(this, "getSequenceInfo", seqInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getSequenceInfo", seqInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return seqInfo;
            }
            
            // check if the sequence name exists?
            Sequence sequence = null;
            // After trimming, a null sequence name falls through to IWNR1537E without a rules
            // lookup.
            if (sequenceName != null) {
            	sequence = rules.getSequence(sequenceName);
            }
            if (sequence == null) {
                seqInfo.setMsgKey("IWNR1537E"); //$NON-NLS-1$
                seqInfo.setInserts(new String[] { sessionName,sequenceName });
                Log.message(this, "getSequenceInfo", seqInfo); //$NON-NLS-1$
                Log.exit("SessionMgr", "getSequenceInfo", seqInfo); //$NON-NLS-1$ //$NON-NLS-2$
                return seqInfo;
            }
                    		
            // The state manager may return null here. That is handled as an error below, the same
            // as an exception.
            seqInfo = session.getSequenceInfo(sequenceName);

            
        } catch (Exception e) {
            Log.exception(this,"getSequenceInfo: unexpected error", e); //$NON-NLS-1$
            isError = true;
        }
        // Every path that reaches this point ends with either IWNR1533E or IWNR1530I, whatever key
        // getSequenceInfo set. The early returns above bypass this step and keep their own keys.
        if (isError || seqInfo == null) {

            // fill in the results
            seqInfo = new SequenceInfo(sequenceName,sessionName);
            seqInfo.setMsgKey("IWNR1533E"); //$NON-NLS-1$
            seqInfo.setInserts(new String[] { sessionName,sequenceName });         
        }
        else {
            seqInfo.setMsgKey("IWNR1530I"); //$NON-NLS-1$
            seqInfo.setInserts(new String[] { sessionName,sequenceName });        
        }
        Log.message(this, "getSequenceInfo", seqInfo); //$NON-NLS-1$
        Log.exit("SessionMgr", "getSequenceInfo", seqInfo); //$NON-NLS-1$ //$NON-NLS-2$

        return seqInfo;
    }

    /**
     * There are no checks here. The caller must pass a session name that resolves to a state
     * manager, and a non-null sequence.
     */
    protected SequenceInfo getSessionSequenceInfo(String sessionName,
            Sequence sequence) {
        StateMgr session = getSessionStateMgr(sessionName);
        return session.getSequenceInfo(sequence.getName());

    }

    
}
