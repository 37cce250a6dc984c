/*
 * Builds a hardware resource with PCIe port data from an attribute table. setSpecialAttrs first
 * applies the common attributes. It then copies the card type, both CEC PCIe port strings, the
 * module position, the owning enclosure MTMS and the owning logical bay number, each only when its
 * key is present. Last, it fills serial from the location code if needed. buildID wraps sfID and
 * displayID into the resource identifier, and the getters return the stored fields unchanged.
 */
package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NIPCIePCNGen3Card;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIPCIePCNGen3CardID;

import java.util.Hashtable;

/**
 * NIPCIePCNGen3Card resource interface implementation.
 * 
 */
public class NIPCIePCNGen3CardImpl extends NIAbstractHardwareResource implements NIPCIePCNGen3Card {

	private static final long serialVersionUID = 1L;
	private int cardType;
	private String cec0PCIePort;
	private String cec1PCIePort;
	private String modulePosition;
	private String owningEnclosureMTMS;
	private String owningLogicalBayNumber;
	
	private static final String ATTR_CARD_TYPE = "Card Type";
	private static final String ATTR_CEC0_PCI_PORT = "CEC0 PCIe Port";
	private static final String ATTR_CEC1_PCI_PORT = "CEC1 PCIe Port";
	private static final String ATTR_MODULE_POSITION = "Module Position";	
	private static final String SF_ATTR_OWNING_ENCLOSURE_MTMS = "Owning Enclosure MTMS";	
	private static final String SF_ATTR_OWNING_LOGICAL_BAY_NUMBER = "Owning Logical Bay Number";

	/**
	 * Holds the same key text as SF_ATTR_OWNING_LOGICAL_BAY_NUMBER, so a lookup under this name
	 * reads the owning logical bay number attribute.
	 */
	private static final String SF_ATTR_SERIAL_NUMBER  = SF_ATTR_OWNING_LOGICAL_BAY_NUMBER;
	
	public NIPCIePCNGen3CardImpl(NIStorageFacilityID sfID, NIHardwareResource owningResource, boolean cmdProcessed, String cmdOut, Hashtable attributes,
								String[] warningMsgArr, boolean isTopLevelResource) {
		super(sfID, owningResource, cmdProcessed, cmdOut, attributes, warningMsgArr, isTopLevelResource);
	}

	/**
	 * Each field is written only when its key is present, so calling this again with a table that
	 * lacks a key keeps the earlier value rather than clearing it.
	 */
	public void setSpecialAttrs(Hashtable attributes) {
		
		// Set common attributes.
		setCommonAttrs(attributes);
		
		// Set Card Type
		if (attributes.containsKey(ATTR_CARD_TYPE))
			this.cardType = getAttrIntVal(attributes, ATTR_CARD_TYPE);
		
		// Set Cec0 Port
		if (attributes.containsKey(ATTR_CEC0_PCI_PORT))
			this.cec0PCIePort = getAttrVal(attributes, ATTR_CEC0_PCI_PORT);

		// Set Cec1 Port
		if (attributes.containsKey(ATTR_CEC1_PCI_PORT))
			this.cec1PCIePort = getAttrVal(attributes, ATTR_CEC1_PCI_PORT);
		
		// Set module position
		if (attributes.containsKey(ATTR_MODULE_POSITION))
					this.modulePosition = getAttrVal(attributes, ATTR_MODULE_POSITION);		
		
		// Set Owning Enclosure MTMS		
		if (attributes.containsKey(SF_ATTR_OWNING_ENCLOSURE_MTMS))
			this.owningEnclosureMTMS = getAttrVal(attributes, SF_ATTR_OWNING_ENCLOSURE_MTMS);	
		
		// Set Owning Logical Bay Number		
		if (attributes.containsKey(SF_ATTR_OWNING_LOGICAL_BAY_NUMBER))
			this.owningLogicalBayNumber = getAttrVal(attributes, SF_ATTR_OWNING_LOGICAL_BAY_NUMBER);	
		
		// Runs last, after setCommonAttrs, so a serial already set is kept. With serial null and a
		// non-empty location code, serial takes the location code; otherwise serial stays null.
		if (this.serial == null
				&& null != this.locationCode && !"".equals(locationCode)) {
			this.serial = this.locationCode;
		}
	}
		

	/**
	 * Uses sfID and displayID as they stand when this is called, so both should already be set.
	 */
	protected void buildID() {
		this.rsrcID = new NIPCIePCNGen3CardID(sfID, this.displayID);
	}

	public int getCardType() {
		return cardType;
	}

	public String getCec0PCIePort() {
		return cec0PCIePort;
	}

	public String getCec1PCIePort() {
		return cec1PCIePort;
	}

	public String getModulePosition() {
		return modulePosition;
	}

	public String getOwningEnclosureMTMS() {
		return owningEnclosureMTMS;
	}

	public String getOwningLogicalBayNumber() {
		return owningLogicalBayNumber;
	}

}
