package com.ibm.storage.ess.ni.util;

/**
 * Splits a machine type, model and serial (MTMS) of the form "type-model*serial", e.g.
 * "2107-961*75NR571", where the serial is a two-character manufacturing plant followed by the
 * sequence number. A storage facility ID "type-serial" can be given with the model apart.
 */
public class NIMtmsParser {
    private final String type;
    private final String model;
    private final String manufacturePlant;
    private final String sequence;

    public NIMtmsParser(String mtms) {
        String text = mtms.trim();
        int dash = text.indexOf('-');
        int star = text.indexOf('*', dash + 1);
        type = dash < 0 ? "" : text.substring(0, dash);
        model = star < 0 ? "" : text.substring(dash + 1, star);
        String serial = text.substring(Math.max(dash, star) + 1);
        manufacturePlant = serial.length() > 2 ? serial.substring(0, 2) : "";
        sequence = serial.substring(manufacturePlant.length());
    }

    /**
     * @param id a storage facility ID "type-serial"
     * @param model the model of the facility
     */
    public NIMtmsParser(String id, String model) {
        this(id.replaceFirst("-", "-" + model + "*"));
    }

    public String getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturePlant() {
        return manufacturePlant;
    }

    public String getSequence() {
        return sequence;
    }

    /** The MTMS in the form the service tools use, "type-model*serial". */
    public String getRASString() {
        return type + "-" + model + "*" + manufacturePlant + sequence;
    }
}
