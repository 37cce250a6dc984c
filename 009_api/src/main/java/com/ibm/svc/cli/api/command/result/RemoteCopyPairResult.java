package com.ibm.svc.cli.api.command.result;

/**
 * This class is the wrapper class for returning the results of a relationship command.
 * The methods 'supported' by this class are listed below:
 *  - getSourceVolume
 *  - getTargetVolume
 *  - getRemoteCluster
 *  - getRelationshipName
 *  - getErrorCode
 */

public class RemoteCopyPairResult extends CommandResult {
	
	/**
	 * This members holds the resulting source volume.
	 */
	private String sourceVolume = null;
	
	/**
	 * This members holds the resulting target volume.
	 */
	private String targetVolume = null;
	
	/**
	 * This members holds the resulting remote cluster.
	 */
	private String remoteCluster = null;
	
	/**
	 * This members holds the resulting relationship name
	 */
	private String relationshipName = null;	
	
	/**
	 * Public constructor.
	 */
	public RemoteCopyPairResult() { }
	
	/**
	 * Sets the result for a relationship.
	 */
	public RemoteCopyPairResult(String errorCode, String message, 
								String sourceVolume,
								String remoteCluster,
								String targetVolume, String relationshipId) { 
	    // Arguments arrive as source, remote cluster, target, which is not the order of the
	    // fields, so callers must keep to it. relationshipId becomes both the object id and the
	    // relationship name.
	    super(errorCode, relationshipId, message);
	    
	    setSourceVolume(sourceVolume);
	    setTargetVolume(targetVolume);
	    setRemoteCluster(remoteCluster);
	    setRelationshipName(relationshipId);
	}
	
	/**
     * Sets the result for a relationship.
     */
    public RemoteCopyPairResult(String errorCode, String message, String relationshipName) { 
        // Only the name is set. Volumes and remote cluster stay null, which toString prints as
        // "null".
        super(errorCode, relationshipName, message);
        
        setRelationshipName(relationshipName);
    }

	
	/**
	 * Gets the source volume.
	 */
	public String getSourceVolume() { 
		return sourceVolume;
	}
	
	/**
	 * Sets the source volume.
	 */
	public void setSourceVolume(String sourceVolume) { 
		this.sourceVolume = sourceVolume;
	}	
	
	/**
	 * Gets the target volume.
	 */
	public String getTargetVolume() { 
		return targetVolume;
	}
	
	/**
	 * Sets the target volume.
	 */
	public void setTargetVolume(String targetVolume) { 
		this.targetVolume = targetVolume;
	}
		
	/**
	 * Gets the remote cluster.
	 */
	public String getRemoteCluster() { 
		return remoteCluster;
	}
	
	/**
	 * Sets the remote cluster.
	 */
	public void setRemoteCluster(String remoteCluster) { 
		this.remoteCluster = remoteCluster;
	}
	
	/**
	 * Gets the relationship name.
	 */
	public String getRelationshipName() { 
		return relationshipName;
	}
	
	/**
     * Sets the relationship name.
     */
    public void setRelationshipName(String relationshipId) { 
        this.relationshipName = relationshipId;
    }
	
	/**
	 * Gets a string representation.
	 */
	@Override
	public String toString() { 
	    // For source "vol1", target "vol2" and cluster "c2" this gives "vol1 ->
	    // vol2\n\tRemoteCluster=c2", followed by the name and error code lines. Unset fields
	    // appear as "null".
	    StringBuffer text = new StringBuffer();
	    text.append(getSourceVolume()).append(" -> ").append(getTargetVolume());
	    text.append("\n\t").append("RemoteCluster=").append(getRemoteCluster());
	    text.append("\n\t").append("RelationshipName=").append(getRelationshipName());
	    text.append("\n\t").append("HW Error Code=").append(getErrorCode());
	    return text.toString();
	}
}
