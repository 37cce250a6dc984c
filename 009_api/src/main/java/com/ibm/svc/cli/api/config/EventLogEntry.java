package com.ibm.svc.cli.api.config;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the objects that are returned when
 * fetching eventlog entries.<br><br>
 */

public class EventLogEntry { 
    /**
      * Internal variable for identifying the 'sequence_number' property.
      */
     private static final String SEQUENCE_NUM = "sequence_number".toLowerCase();
     
     /**
      * Internal variable for identifying the 'last_timestamp' property.
      */
     private static final String LAST_TIMESTAMP = "last_timestamp".toLowerCase();
     
     /**
      * Internal variable for identifying the 'object_type' property.
      */
     private static final String OBJECT_TYPE = "object_type".toLowerCase();
     
     /**
      * Internal variable for identifying the 'object_id' property.
      */
     private static final String OBJECT_ID = "object_id".toLowerCase();
     
     /**
      * Internal variable for identifying the 'object_name' property.
      */
     private static final String OBJECT_NAME = "object_name".toLowerCase();
     
     /**
      * Internal variable for identifying the 'copy_id' property.
      */
     private static final String COPY_ID = "copy_id".toLowerCase();
     
     /**
      * Internal variable for identifying the 'status' property.
      */
     private static final String STATUS = "status".toLowerCase();
     
     /**
      * Internal variable for identifying the 'fixed' property.
      */
     private static final String FIXED = "fixed".toLowerCase();
     
     /**
      * Internal variable for identifying the 'event_id' property.
      */
     private static final String EVENT_ID = "event_id".toLowerCase();
     
     /**
      * Internal variable for identifying the 'error_code' property.
      */
     private static final String ERROR_CODE = "error_code".toLowerCase();
     
     /**
      * Internal variable for identifying the 'description' property.
      */
     private static final String DESCRIPTION = "description".toLowerCase(); 
     
     /**
      * Variable holding the event log entry properties.
      */
     private Map<String, String> propertiesMap;          

     /**
      * Public constructor.
      */
     public EventLogEntry(Map<String, String> propertiesMap) {
     	// The caller's map is kept by reference. Keys must be lower case to match the lowercased
     	// constants.
     	this.propertiesMap = propertiesMap;
     	// A null map is swapped for an empty one, so String lookups return null and the numeric
     	// getters return -1.
     	if (this.propertiesMap == null) { 
     		this.propertiesMap = new HashMap<String, String>();
     	}
     }
     
     /**
      * Unlike the constructor, this stores null as given. After that the String getters throw
      * NullPointerException, while the numeric ones still return -1 because they catch every
      * Throwable.
      */
     public void setPropertiesMap(Map<String, String> propertiesMap) { 
     	this.propertiesMap = propertiesMap;
     }
     
     /**
      * Returns sequence_number.
      */
     public String getSequenceNum() {
         return propertiesMap.get(SEQUENCE_NUM);
     }

     /**
      * Returns last_timestamp.
      */
     public String getLastTimestamp() {
         return propertiesMap.get(LAST_TIMESTAMP);
     }
      
     /**
      * Returns object_type.
      */
     public String getObjectType() {
         return propertiesMap.get(OBJECT_TYPE);
     }   
     
     /**
      * Returns object_id.
      */
     public int getObjectId() {
         // -1 stands for a missing or non-numeric object_id. Integer.parseInt throws
         // NumberFormatException for null as well as for text like "abc".
         try {
            String objectId = propertiesMap.get(OBJECT_ID);
            return Integer.parseInt(objectId);
        } catch (Throwable t) {
            return -1;
        }
     }
     
     /**
      * Returns object_name.
      */
     public String getObjectName() {
         return propertiesMap.get(OBJECT_NAME);
     } 
     
     /**
      * Returns copy_id.
      */
     public int getCopyId() {
         // The null check only skips the parse. Missing and unparseable copy_id both give -1.
         String copyId = propertiesMap.get(COPY_ID);
         if (copyId != null) {
             try {
                return Integer.parseInt(copyId);
             } catch (Throwable t) {
                 return -1;
             }
         }
         return -1;
     }   
      
     /**
      * Returns status.
      */
     public String getStatus() {
         return propertiesMap.get(STATUS);
     }
     
     /**
      * Returns fixed.
      */
     public String getFixed() {
         return propertiesMap.get(FIXED);
     } 
     
     /**
      * Returns event_id.
      */
     public int getEventId() {
         // event_id follows the same -1 convention as getObjectId.
         try {
            String eventId = propertiesMap.get(EVENT_ID);
            return Integer.parseInt(eventId);
        } catch (Throwable t) {
            return -1;
        }
     }
     
     /**
      * Returns error_code.
      */
     public int getErrorCode() {
         // The code is returned as an int, so leading zeros are lost: "01234" becomes 1234. A
         // missing or non-numeric value gives -1.
         try {
            String errorCode = propertiesMap.get(ERROR_CODE);
            return Integer.parseInt(errorCode);
         } catch (Throwable t) {
             return -1;
         }
     } 
      
     /**
      * Returns description.
      */
     public String getDescription() {
         return propertiesMap.get(DESCRIPTION);
     }
}
