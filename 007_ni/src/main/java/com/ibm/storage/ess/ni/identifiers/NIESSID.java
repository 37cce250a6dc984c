package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a storage image (ESS) by machine type, manufacturing plant and sequence number, with
 * the model and WWNN when known. The text form is "type-plantsequence", e.g. "2107-75NR571"; an
 * MTMS "type-model*plantsequence" is accepted as well.
 */
public class NIESSID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private String type;
    private String manufacturePlant;
    private String sequence;
    private String model;
    private long wwnn;

    public NIESSID(String id) {
        String text = id.trim();
        int dash = text.indexOf('-');
        int star = text.indexOf('*');
        type = dash < 0 ? "" : text.substring(0, dash);
        if (star > dash) {
            model = text.substring(dash + 1, star);
        }
        String serial = text.substring(Math.max(dash, star) + 1);
        manufacturePlant = serial.length() > 2 ? serial.substring(0, 2) : "";
        sequence = serial.substring(manufacturePlant.length());
    }

    public NIESSID(String id, long wwnn) {
        this(id);
        this.wwnn = wwnn;
    }

    public NIESSID(String type, String manufacturePlant, String sequence, long wwnn) {
        this(type, manufacturePlant, sequence, null, wwnn);
    }

    public NIESSID(String type, String manufacturePlant, String sequence, String model, long wwnn) {
        this.type = type;
        this.manufacturePlant = manufacturePlant;
        this.sequence = sequence;
        this.model = model;
        this.wwnn = wwnn;
    }

    public String getType() {
        return type;
    }

    public String getManufacturePlant() {
        return manufacturePlant;
    }

    public String getSequence() {
        return sequence;
    }

    public String getModel() {
        return model;
    }

    public long getWWNN() {
        return wwnn;
    }

    /** The facility that holds this image: the same serial with its last digit set to 0. */
    public NIStorageFacilityID getStorageFacility() {
        String serial = manufacturePlant + sequence;
        return new NIStorageFacilityID(type + "-" + serial.substring(0, serial.length() - 1) + "0");
    }

    public String toString() {
        return type + "-" + manufacturePlant + sequence;
    }
}
