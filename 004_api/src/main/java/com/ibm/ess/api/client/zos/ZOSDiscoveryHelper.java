package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * The ZOSDiscoverHelper helps in discovering zOS storage.
 */
public class ZOSDiscoveryHelper
  implements ZOSSDMConstants
{ 
  /**
   * Constant string containing the EBCDIC encoding name that is to be used by
   * default.
   */
  public static final String EBCDIC_ENCODING = 
    "Cp1047";

  /**
   * Constant to indicate the use of the OEM Discovery eyecatcher.
   */
  public static final String OEM_DISCOVERY_EYECATCHER = 
    "StartOEMDisc";    
  
  /**
   * Eyecatcher for the Offline Discovery request.
   */
  public static final String OFFLINE_DISCOVERY_EYECATCHER = 
    "StartOffline";  
  
  /**
   * Eyecatcher for the Get Discovery Results request.
   */
  public static final String GET_DISCOVERY_RESULTS_EYECATCHER = 
    "GetOEM"; 
  
  /**
   * Timeout for how soon before we need to rediscover.  Default is 30 minutes.
   * 60000 * 30 = 1800000
   */
  private long MAX_CACHE_TIME = 1800000;

  /**
   * Time the last discovery was done.
   */
  private long lastDiscoveryTime = 0L;

  /**
   * Valued used for the discovery time out.
   * Default is 15 minutes.
   */
  private long DISCOVERY_TIMEOUT = 15 * 60000;

  /**
   * Whether the discovery result is to be kept permanently.
   */
  private boolean usePermCache = false;
  
  /**
   * This serves both as the offset and as the width of the 4-byte integer fields in a reply.
   */
  private static final int  NUM_BYTES_START   = 4;
  
  private static final int OEM_DISCOVERY_BUFFER_SIZE = 20;
  
  private static final int OFFLINE_DISCOVERY_BUFFER_SIZE = 16;
  
  private static final int REQUESTED_DISCOVERY_TYPE_BYTE = 12;
  
  protected static final int REQUESTED_DISCOVERY_TYPE_ALL_BIT    = 0;
  protected static final int REQUESTED_DISCOVERY_TYPE_NON_IBM_BIT = 1; 
  protected static int REQUESTED_DISCOVERY_TYPE_SPECIFIC_BIT = 2; 
  
  private long lastOfflineDiscovery = 0L;
  
  private final static long DEFAULT_OFFLINE_DISCOVERY_INTERVAL  = 900000L;
  
  private long OFFLINE_DISCOVERY_INTERVAL   = 
    DEFAULT_OFFLINE_DISCOVERY_INTERVAL;
  
  public final static int NUMBER_OF_RESULTS = 1;
  
  /**
   * Soft reference of the last discovery result helper.
   */
  private SoftReference<ZOSDiscoveryResult> savedHelper = null;
    
  /**
   * Permanent result set if usePermCache is set to true.
   */
  private ZOSDiscoveryResult permResult = null;
  
  /**
   * Wrapper for the native interface.
   */
  private IZOSCCWPipeWrapper ccwPipe = null;
  
  /**
   * ZOSID that requested this Discovery operation.
   */
  private final ZOSID zosid;
    
  /**
   * Constructor.
   * @param wrapper Wrapper layer to use.
   * @param zosid ZOSID 
   */
  public ZOSDiscoveryHelper(IZOSCCWPipeWrapper wrapper, ZOSID zosid)
  {
    // Settings are read from server.root, falling back to user.dir and then ".", plus
    // "properties/TPCROEMDiscovery.properties". A missing file silently keeps the defaults.
    this.zosid = zosid;
    String METHOD_NAME = "ZOSDiscoveryHelper<init>";
    
    ccwPipe = wrapper;

    //Construct the location of the property file.
    String WAS_HOME = System.getProperty("server.root",
      System.getProperty("user.dir", "."));
    String DIRECTORY_SEPARATOR = System.getProperty("file.separator",
      "/");
    String PROPERTY_FILE_DIRECTORY = "properties";
    String PROPERTY_FILE_LOCATION =  WAS_HOME 
      +  DIRECTORY_SEPARATOR 
      + PROPERTY_FILE_DIRECTORY;         
    
    Logger.debug(this, METHOD_NAME, "PROPERTY_FILE_LOCATION = "
      + PROPERTY_FILE_LOCATION);
    
    InputStream in = null;
    try
    {      
      in = new FileInputStream(PROPERTY_FILE_LOCATION 
        + DIRECTORY_SEPARATOR 
        + "TPCROEMDiscovery.properties");
                  
      Properties p = new Properties();
      p.load(in);
      
      usePermCache = Boolean.valueOf(p.getProperty("usePermCache", "false")
        .trim()).booleanValue();      
      MAX_CACHE_TIME = Long.valueOf(p.getProperty("maxCacheTime", 
        "1800000").trim()).longValue();
      DISCOVERY_TIMEOUT = Long.valueOf(p.getProperty("discoveryTimeout", 
        "900000").trim()).longValue();            
      OFFLINE_DISCOVERY_INTERVAL = Long.valueOf(p.getProperty("offlineDiscoveryInterval", 
        Long.toString(DEFAULT_OFFLINE_DISCOVERY_INTERVAL) ).trim()).longValue();
      
    }
    catch(FileNotFoundException fnfe)
    {
      //Do nothing.  Going to just use the default values
    }
    catch(IOException ioe)
    {
      Logger.exception(this, METHOD_NAME, ioe);
    }
    catch(NumberFormatException nfe)
    {
      // Values parsed before the malformed one keep their new settings, and later ones keep their
      // defaults.
      Logger.exception(this, METHOD_NAME, nfe);
    }
    finally
    {      
      if(in!=null)
      {
        try
        {
          in.close();
        }
        catch(IOException ioe)
        {
          Logger.exception(this, METHOD_NAME, ioe);
        }
      }
    }
        
    //Add on check to see whether we are running native or not
    if(zosid.isNative())
    {
      // In native mode the cache window is counted from construction.
      lastDiscoveryTime = System.currentTimeMillis();
    }
    
    Logger.debug(this, METHOD_NAME, "use perm cache = " + usePermCache
      + ", timeout = " + DISCOVERY_TIMEOUT
      + ", cache time = " + MAX_CACHE_TIME);      
  }
  
  /**
   * Returns the ZOSCCWPipeWrapper instance.
   * @return A ZOSCCWPipeWrapper
   */
  protected IZOSCCWPipeWrapper createZOSCCWPipeWrapper()
  {
    return com.ibm.ess.api.client.zos.ZOSCCWPipeWrapper.getInstance();
  }
    
    
  /**
   * Perform file descriptor service discovery.
   * @param useCache Whether a cached result may be returned.
   * @return The <code>ZOSDiscoveryResult</code>.
   */
  public synchronized ZOSDiscoveryResult discover(boolean useCache)  
  {
    // This delegates without revalidation, so both caches and the offline-discovery interval
    // apply.
    return discover(useCache, false);
  }

  
  
  public synchronized ZOSDiscoveryResult discover(boolean useCache, boolean revalidate)  
  {
    // A stored permanent result is returned before any other check, whatever useCache and
    // revalidate say.
    final String METHOD_NAME = "discover";
    //Check the permanent cache
    if(usePermCache && permResult!=null)
    {
      Logger.exit(this, METHOD_NAME, "Pernamently Cached version being returned");
      return permResult;
    }
    //Check regular cache
    if(!revalidate && useCache && savedHelper!=null && 
        (lastDiscoveryTime+MAX_CACHE_TIME)>=System.currentTimeMillis())
    {
      // The result is held only softly, so the garbage collector may clear it. Discovery then runs
      // again even within MAX_CACHE_TIME (default 1800000 ms, 30 minutes).
      Object obj = savedHelper.get();

      if(obj!=null && obj instanceof ZOSDiscoveryResult)
      {
        Logger.exit(this, METHOD_NAME, "Cached version being returned");
        return (ZOSDiscoveryResult)obj;
      } //end if got object
    } //end if useCache and not cleared
    
    ZOSDiscoveryResult result = new ZOSDiscoveryResult();    

    int returnCode = -1;
    int tries = 0;
    int MAX_RETRIES = 100;    
    
    try
    {
      //Only execute Offline discovery every OFFLINE_DISCOVERY_INTERVAL milliseconds
      long currentTime = System.currentTimeMillis();
      // Offline discovery is sent at most once per OFFLINE_DISCOVERY_INTERVAL (default 900000 ms,
      // 15 minutes) unless revalidate forces it. Its return code is not checked, and the timestamp
      // is advanced either way.
      if((lastOfflineDiscovery + (OFFLINE_DISCOVERY_INTERVAL)) <= currentTime || revalidate)
      {
        issueSDMOfflineDiscovery(revalidate);
        lastOfflineDiscovery = currentTime;
      }   
      
      List<ZOSFDSDHeader> headers = new ArrayList<ZOSFDSDHeader>();
      ZOSFDSDHeader[] mergedHeaders = null;
      returnCode = issueSDMDiscovery();
      //Check for return code of 904 - SDM is not started
      //Wait 10 seconds and try 100 times
      while( returnCode == RC_SDM_NOT_YET_INITIALIZED && tries<MAX_RETRIES )
      {        
        try
        {
          Logger.warn(this, METHOD_NAME, 
            "SDM is not yet running --- wait 10 seconds and try again");
          
          Thread.sleep(10000);
        }
        catch(InterruptedException ie)
        {
          // An interrupt ends the retries; the interrupt status is kept for the caller.
          Thread.currentThread().interrupt();
          Logger.exception(this, METHOD_NAME, ie);
          break;
        }
        
        returnCode = issueSDMDiscovery();
        
        tries++;               
      }
      
      // A 904 still present after the last retry or an interrupt is reported as a failure like
      // any other nonzero code.
      if(returnCode!=0)
      {
        Logger.error(this, METHOD_NAME, 
          "zCommand 11 failed with return code = " + returnCode);
        
        //return the set failed
        result.setReturnCode(returnCode);
        result.setSuccessful(false);
        
        return result;
      }
      
      //Build the results
      SDMOEMResult sdmOEMResult = null;
      
      //Issue SDM Get Discovery Results until there are results      
      sdmOEMResult = issueSDMDicoveryResults();
      
      Logger.debug(this, METHOD_NAME, sdmOEMResult.toString());
      
      returnCode = sdmOEMResult.getReturnCode();
      
    	// These codes reach here only when issueSDMDicoveryResults gave up after DISCOVERY_TIMEOUT
    	// or an interrupt with no results.
    	if(returnCode == RC_NO_DISCOVERY_WORK || returnCode == RC_RESULTS_IN_PROGRESS_OEM || returnCode == RC_IN_PROGRESS_OEM){
    		Logger.error(this, METHOD_NAME, 
    				"Timeout: No results returned");
    		//return the set failed
    		result.setReturnCode(returnCode);
    		result.setSuccessful(false);    		
    		
    		return result;
		}
      
      if(returnCode!=0)
      {
        Logger.error(this, METHOD_NAME, 
          "zCommand 12 failed with return code = " + returnCode);
        
        //return the set failed
        result.setReturnCode(returnCode);
        result.setSuccessful(false);
        
        return result;
      }
      
      if(sdmOEMResult.getNumberOfResults()<NUMBER_OF_RESULTS)
      {
        Logger.error(this, METHOD_NAME, 
          "No results returned");
        
        //return the set failed
        result.setReturnCode(returnCode);
        result.setSuccessful(false);
        
        return result;
      }
      
      //Get the results from the discovery
      headers.addAll( Arrays.asList( buildZOSFDSDHeaders(sdmOEMResult) ) );      
      
      //Convert the list to an array
      mergedHeaders = headers.toArray( new ZOSFDSDHeader[headers.size()] );
      
      // If every entry was rejected, the result has no headers. It is then neither cached nor
      // marked failed here.
      if(mergedHeaders!=null && mergedHeaders.length>0)
      {
        // The cache window restarts only when at least one header was built.
        lastDiscoveryTime = System.currentTimeMillis();
        
        result.setHeaders(mergedHeaders);
                
        if(usePermCache)
        {
          // The permanent result is never cleared here. Turning usePermCache off later only stops
          // it being returned.
          permResult=result;
        } //end if perm cache
        
        savedHelper = new SoftReference<ZOSDiscoveryResult>(result);
               
      } //end if results contain data
    }
    catch(UnsupportedEncodingException uee)
    {
      // Failures are recorded in the result instead of being thrown to the caller.
      Logger.exception(this, METHOD_NAME, uee);
      result.setSuccessful(false);
      result.setException(uee);
    }
    catch(IllegalArgumentException iae)
    {
      Logger.exception(this, METHOD_NAME, iae);
      result.setSuccessful(false);
      result.setException(iae);
    }
        
    return result;
  } //end method discover()
  
  /**
   * Issue SDM Offline Discovery.
   * @throws UnsupportedEncodingException 
   * 
   */
  private int issueSDMOfflineDiscovery(boolean revalidate) throws UnsupportedEncodingException
  {    
    final String METHOD = "issueSDMOfflineDiscovery"; 
    byte REDISCOVER_BIT = (byte)0x80;  
    
    //Copy and resize to include space for type    
    byte[] array = new byte[OFFLINE_DISCOVERY_BUFFER_SIZE];
    
    copyEyecatcherBytes(array, OFFLINE_DISCOVERY_EYECATCHER);
    
    if(revalidate)
    {
      // Cp1047 is single-byte, so the 12-character eyecatcher fills bytes 0 to 11 and the
      // rediscover flag 0x80 lands in byte 12. Bytes 13 to 15 stay zero.
      array[OFFLINE_DISCOVERY_EYECATCHER.length()] = REDISCOVER_BIT;
    }
    
    int returnCode = ccwPipe.sendzOSCommand(
      FC_OFFLINE_DISCOVERY,
      array.length,          array);  
      
    return returnCode;
  }
  
  /**
   * Issue SDM Discovery.
   * @throws UnsupportedEncodingException 
   * 
   */
  private int issueSDMDiscovery() throws UnsupportedEncodingException
  {        
    //Copy and resize to include space for type    
    byte[] array = new byte[OEM_DISCOVERY_BUFFER_SIZE];
    
    copyEyecatcherBytes(array, OEM_DISCOVERY_EYECATCHER);
  
    //Always turn on OEM Discover bit
    array[REQUESTED_DISCOVERY_TYPE_BYTE] =
      ByteFunctions.setByteBitValue(array[REQUESTED_DISCOVERY_TYPE_BYTE], 
      REQUESTED_DISCOVERY_TYPE_ALL_BIT, true);
    
    int returnCode = ccwPipe.sendzOSCommand(
      FC_OEM_DISCOVERY,
      array.length,          array);  
      
    return returnCode;
  }
  
  /**
   * Loop until there is a result or until DISCOVERY_TIMEOUT to the Get SDM
   * Discovery Results call.
   * @return <code>SDMOEMResult</code>
   * @throws UnsupportedEncodingException
   */
  private SDMOEMResult issueSDMDicoveryResults()
    throws UnsupportedEncodingException
  {
    final String METHOD_NAME = "issueSDMDicoveryResults";
    
    int returnCode = -1;    
    int size = 1024;
    long startTime = System.currentTimeMillis();
    
    byte[] sdmArray;
    // The body always runs at least once. It repeats only for 945 (at once, with a larger buffer)
    // and for 923, 110 and 111 (after a one-second pause). It stops once DISCOVERY_TIMEOUT has
    // passed since the first request or the thread is interrupted; the default of 900000 ms is
    // 15 minutes.
    do
    {      
      sdmArray = new byte[size];
      
      copyEyecatcherBytes(sdmArray, GET_DISCOVERY_RESULTS_EYECATCHER);    
     
      returnCode = ccwPipe.sendzOSCommand(
        FC_OEM_DISCOVERY_RESULTS,
        sdmArray.length,                8,          sdmArray);         
     
      if(returnCode==RC_INSUFFICIENT_BYTES) //insufficient buffer size
      {        
        //Find out how much we really need
        byte[] sizeBytes = new byte[ NUM_BYTES_START];
        
        // On return code 945 the reply carries the needed size as a 4-byte integer at bytes 4 to 7
        // of the buffer.
        System.arraycopy(sdmArray, NUM_BYTES_START, sizeBytes, 0, 
          sizeBytes.length);
        
        int newSize = 
          ByteArrayConverter.buildIntegerFromByteArray(sizeBytes);
        
        Logger.debug(this, METHOD_NAME, "Insufficient size.  Current Size = " 
          + size + ", Needed size = " + newSize);
        
        //Always increase the size by at least 1K
        if(newSize<=1024)
        {
          newSize=1024;
        }
        
        // The needed size from the reply is added to the current size rather than replacing it,
        // and at least 1024 bytes are added. From 1024 bytes, a reported need of 3000 gives 4024
        // on the next try, and a need of 500 gives 2048.
        size += newSize;
        
      } 
      else if(returnCode==RC_NO_DISCOVERY_WORK) //no results available
      {              
        Logger.debug(this, METHOD_NAME, 
          "No results available.  Will wait and try again.");
        
        // The buffer is traced at info level on every 923 retry, about once a second, until
        // results arrive, time runs out or the thread is interrupted.
        String traceString = ZOSUtility.buildHexTraceStringNoTrailingZeroes(sdmArray.length, 
          sdmArray);
        Logger.info(this, METHOD_NAME, traceString);

        //Sleep one second and try again
        try
        {
          Thread.sleep(1000);
        }
        catch(InterruptedException ie)
        {
          Thread.currentThread().interrupt();
          break;
        } 
      } // end if no results available
      
      else if(returnCode==RC_IN_PROGRESS_OEM) 
      {       
        Logger.debug(this, METHOD_NAME, 
          "No results available.  Will wait and try again.");
                
        //Sleep one second and try again
        try
        {
          Thread.sleep(1000);
        }
        catch(InterruptedException ie)
        {
          Thread.currentThread().interrupt();
          break;
        } 
      } // end if no results available
      
      else if(returnCode==RC_RESULTS_IN_PROGRESS_OEM) 
      {       
        Logger.debug(this, METHOD_NAME, 
          "No results available.  Will wait and try again.");
                
        //Sleep one second and try again
        try
        {
          Thread.sleep(1000);
        }
        catch(InterruptedException ie)
        {
          Thread.currentThread().interrupt();
          break;
        } 
      } // end if no results available
      
      else
      {
        //Success or a return code that is not retried
        break;
      }
      
    } while(startTime + DISCOVERY_TIMEOUT > System.currentTimeMillis()); //end do/while             

    // Any nonzero code reaching here triggers a diagnostic request, whether time ran out, the
    // thread was interrupted or the code was not retried.
    if(returnCode!=0)
    {
      Logger.info(this, METHOD_NAME, 
        "Waited for " + (DISCOVERY_TIMEOUT/60000) + " minutes and no results were available.");
      ZOSUtility.issueDiagnosticRequest(ccwPipe);
    } // end if running away
      
    return new SDMOEMResult(sdmArray, returnCode);    
  } // end method issueSDMDiscoveryResults    
  
  /**
   * Copy the eyecatcher bytes into the array.
   * @param array The array to copy the bytes into.
   * @param eyecatcher Eyercatcher String
   * @throws UnsupportedEncodingException  
   */
  private void copyEyecatcherBytes(byte[] array, String eyecatcher)
    throws UnsupportedEncodingException
  {
    byte[] eyecatcherBytes = null;

    eyecatcherBytes = eyecatcher.getBytes(EBCDIC_ENCODING);

    System.arraycopy(eyecatcherBytes, 0,         array, 0, 
        eyecatcherBytes.length); 
  }
  
  /**
   * Get the total length of a ZOSFDSDHeader.
   * 
   * @param array
   * @param start 
   * @return int
   * 
   */
  private int findTrimLength(byte[] array, int start)
  {
    //Length of the array is less then 12 + NUM_BYTES_START, there can be no more headers
    if(array.length < start + 12 + NUM_BYTES_START)
    {
      return 0;
    }
  
    //Get the length of the array         
    byte[] totalSizeBytes = new byte[ NUM_BYTES_START];

    // Each header holds its own total length as a 4-byte integer 12 bytes past its start. With
    // start 0 the array needs at least 16 bytes and bytes 12 to 15 are read; a shorter array
    // yields 0.
    System.arraycopy(array, start + 12, totalSizeBytes, 0, 
        totalSizeBytes.length);         

    return ByteArrayConverter.buildIntegerFromByteArray(totalSizeBytes);
  }
  
  /**
   * Build the <code>ZOSFDSDHeader</code>s.
   * 
   * @param sdmOEMResult SDMOEMResult to build the headers from.
   * @return <code>ZOSFDSDHeader</code>s
   * @throws IllegalArgumentException 
   * @throws UnsupportedEncodingException 
   * 
   */
  private ZOSFDSDHeader[] buildZOSFDSDHeaders(SDMOEMResult sdmOEMResult)
    throws IllegalArgumentException, UnsupportedEncodingException
  {
    final String METHOD_NAME = "buildZOSFDSDHeaders";
    
    //Trim the array down so that unnecessary bytes are not passed into 
    //the ZOSFDSDHeader constructor
    byte[] array = sdmOEMResult.getArray();
    
    int numHeaders = sdmOEMResult.getNumberOfResults();
    
    List<ZOSFDSDHeader> headersList = new LinkedList<ZOSFDSDHeader>();
    
    int offset=0;
    
    //Need to build multiple ZOSFDSDHeaders based on the number of blocks
    for(int i=0; i<numHeaders; i++)
    {      
      int totalSize = findTrimLength(array, offset);
      
      //Check to see if the array index is proper 
      if(totalSize==0 || totalSize > array.length)
      {
        Logger.error(this, METHOD_NAME, 
          "Invalid ZOSFDSDHeader entry.  TotalSize = " + totalSize);
        
        continue;
      }

      byte[] oneHeaderArray = new byte[totalSize];

      System.arraycopy(array, offset, oneHeaderArray, 0, oneHeaderArray.length);    

      headersList.add(new ZOSFDSDHeader(zosid, oneHeaderArray));     
            
      //Set the new offset to start at the next ZOSFDSDHeader
      offset += totalSize;
    }
              
    ZOSFDSDHeader[] headers = headersList.toArray( 
      new ZOSFDSDHeader[0]);
          
    return headers;
  }
    
  /**
   * Helper class to hold the SDMOEMResult information.
   */
  private static class SDMOEMResult
  {
    private static final int SDM_OEM_RESULT_NUM_BYTES_START = 4;
    private static final int SDM_HEADER_LENGTH = 8;
    
    byte[] sdmArray;
    int returnCode;
    
    public SDMOEMResult(byte[] sdmArray, int returnCode)
    {
      if(sdmArray==null)
      {
        throw new IllegalArgumentException("Array may not be null");
      }

      this.sdmArray = sdmArray;
      this.returnCode = returnCode;
    } // end constructor   
    
    private byte[] getArray()
    {
      // The first SDM_HEADER_LENGTH (8) bytes of the reply are dropped, so header offsets count
      // from byte 8 of the raw buffer.
      byte[] array = new byte[sdmArray.length - SDM_HEADER_LENGTH];
      
      System.arraycopy(sdmArray, SDM_HEADER_LENGTH, array, 0, array.length);
    
      return array;
    } // end getArray
    
    private int getReturnCode()
    {
      return returnCode;
    } // end getReturnCode
    
    private int getNumBytes()
    {           
      //Check that there are enough bytes
      if(sdmArray.length < SDM_HEADER_LENGTH)
      {
        return -1;
      } // end check of length
      
      byte[] byteArray = new byte[NUM_BYTES_START];
      
      // This reads the same bytes 4 to 7 as the 945 size check, and gives -1 when the buffer is
      // shorter than 8 bytes. It is used only for tracing.
      System.arraycopy(sdmArray, SDM_OEM_RESULT_NUM_BYTES_START, byteArray, 0, byteArray.length);
    
      return ByteArrayConverter.buildIntegerFromByteArray(byteArray);      
    } // end getNumberBytes
       
    
    /*
     * Always 1
     */
    private int getNumberOfResults()
    {
      return NUMBER_OF_RESULTS;
    } // end get getNumberOfResults
    
    @Override
    public String toString()
    {
      StringBuffer sb = new StringBuffer("{SDMOEMResult: ");
      sb.append("returnCode = ").append(returnCode);
      sb.append(", numberOfResults = ").append(getNumberOfResults());
      sb.append(", numBytes = ").append(getNumBytes());
      sb.append(", array.length = ").append(sdmArray.length);
      sb.append("}");
     
      return sb.toString();
    } // end get toString    
   
  } // end static inner class SDMOEMResult
  
  
  /**
   * Set usePermCache property.
   * @param usePermCache  usePermCache 
   */
  protected synchronized void setUsePermCache(boolean usePermCache)
  {
    this.usePermCache = usePermCache;
  } // end method setUsePermCache

} // end class ZOSDiscoveryHelper
