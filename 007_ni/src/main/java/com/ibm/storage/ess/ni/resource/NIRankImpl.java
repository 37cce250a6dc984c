/*
 * Holds one rank's reported attributes as values fixed by the constructor and read back through
 * getters. Only the managed array IDs can be set later: setMarrayIDs stores them and records its
 * own name in the changed-method list inherited from NIResourceImpl, where a caller can see what
 * changed and clear it again.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIRank;
import com.ibm.storage.ess.ni.identifiers.NIArrayID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIMArrayID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.option.config.NIExtentType;

/**
 * A rank as the storage image reports it, with the managed arrays it is made of.
 */
public class NIRankImpl extends NIResourceImpl implements NIRank {
    private static final long serialVersionUID = 1L;

    private final NIRankID id;
    private final NIArrayID[] arrayIDs;
    private final int configurationState;
    private final NIEncryptionGroupID encryptionGroupID;
    private final NIExtentPoolID extentPoolID;
    private final NIExtentType extentType;
    private final long numExtents;
    private final int rankSaturation;
    private final int segmentSizeFlags;
    /**
     * Not final and not a constructor argument, so it stays null until setMarrayIDs is called.
     */
    private NIMArrayID[] marrayIDs;

    /**
     * Stores every argument as given, with no checks; arrayIDs is kept by reference, not copied.
     */
    public NIRankImpl(NIRankID id, NIArrayID[] arrayIDs, int configurationState, NIEncryptionGroupID encryptionGroupID, NIExtentPoolID extentPoolID, NIExtentType extentType, long numExtents, int rankSaturation, int segmentSizeFlags) {
        this.id = id;
        this.arrayIDs = arrayIDs;
        this.configurationState = configurationState;
        this.encryptionGroupID = encryptionGroupID;
        this.extentPoolID = extentPoolID;
        this.extentType = extentType;
        this.numExtents = numExtents;
        this.rankSaturation = rankSaturation;
        this.segmentSizeFlags = segmentSizeFlags;
    }

    public NIRankID getID() {
        return id;
    }

    /**
     * Returns the stored array itself, so writing into it changes this rank's array IDs.
     */
    public NIArrayID[] getArrayIDs() {
        return arrayIDs;
    }

    public int getConfigurationState() {
        return configurationState;
    }

    public NIEncryptionGroupID getEncryptionGroupID() {
        return encryptionGroupID;
    }

    public NIExtentPoolID getExtentPoolID() {
        return extentPoolID;
    }

    public NIExtentType getExtentType() {
        return extentType;
    }

    public long getNumExtents() {
        return numExtents;
    }

    public int getRankSaturation() {
        return rankSaturation;
    }

    public int getSegmentSizeFlags() {
        return segmentSizeFlags;
    }

    /**
     * Calling it twice still records "setMarrayIDs" only once, since addChangedMethod skips names
     * already in the list.
     */
    public void setMarrayIDs(NIMArrayID[] marrayIDs) {
        this.marrayIDs = marrayIDs;
        addChangedMethod("setMarrayIDs");
    }
}
