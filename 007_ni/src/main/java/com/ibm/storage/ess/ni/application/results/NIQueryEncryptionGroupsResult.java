package com.ibm.storage.ess.ni.application.results;

import java.util.List;

/**
 * The encryption groups of a storage image.
 */
public interface NIQueryEncryptionGroupsResult extends NIResult {
    List getEncryptionGroups();
}
