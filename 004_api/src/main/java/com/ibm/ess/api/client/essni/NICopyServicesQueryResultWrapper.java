/*
 * Wraps an ESSNI copy services query result and passes isSuccessful, getCode and toString straight
 * through to it. getRelationshipList builds a new list on each call, wrapping every NIRelationship
 * it finds.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;
import com.ibm.storage.ess.ni.application.results.NIRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The result of an ESSNI query of FlashCopy or PPRC relationships.
 */
public class NICopyServicesQueryResultWrapper {

	private final NICopyServicesQueryResult result;

	public NICopyServicesQueryResultWrapper(NICopyServicesQueryResult result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return this.result.isSuccessful();
	}

	public int getCode() {
		return this.result.getCode();
	}

	public Collection<NIRelationshipWrapper> getRelationshipList() {
		final String METHOD = "getRelationshipList";
		Collection<?> objects = this.result.getRelationshipList();
		// The capacity is the raw count, but the list can come out shorter. For example, 3 objects
		// of which one is not an NIRelationship give 2 wrappers and one logged error.
		Collection<NIRelationshipWrapper> relationships = new ArrayList<NIRelationshipWrapper>(objects.size());
		Iterator<?> objIt = objects.iterator();
		while (objIt.hasNext()) {
			Object obj = objIt.next();
			if (obj instanceof NIRelationship)
				relationships.add(new NIRelationshipWrapper((NIRelationship) obj));
			else
				Logger.error(this, METHOD, "Unexpected class.  Expected NIRelationship but found: " + obj.getClass().getName());
		}
		return relationships;
	}

	@Override
	public String toString() {
		return this.result.toString();
	}
}
