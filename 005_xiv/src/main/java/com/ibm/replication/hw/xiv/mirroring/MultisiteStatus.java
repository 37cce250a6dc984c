/*
 * Holds the status of one multisite relationship read from a "multisite" XML element of a command
 * response, reusing the MirrorStatus fields. fromNode checks the element name and creates the
 * object from the "id" child. It then reads the "value" of each named child through ParseUtils
 * into the matching setter; the smaster target and peer children fill the target and remote-peer
 * fields. setDesignation accepts only four designations, and toString joins the local peer, remote
 * peer and mirror object.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

public class MultisiteStatus extends MirrorStatus {

	/**
	 * Parsing tags for multisite objects.
	 */
	public static final String TAG_MULTISITE = "multisite";
	private static final String YES = "yes";

	protected static final String TAG_MULTISITE_OBJECT = "multisite_object";
	protected static final String TAG_SMASTER_TARGET_NAME = "smaster_target_name";
	protected static final String TAG_SMASTER_TARGET_UID = "smaster_target_uid";
	protected static final String TAG_SMASTER_PEER_NAME = "smaster_peer_name";
	protected static final String TAG_LOCAL_PEER_UID = "local_peer_uid";
	protected static final String TAG_MULTISITE_ROLE = "multisite_role";
	
	public MultisiteStatus(String id) {
		super(id);
	}
	
	@Override
	public void setDesignation(String designation) throws XIVCommandException {
		// Matching ignores case against the enum constant names, so "primary" and "PRIMARY" both
		// give Primary. A null argument throws NullPointerException from equalsIgnoreCase, and any
		// other text throws XIVCommandException.
		if (designation.equalsIgnoreCase(Designation.Primary.toString())){
			this.designation = Designation.Primary;
		} else if (designation.equalsIgnoreCase(Designation.Secondary.toString())){
			this.designation = Designation.Secondary;
		} else if (designation.equalsIgnoreCase(Designation.Master.toString())){
			this.designation = Designation.Master;
		} else if (designation.equalsIgnoreCase(Designation.SMaster.toString())){
			this.designation = Designation.SMaster;
		} else {
			throw new XIVCommandException("Invalid Designation", "Unable to set designation '" + designation + "' on Mirror object.");
		}
	}
	
	@Override
	public Designation getDesignation() {
		return this.designation;
	}
	
	/**
	 * Parses a Multisite Status object from an XML document Node.
	 * 
	 * @param node xml element to parse
	 * @return MultisiteStatus object
	 * @throws XIVCommandException
	 */
	public static MultisiteStatus fromNode(Node node) throws XIVCommandException {
		
		// Only an element named exactly "multisite" is accepted; any other element throws
		// IllegalArgumentException rather than XIVCommandException.
		if (!TAG_MULTISITE.equals(node.getNodeName())) {
			throw new IllegalArgumentException("Unexpected node type: " +
					node.getNodeName() + ", expected: " + TAG_MULTISITE);
		}
		
		ParseUtils pu = new ParseUtils();
		MultisiteStatus mirrorStatus = new MultisiteStatus(pu.getElementTagValue(node, "id", "value"));
		mirrorStatus.setCreator(pu.getElementTagValue(node, "creator", "value"));
		mirrorStatus.setCreatorCategory(pu.getElementTagValue(node, "creator_category", "value"));
		mirrorStatus.setLocalPeerId(pu.getElementTagValue(node, TAG_LOCAL_PEER_UID, "value"));
		mirrorStatus.setLocalPeerName(pu.getElementTagValue(node, "local_peer_name", "value"));
		// setDesignation throws XIVCommandException here for anything but Primary, Secondary,
		// Master or SMaster, so parsing stops partway and no object is returned.
		mirrorStatus.setDesignation(pu.getElementTagValue(node, "designation", "value"));
		mirrorStatus.setMirrorObject(pu.getElementTagValue(node, 	TAG_MULTISITE_OBJECT, "value"));
		mirrorStatus.setTargetName(pu.getElementTagValue(node, TAG_SMASTER_TARGET_NAME, "value"));
		mirrorStatus.setTargetId(pu.getElementTagValue(node, TAG_SMASTER_TARGET_UID, "value"));
		mirrorStatus.setRemotePeerName(pu.getElementTagValue(node, TAG_SMASTER_PEER_NAME, "value"));
		mirrorStatus.setCurrentRole(pu.getElementTagValue(node, TAG_MULTISITE_ROLE, "value"));
		
        return mirrorStatus;
	}
	
	@Override
	public String toString() {
		// Example: local peer "A", remote peer "B" and object "cg" give "A:B (cg)".
		return getLocalPeerName() + ":" + getRemotePeerName() + " (" + getMirrorObject() + ")";
	}
}
