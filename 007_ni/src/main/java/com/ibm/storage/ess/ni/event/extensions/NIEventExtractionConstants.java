package com.ibm.storage.ess.ni.event.extensions;

/**
 * Shared by the event implementations that decode the device's binary event data. It names no
 * constants of its own yet: the decoders read every field at its offset.
 */
public interface NIEventExtractionConstants {
}
