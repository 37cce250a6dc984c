package com.ibm.svc.cli.api.command.result;

/**
 * This class is the wrapper class for returning the results of a FlashCopy mapping.
 * The methods 'supported' by this class are listed below:
 *  - getSource
 *  - getTarget
 *  - getMapName
 *  - getErrorCode
 */

public class FlashCopyPairResult extends CommandResult {
	
	/**
	 * This members holds the resulting source volume.
	 */
	private String source = null;
	
	/**
	 * This members holds the resulting target volume.
	 */
	private String target = null;
	
	/**
	 * This members holds the resulting flashcopy map name
	 */
	private String mapName = null;	
	
	/**
	 * Public constructor.
	 */
	public FlashCopyPairResult() { }
	
	/**
	 * Unsuccesful flashcopy result
	 */
	public FlashCopyPairResult(String errorCode, String objectId, String message) { 
	    // Here objectId doubles as the map name, and source and target stay null.
	    super(errorCode, objectId, message);
	    this.mapName = objectId;
	}
	
	/**
	 * Sets the result for a flashcopy mapping.
	 */
	public FlashCopyPairResult(String errorCode, String message, String source, String target,
	                           String objectIdentifier) { 
	    // objectIdentifier becomes both the object id and the map name, so the two always match
	    // for results built here.
	    super(errorCode, objectIdentifier, message);
	    
	    this.source = source;
	    this.target = target;
	    this.mapName = objectIdentifier;
	}
	
	/**
	 * Gets the source volume.
	 */
	public String getSource() { 
		return source;
	}
	
	/**
	 * Gets the target volume.
	 */
	public String getTarget() { 
		return target;
	}
	
	/**
	 * Gets the flashcopy map name.
	 */
	public String getMapName() { 
		return mapName;
	}
}
