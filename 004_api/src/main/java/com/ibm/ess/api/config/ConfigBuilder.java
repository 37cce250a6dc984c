package com.ibm.ess.api.config;

import com.ibm.ess.api.tools.IOTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds an ESSConfig from the response of the ESS configuration query (CCW type 10). Strings,
 * ints and longs are laid out as IOTools writes them:
 * <ul>
 * <li>box: machine type, sequence number, model (strings), WWNN (long), configuration version
 * (int), plant of manufacture (string), number of LSSs (int);</li>
 * <li>each LSS: number, SSID, rank, number of volumes (ints);</li>
 * <li>each volume: device address (int), serial number, label (strings), type (int), capacity
 * (long), flags (int: VOLUME_FLAG_*).</li>
 * </ul>
 */
public final class ConfigBuilder {

  public static final int VOLUME_FLAG_ALIAS = 0x01;
  public static final int VOLUME_FLAG_TRACK_SPACE_EFFICIENT = 0x02;
  public static final int VOLUME_FLAG_EXTENT_SPACE_EFFICIENT = 0x04;
  public static final int VOLUME_FLAG_Z_ATTACHED = 0x08;

  private ConfigBuilder() {
  }

  /**
   * @throws ConfigBuildException if the data is missing or not in the layout above
   */
  public static ESSConfig buildESSConfiguration(byte[] responseData) throws ConfigBuildException {
    if (responseData == null || responseData.length == 0) {
      throw new ConfigBuildException("No ESS configuration data");
    }
    InputStream input = new ByteArrayInputStream(responseData);
    try {
      final String machineType = IOTools.readStringFromInput(input);
      final String sequenceNumber = IOTools.readStringFromInput(input);
      final String model = IOTools.readStringFromInput(input);
      final long wwnn = IOTools.readLongFromInput(input);
      final int version = IOTools.readIntFromInput(input);
      final String plant = IOTools.readStringFromInput(input);
      final ESSConfig config = new ESSConfig(sequenceNumber, wwnn, machineType, model, version, plant);

      final int lssCount = IOTools.readIntFromInput(input);
      for (int i = 0; i < lssCount; i++) {
        final int lssNumber = IOTools.readIntFromInput(input);
        final int ssid = IOTools.readIntFromInput(input);
        final int rank = IOTools.readIntFromInput(input);
        final LSSConfig lss = new LSSConfig(config, lssNumber, ssid, rank);
        final int volumeCount = IOTools.readIntFromInput(input);
        for (int v = 0; v < volumeCount; v++) {
          final int volumeNumber = IOTools.readIntFromInput(input);
          final String serial = IOTools.readStringFromInput(input);
          final String label = IOTools.readStringFromInput(input);
          final int type = IOTools.readIntFromInput(input);
          final long capacity = IOTools.readLongFromInput(input);
          final int flags = IOTools.readIntFromInput(input);
          lss.setVolume(new VolumeConfig(lss, volumeNumber, serial, label, type, capacity,
              (flags & VOLUME_FLAG_ALIAS) != 0, true, (flags & VOLUME_FLAG_TRACK_SPACE_EFFICIENT) != 0,
              (flags & VOLUME_FLAG_EXTENT_SPACE_EFFICIENT) != 0, (flags & VOLUME_FLAG_Z_ATTACHED) != 0,
              config.getManufacturer()));
        }
        config.setLss(lss);
      }
      return config;
    } catch (IOException ex) {
      throw new ConfigBuildException("ESS configuration data is not complete: " + ex.getMessage(), ex);
    } catch (NumberFormatException ex) {
      throw new ConfigBuildException("ESS configuration data holds a bad number: " + ex.getMessage(), ex);
    }
  }
}
