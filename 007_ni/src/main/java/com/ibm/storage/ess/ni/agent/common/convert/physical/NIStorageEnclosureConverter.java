package com.ibm.storage.ess.ni.agent.common.convert.physical;

/**
 * Converts the FRUs of the IBM.EssStorageEnclosure resource class (the storage enclosures).
 */
public class NIStorageEnclosureConverter extends NIFRUConverter {
    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssStorageEnclosure";
    }
}
