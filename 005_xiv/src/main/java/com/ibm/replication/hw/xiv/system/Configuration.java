/*
 * Holds the name-to-value parameters of a device configuration, with shortcut getters for five
 * well-known keys. The map is copied on construction and exposed only read-only, so instances do
 * not change after creation.
 */
package com.ibm.replication.hw.xiv.system;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The configuration parameters of a device (config_get).
 */
public class Configuration {

    public static final String SYSTEM_NAME = "system_name";

    public static final String SERIAL_NUMBER = "serial_number";

    public static final String MACHINE_TYPE = "machine_type";

    public static final String MACHINE_MODEL = "machine_model";

    public static final String PRODUCT_ID = "product_id";

    private final Map<String, String> parameters;

    public Configuration(Map<String, String> parameters) {
        // Copies the caller's map so later changes to it do not reach this object.
        this.parameters = new HashMap<String, String>(parameters);
    }

    public String getParameter(String name) {
        // Returns null both for an unknown name and for a name stored with a null value.
        return parameters.get(name);
    }

    public Map<String, String> getParameters() {
        // A read-only view of the live map, not a copy.
        return Collections.unmodifiableMap(parameters);
    }

    public String getSystemName() {
        return parameters.get(SYSTEM_NAME);
    }

    public String getSerialNumber() {
        return parameters.get(SERIAL_NUMBER);
    }

    public String getMachineType() {
        return parameters.get(MACHINE_TYPE);
    }

    public String getMachineModel() {
        return parameters.get(MACHINE_MODEL);
    }

    public String getProductID() {
        return parameters.get(PRODUCT_ID);
    }

    @Override
    public String toString() {
        return parameters.toString();
    }
}
