/*
 * Wraps the result of a logical path query. The success flag, code and text are passed straight
 * through. The untyped path collection is turned into a typed list of NILogicalPPRCPathWrapper
 * objects.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPath;
import com.ibm.storage.ess.ni.application.results.NILogicalPathQueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class NILogicalPathQueryResultWrapper {

	private final NILogicalPathQueryResult result;
	
	public NILogicalPathQueryResultWrapper(NILogicalPathQueryResult result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return this.result.isSuccessful();
	}

	/**
	 * Walks the raw collection in iterator order and wraps each NILogicalPPRCPath element.
	 * Elements of any other class are logged and dropped, so the returned list can be shorter than
	 * the source collection. For example, 3 paths plus 1 foreign object give 3 wrappers.
	 */
	public Collection<NILogicalPPRCPathWrapper> getLogicalPPRCPaths() {
		String METHOD = "getRelationshipList";
		Collection objects = this.result.getLogicalPPRCPaths();
		Collection<NILogicalPPRCPathWrapper> paths = new ArrayList<NILogicalPPRCPathWrapper>(objects.size());
		Iterator objIt = objects.iterator();
		while (objIt.hasNext()) {
			Object obj = objIt.next();
			if (obj instanceof NILogicalPPRCPath)
			   paths.add( new NILogicalPPRCPathWrapper( (NILogicalPPRCPath)obj));
			else
				Logger.error(this, METHOD, "Unexpected class.  Expected NILogicalPPRCPath but found: " + obj.getClass().getName());
		}
		return paths;
	}

	public int getCode() {
		return this.result.getCode();
	}

	@Override
	public String toString() {
		return this.result.toString();
	}

}
