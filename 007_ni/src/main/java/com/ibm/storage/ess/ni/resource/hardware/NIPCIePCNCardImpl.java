/*
 * Builds a hardware resource from an attribute table: the constructor hands the table and command
 * output to the shared base class, setSpecialAttrs reads the card type and the two microbay port
 * strings from it, and buildID turns sfID and displayID into the resource identifier. The getters
 * only return what setSpecialAttrs stored.
 */
package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NIPCIePCNCard;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIPCIePCNCardID;

import java.util.Hashtable;

/**
 * NIPCIePCNCard resource interface implementation.
 * 
 */
public class NIPCIePCNCardImpl extends NIAbstractHardwareResource implements
		NIPCIePCNCard {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 when the table has no "Card Type" key, because it is assigned only inside a
	 * containsKey check.
	 */
	private int cardType;
	private String microBay1Port;
	private String microBay2Port;
	
	private static final String ATTR_CARD_TYPE = "Card Type";
	private static final String MICRO_BAY_1_PORT = "Microbay1 Port";
	private static final String MICRO_BAY_2_PORT = "Microbay2 Port";

	public NIPCIePCNCardImpl(NIStorageFacilityID sfID,
			NIHardwareResource owningResource, boolean cmdProcessed,
			String cmdOut, Hashtable attributes, String[] warningMsgArr,
			boolean isTopLevelResource) {
		super(sfID, owningResource, cmdProcessed, cmdOut, attributes,
				warningMsgArr, isTopLevelResource);
	}

	public void setSpecialAttrs(Hashtable attributes) {
		
		// Set common attributes.
		setCommonAttrs(attributes);
		
		// Set Card Type
		if (attributes.containsKey(ATTR_CARD_TYPE))
			this.cardType = getAttrIntVal(attributes, ATTR_CARD_TYPE);
		
		// Set microbay1port
		if (attributes.containsKey(MICRO_BAY_1_PORT))
			this.microBay1Port = getAttrVal(attributes, MICRO_BAY_1_PORT);

		// Set microbay2port
		if (attributes.containsKey(MICRO_BAY_2_PORT))
			this.microBay2Port = getAttrVal(attributes, MICRO_BAY_2_PORT);

		// Checked after setCommonAttrs, so a serial already set there is kept. Only a null serial
		// with a non-empty location code takes the location code; a null or empty location code
		// leaves serial null.
		if (this.serial == null
				&& null != this.locationCode && !"".equals(locationCode)) {
			this.serial = this.locationCode;
		}

	}

	protected void buildID() {
		this.rsrcID = new NIPCIePCNCardID(sfID, this.displayID);
	}

	public int getCardType() {
		return this.cardType;
	}

	public String getMicrobay1Port() {
		return this.microBay1Port;
	}

	public String getMicrobay2Port() {
		return this.microBay2Port;
	}
}
