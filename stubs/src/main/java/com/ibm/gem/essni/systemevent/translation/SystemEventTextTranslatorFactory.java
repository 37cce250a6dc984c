package com.ibm.gem.essni.systemevent.translation;

import com.ibm.storage.ess.ni.application.resource.NISystemEvent;

import java.util.Locale;

/*
 * Stand-in for the message catalog of the storage system's GUI back end, which words the system
 * events. The catalog is not had: the stand-in words an event by its type, severity and
 * parameters as the event formats them.
 */
public final class SystemEventTextTranslatorFactory {
    private SystemEventTextTranslatorFactory() {
    }

    public static Translator createTranslator() {
        return new Translator();
    }

    /** Words system events. */
    public static class Translator {
        public TranslatedSystemEvent translate(NISystemEvent event, Locale locale) {
            String title = "System event " + event.getID() + " (severity " + event.getSeverity() + ")";
            return new TranslatedSystemEvent(title, title + ": " + event);
        }
    }
}
