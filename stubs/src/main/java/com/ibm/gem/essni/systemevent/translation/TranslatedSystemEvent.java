package com.ibm.gem.essni.systemevent.translation;

/*
 * Stand-in for a system event as the storage system's GUI back end words it: its descriptions.
 */
public class TranslatedSystemEvent {
    private final String shortDescription;
    private final String longDescription;

    public TranslatedSystemEvent(String shortDescription, String longDescription) {
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }
}
