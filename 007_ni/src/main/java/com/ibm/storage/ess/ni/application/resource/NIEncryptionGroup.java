package com.ibm.storage.ess.ni.application.resource;

/**
 * An encryption group: its number, its type, the key labels of its keys and the protocol of its key servers.
 */
public interface NIEncryptionGroup extends NIResource {
    int getEncryptionGroupID();

    NIEncryptionGroupType getEncryptionGroupType();

    void setEncryptionGroupType(NIEncryptionGroupType encryptionGroupType);

    String getKeyLabel();

    void setKeyLabel(String keyLabel);

    String getSecondaryKeyLabel();

    void setSecondaryKeyLabel(String secondaryKeyLabel);

    NIKeyServerProtocol getGroupProtocol();
}
