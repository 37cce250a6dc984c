/*
 * Static helpers that build, pad, time-shift and query performance sample data for charting. The
 * file helpers read a sample CSV through ParseFileForSampleData into GenericObject lists. They
 * then sort the samples or pad them with generated rows and write quoted, comma-separated lines
 * back to disk; padded values are drawn at random from each object's existing samples. The time
 * helpers shift every sample of a SampleBucket, and its start and end, so its newest data ends at
 * now, one day ago or eight days ago depending on granularity. The query helpers ask
 * QueryGMChartData for sessions, RPO/OOS constraints and history exports, and turn the returned
 * lines into a SampleBucket or into id/name table rows. No state is shared between calls apart
 * from the static logger.
 */
package com.ibm.svc.gui.logic;

import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.CSVExportConstraints.Constraint;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.AbstractRequestHandler;
import com.ibm.storage.csm.gui.tasks.QueryGMChartData;
import com.ibm.svc.gui.logic.Sample.Metric;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The Class Util.
 */
public class Util {
    
    /** The gui log. */
    protected static Logger guiLog = LoggerFactory.getLogger("GraphLogger", AbstractRequestHandler.class);

    /**
     * Gets the object from bucket.
     *
     * @param c
     * the c
     * @return the object from bucket
     */
    public static GenericObject getObjectFromBucket(Collection<GenericObject> c) {
        // Math.random() is in [0,1), so the truncated product is always a valid index from 0 to
        // size-1; for example size 4 and a random value of 0.93 gives 3.72, which becomes 3. An
        // empty collection makes the get below throw IndexOutOfBoundsException.
        int index = (int) (Math.random() * c.size());
        // The collection is copied into a list only because Collection offers no access by
        // position.
        ArrayList<GenericObject> localList = new ArrayList<GenericObject>(c);
        return localList.get(index);
    }

    /**
     * Gets the object from bucket.
     *
     * @param name
     * the name
     * @param c
     * the c
     * @return the object from bucket
     */
    public static GenericObject getObjectFromBucket(String name, Collection<GenericObject> c) {
        ArrayList<GenericObject> localList = new ArrayList<GenericObject>(c);
        GenericObject obj = null;
        // The loop has no break, so when several objects share the id the last one in iteration
        // order is returned, and null is returned when none match.
        for(GenericObject o : localList) {
            if (o.objectID.compareTo(name) == 0)
                obj = o;
        }
        return obj;
    }
    
    /*********************************************************************************
     * SAMPLE FILE GENERATION
     * ******************************************************************************/
    /**
     * Creates the sample files.
     *
     * @param fileLocation
     * the file location
     * @param fileName
     * the file name
     */
    public static void createSampleFiles(String fileLocation, String fileName) {
        // All three files are read from and appended to in fileLocation; only the one-hour file is
        // passed true, so its new rows run backwards from the bucket start while the other two run
        // forwards from the bucket end.
        prepareSampleFile(D3_Performance_RPC.oneMinFile, fileLocation, false);
        prepareSampleFile(D3_Performance_RPC.fiveMinFile, fileLocation, false);
        prepareSampleFile(D3_Performance_RPC.oneHourFile, fileLocation, true);  
    }

