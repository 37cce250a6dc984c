/*
 * Pins down one field replaceable unit by its enclosure, serial number, part number, location code
 * and a class that marks its kind. Identity, hashing and ordering all come from the slash-joined
 * text built in toString.
 */
package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a field replaceable unit by its enclosure, serial number, part number and location
 * code, with the kind of FRU it is.
 */
public class NIFRUID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NIEnclosureID enclosure;
    private final String serialNumber;
    private final String partNumber;
    private final String locationCode;
    /**
     * Only the simple name enters the identity text, so two kinds with one simple name in
     * different packages compare equal.
     */
    private final Class fruType;

    public NIFRUID(NIEnclosureID enclosure, String serialNumber, String partNumber, String locationCode, Class fruType) {
        this.enclosure = enclosure;
        this.serialNumber = serialNumber;
        this.partNumber = partNumber;
        this.locationCode = locationCode;
        this.fruType = fruType;
    }

    public NIEnclosureID getEnclosure() {
        return enclosure;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public Class getFRUType() {
        return fruType;
    }

    public String toString() {
        // Changing the order or contents of this text changes which FRUs count as equal.
        return enclosure + "/" + fruType.getSimpleName() + "/" + locationCode + "/" + partNumber + "/" + serialNumber;
    }
}
