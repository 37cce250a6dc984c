package com.ibm.ess.api.client;

import com.ibm.ess.api.config.ext.EssInfo;
import com.ibm.ess.api.config.ext.LssInfo;
import com.ibm.ess.api.config.ext.VolumeInfo;
import com.ibm.ess.api.tools.IOTools;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the box and volume names inside a bulk event. A box is its type and sequence as strings
 * followed by its WWNN as a long; a volume is its box, then its LSS number, SSID and device
 * address as ints (strings, ints and longs as IOTools writes them).
 */
final class EventHandlerParser {

  private EventHandlerParser() {
  }

  static EssInfo readEssInfo(InputStream input) throws IOException {
    final String essType = IOTools.readStringFromInput(input);
    final String essSequence = IOTools.readStringFromInput(input);
    final long wwnn = IOTools.readLongFromInput(input);
    return new EssInfo(essType, essSequence, wwnn);
  }

  static VolumeInfo readVolumeInfo(InputStream input) throws IOException {
    final EssInfo ess = readEssInfo(input);
    final int lssNumber = IOTools.readIntFromInput(input);
    final int ssid = IOTools.readIntFromInput(input);
    final int volumeNumber = IOTools.readIntFromInput(input);
    return new VolumeInfo(new LssInfo(ess, lssNumber, ssid), volumeNumber);
  }
}
