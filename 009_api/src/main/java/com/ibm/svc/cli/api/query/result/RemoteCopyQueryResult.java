/*
 * Holds remote copy relationships in an array that is never null, and offers linear lookups by
 * disk names or ids, by disk id pair, by relationship id or by relationship name. Each lookup
 * scans in array order, skips null elements, returns the first match and returns null when nothing
 * matches.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.RemoteCopyRelationship;

public class RemoteCopyQueryResult extends CliResult
{
	private RemoteCopyRelationship [] remoteCopyRelationships = new RemoteCopyRelationship[0];

	public RemoteCopyQueryResult() {
		//  Intentionally left blank
	}
	
	public RemoteCopyQueryResult(String errorCode, String message, 
							     RemoteCopyRelationship[] relationships) {
		super(errorCode, null, message);
		setRemoteCopyRelationships(relationships);
	}
	
	public RemoteCopyRelationship [] getRemoteCopyRelationships() {
		return remoteCopyRelationships;
	}
	
	public void setRemoteCopyRelationships(RemoteCopyRelationship [] remoteCopyRelationships) {
		// A null array is replaced by an empty one, so lookups simply find nothing.
		if(remoteCopyRelationships == null) {
			this.remoteCopyRelationships = new RemoteCopyRelationship[0];
		} else {
			this.remoteCopyRelationships = remoteCopyRelationships;
		}
	}
	
	public RemoteCopyRelationship getRelationship(String masterVDiskName, String auxVDiskName) {
		for(int i = 0; i < remoteCopyRelationships.length; i++) {
			// Both sides must match. Each side matches, ignoring case, either the disk name or the
			// decimal text of the disk id. For example, master "5" matches a relationship whose
			// master id is 5. Null arguments throw on equalsIgnoreCase.
			if(remoteCopyRelationships[i] != null &&
			  (masterVDiskName.equalsIgnoreCase(remoteCopyRelationships[i].getMasterVDiskName()) ||
			   masterVDiskName.equalsIgnoreCase(Integer.toString(remoteCopyRelationships[i].getMasterVDiskId()))) &&
			  (auxVDiskName.equalsIgnoreCase(remoteCopyRelationships[i].getAuxVDiskName()) ||
			   auxVDiskName.equalsIgnoreCase(Integer.toString(remoteCopyRelationships[i].getAuxVDiskId())))) {
				return remoteCopyRelationships[i];
			}
		}
		return null;
	}
	
	public RemoteCopyRelationship getRelationship(int masterVDiskID, int auxVDiskID) {
		for(int i = 0; i < remoteCopyRelationships.length; i++) {
			// Both the master id and the aux id must be equal.
			if(remoteCopyRelationships[i] != null &&
			   masterVDiskID == remoteCopyRelationships[i].getMasterVDiskId() &&
			   auxVDiskID == remoteCopyRelationships[i].getAuxVDiskId()) {
				return remoteCopyRelationships[i];
			}
		}
		return null;
	}
	
	public RemoteCopyRelationship getRelationship(int relID) {
		for(int i = 0; i < remoteCopyRelationships.length; i++) {
			// The match is by relationship id alone.
			if(remoteCopyRelationships[i] != null &&
			   relID == remoteCopyRelationships[i].getId()) {
				return remoteCopyRelationships[i];
			}
		}
		return null;
	}
	
	public RemoteCopyRelationship getRelationship(String relName) {
		for(int i = 0; i < remoteCopyRelationships.length; i++) {
			// Name matching is case-sensitive here, unlike the disk-name lookup. A null relName
			// throws.
			if(remoteCopyRelationships[i] != null &&
			   relName.equals(remoteCopyRelationships[i].getName())) {
				return remoteCopyRelationships[i];
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		StringBuffer text = new StringBuffer();
		// Prints one relationship per line.
		for(int i = 0; i < remoteCopyRelationships.length; i++) {
			text.append(remoteCopyRelationships[i]).append("\n");
		}
		return text.toString();
	}
}
