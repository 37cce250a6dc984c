package com.ibm.storage.ess.ni.agent.common.convert.physical;

/**
 * Converts the FRUs of the IBM.EssHA resource class (the host adapters).
 */
public class NIHAConverter extends NIFRUConverter {
    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssHA";
    }
}