    /**
     * Creates the newsample file.
     *
     * @param fileName
     * the file name
     * @param oldFilePath
     * the old file path
     * @param newFilePath
     * the new file path
     */
    public static void createNewsampleFile(String fileName, String oldFilePath, String newFilePath) {
        Collection<GenericObject> objList = new ArrayList<GenericObject>();
        
        // The input path is built by plain concatenation, so oldFilePath must already end with a
        // separator, whereas the output path below inserts File.separator itself.
        objList = ParseFileForSampleData.init(objList, oldFilePath+fileName);
        // first sort all the Samples of each LUN
        for(GenericObject o : objList) {
            // Sorting each object's samples oldest-first lets row i of every object stand for the
            // same position in time when the rows are interleaved below.
            Collections.sort(o.samples, new Comparator<Sample>() {
                public int compare(Sample s1, Sample s2) {
                    if(s1.getSampleTime().before(s2.getSampleTime()))
                        return -1;
                    else if(s1.getSampleTime().after(s2.getSampleTime()))
                        return 1;
                    else
                        return 0;
                }
            });
        }
        
        // The first object's sample count sets the number of time steps for all objects, so the
        // list must hold at least one object and every other object needs at least that many
        // samples, or get(i) throws.
        GenericObject o = ((ArrayList<GenericObject>)objList).get(0);
        int numSamples = o.samples.size();
        try {
            File file = new File(newFilePath + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Passing false truncates any existing file, so the new file holds only the rows
            // written here.
            FileWriter fileWriter = new FileWriter(file, false);
            BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
            try {
            // Time index is the outer loop and objects the inner one, so the output is grouped by
            // time step; two objects A and B with three samples each give six lines in the order
            // A0, B0, A1, B1, A2, B2.
            for (int i=0; i<numSamples; i++) {
                int j=0;
                    for(GenericObject obj : objList) {
                    Sample s = obj.samples.get(i);
                    StringBuilder sb = new StringBuilder();
                    // Each line carries five quoted fields: object id, sample time from
                    // Date.toString(), IO rate, response time and state, the same layout that
                    // prepareSampleFile appends.
                    sb.append('"'+obj.objectID+'"');
                    sb.append(",");
                    sb.append('"'+s.getSampleTime().toString()+'"');
                    sb.append(",");
                    sb.append('"'+s.getSampleData().get(Sample.Metric.IO_RATE_TOTAL)+'"');
                    sb.append(",");
                    sb.append('"'+s.getSampleData().get(Sample.Metric.RESPONSE_TIME_OVERALL)+'"');
                    sb.append(",");
                    sb.append('"'+s.getSampleData().get(Sample.Metric.STATE)+'"');
                    bufferWriter.write(sb.toString());
                    bufferWriter.newLine();
                    j++;
                }  
            }
            } finally {
            // Closing the BufferedWriter flushes its buffer, and doing it in finally means the
            // file handle is released even when a write fails part way.
            bufferWriter.close();
            fileWriter.close();
            }
        }catch(IOException e) {
            // I/O failures are printed and logged but not rethrown, so the caller gets no signal
            // that the file was not written.
            e.printStackTrace();
            guiLog.error("createNewsampleFile", e.getMessage());
        }     
    }
    

    /**
     * Prepare sample file.
     *
     * @param fileName
     * the file name
     * @param path
     * the path
     * @param isHourFile
     * the is hour file
     */
    public static void prepareSampleFile (String fileName, String path, boolean isHourFile) {
        // Target sample counts per object for each granularity; only the difference from what the
        // file already holds is generated.
        int NUM_SAMPLES_ONE_MINUTE = 1440;
        int NUM_SAMPLES_FIVE_MINUTE = 2016;
        int NUM_SAMPLES_ONE_HOUR = 4320;
        
        Collection<GenericObject> objList = new ArrayList<GenericObject>();
        // The same file is both parsed here and appended to below, so the parse must finish before
        // writing starts.
        objList = ParseFileForSampleData.init(objList, path + fileName);
        // The bucket is built only to learn the data's granularity and its start and end times.
        SampleBucket bucket = new SampleBucket(objList);
        
        int numSamples = 0;
        // Granularity is compared for exact equality with the two constants, so any other value
        // takes the hourly branch. The deficit is taken from the first object's sample count; for
        // example, a one-minute file holding 1000 samples per object gets 1440 - 1000 = 440 new
        // rows per object, and a file already over its target gets a negative count, so the loop
        // below writes nothing.
        if (bucket.granularity == D3_Performance_RPC.ONE_MINUTE_INTERVAL) {
            // this is a 1 minute bucket, thus we want full day worth or 1440 samples
            numSamples = NUM_SAMPLES_ONE_MINUTE - bucket.data.get(0).samples.size();
        }else if (bucket.granularity == D3_Performance_RPC.FIVE_MINUTE_INTERVAL) {
            // this is a 5 minute bucket, thus we want full week worth or 2016 samples
            numSamples = NUM_SAMPLES_FIVE_MINUTE - bucket.data.get(0).samples.size();
        }else {
            // this is a 1 hour bucket, thus we want 180 days worth or 4320 samples
            numSamples = NUM_SAMPLES_ONE_HOUR - bucket.data.get(0).samples.size();
        }
        // Forward generation is anchored at the bucket end, so new rows follow the newest existing
        // sample.
        Date initialDate = bucket.endTime;
        // Names come from the parsed objects in their iteration order, which fixes the order of
        // objects inside each generated time step.
        String[] volNames = getObjNames(objList);
        try {
            File file = new File(path + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening in append mode keeps every existing row and adds the generated ones after
            // them.
            FileWriter fileWriter = new FileWriter(file, true);
            BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
            // The loop passes i+1 rather than i so that the first generated time lies one interval
            // away from the anchor instead of repeating the anchor time itself.
            for (int i=0; i<numSamples; i++) {
                for (int j=0; j<volNames.length; j++) {
                        StringBuilder sb = new StringBuilder();
                        sb.append('"'+volNames[j]+'"');
                        sb.append(",");
                        // For non-hour files the time is endTime plus (i+1) granularities, and for
                        // the hour file it is startTime minus (i+1) granularities, so every object
                        // in one step shares the same timestamp.
                        Date tempDate = getDateString(initialDate, i+1, bucket.granularity, isHourFile, bucket.startTime);
                        sb.append('"'+tempDate.toString()+'"');
                        sb.append(",");
                        // Each of the three values is drawn independently and at random from this
                        // object's existing samples, so the IO rate, response time and state on
                        // one line can come from three different original samples.
                        sb.append('"'+get_IORate(objList, volNames[j])+'"');
                        sb.append(",");
                        sb.append('"'+getResponseTime(objList, volNames[j])+'"');
                        sb.append(",");
                        sb.append('"'+getState(objList, volNames[j])+'"');
                        bufferWriter.write(sb.toString());
                        bufferWriter.newLine();
                }
            }
            // The writers are closed in the same order as in createNewsampleFile, buffered writer
            // first so its contents are flushed before the file writer closes.
            bufferWriter.close();
            fileWriter.close();
        }catch(IOException e) {
            e.printStackTrace();
            // As in createNewsampleFile, the error is printed and logged and the method then
            // returns normally.
            guiLog.error("prepareSampleFile", e.getMessage());
        }
    }
    
    /*********************************************************************************
     * HELPER FUNCTIONS
     * FOR CHECKING SAMPLES AND RESULT SETS
     * ******************************************************************************/
    /**
     * Check sample file for duplicates.
     *
     * @param fileName
     * the file name
     * @param path
     * the path
     */
    public static void checkSampleFileForDuplicates(String fileName, String path) {
        Collection<GenericObject> objList = new ArrayList<GenericObject>();
        // The samples are checked in the order the parser stored them, without sorting first.
        objList = ParseFileForSampleData.init(objList, path + fileName);
        for(GenericObject o : objList) {
            // check for duplicate samples
            ArrayList<Sample> allSamples = new ArrayList<Sample>(o.samples);
            Date previous = null;
            // Only neighbouring samples are compared, so equal timestamps are met by the test only
            // when they sit next to each other in that order.
            for(Sample s : allSamples) {
                if(previous != null) {
                    if(s.getSampleTime().compareTo(previous) == 0) {
                    }
                }
                previous = s.getSampleTime();
            }
            
        }
    }
    
    /**
     * Check result set for duplicates.
     *
     * @param <T>
     * the
     * @param result
     * the result
     * @return the list
     */
    public static <T> List<Map<String, T>> checkResultSetForDuplicates(List result) {
        // The raw list is copied into a list of TreeMaps without a check, so each element must
        // really be a map with a String key for the loop below to work.
        ArrayList<TreeMap<String, T>> dataIn = new ArrayList<TreeMap<String, T>>(result);
        List<Map<String, T>> objList = new ArrayList<Map<String, T>>();
        long previous = 0;
        
        for(Map<String, T> m : dataIn) {
            // The value under "x" is an Object cast to long, which succeeds only for a Long; any
            // other type throws ClassCastException, and a missing key throws NullPointerException
            // on unboxing.
            long currTime = (long)m.get("x");
            // Only consecutive entries with the same x are dropped; for example x values 5, 5, 7,
            // 7, 5 keep three entries, 5, 7 and 5. Because previous starts at 0 and is reset to
            // each x, an entry following one whose x is 0 is always kept.
            if(previous == 0 || previous != currTime) {
                objList.add(m);
            }
            previous = currTime;
        }
        return objList;
    }
    
    /*********************************************************************************
     * HELPER FUNCTIONS
     * FOR CHECKING VALIDITY OF DATA
     * ******************************************************************************/
    /**
     * Checks if is within range.
     *
     * @param startDate
     * the start date
     * @param endDate
     * the end date
     * @param testDate
     * the test date
     * @return true, if is within range
     */
    public static boolean isWithinRange(Date startDate, Date endDate, Date testDate) {
        // Both ends are inclusive: a testDate equal to startDate or to endDate counts as within
        // range, and only a date strictly before the start or strictly after the end fails.
        return !(testDate.before(startDate) || testDate.after(endDate));
    }
    
    /**
     * Make object current.
     *
     * @param v
     * the v
     * @param increment
     * the increment
     * @return the generic object
     */
    public static GenericObject makeObjectCurrent(GenericObject v, long increment) {
        //adjust the dates to be current 
        //the order of samples is not changed, only their timestamps are shifted
        ArrayList<Sample> objSamples = v.samples;
        // Each sample gets a new Date shifted by increment, so the spacing between samples is
        // unchanged; the same object is changed in place and also returned.
        for(Sample s : objSamples) {
            // A negative increment moves samples back in time; the result is a Date built directly
            // from epoch milliseconds, so no time-zone or calendar rules apply.
            Date newDate = new Date(s.getSampleTime().getTime() + increment);
            s.setSampleTime(newDate);
        }
        return v;
    }
    
    /*********************************************************************************
     * HELPER FUNCTIONS
     * FOR CREATING VALIDE DATA
     * ******************************************************************************/
    /**
     * Gets the date string.
     *
     * @param inDate
     * the in date
     * @param i
     * the i
     * @return the date string
     */
    public static Date getDateString(Date inDate, int i) {
        Date tempDate = new Date();
        // Calendar does the minute arithmetic, so crossing an hour or a day rolls over correctly;
        // for example 23:58 plus 5 minutes gives 00:03 on the next day, and a negative i subtracts
        // minutes.
        Calendar cal = Calendar.getInstance();
        cal.setTime(inDate);
        cal.add(Calendar.MINUTE, i);
        tempDate =  cal.getTime();
        return tempDate;
    }
    
    /**
     * Gets the date string.
     *
     * @param inDate
     * the in date
     * @param i
     * the i
     * @param interval
     * the interval
     * @param oneHourBucket
     * the one hour bucket
     * @param sDate
     * the s date
     * @return the date string
     */
    public static Date getDateString(Date inDate, int i, long interval, boolean oneHourBucket, Date sDate) {
        long newTime = 0;
        // For the hour bucket the result counts back from sDate and inDate is not read; otherwise
        // it counts forward from inDate and sDate is not read. Because interval is a long,
        // i*interval is computed in long arithmetic and is added to epoch milliseconds, so
        // interval is taken as milliseconds.
        if(oneHourBucket) {
            newTime = sDate.getTime() - (i*interval);
        }else {
            newTime = inDate.getTime() + (i*interval);
        }
        Date tempDate = new Date(newTime);
        return tempDate;
    }
    
    /**
     * Gets the date string.
     *
     * @param inDate
     * the in date
     * @param i
     * the i
     * @param interval
     * the interval
     * @return the date string
     */
    public static Date getDateString(Date inDate, int i, long interval) {
        // Same forward step as the non-hour branch above: inDate plus i intervals in milliseconds,
        // with a negative i stepping backwards.
        long newTime = inDate.getTime() + (i*interval);
        Date tempDate = new Date(newTime);
        return tempDate;
    }
    
    /**
     * Gets the obj names.
     *
     * @param objList
     * the obj list
     * @return the obj names
     */
    public static String[] getObjNames(Collection<GenericObject> objList) {
        // The copy fixes an iteration order; names appear in the array in that order, one per
        // object, and repeated ids are kept as repeats.
        ArrayList<GenericObject> objects = new ArrayList<GenericObject>(objList);
        ArrayList<String> namesArr = new ArrayList<String>();
        // Sizing the array to the collection lets toArray fill and return this same array rather
        // than allocating a new one.
        String[] names = new String[objList.size()];
        for(GenericObject o : objects) {
            namesArr.add(o.objectID);
        }
        return namesArr.toArray(names);
    }
    
    /**
     * Gets the _ io rate.
     *
     * @param c
     * the c
     * @param name
     * the name
     * @return the _ io rate
     */
    public static String get_IORate(Collection<GenericObject> c, String name) {
        ArrayList<GenericObject>  objects = new ArrayList<GenericObject>(c);
        GenericObject vol = null;
        int index = 0;
        // The loop stops at the first object whose id equals name, unlike the name lookup in
        // getObjectFromBucket, which keeps the last match.
        for(GenericObject v : objects) {
            if(v.objectID.equals(name)){
                vol = v;
                break;
            }
        }
        // A random sample index in [0, size) is chosen, so repeated calls can return different
        // values for the same object.
        if(vol != null)
            index = (int)(Math.random() * vol.samples.size());
        
        Sample s = vol.samples.get(index);
        // The metric's value is returned through toString(), and the empty string is returned only
        // when the chosen sample slot holds null.
        if(s != null)
            return s.getSampleData().get(Sample.Metric.IO_RATE_TOTAL).toString();
        
        return "";
    }
    
    /**
     * Gets the response time.
     *
     * @param c
     * the c
     * @param name
     * the name
     * @return the response time
     */
    public static String getResponseTime(Collection<GenericObject> c, String name) {
        ArrayList<GenericObject>  objects = new ArrayList<GenericObject>(c);
        GenericObject vol = null;
        int index = 0;
        // The lookup works the same way as in get_IORate: the first object with a matching id,
        // then a random one of its samples.
        for(GenericObject v : objects) {
            if(v.objectID.equals(name)){
                vol = v;
                break;
            }
        }
        if(vol != null)
            index = (int)(Math.random() * vol.samples.size());
        
        Sample s = vol.samples.get(index);
        // The stored String is returned as is, so a sample that lacks this metric yields null
        // rather than the empty string.
        if(s != null)
            return s.getSampleData().get(Sample.Metric.RESPONSE_TIME_OVERALL);
        
        return "";
    }
    
    /**
     * Gets the state.
     *
     * @param c
     * the c
     * @param name
     * the name
     * @return the state
     */
    public static String getState(Collection<GenericObject> c, String name) {
        ArrayList<GenericObject>  objects = new ArrayList<GenericObject>(c);
        GenericObject vol = null;
        int index = 0;
        // The lookup works the same way as in get_IORate and getResponseTime.
        for(GenericObject v : objects) {
            if(v.objectID.equals(name)){
                vol = v;
                break;
            }
        }
        if(vol != null)
            index = (int)(Math.random() * vol.samples.size());
        
        Sample s = vol.samples.get(index);
        // "Normal" is returned only when the chosen sample slot is null; a sample that lacks the
        // STATE entry yields null.
        if(s != null)
            return s.getSampleData().get(Sample.Metric.STATE);
        
        return "Normal";
    }
    
    /*********************************************************************************
     * HELPER FUNCTIONS
     * FOR MAKING VALIDATE DATA IS CURRENT
     * ******************************************************************************/
    /**
     * Make data current.
     *
     * @param b
     * the b
     */
    public static void makeDataCurrent(SampleBucket b) {
        
        // One delta is applied to every object and to the bucket bounds, so relative spacing and
        // ordering are kept and only the absolute position in time moves.
        long delta = computeDelta(b);
        
        ArrayList<GenericObject> volumes = b.data;
        for(GenericObject v : volumes) {
            // makeObjectCurrent changes the samples in place, so the bucket's own objects are
            // updated without being replaced.
            makeObjectCurrent(v,delta);
        }
        //Change bucket start and endtime
        b.startTime = new Date(b.startTime.getTime() + delta);
        b.endTime = new Date(b.endTime.getTime() + delta);
    }
    
    /**
     * Compute delta.
     *
     * @param b
     * the b
     * @return the long
     */
    public static long computeDelta(SampleBucket b){
        //get current time
        Date now = new Date();
        // Calendar.getInstance() also starts at the current time, so the calendar branches below
        // step back from the same instant that now holds.
        Calendar calendar = Calendar.getInstance();
        long bucketEndTime = b.endTime.getTime();
        long delta;
        // The tests use <=, so any granularity up to one minute counts as one-minute data.
        // Example: a one-minute bucket ending at 08:00 with now at 12:00 gives a delta of four
        // hours, so its last sample lands on now; a five-minute bucket is moved to end one day
        // before now, and anything coarser to eight days before now.
        if (b.granularity <= D3_Performance_RPC.ONE_MINUTE_INTERVAL) {
            //one minute
            delta = now.getTime() - bucketEndTime;
        }else if (b.granularity <= D3_Performance_RPC.FIVE_MINUTE_INTERVAL){
            // five minute
            calendar.add(Calendar.DATE, -1);
            now = calendar.getTime();
            delta = now.getTime() - bucketEndTime;
        }else{
            //one hour
            calendar.add(Calendar.DATE, -8);
            now = calendar.getTime();
            delta = now.getTime() - bucketEndTime;
        }
        
        return delta;
    }
    
    /**
     * Query sessions.
     *
     * @return the session overview[]
     */
    public static SessionOverview[] querySessions() {
        // QueryGMChartData is built with an empty parameter map; all input for the queries in this
        // class is passed as method arguments instead.
        Map<String, String[]> parms = new HashMap<String, String[]>();
        QueryGMChartData query = new QueryGMChartData(parms);
        
        SessionList sessionList = query.getSessionOverviews();
        
        // The overview array is returned as obtained from the session list, without filtering or
        // copying.
        SessionOverview[] sessions = sessionList.getOverviews();

        return sessions;
    }
    
    /**
     * Query rpo constraint.
     *
     * @param session
     * the session
     * @return the constraint
     */
    public static Constraint queryRPOConstraint(SessionOverview session) {
        Map<String, String[]> parms = new HashMap<String, String[]>();
        QueryGMChartData query = new QueryGMChartData(parms);
        
        // The constraints are scanned in list order, and the first one of type rpo is returned;
        // null means the session has none.
        List<Constraint> constraints = query.exportRPOConstraints(session.getSessionName()).getConstraints();
        
        for (int co = 0; co < constraints.size(); co++) {
            Constraint con = constraints.get(co);
            if(con.getType().equals(CSVExportConstraints.DataType.rpo)) {
                return con;
            }
        }
        
        return null;
    }
    
    /**
     * Creates the lss bucket.
     *
     * @param sessionName
     * the session name
     * @param objectId
     * the object id
     * @return the sample bucket
     */
    public static SampleBucket createLSSBucket(String sessionName, String objectId) {
        // Any exception in the block is caught below, and the method then returns null rather than
        // a bucket.
        try {
            
            guiLog.info("Util.createLSSBucket","Starting LSS's sample bucket");
            Map<String, String[]> parms = new HashMap<String, String[]>();
            
            // Check RPO
            guiLog.info("Util.createLSSBucket ","Starting sample LSS bucket for session " + sessionName + " LSS: " + objectId);
            QueryGMChartData query = new QueryGMChartData(parms);
            Collection<GenericObject> c = new ArrayList<GenericObject>();
            // localList starts as a copy of an empty list and collects at most one object, the LSS
            // built below.
            Collection<GenericObject> localList = new ArrayList<GenericObject>(c);
            List<Constraint> constraints = query.exportRPOConstraints(sessionName).getConstraints();
        
            // One GenericObject and one samples list are shared across all OOS constraints, so
            // samples from several matching constraints accumulate in the same list.
            GenericObject lss = new GenericObject();
            ArrayList<Sample> samples = new ArrayList<Sample>();
            lss.objectID = objectId;
                
            for (int co = 0; co < constraints.size(); co++) {
                Constraint con = constraints.get(co);
                // Only constraints of type oos are used; other types are skipped.
                if(con.getType().equals(CSVExportConstraints.DataType.oos)) {
                    guiLog.info("Util.createLSSBucket ",sessionName + " has OOS data");
                    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
                    con.getStart();
                    Date endDate = con.getEnd();
                    String startTime = formatter.format (con.getStart());
                    String endTime = formatter.format (con.getEnd());
                        
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(endDate);
                    // The query window is the six days before the constraint end through the end,
                    // formatted as yyyy-MM-dd; for example an end on day 20 gives a start on day
                    // 14, and the start computed from con.getStart() above is replaced.
                    cal.add(Calendar.DATE, -6);
                    startTime = formatter.format(cal.getTime());
                        
                    ExportHistoryCmdResult resultTest = query.getLSSOOSHistory(sessionName, "H1-J2", startTime, endTime);
                    guiLog.info("Util.createLSSBucket ","getLSSOOSHistory returned with message: " + resultTest.toString(false));
                    // The export result is read through its JSON map; the "lines" entry is a list
                    // of maps, one per history row.
                    HashMap <String,Object>  oosData = (HashMap<String, Object>) resultTest.buildJSONMap() ;
                    List<Map<String, Object>> lines = (List<Map<String, Object>>)oosData.get("lines");
                    
                    for (int j = 0; j < lines.size(); j++ ) {
                        Map<String, Object> line = lines.get(j);
                        Sample thisSample = new Sample();
                        // Query Time is cast to java.sql.Timestamp and copied into a plain Date by
                        // epoch milliseconds.
                        Timestamp ts = (Timestamp)line.get("Query Time");
                        String box = line.get("Box Name").toString() ;                                      
                        String lssValue = line.get("LSS").toString();
                        // The id is built as box name, ":LSS:" and the LSS value without "0x"; for
                        // example box "B1" and LSS "0x1A" give "B1:LSS:1A", and only rows equal to
                        // objectId become samples.
                        String lineLssId = box +":LSS:"+lssValue.replace("0x","");
                        if(objectId.equals(lineLssId)) {
                            Date sampleDate = new Date();
                            sampleDate.setTime(ts.getTime());
                            // The track count fills all three metric slots, so charts that read
                            // any of these keys plot the same value; String.valueOf on a null Long
                            // yields "null".
                            Long oosTracks = (Long)line.get("Out of Sync Tracks");
                            thisSample.setSampleTime(sampleDate);
                            Map<Metric,String> m = thisSample.getSampleData();
                            m.put(Sample.Metric.IO_RATE_TOTAL, String.valueOf(oosTracks));
                            m.put(Sample.Metric.RESPONSE_TIME_OVERALL, String.valueOf(oosTracks));
                            m.put(Sample.Metric.STATE, String.valueOf(oosTracks));
                            samples.add(thisSample);
                        }
                    }
                    lss.samples = samples;
                    // The contains check keeps the shared LSS object from being added a second
                    // time when more than one OOS constraint produces samples.
                    if(samples.size() > 0 && !localList.contains(lss)) {
                        guiLog.info("Util.createLSSBucket ",sessionName + " added with " + samples.size() +" samples");
                        localList.add(lss);
                    }
                }
            }
            
            SampleBucket oneMinBucket = null;
            // When no samples were found, an empty bucket from the no-argument constructor is
            // returned instead of null.
            if (localList.size() > 0) {
                oneMinBucket = new SampleBucket(localList);
            }else {
                oneMinBucket = new SampleBucket();		
            }
            
            guiLog.info("Util.createLSSBucket ","LSS bucket added");
            return oneMinBucket;
        } catch (Exception e) {
            // The exception's message, stack-trace array reference and class go to standard
            // output, and only the class name goes to the log.
            System.out.println(e.getMessage());
            System.out.println(e.getStackTrace());
            System.out.println(e.getClass());
            guiLog.error("Error at creating the buckets", e.getClass().toString());
        }
        return null;
    }
    
    /**
     * Creates the lss table.
     *
     * @param sessionName
     * the session name
     * @return the list
     */
    public static List<Map<String, Object>> createLSSTable(String sessionName) {
        
        // Unlike createLSSBucket, this method has no try block, so query or cast failures reach
        // the caller.
        guiLog.info("Util.createLSSTable ","Starting LSS's sample bucket");
        Map<String, String[]> parms = new HashMap<String, String[]>();
            
        // Check RPO
        guiLog.info("Util.createLSSTable ","Starting sample bucket for session " + sessionName);
        QueryGMChartData query = new QueryGMChartData(parms);
        Collection<GenericObject> c = new ArrayList<GenericObject>();
        Collection<GenericObject> localList = new ArrayList<GenericObject>(c);
        List<Constraint> constraints = query.exportRPOConstraints(sessionName).getConstraints();
        List<Map<String, Object>> perfObjects = new ArrayList<Map<String, Object>>();
        for (int co = 0; co < constraints.size(); co++) {
            Constraint con = constraints.get(co);
            if(con.getType().equals(CSVExportConstraints.DataType.oos)) {
                guiLog.info("Util.createLSSTable ",sessionName + " has OOS data");
                SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
                con.getStart();
                Date endDate = con.getEnd();
                String startTime = formatter.format (con.getStart());
                String endTime = formatter.format (con.getEnd());
                Calendar cal = Calendar.getInstance();
                cal.setTime(endDate);
                cal.add(Calendar.DATE, -6);
                startTime = formatter.format(cal.getTime());

                // The history request uses the same six-day window and arguments as
                // createLSSBucket.
                ExportHistoryCmdResult resultTest = query.getLSSOOSHistory(sessionName, "H1-J2", startTime, endTime);
                guiLog.info("Util.createLSSTable ","getLSSOOSHistory returned with message: " + resultTest.toString(false));
                HashMap <String,Object>  oosData =(HashMap<String, Object>) resultTest.buildJSONMap() ;

                guiLog.info("Util.createLSSTable ","Showing the first 5 results");
                List<Map<String, Object>> lines = (List<Map<String, Object>>)oosData.get("lines");
                // Distinct LSS names are kept in first-seen order; contains makes each new row a
                // linear scan of the names so far. The list is rebuilt for each OOS constraint.
                List lssList = new ArrayList();
                    for (int j = 0; j < lines.size(); j++ ) {
                        Map<String, Object> line = lines.get(j);
                        String box = line.get("Box Name").toString() ;                                      
                        String lss = line.get("LSS").toString();
                        String lssName = box +":LSS:"+lss.replace("0x","");
                        if(!lssList.contains(lssName)) {
                            lssList.add(lssName);
                        }
                        // Only the first five rows are logged, matching the message written just
                        // before the loop.
                        if(j < 5) {
                            guiLog.info("Util.createLSSTable ",""+line.toString());
                        }
                    }
                    // Each distinct LSS becomes one row map whose "id" and "name" both hold the
                    // same built name.
                    for (int i = 0; i < lssList.size(); i++ ) {
                        Map<String, Object> bean = new HashMap<String, Object>();
                        bean.put("id",lssList.get(i));
                        bean.put("name",lssList.get(i));
                        perfObjects.add(bean);
                    }	
                }
            }
        // An empty list is returned when the session has no OOS constraint or the history has no
        // rows.
        return perfObjects;
    }
    
    /**
     * Create a sessions Sample Bucket.
     *
     * @param sessionName
     * the session name
     * @param sequence
     * the sequence
     * @return the sample bucket
     */
    public static SampleBucket createSessionsBucket(String sessionName, String sequence) {
        try {
            guiLog.info("Util.createSessionsBucket ","Starting sample bucket for session " + sessionName + " sequence " + sequence);
            Map<String, String[]> parms = new HashMap<String, String[]>();
            // A null session name returns null before any query is made, while failures later on
            // also return null through the catch block.
            if (sessionName == null) {
                return null;
            }
            
            // Check RPO
            QueryGMChartData query = new QueryGMChartData(parms);
            Collection<GenericObject> c = new ArrayList<GenericObject>();
            Collection<GenericObject> localList = new ArrayList<GenericObject>(c);
            List<Constraint> constraints = query.exportRPOConstraints(sessionName).getConstraints();
            
            int co = 0;
            // Constraints that are not rpo for the requested sequence are skipped; the break at
            // the end of the body means only the first matching constraint is loaded.
            while ( co < constraints.size() ) {
                Constraint con = constraints.get(co);
                String sequenceValue = con.getSequence();
                String conString = con.buildJSONMap().toString();
                guiLog.info("Util.createSessionsBucket ","Constraint found: " + conString);

                if(!(con.getType().equals(CSVExportConstraints.DataType.rpo) && sequenceValue.equals(sequence))) {
                    co++;
                    continue;
                }
                
                guiLog.info("Util.createSessionsBucket ",sessionName + " has RPO data for sequence " + sequence);
                SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
                Date startDate = con.getStart();
                Date endDate = con.getEnd();
                String startTime = formatter.format (con.getStart());
                String endTime =formatter.format (con.getEnd());

                Map<String, String[]> sessionParms = new HashMap<String, String[]>();
                QueryGMChartData queryRPO = new QueryGMChartData(sessionParms);
                GenericObject session = new GenericObject();
                session.objectID = sessionName;
                ArrayList<Sample> samples = new ArrayList<Sample>();


                //check the number of days
                long time = endDate.getTime() - startDate.getTime();
                // TimeUnit.convert truncates partial days, so a span of 31 days and 23 hours
                // counts as 31 and uses the single-query branch.
                int days = (int)TimeUnit.DAYS.convert(time, TimeUnit.MILLISECONDS);

                guiLog.info("Util.createSessionsBucket ","days: " +days+ " start: " + startTime + " end: " + endTime );
                if(days > 31) {
                    Date currentStart = startDate;
                    Date currentEnd = endDate;
                    // Long histories are fetched in windows of about a month each. Example: 70
                    // days gives ceil((70 + 1) / 31.0) = 3 queries, covering start..start+30,
                    // start+31..start+61 and start+62..start+70, where the last end is clamped to
                    // the constraint end.
                    int queries = (int)Math.ceil((days + 1) / 31.0);

                    guiLog.info("Util.createSessionsBucket "," days: " + days + " needed queries: " + queries );
                    //get a calendar set up
                    Calendar cal = Calendar.getInstance();
                    // The calendar starts at the constraint start, and each loop step moves it 30
                    // days on from the current window start to find that window's end.
                    cal.setTime(startDate);
                    for (int i = 0; i < queries; i ++) {
                        cal.add(Calendar.DATE, 30);
                        currentEnd = cal.getTime();
                        // The last window's end is clamped so no query asks beyond the constraint
                        // end.
                        if(currentEnd.getTime() > con.getEnd().getTime()) {
                            currentEnd = con.getEnd();
                        }
                        startTime = formatter.format(currentStart);
                        endTime = formatter.format(currentEnd);
                        guiLog.info("Util.createSessionsBucket ","querying getRPOHistory: " + sessionName + ", " + sequence + ", " + startTime + ", " + endTime);

                        // Every window's rows are appended to the same samples list, so the object
                        // ends up holding the whole range in query order.
                        ExportHistoryCmdResult resultTest = queryRPO.getRPOHistory(sessionName, sequence, startTime, endTime);
                        guiLog.info("Util.createSessionsBucket ","getRPOHistory returned with message: " + resultTest.toString(false));

                        HashMap <String,Object> rpoData =(HashMap<String, Object>) resultTest.buildJSONMap() ;
                        List<Map<String, Object>> lines = (List<Map<String, Object>>)rpoData.get("lines");
                        guiLog.info("Util.createSessionsBucket ","Showing the first 5 results");
                        for (int j = 0; j < lines.size(); j++ ) {
                            Map<String, Object> line = lines.get(j);
                            Sample thisSample = new Sample();
                            Timestamp ts = (Timestamp)line.get("Query Time");
                            Date sampleDate = new Date();
                            sampleDate.setTime(ts.getTime());
                            Long averageRPO = (Long)line.get("Average RPO");
                            thisSample.setSampleTime(sampleDate);
                            Map <Metric,String> m = thisSample.getSampleData();
                            // Average RPO is divided by 1000 in double arithmetic, for example
                            // 2500 becomes 2.5, and the same value is stored under all three
                            // metric keys.
                            double sample = ((double)averageRPO / 1000);
                            m.put(Sample.Metric.IO_RATE_TOTAL, String.valueOf(sample));
                            m.put(Sample.Metric.RESPONSE_TIME_OVERALL, String.valueOf(sample));
                            m.put(Sample.Metric.STATE, String.valueOf(sample));
                            samples.add(thisSample);

                            // The first five rows and the last row of each window are logged, with
                            // the last also logged as its time and value.
                            if((j < 5) || (j == (lines.size()-1) )) {
                                    if(j == (lines.size()-1)) {
                                        guiLog.info("Util.createSessionsBucket ","Last Result: ");
                                    }
                                    guiLog.info("Util.createSessionsBucket ",""+line.toString());
                                    guiLog.info("Util.createSessionsBucket time ","x : " + ts.getTime()  + " y: " + sample);
                            }
                        }
                        //set up next iteration
                        currentStart = currentEnd;
                        cal.setTime(currentStart);
                        cal.add(Calendar.DATE, 1);
                        // The next window starts one day after the previous end, and because
                        // queries use whole yyyy-MM-dd dates, neighbouring windows do not share a
                        // day.
                        currentStart =  cal.getTime();
                    }
                }else {
                    guiLog.info("Util.createSessionsBucket ","querying getRPOHistory for less than 31 days "  + sessionName + ", " + sequence + ", " + startTime + ", " + endTime);
                    // Spans of 31 days or fewer are fetched with one query over the full
                    // constraint dates.
                    ExportHistoryCmdResult resultTest = queryRPO.getRPOHistory(sessionName, sequence, startTime, endTime);
                    guiLog.info("Util.createSessionsBucket ","getRPOHistory returned with message: " + resultTest.toString(false));

                    HashMap <String,Object> rpoData =(HashMap<String, Object>) resultTest.buildJSONMap() ;
                    List<Map<String, Object>> lines = (List<Map<String, Object>>)rpoData.get("lines");
                    guiLog.info("Util.createSessionsBucket ","Showing the first 5 results of " + lines.size());
                    for (int j = 0; j < lines.size(); j++ ) {
                        Map<String, Object> line = lines.get(j);
                        Sample thisSample = new Sample();
                        Timestamp ts = (Timestamp)line.get("Query Time");
                        Date sampleDate = new Date();
                        sampleDate.setTime(ts.getTime());
                        Long averageRPO = (Long)line.get("Average RPO");
                        thisSample.setSampleTime(sampleDate);
                        Map <Metric,String> m = thisSample.getSampleData();
                        double sample = ((double)averageRPO / 1000);
                        m.put(Sample.Metric.IO_RATE_TOTAL, String.valueOf(sample));
                        m.put(Sample.Metric.RESPONSE_TIME_OVERALL, String.valueOf(sample));
                        m.put(Sample.Metric.STATE, String.valueOf(sample));
                        samples.add(thisSample);

                        if((j < 5) || (j == (lines.size()-1) )) {
                            guiLog.info("Util.createSessionsBucket ","Last result: ");
                            guiLog.info("Util.createSessionsBucket ",""+line.toString());
                        }
                    }
                }

                session.samples = samples;
                // The session object joins the list only when at least one sample was read, so an
                // empty history yields an empty bucket below.
                if(samples.size() > 0) {
                    guiLog.info("Util.createSessionsBucket ",sessionName + " added with " + samples.size() +" samples");
                    localList.add(session);
                }
                // Leaving after the first matching constraint means later constraints for the same
                // sequence are never queried.
                break;
            }
            SampleBucket oneMinBucket = null;
            // An empty bucket from the no-argument constructor stands for no data, while null is
            // kept for a null session name or an error.
            if (localList.size() > 0) {
                oneMinBucket = new SampleBucket(localList);
            }else {
                oneMinBucket = new SampleBucket();		
            }

            guiLog.info("Util.createSessionsBucket ","sessions bucket added");
            return oneMinBucket;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.out.println(e.getStackTrace());
            System.out.println(e.getClass());
            // Both the exception class and its message are logged, in two separate entries.
            guiLog.error("Util.createSessionsBucket Error at creating the buckets", e.getClass().toString());
            guiLog.error("", e.getMessage());
        }
        return null;
    }
    
    /**
     * Generate perf data.
     *
     * @param category
     * the category
     * @return the map< long, sample bucket>
     */
    public static Map<Long, SampleBucket> generatePerfData(String category) {
        // The TreeMap keeps buckets ordered by their interval key; here it holds a single bucket
        // with no objects under the one-minute key.
        Map<Long, SampleBucket> buckets = new TreeMap<Long, SampleBucket>();
        Collection<GenericObject> c = new ArrayList<GenericObject>();
        SampleBucket b;
        b = new SampleBucket(c);
        buckets.put(D3_Performance_RPC.ONE_MINUTE_INTERVAL, b);
        return buckets;
    }
    
    /**
     * main.
     *
     * @param args
     * the arguments
     */
    public static void main(String[] args) {
        //MAKE SURE YOU USE THE RIGHT PATH
        String fileLocation = "C:\\dev\\code\\evo\\EvoBase_PerfMerged\\src\\com\\ibm\\svc\\gui\\logic\\";

        // Runs the duplicate check over the three sample files found in the directory named by
        // fileLocation.
        checkSampleFileForDuplicates("1day_1min_Performance.csv",fileLocation);
        checkSampleFileForDuplicates("1week_5min_Performance.csv",fileLocation);
        checkSampleFileForDuplicates("6months_1hour_Performance.csv",fileLocation);
    }
}
