package com.ibm.storage.ess.ni.agent.common.convert.physical;

/**
 * Converts the FRUs of the IBM.EssDA resource class (the device adapters).
 */
public class NIDAConverter extends NIFRUConverter {
    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssDA";
    }
}
