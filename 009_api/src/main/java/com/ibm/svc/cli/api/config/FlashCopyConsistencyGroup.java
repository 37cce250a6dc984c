package com.ibm.svc.cli.api.config;

import java.util.Map;

/**
 * This class represents the result of a FlashCopy ConsistencyGroup object.
 * The methods 'supported' by this class are listed below:
 *  - getId
 *  - getName
 *  - getStatus
 *  - getStatusString
 */

public class FlashCopyConsistencyGroup {
	
	/**
	 * This member represents the ID.
	 */
	private int id = -1;
	
	/**
	 * This member represents the name of the consistency group.
	 */
	private String name = null;
	
	/**
	 * This member represents the status of the consistency group.
	 */
	private int status = -1;
	
	/**
	 * This member represents the status string of the consistency group.
	 * The state/status of the consistency group.
	 */
	private String statusString = "unknown";
	
	/**
	 * Internal variable for identifying the 'id' property.
	 */
	private static final String ID = "id".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'name' property.
	 */
	private static final String NAME = "name".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'status' property.
	 */
	private static final String STATUS = "status".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'autodelete' property.
	 */
	private static final String AUTODELETE = "autodelete".toLowerCase();
	
	/**
	 * FlashCopy statuses
	 */
	public static final int STATUS_UNKNOWN = -1; 
	public static final String STR_STATUS_UNKNOWN = "unknown"; 
	/**
	 * The int codes are not a sequence. statusStringToInt and statusIntToString must be kept in
	 * step with this table when a status is added.
	 */
	public static final int STATUS_IDLE_OR_COPIED = 0x0B;
	public static final String STR_STATUS_IDLE_OR_COPIED = "idle_or_copied";
	public static final int STATUS_PREPARING = 0x03;
	public static final String STR_STATUS_PREPARING = "preparing";
	public static final int STATUS_PREPARED = 0x04;
	public static final String STR_STATUS_PREPARED = "prepared";
	public static final int STATUS_COPYING = 0x05;
	public static final String STR_STATUS_COPYING = "copying";
	public static final int STATUS_STOPPED = 0x8001;
	public static final String STR_STATUS_STOPPED = "stopped";
	public static final int STATUS_SUSPENDED = 0x0C;
	public static final String STR_STATUS_SUSPENDED = "suspended";
	public static final int STATUS_STOPPING = 0x8002;
	public static final String STR_STATUS_STOPPING = "stopping";
	public static final int STATUS_EMPTY = 0x1000;
	public static final String STR_STATUS_EMPTY = "empty";
	
	/**
	 * Public constructor.
	 */
	public FlashCopyConsistencyGroup(int id, String name, String status) { 
	    // status must not be null, because statusStringToInt calls equalsIgnoreCase on it. The
	    // original text is kept, so "Copying" gives status 0x05 and statusString "Copying".
	    // Unrecognised text gives STATUS_UNKNOWN but keeps its text.
	    this.id = id;
	    this.name = name;
	    this.status = statusStringToInt(status);
	    this.statusString = status; 
	}
	
	/**
	 * Public constructor.
	 */
	public FlashCopyConsistencyGroup(int id, String name, int status) { 
	    // statusString is derived here. An unrecognised code gets "unknown" while status keeps the
	    // given number; for example, 0x42 stays 0x42.
	    this.id = id;
	    this.name = name;
	    this.status = status;
	    this.statusString = statusIntToString(status);
	}
	
	/**
	 * Public constructor.
	 */
	public FlashCopyConsistencyGroup(Map<String, String> properties) { 
		// A missing or non-numeric id is swallowed, and id keeps its default of -1. properties
		// itself must not be null.
		try { 
		    this.id = Integer.parseInt(properties.get(ID));
		} catch (Throwable t) { }

		this.name = properties.get(NAME);
		// A missing status leaves statusString null, and statusStringToInt then throws
		// NullPointerException out of this constructor.
		this.statusString = properties.get(STATUS);
		this.status = statusStringToInt(this.statusString);
	}
	
	/**
	 * Gets the id.
	 */
	public int getId() {
		return this.id;
	}
	
	/**
	 * Gets the name.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Gets the status.
	 */
	public int getStatus() {
		return this.status;
	}
	
	/**
	 * Gets the status string.
	 */
	public String getStatusString() {
		return this.statusString;
	}
	
	/**
     * Convenience method for converting a String status to int.
     */
    public final static int statusStringToInt(String status) {
        // Matching ignores case, and any other text yields STATUS_UNKNOWN (-1). A null status
        // throws NullPointerException, which FlashCopyRelationship.getStatus turns into -1.
        return 
            status.equalsIgnoreCase(STR_STATUS_IDLE_OR_COPIED) ? STATUS_IDLE_OR_COPIED :
            status.equalsIgnoreCase(STR_STATUS_PREPARING) ? STATUS_PREPARING :
            status.equalsIgnoreCase(STR_STATUS_PREPARED) ? STATUS_PREPARED :
            status.equalsIgnoreCase(STR_STATUS_COPYING) ? STATUS_COPYING :
            status.equalsIgnoreCase(STR_STATUS_STOPPED) ? STATUS_STOPPED :
            status.equalsIgnoreCase(STR_STATUS_SUSPENDED) ? STATUS_SUSPENDED :
            status.equalsIgnoreCase(STR_STATUS_STOPPING) ? STATUS_STOPPING :
            status.equalsIgnoreCase(STR_STATUS_EMPTY) ? STATUS_EMPTY :
            STATUS_UNKNOWN;
    }
    
    /**
     * Convenience method for converting a int status to String.
     */    
    public final static String statusIntToString(int status) {
        // Codes not listed in the switch map to "unknown", so the result is never null.
        String strStatus = null;
        switch(status) { 
        case STATUS_IDLE_OR_COPIED:
        	strStatus = STR_STATUS_IDLE_OR_COPIED;
        	break;
        case STATUS_PREPARING:
        	strStatus = STR_STATUS_PREPARING;
        	break;
        case STATUS_PREPARED:
        	strStatus = STR_STATUS_PREPARED;
        	break;
        case STATUS_COPYING:
        	strStatus = STR_STATUS_COPYING;
        	break;
        case STATUS_STOPPED:
        	strStatus = STR_STATUS_STOPPED;
        	break;
        case STATUS_SUSPENDED:
        	strStatus = STR_STATUS_SUSPENDED;
        	break;
        case STATUS_STOPPING:
        	strStatus = STR_STATUS_STOPPING;
        	break;
        case STATUS_EMPTY:
        	strStatus = STR_STATUS_EMPTY;
        	break;
        default:
        	strStatus = STR_STATUS_UNKNOWN;
        }
        return strStatus;
    }
}
