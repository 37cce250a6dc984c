/*
 * Wraps one copy relationship between two volumes. It returns the two ends as NIVolumeIDWrapper
 * objects and the attributes as a wrapper that matches their kind. Each getter checks the runtime
 * class of the underlying object; on a mismatch it logs an error and returns null instead of
 * throwing. Callers must therefore pick the attribute getter that matches the relationship kind
 * and handle null.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.results.NIAttribute;
import com.ibm.storage.ess.ni.application.results.NIFlashCopyAttribute;
import com.ibm.storage.ess.ni.application.results.NIPPRCAttribute;
import com.ibm.storage.ess.ni.application.results.NIRelationship;
import com.ibm.storage.ess.ni.application.results.NISafeguardedCopyAttribute;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

public class NIRelationshipWrapper {

	private final NIRelationship rel;

	public NIRelationshipWrapper(NIRelationship relationship) {
		this.rel = relationship;
	}

	/**
	 * Returns null, after logging, when the source is not an NIVolumeID. A new wrapper is made on
	 * every call, so compare results with equals, not ==.
	 */
	public NIVolumeIDWrapper getSource() {
		String METHOD = "getSource";
		NIResourceID sourceRes = this.rel.getResourcePair().getSource();
		NIVolumeID source = null;
		if (sourceRes instanceof NIVolumeID)
			source = (NIVolumeID)sourceRes;
		else
			Logger.error(this, METHOD, "Unexpected source class.  Expected NIVolumeID but found: " + sourceRes.getClass().getName());
		if (source == null)
			return null;
		return new NIVolumeIDWrapper(source);
	}

	/**
	 * Mirrors getSource, applied to the target of the resource pair.
	 */
	public NIVolumeIDWrapper getTarget() { 
		String METHOD = "getTarget";
		NIResourceID targetRes = this.rel.getResourcePair().getTarget();
		NIVolumeID target = null;
		if (targetRes instanceof NIVolumeID)
			target = (NIVolumeID)targetRes;
		else
			Logger.error(this, METHOD, "Unexpected target class.  Expected NIVolumeID but found: " + targetRes.getClass().getName());
		if (target == null)
			return null;
		return new NIVolumeIDWrapper(target);
	}

	/**
	 * Accepts only an NIFlashCopyAttribute. A PPRC or other attribute is logged and gives null.
	 */
	public NIFlashCopyAttributeWrapper getFlashCopyAttributes() {
		String METHOD = "getFlashCopyAttributes";
		NIAttribute attribute = this.rel.getAttributes();
		NIFlashCopyAttribute fcAttribute = null;
		if (attribute instanceof NIFlashCopyAttribute)
			fcAttribute = (NIFlashCopyAttribute)attribute;
		else
			Logger.error(this, METHOD, "Unexpected class.  Expected NIFlashCopyAttribute but found: " + attribute.getClass().getName());
		if (fcAttribute == null)
			return null;
		return new NIFlashCopyAttributeWrapper(fcAttribute);
	}

	/**
	 * When the attribute is an NISafeguardedCopyAttribute, it is returned wrapped as an
	 * NIFlashCopyAttributeWrapper. Callers therefore read safeguarded copies through the same type
	 * as FlashCopy ones. Any other attribute class is logged and gives null.
	 */
	public NIFlashCopyAttributeWrapper getSafeguardedCopyAttributes() {
		String METHOD = "getSafeguardedCopyAttributes";
		NIAttribute attribute = this.rel.getAttributes();
		NISafeguardedCopyAttribute sgAttribute = null;
		if (attribute instanceof NISafeguardedCopyAttribute)
			sgAttribute = (NISafeguardedCopyAttribute)attribute;
		else
			Logger.error(this, METHOD, "Unexpected class.  Expected NISafeguardedCopyAttribute but found: " + attribute.getClass().getName());
		if (sgAttribute == null)
			return null;
		return new NIFlashCopyAttributeWrapper(sgAttribute);
	}

	/**
	 * Accepts only an NIPPRCAttribute. FlashCopy or other attributes are logged and give null.
	 */
	public NIPPRCAttributeWrapper getPPRCAttributes() {
		String METHOD = "getPPRCAttributes";
		NIAttribute attribute = this.rel.getAttributes();
		NIPPRCAttribute pprcAttribute = null;
		if (attribute instanceof NIPPRCAttribute)
			pprcAttribute = (NIPPRCAttribute)attribute;
		else
			Logger.error(this, METHOD, "Unexpected class.  Expected NIPPRCAttribute but found: " + attribute.getClass().getName());
		if (pprcAttribute == null)
			return null;
		return new NIPPRCAttributeWrapper(pprcAttribute);
	}
}
