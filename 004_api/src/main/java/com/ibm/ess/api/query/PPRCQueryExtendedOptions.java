package com.ibm.ess.api.query;

/**
 * The output formats of an extended PPRC query, written to byte 7 of its CCW: the device's
 * relationships with or without its paths, in the legacy or the multi-target layout.
 */
public enum PPRCQueryExtendedOptions {

  FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY(0x50),
  FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_LEGACY(0x51),
  FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET(0x52),
  FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_MULTI_TARGET(0x53);

  private final byte value;

  PPRCQueryExtendedOptions(int value) {
    this.value = (byte) value;
  }

  public byte getValue() {
    return value;
  }
}
