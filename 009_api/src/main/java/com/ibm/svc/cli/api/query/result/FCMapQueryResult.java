/*
 * Holds the FlashCopy mappings returned by a query as an array that is never null. Results can be
 * error results that still carry mappings, and toString lists one mapping per line.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.FlashCopyRelationship;

public class FCMapQueryResult extends CliResult 
{
	private FlashCopyRelationship [] flashCopyRelationships = new FlashCopyRelationship[0];
	
	public FCMapQueryResult() {
		//  Intentionally left blank
	}
	
	public FCMapQueryResult(String errorCode, String message, 
							FlashCopyRelationship[] relationships) {
		super(errorCode, null, message);
		setFlashCopyRelationships(relationships);
	}
	
	public FlashCopyRelationship [] getFlashCopyRelationships() {
		return flashCopyRelationships;
	}
	
	public void setFlashCopyRelationships(FlashCopyRelationship [] flashCopyRelationships) {
		// A null array becomes an empty one, so getters and toString never see null.
		if(flashCopyRelationships == null) {
			this.flashCopyRelationships = new FlashCopyRelationship[0];
		} else {
			this.flashCopyRelationships = flashCopyRelationships;
		}
	}
	
	@Override
	public String toString() {
		StringBuffer text = new StringBuffer();
		// Elements are printed with their own toString, and a null element prints as "null".
		for(int i = 0; i < flashCopyRelationships.length; i++) {
			text.append(flashCopyRelationships[i]).append("\n");
		}
		return text.toString();
	}
}
