package com.ibm.storage.ess.ni.agent.common.convert.physical;

/**
 * Converts the FRUs of the IBM.EssFCIC resource class (the fibre channel interface cards).
 */
public class NIFCInterfaceConverter extends NIFRUConverter {
    public interface Constants {
        public static final String CLASS_NAME = "IBM.EssFCIC";
    }
}
