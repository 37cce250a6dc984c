/*
 * Holds an encryption group as the storage image reports it. The ID, state, DRK state and
 * certificate details are fixed at construction. The type, key labels, protocol and pool and rank
 * counts can change, and each of their setters registers its own name through addChangedMethod.
 * The key retrieval times are kept in two-slot arrays that callers fill by writing into the arrays
 * the getters return.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIEGCertDetails;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroup;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroupType;
import com.ibm.storage.ess.ni.application.resource.NIKeyServerProtocol;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import java.util.Calendar;

/**
 * An encryption group as the storage image reports it: its keys, the protocol of its key servers, its states, its
 * certificate, the last successful and failed key retrieval from each of the two key managers, and how many pools
 * and ranks use it.
 */
public class NIEncryptionGroupImpl extends NIResourceImpl implements NIEncryptionGroup {
    private static final long serialVersionUID = 1L;

    private final NIEncryptionGroupID id;
    private NIEncryptionGroupType encryptionGroupType;
    private String keyLabel;
    private String secondaryKeyLabel;
    private NIKeyServerProtocol groupProtocol;
    private final int state;
    private final int DRKState;
    private final NIEGCertDetails encryptionGroupCertDetails;
    /**
     * There are two slots, one for each key manager. Both start null, and because the getter
     * returns this same array, writing into it changes the object without any setter or change
     * record.
     */
    private Calendar[] encryptionGroupsLastSuccessfulPKR = new Calendar[2];
    private Calendar[] encryptionGroupsLastFailedPKR = new Calendar[2];
    /**
     * These counts are set only through their setters, each of which registers the change.
     */
    private int numberOfExtentPoolsConfigured;
    private int numberOfRanksConfigured;

    public NIEncryptionGroupImpl(NIEncryptionGroupID id, NIEncryptionGroupType encryptionGroupType, String keyLabel, String secondaryKeyLabel, NIKeyServerProtocol groupProtocol, int state, int DRKState, NIEGCertDetails encryptionGroupCertDetails) {
        this.id = id;
        this.encryptionGroupType = encryptionGroupType;
        this.keyLabel = keyLabel;
        this.secondaryKeyLabel = secondaryKeyLabel;
        this.groupProtocol = groupProtocol;
        this.state = state;
        this.DRKState = DRKState;
        this.encryptionGroupCertDetails = encryptionGroupCertDetails;
    }

    public NIEncryptionGroupID getID() {
        return id;
    }

    public NIEncryptionGroupType getEncryptionGroupType() {
        return encryptionGroupType;
    }

    public void setEncryptionGroupType(NIEncryptionGroupType encryptionGroupType) {
        // The setter registers "setEncryptionGroupType" so the change is recorded like those of
        // the other mutable fields.
        this.encryptionGroupType = encryptionGroupType;
        addChangedMethod("setEncryptionGroupType");
    }

    public String getKeyLabel() {
        return keyLabel;
    }

    public void setKeyLabel(String keyLabel) {
        this.keyLabel = keyLabel;
        addChangedMethod("setKeyLabel");
    }

    public String getSecondaryKeyLabel() {
        return secondaryKeyLabel;
    }

    public void setSecondaryKeyLabel(String secondaryKeyLabel) {
        this.secondaryKeyLabel = secondaryKeyLabel;
        addChangedMethod("setSecondaryKeyLabel");
    }

    public NIKeyServerProtocol getGroupProtocol() {
        return groupProtocol;
    }

    public void setGroupProtocol(NIKeyServerProtocol groupProtocol) {
        this.groupProtocol = groupProtocol;
        addChangedMethod("setGroupProtocol");
    }

    public int getState() {
        return state;
    }

    public int getDRKState() {
        return DRKState;
    }

    public NIEGCertDetails getEncryptionGroupCertDetails() {
        return encryptionGroupCertDetails;
    }

    /**
     * Returns the live array, not a copy.
     */
    public Calendar[] getEncryptionGroupsLastSuccessfulPKR() {
        return encryptionGroupsLastSuccessfulPKR;
    }

    public Calendar[] getEncryptionGroupsLastFailedPKR() {
        return encryptionGroupsLastFailedPKR;
    }

    public void setNumberOfExtentPoolsConfigured(int numberOfExtentPoolsConfigured) {
        this.numberOfExtentPoolsConfigured = numberOfExtentPoolsConfigured;
        addChangedMethod("setNumberOfExtentPoolsConfigured");
    }

    public void setNumberOfRanksConfigured(int numberOfRanksConfigured) {
        this.numberOfRanksConfigured = numberOfRanksConfigured;
        addChangedMethod("setNumberOfRanksConfigured");
    }

    /** The number of the group on its storage image. */
    public int getEncryptionGroupID() {
        // Delegates to the ID object, so the number always follows the group's fixed ID.
        return id.getID();
    }
}
