package com.ibm.csm.server.diagnostics;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.query.GMESSSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * This class will collect session configuration diagnostic information and
 * dump it in one file or in one file per session.
 */
public class SessionConfigDiagnostics extends ConfigurationDiagnostics {
    
    
    
    /**
     * Output root is the server.root property, else the working directory, else ".".
     */
    private static final String WAS_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));

    /**
     * The name up to the extension, "session-config", is also the prefix that cleanup deletes by.
     */
    public static final String SESS_CONFIG_FILE = WAS_HOME + "/logs/CSM/session-config.log";
    public static final char DIR_CHAR = '/';
    public static final char EXT_CHAR = '.';
    /**
     * Regex for a single whitespace character, replaced by "_" in per-session file names.
     */
    public static final String SPACES = "\\s";
    public static final String FILLER = "_";
    

    public SessionConfigDiagnostics() throws ConfigurationDiagnosticsException {

        super(SESS_CONFIG_FILE, false);
    }
    
    public SessionConfigDiagnostics(String fileName) throws ConfigurationDiagnosticsException {
        super(fileName);
    }
    

    /**
     * Collects the configuration of all sessions into one string buffer.
     * @return string buffer with the configuration of all sessions
     */
    public StringBuilder getSessionConfigOneString() {
        
        String METHOD = "getSessionConfigOneString";
        Log.entry(this, METHOD);
        StringBuilder oneStr = new StringBuilder();
        // One header without a session name, then each session's block in the order getOverviews
        // returns them.
        oneStr.append(getHeader(null));
        
        SessionList sl = getSessionMgr().getSessionOverviews();
        for (SessionOverview so : sl.getOverviews()) {
            oneStr.append(buildSessionOverviewOutput(so));
        }

        Log.exit(this, METHOD);
        return oneStr;
    }
    
    /**
     * Collects the configuration of each session into its own string buffer.
     * @return map of session name to string buffer with that session's configuration
     */
    public HashMap<String, StringBuilder> getSessionConfigMultipleStrings() {
        
        String METHOD = "getSessionConfigMultipleStrings";
        Log.entry(this, METHOD);
        // Keyed by session name; each buffer carries its own header naming the session.
        HashMap<String, StringBuilder > multipleStr = new HashMap<String, StringBuilder>();
        
        SessionList sl = getSessionMgr().getSessionOverviews();
        for (SessionOverview so : sl.getOverviews()) {
            StringBuilder soStrBuf = new StringBuilder();
            soStrBuf.append(getHeader(so.getSessionName())).append(buildSessionOverviewOutput(so));
            multipleStr.put(so.getSessionName(), soStrBuf);
        }

        Log.exit(this, METHOD);
        return multipleStr;
    }
 
    
    
    /**
     * Constructs a string buffer with all the information for this session overview
     * 
     * @param so
     * @return string buffer with session information
     */
    private StringBuilder buildSessionOverviewOutput(SessionOverview so) {
        
        String METHOD = "buildSessionOverviewOutput";
        StringBuilder strbuf = new StringBuilder();
        
        // On failure the text built so far is kept and an error marker appended, so one bad
        // session does not stop the others.
        try {
            
            strbuf.append("==========================================================").append(LINE_SEPARATOR);
            strbuf.append("SESSION NAME ===> ").append(so.getSessionName()).append(LINE_SEPARATOR);
            strbuf.append(" \tPRODUCTION ROLE: ").append(so.getProductionRoleWithMode()).append(LINE_SEPARATOR).append(LINE_SEPARATOR);
            
            SessionMgr sMgr = getSessionMgr();  
            SessionInfo si = sMgr.getSessionInfo(so.getSessionName()); 
            
            // The copy rules decide whether source and target columns are swapped in the pair
            // listing below.
            CopyRules rules = sMgr.getSessionStateMgr(so.getSessionName()).getCopyRules();        
            strbuf.append(si.toString()).append(LINE_SEPARATOR).append(LINE_SEPARATOR);
             
            strbuf.append("PAIR INFO FOR SESSION ").append(so.getSessionName()).append(LINE_SEPARATOR);
             
             for (SequenceInfo seqInfo : si.getSequences()) {
                 
                 String seqName = seqInfo.getSequenceName();
                 boolean isFlipped = rules.isSequenceRolesFlipped(seqName);
                 String seqDir = seqInfo.getSeqDirection() ? "==>" : "<==";
                 Collection<PairLocal> pairsInSeq = Repository.pair.findPairsBySequence(seqName, so.getSessionName());
                 
                 strbuf.append("***********************").append(LINE_SEPARATOR);
                 strbuf.append(getESSGMSequenceInfo (seqInfo, si));
                     
                 strbuf.append("Pair info for sequence ").append(seqName)
                         .append("   Total Pairs= ").append(pairsInSeq.size())
                         .append("   Direction is ").append(seqDir)
                         .append(LINE_SEPARATOR);
                 strbuf.append(buildPairsByDriverID(pairsInSeq, isFlipped));
             }
             
             strbuf.append("==========================================================").append(LINE_SEPARATOR).append(LINE_SEPARATOR).append(LINE_SEPARATOR);
             
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            strbuf.append("<<< EXCEPTION in buildSessionOverviewOutput ").append(e.getMessage()).append(" >>>");            
            strbuf.append("Could not display all info for session: ").append(so.getSessionName());
            strbuf.append(LINE_SEPARATOR);
        }
        
        return strbuf;
        
    }
    
    /**
     * A comparator that will sort pairs in ascending order by source ID
     *
     */
    class PairComparator implements Comparator<PairLocal> {
        
        /**
         * Compares pairs by sourceID, returning in ascending order
         */
        @Override
        public int compare(PairLocal p1, PairLocal p2) {
            
            // Always orders by the stored source ID, even when the listing swaps roles for a
            // flipped sequence.
            return p1.getSourceID().compareTo(p2.getSourceID());
        }
    }

    /**
     * Returns a string buffer listing the pairs grouped by driver ID
     * 
     * @param pairs the pairs to list
     * @param isFlipped if the sequence has been flipped on the production roles 
     * @return string buffer with the pair information
     */
    private StringBuilder buildPairsByDriverID(Collection<PairLocal> pairs, boolean isFlipped) {
        
        String METHOD = "buildPairsByDriverID";
        StringBuilder pairBuf = new StringBuilder();
        
        try {
            
            // Driver ID to that driver's pairs; a HashMap, so drivers are printed in no fixed
            // order.
            HashMap<String, TreeSet<PairLocal>> pairsByDriver = new HashMap<String, TreeSet<PairLocal>>();
            
            for (PairLocal pair : pairs) {
                
                TreeSet<PairLocal> driverPairs = pairsByDriver.get(pair.getDriverID());
                
                if (driverPairs == null) {
                    driverPairs = new TreeSet<PairLocal>(new PairComparator());
                    driverPairs.add(pair);
                    pairsByDriver.put(pair.getDriverID(), driverPairs);
                } else {
                    driverPairs.add(pair);
                }           
            }
            
            pairBuf.append("--Number of drivers in sequence: ").append(pairsByDriver.size()).append(LINE_SEPARATOR);
            
            for (String driverName : pairsByDriver.keySet()) {
                
                TreeSet<PairLocal> pairsInDriver = pairsByDriver.get(driverName);
                pairBuf.append("  ").append("PAIRS FOR DRIVER: ").append(driverName)
                        .append("  Total pairs in driver= ") .append(pairsInDriver.size()).append(LINE_SEPARATOR);               
                
                for (PairLocal pair : pairsInDriver) {
                    
                    String srcId = pair.getSourceID();
                    String srcNick = pair.getSourceNickname();
                    String tgtId = pair.getTargetID();
                    String tgtNick = pair.getTargetNickname();
                    // For a flipped sequence the columns show current roles: the stored target is
                    // printed as SOURCE and the stored source as TARGET.
                    if (isFlipped) {
                        
                        srcId = pair.getTargetID();
                        srcNick = pair.getTargetNickname();
                        tgtId = pair.getSourceID();
                        tgtNick = pair.getSourceNickname();                        
                    }
                    
                    pairBuf.append("   ").append(pair.getState())
                            .append(" |  SOURCE ID: ").append(srcId)
                            .append(" |  SOURCE NICKNAME: ").append(srcNick)
                            .append(" |  TARGET ID: ").append(tgtId)
                            .append(" |  TARGET NICKNAME: ").append(tgtNick)
                            .append(" |  RECOVERABLE: ").append(pair.getIsConsistent())
                            .append(" |  SHADOWING: ").append(pair.getIsShadowing())
                            .append(" |  LAST RESULT MSG ID: ").append(pair.getLastResult().getMsgKey())
                            .append(LINE_SEPARATOR);
                } 
            }
            
        } catch (Exception e) {
            // Output built so far is kept, followed by an error marker.
            Log.exception(this, METHOD, e);
            pairBuf.append("<<< EXCEPTION in buildPairsByDriverID ").append(e.getMessage()).append(" >>>");            
            pairBuf.append(LINE_SEPARATOR);
        }
        
        return pairBuf;
    }
        
    /**
     * Returns the ESS Global Mirror sequence specifics
     * 
     * @param seqInfo the sequence information
     * @param si the session information
     * @return a string buffer of the results
     *
     */
    private StringBuilder getESSGMSequenceInfo(SequenceInfo seqInfo, SessionInfo si) { 
     
        StringBuilder strbuf = new StringBuilder();

        // Only Global Mirror sequences that participate in the session get specifics; every
        // sequence still gets the closing star line.
        if (isSequenceAsynchronous(seqInfo) && isSequenceParticipating(seqInfo, si)){

            SequenceSpecificsResult sequenceSpecificsResult = getSessionMgr().getSequenceSpecifics(
                    si.getSessionName(), seqInfo.getSequenceName());

            GMESSSequenceSpecifics essSequenceSpecifcs = findGMESSSequenceSpecifics(sequenceSpecificsResult);

            if (essSequenceSpecifcs != null){
                strbuf.append("ESSSequenceSpecifics" + essSequenceSpecifcs.toString());
            }
        }
        strbuf.append("***********************").append(LINE_SEPARATOR);
        
        return strbuf;
    }
    
 
    /**
     * Returns the ESS GM sequence specifics object
     * 
     * @param sequenceSpecificsResult object result structure containing the information 
     * 
     * @return GMESSSequenceSpecifics, or null if none is found
     */
    private GMESSSequenceSpecifics findGMESSSequenceSpecifics(
            SequenceSpecificsResult sequenceSpecificsResult) {

        // Returns null on a failed query, a null array, or no Global Mirror entry; otherwise the
        // first matching entry.
        if (!sequenceSpecificsResult.isSuccessful()) {            
            return null;
        }
        
        SequenceSpecifics[] specifics = sequenceSpecificsResult.getSeqSpecifics();
        if (specifics == null) {
            return null;
        }
        for (SequenceSpecifics sequenceSpecific : specifics){
            if (sequenceSpecific instanceof GMESSSequenceSpecifics){
                GMESSSequenceSpecifics gmSpecifics = (GMESSSequenceSpecifics) sequenceSpecific;
                return gmSpecifics;
            }
        }
        return null;
    }

    /**
     * Get the session manager
     * @return session manager
     */
    private SessionMgr getSessionMgr() {

        return CSM.getCSM().getSessionManager();
    }

    /**
     * Check to see if the sequence is asynchronous
     * @param seqInfo the sequence info
     * @return true if the sequence is asynchronous
     */
    private boolean isSequenceAsynchronous(SequenceInfo seqInfo) {
        // Only the base copy type "GM" counts as asynchronous here.
        return seqInfo.getBaseCopyType().equals("GM");
    }  
    
    /**
     * Check to see if the sequence is participating in the session
     * @param seqInfo the sequence info
     * @param si session information
     * @return true if the sequence is participating in the session
     */
    private boolean isSequenceParticipating(SequenceInfo seqInfo, SessionInfo si){
        ArrayList<String> sequences = si.getParticipatingSequences();
        for (String sequenceName: sequences){
            if (sequenceName.equals(seqInfo.getSequenceName())){
                return true;
            }
        }
        return false;
    }    
    
    /**
     * Returns a header String for the beginning of the file
     * 
     * @param sessionName the name of the session
     * @return a string with a header for the output
     * 
     */
    private String getHeader(String sessionName){
        StringBuilder strbuf = new StringBuilder();
        Calendar calendar = new GregorianCalendar();       
        // Calendar months start at 0, hence the +1. Fields are not zero-padded, so minute 5 prints
        // as "-5-".
        String timeStamp = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) +
                "-" + calendar.get(Calendar.DAY_OF_MONTH) + "_" + calendar.get(Calendar.HOUR_OF_DAY)
                + "-" + calendar.get(Calendar.MINUTE) + "-" + calendar.get(Calendar.SECOND);

        strbuf.append("********************************************************")
                .append(LINE_SEPARATOR);

        // Null gives the combined-file header; a session name gives a per-session header.
        if (sessionName != null) {
            strbuf.append("Configuration collected for session ")
                    .append(sessionName).append(" at: ").append(timeStamp)
                    .append(LINE_SEPARATOR).append(LINE_SEPARATOR);
        } else {
            strbuf.append("Configuration collected at: ").append(timeStamp)
                    .append(LINE_SEPARATOR).append(LINE_SEPARATOR);
        }
        strbuf.append("********************************************************")
                .append(LINE_SEPARATOR);

        return strbuf.toString();
    }
    
    /**
     * Builds a file name for the session by inserting a shortened session name before the extension
     * 
     * @param sessionName
     * @return the file name as a string
     */
    private String buildFileName(String sessionName) {
        
        // Example: base ".../session-config.log" and session "My Session Name" give
        // "_My_Session_Name" (16 chars), shortened to "_My_Session..Name", so the file is
        // ".../session-config_My_Session..Name.log".
        StringBuilder strbuf = new StringBuilder();
        StringBuilder newSessName = new StringBuilder().append(FILLER).append(sessionName.replaceAll(SPACES, "_").trim());
        String partialSessionName = newSessName.toString();
        // Names over 15 chars keep only their first 11 and last 4 chars, so distinct sessions can
        // map to one file name; writeToMultipleFiles numbers such collisions.
        if (newSessName.length() > 15) {
            partialSessionName = newSessName.substring(0, 11) + ".." + newSessName.substring((newSessName.length() - 4));
        }
        int insertSess = fileName.lastIndexOf(EXT_CHAR);        
        
        // With no '.' in the base name the session part is appended at the end.
        if (insertSess > -1) {
            return strbuf.append(fileName).insert(insertSess, partialSessionName).toString();
        }
        
        return strbuf.append(fileName).append(partialSessionName).toString();
    }
    
    /**
     * This method will clean up the session config files if they exist, so it can start dumping new info.
     * 
     */
    
    private void cleanupSessConfigFiles() {
        
        String METHOD = "cleanupSessConfigFiles";
        Log.entry(this, METHOD);
        try {
            
            // A file name without '/' makes substring throw; that is logged and nothing is
            // deleted.
            String dirName = fileName.substring(0, fileName.lastIndexOf(DIR_CHAR));
            File dir = new File(dirName);
            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    
                    // The prefix is the base name without extension, e.g. "session-config", so the
                    // combined file and every per-session file from earlier runs match.
                    String fileNameHeader = fileName.substring(fileName.lastIndexOf(DIR_CHAR) + 1, fileName.lastIndexOf(EXT_CHAR));
                    return name.startsWith(fileNameHeader);
                }
            };
     
            File[] files = dir.listFiles(filter);
            if (null != files) {
                for (File file : files) {
                    Log.trace(this, METHOD, "deleting file " + file.getName());
                    file.delete();
                }
            }
            
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }
        Log.exit(this, METHOD);
    }
    
    
    
    /**
     * Writes the collected string buffer to the file
     */
    public void writeToOneFile() throws ConfigurationDiagnosticsException {
        
        String METHOD = "writeToOneFile";
        Log.entry(this, METHOD);
        // Cleanup comes first so old combined and per-session files are gone before the new file
        // is written.
        cleanupSessConfigFiles();
        writeToFile(getSessionConfigOneString());
        Log.exit(this, METHOD);
    }
    
    /**
     * Writes the collected string buffer of each session to its own file
     */
    public void writeToMultipleFiles() throws ConfigurationDiagnosticsException {
        
        String METHOD = "writeToMultipleFiles";
        Log.entry(this, METHOD);
        // Must precede the writes, because the same prefix matches the new per-session files and
        // would delete them.
        cleanupSessConfigFiles();
        HashMap<String, StringBuilder> sessConfigs = getSessionConfigMultipleStrings();
        // Counts uses of each built file name; the first use keeps the plain name.
        HashMap<String, Integer> existingFileNames = new HashMap<String, Integer>();
        boolean hadException = false;
        // HashMap order decides which of the colliding sessions keeps the plain name.
        for (String sess : sessConfigs.keySet()) {
            try {
                
                String sessFileName = buildFileName(sess);
                if (existingFileNames.containsKey(sessFileName)) {
                    
                    // The second use gets 1, the third 2, and so on.
                    int collisionNumber = existingFileNames.get(sessFileName) + 1;
                    existingFileNames.put(sessFileName, collisionNumber);
                    
                    sessFileName = updateFileNameDueToCollision(sessFileName, collisionNumber);
                    
                    Log.trace(this, METHOD, "Collision found, new file name is " + sessFileName);
                    
                } else {
                    existingFileNames.put(sessFileName, 0);
                }
                
                
                // A new instance per file binds each session to its own name; a failure is
                // recorded and the loop moves on.
                Log.trace(this, METHOD, "writing session " + sess + " to file " + sessFileName);
                
                (new SessionConfigDiagnostics(sessFileName)).writeToFile(sessConfigs.get(sess));
                
            } catch (ConfigurationDiagnosticsException e) {
                hadException = true;
                Log.exception(this, METHOD, e);
            }
        }
        
        // Thrown once after every session was attempted, so one failed file does not block the
        // rest.
        if (hadException) {
            throw new ConfigurationDiagnosticsException();
        }
        
        Log.exit(this, METHOD);
    }

    /**
     * Updates the file name due to a naming collision of sessions.  For example, a session ABCD_BC.ABC.log would end up as
     * ABCD_BC.ABC_000002.log or ABCD_BC.ABC_000038.log.  The name is unique but not meaningful.
     * 
     * @param sessFileName current session file name
     * @param collisionNumber the unique collision number
     * @return updated file name
     */
    private String updateFileNameDueToCollision(String sessFileName, int collisionNumber) {
        
        int extIndex = sessFileName.lastIndexOf(EXT_CHAR);
        // Zero-padded to six digits: collision 1 gives "_000001".
        String collionNumberAsString = FILLER + String.format("%06d", collisionNumber);
        
        StringBuffer strBuf = new StringBuffer(sessFileName);
        // Example: "session-config_A_B.log" with collision 2 becomes
        // "session-config_A_B_000002.log"; with no '.' the suffix is appended.
        if (extIndex > -1) {
            return strBuf.insert(extIndex, collionNumberAsString).toString();
        }
        
        return strBuf.append(collionNumberAsString).toString();
    }

}
