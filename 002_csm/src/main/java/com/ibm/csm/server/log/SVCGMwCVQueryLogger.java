package com.ibm.csm.server.log;

import com.ibm.csm.common.progress.SVCDataExposure;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.log.Level;

/**
 * This <code>SVCGMwCVQueryLogger</code> class maintains a formatted
 * record of SVC query loop events;
 * it can be viewed as a spreadsheet 
 * that records CopyServices events 
 * 
 */
public class SVCGMwCVQueryLogger extends Logger {

    /**
     * static object for this logger
     */
    public static SVCGMwCVQueryLogger log =
        new SVCGMwCVQueryLogger("SVCGMWCVGMQUERY");

    /**
     * private constructor for singleton pattern
     * @param name
     *      the name of the logger object
     */
    private SVCGMwCVQueryLogger(String name) {
        // Use the static log field. The constructor is private.
        super(name);
    }
    
    /**
     * Returns the property qualifer for file logging factories.
     * 
     * @return String
     */
    public String getPropertyQualifier() {
       return"log.svcgmwcvquery";
    }
    
    /**
     * method to log the specifics of a GlobalMirror query loop that involves CopyVolumes 
     * @param obj
     * 			the calling object
     * @param method
     * 			the calling method
     * @param session
     * 			name of the session
     * @param sequence
     * 			sequence of the query
     * @param cgName
     * 			name of the consistency group
     * @param queryTime
     * 			time this query occured
     * @param gmQueryData
     * 			the results of the query
     * @param de
     * 			exposure data calulated from the query results
     */
    public void logGMQuery(Object obj, String method, String session, String sequence, 
            				String cgName, String queryTime, GMSVCSequenceSpecifics gmQueryData, SVCDataExposure de) {
        
    	// pick out some key values
        gmQueryData.getSrcIoGroup();
        // gmQueryData and de must be non-null, because both are dereferenced without checks.
        String exposureTime = de.getExposureTimeAsString();
        long exposureTimeMilliseconds = de.getExposureTimeInMillis();
        int queryInterval = gmQueryData.getQueryInterval();
        
        // make a single string for logging
        String text = queryTime 	+ ", " +
                	  session 		+ ", " + 
                	  sequence 		+ ", " +
                	  cgName 		+ ", " +
                	  queryInterval + ", " + 
                	  exposureTime 	+ ", " +
                	  exposureTimeMilliseconds;

        // One comma-separated row per query, in this order: query time, session, sequence,
        // consistency group, query interval, exposure time text, exposure in milliseconds.
        // Reordering breaks any reader that treats the file as a spreadsheet. A null argument
        // appears as "null".
        logger.text(Level.INFO, obj, method, text);

    }

}
