package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.Serializable;

/**
 * The result of a volume configuration query of an LSS: the number of volumes at bytes 0-1 and
 * from byte 8 one 16-byte entry per volume: LSS (byte 0), device address (1), SSID (2-3), flags
 * (4: bit 0 volume serial valid, bit 1 count key data, bit 2 base rather than alias) and the volume
 * serial (8-13, EBCDIC).
 */
public class VolumeConfigurationDataResult extends ReadSubSystemDataResult {

  private static final long serialVersionUID = 1L;

  private static final int ENTRIES_START = 8;
  private static final int ENTRY_LENGTH = 16;

  public VolumeConfigurationDataResult(int returnCode, byte[] responseData) {
    super(returnCode, responseData);
  }

  /**
   * @return the volumes the data holds in full
   */
  public VolumeConfigData[] getVolumeConfigData() {
    byte[] data = getResponseData();
    if (data.length < ENTRIES_START) {
      return new VolumeConfigData[0];
    }
    int count = Math.min(((data[0] & 0xFF) << 8) | (data[1] & 0xFF), (data.length - ENTRIES_START) / ENTRY_LENGTH);
    VolumeConfigData[] volumes = new VolumeConfigData[count];
    for (int i = 0; i < count; i++) {
      volumes[i] = new VolumeConfigData(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(
          ENTRIES_START + i * ENTRY_LENGTH, ENTRY_LENGTH, data));
    }
    return volumes;
  }

  /**
   * One volume of the result.
   */
  public static class VolumeConfigData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] entry;

    VolumeConfigData(byte[] entry) {
      this.entry = entry;
    }

    public int getLssNumber() {
      return entry[0] & 0xFF;
    }

    public int getVolumeNumber() {
      return entry[1] & 0xFF;
    }

    public int getSsid() {
      return ((entry[2] & 0xFF) << 8) | (entry[3] & 0xFF);
    }

    public boolean isVolumeSerialValid() {
      return (entry[4] & 0x80) != 0;
    }

    public boolean isCKD() {
      return (entry[4] & 0x40) != 0;
    }

    public boolean isVolumeBase() {
      return (entry[4] & 0x20) != 0;
    }

    public String getVolumeSerial() {
      return ByteArrayConverter.getStringFromEBCDICBytes(
          ByteArrayConverter.buildByteArrayFromPortionOfByteArray(8, 6, entry)).trim();
    }
  }
}
