package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Class that represents an element in the zOS results returned for GetVolumes.
 */
public class ZOSVolumeElement
{

  /**
  * String containing the class name, used for logging.
  */
  public static final String CLASS_NAME = "ZOSVolumeElement";

  /**
  * Encoding used to convert zOS bytes to java characters
  */
  public static final String EBCDIC_ENCODING = "Cp1047";

  /**
  * Size of a Volume Element
  */
  public static final int ELEMENT_SIZE = 48;

  // Offsets for element info
  private static final int LSS_START = 0;
  /**
   * Byte offsets into the 48-byte element. LSS and CCA are one byte each at 0 and 1, and the
   * subchannel set is the single byte at 5.
   */
  private static final int CCA_START = 1;
  private static final int SUBCHANNEL_SET_START = 5;
  private static final int DEVICE_NUMBER_START = 6;
  private static final int DEVICE_NUMBER_LENGTH = 2;

  private static final int NUM_CYLS_START = 8;
  private static final int NUM_CYLS_LENGTH = 4;

  private static final int TRACK_SIZE_START = 12;
  private static final int TRACK_SIZE_LENGTH = 4;

  private static final int TRACKS_PER_CYL_START = 16;
  private static final int TRACKS_PER_CYL_LENGTH = 2;

  /**
   * The volser occupies bytes 18 to 23 and the type occupies bytes 24 to 31. Both are EBCDIC text.
   */
  private static final int VOLSER_START = 18;
  private static final int VOLSER_LENGTH = 6;

  private static final int TYPE_START = 24;
  private static final int TYPE_LENGTH = 8;
  private static final String TYPE_3390 = "3390";
  private static final String TYPE_3380 = "3380";

  /**
   * All three volume flags come from this one byte, which is the highest offset any getter reads.
   */
  private static final int FLAGS_BYTE_1 = 32;

  // Flag values for FLAGS_BYTE_1
  private static final int PAV_ALIAS_BIT = 0;
  private static final int SPACE_EFFICIENT_BIT = 1;
  private static final int EXTENT_SPACE_EFFICIENT_BIT = 2;

  // Result Data
  private String volser = null;
  private int lss = -1;
  private int cca = -1;
  private final byte[] array;

  /**
   * Constructor
   * @param array Array returned from zOS
   */
  public ZOSVolumeElement(byte[] array)
  {
    if (null == array)
    {
      throw new IllegalArgumentException("Byte array is null");
    }

    // Every offset assumes exactly 48 bytes, so a shorter or longer array is rejected here rather
    // than failing later with an index error.
    if (array.length != ELEMENT_SIZE)
    {
      throw new IllegalArgumentException("Byte array is incorrect; expected: " + ELEMENT_SIZE + ", found: " + array.length);
    }

    // The array is kept as given, not copied. LSS, CCA and volser are cached on first read, while
    // every other getter decodes the array again on each call.
    this.array = array;
    volser = null;
    lss = -1;
    cca = -1;
  }

  /**
   * Get the LSS Number
   * @return Lss
   */
  public int getLSS()
  {
    // -1 means not yet decoded. The byte is converted once and the result reused.
    if (-1 == lss)
    {
      lss = ByteArrayConverter.convertByteToInt(array[LSS_START]);
    }

    return lss;
  }

  /**
   * Get the Channel Control Address (CCA)
   * @return CCA
   */
  public int getCCA()
  {
    if (-1 == cca)
    {
      cca = ByteArrayConverter.convertByteToInt(array[CCA_START]);
    }

    return cca;
  }

  /**
   * Get the Subchannel Set Number
   * @return Subchannel Set
   */
  public int getSubchannelSet()
  {
    int subchannelSet = ByteArrayConverter.convertByteToInt(array[SUBCHANNEL_SET_START]);
    return subchannelSet;
  }

  /**
   * Get the Device Number
   * @return Device Number
   */
  public int getDeviceNumber()
  {
    // Bytes 6 and 7 are combined into one value by buildIntFromTwoBytes.
    byte[] deviceNumberBytes = new byte[DEVICE_NUMBER_LENGTH];
    System.arraycopy(array, DEVICE_NUMBER_START, deviceNumberBytes, 0, DEVICE_NUMBER_LENGTH);
    return ByteArrayConverter.buildIntFromTwoBytes(deviceNumberBytes);
  }

  /**
   * Get the number of logical cylinders
   * @return Number of logical cylinders
   */
  public int getLogicalNumberOfCylinders()
  {
    byte[] numCylsBytes = new byte[NUM_CYLS_LENGTH];
    System.arraycopy(array, NUM_CYLS_START, numCylsBytes, 0, NUM_CYLS_LENGTH);
    return ByteArrayConverter.buildIntegerFromByteArray(numCylsBytes);
  }

  /**
   * Get the logical volume size of the track
   * @return Logical volume track size
   */
  public int getLogicalVolumeTrackSize()
  {
    byte[] trackSizeBytes = new byte[TRACK_SIZE_LENGTH];
    System.arraycopy(array, TRACK_SIZE_START, trackSizeBytes, 0, TRACK_SIZE_LENGTH);
    return ByteArrayConverter.buildIntegerFromByteArray(trackSizeBytes);
  }

  /**
   * Get the number of tracks per cylinder
   * @return Number of tracks per cylinder
   */
  public int getTracksPerCylinder()
  {
    byte[] trackSizeBytes = new byte[TRACKS_PER_CYL_LENGTH];
    System.arraycopy(array, TRACKS_PER_CYL_START, trackSizeBytes, 0, TRACKS_PER_CYL_LENGTH);
    return ByteArrayConverter.buildIntFromTwoBytes(trackSizeBytes);
  }

  /**
   * Get the volser
   * @return Volser
   * @throws UnsupportedEncodingException
   */
  public String getVolser() throws UnsupportedEncodingException
  {
    if (null == volser)
    {
      byte[] volserBytes = new byte[VOLSER_LENGTH];
      System.arraycopy(array, VOLSER_START, volserBytes, 0, VOLSER_LENGTH);
      // Cp1047 maps each byte to one character, so six bytes always give a six-character string
      // before the cut below.
      volser = new String(volserBytes, EBCDIC_ENCODING);

      // Strip off trailing chars after first '\0' char
      for (int i = 0; i < volser.length(); i++)
      {
        // Cutting at the first NUL shortens the string to i, which also ends the loop. For
        // example, "VOL1" followed by two NUL bytes gives "VOL1". The shortened result is what
        // gets cached.
        if ('\0' == volser.charAt(i))
        {
          volser = volser.substring(0, i);
        }
      }
    }

    return volser;
  }

  /**
   * Get the type
   * @return Type
   * @throws UnsupportedEncodingException
   */
  public String getType() throws UnsupportedEncodingException
  {
    byte[] typeBytes = new byte[TYPE_LENGTH];
    System.arraycopy(array, TYPE_START, typeBytes, 0, TYPE_LENGTH);
    // Unlike volser, the type is returned at its full eight characters with any padding.
    // getIntTypeFromType trims it before comparing.
    return new String(typeBytes, EBCDIC_ENCODING);
  }

  /**
   * Gets whether this volume is a PAV Alias
   * @return <code>true</code> if the volume is a PAV Alias, otherwise <code>false</code>
   */
  public boolean isPavAlias()
  {
    byte flags = array[FLAGS_BYTE_1];
    return ByteFunctions.checkBitValue(flags, PAV_ALIAS_BIT);
  }

  /**
   * Gets whether this volume is space-efficient at the track level
   * @return <code>true</code> if the volume is space-efficient at the track level, otherwise <code>false</code>
   */
  public boolean isTrackSpaceEfficient()
  {
    byte flags = array[FLAGS_BYTE_1];
    return ByteFunctions.checkBitValue(flags, SPACE_EFFICIENT_BIT);
  }

  /**
   * Gets whether this volume is space-efficient at the extent level
   * @return <code>true</code> if the volume is space-efficient at the extent level, otherwise <code>false</code>
   */
  public boolean isExtentSpaceEfficient()
  {
    byte flags = array[FLAGS_BYTE_1];
    return ByteFunctions.checkBitValue(flags, EXTENT_SPACE_EFFICIENT_BIT);
  }

  /**
   * Convert this object to a String
   * @return String version
   */
  @Override
  public String toString()
  {
    final String METHOD_NAME = "toString()";

    StringBuffer sb = new StringBuffer("Volume Element: ");

    // If the encoding is unavailable, volser and type are left out and the exception is logged.
    // The numeric fields are still appended.
    try
    {
      sb.append("Volser: ").append(getVolser().equals("") ? "      " : getVolser()).append(", ");
      sb.append("Type: ").append(getType()).append(", ");
    }
    catch (UnsupportedEncodingException uee)
    {
      Logger.exception(this, METHOD_NAME, uee);
    }

    // Pads to two hex digits, so an LSS of 10 prints as 0x0a and 31 prints as 0x1f.
    sb.append("LSS: 0x").append(getLSS() >= 0x10 ? Integer.toHexString(getLSS()) : "0" + Integer.toHexString(getLSS())).append(", ");
    sb.append("CCA: 0x").append(getCCA() >= 0x10 ? Integer.toHexString(getCCA()) : "0" + Integer.toHexString(getCCA())).append(", ");
    sb.append("DeviceNumber: 0x").append(Integer.toHexString(getDeviceNumber())).append(", ");
    sb.append("LogicalNumberOfCylinders: ").append(getLogicalNumberOfCylinders()).append(", ");
    sb.append("LogicalVolumeTrackSize: ").append(getLogicalVolumeTrackSize()).append(", ");
    sb.append("SubchannelSet: ").append(getSubchannelSet()).append(", ");
    sb.append("TracksPerCylinder: ").append(getTracksPerCylinder()).append(", ");
    sb.append("isPav: ").append(isPavAlias()).append(", ");
    sb.append("isSpaceEfficient: ").append(isTrackSpaceEfficient()).append(", ");
    sb.append("isExtentSpaceEfficient: ").append(isExtentSpaceEfficient());

    return sb.toString();
  }

  public VolumeConfig toVolumeConfig(LSSConfig parentConfig, String manufacturer)
    throws java.io.UnsupportedEncodingException
  {
    // Reading the volser and decoding the type can throw UnsupportedEncodingException, which
    // passes to the caller.
    VolumeConfig volumeConfig = new VolumeConfig(parentConfig,
      getCCA(),
      getVolser(),
      getVolser(),
      getIntTypeFromType(getType()),
      getLogicalNumberOfCylinders(),
      isPavAlias(),
      isAliasSetFromStorage(),
      isTrackSpaceEfficient(),
      isExtentSpaceEfficient(),
      isZAttached(),
      manufacturer);
    return volumeConfig;
  }

  private boolean isAliasSetFromStorage()
  {
    return true;
  }

  private boolean isZAttached()
  {
    return true;
  }

  /**
   * String.trim drops leading and trailing characters at or below space, so NUL or space padding
   * in the eight-byte field still matches "3380" or "3390". Any other value is logged and mapped
   * to 25 rather than rejected.
   */
  private static int getIntTypeFromType(String type)
    throws IllegalArgumentException
  {
    final String METHOD_NAME = "getIntTypeFromType";

    if (type == null)
    {
      throw new IllegalArgumentException("Type is null");
    }

    String trimmedType = type.trim();
    if (trimmedType.equals(TYPE_3380))
    {
      return VolumeConfig.TYPE_3380;
    }
    if (trimmedType.equals(TYPE_3390))
    {
      return VolumeConfig.TYPE_3390;
    }
    Logger.warn(CLASS_NAME, METHOD_NAME, "Unexpected value in type field:" + type);
    return LSSConfig.DEVICE_TYPE_UNKNOWN;
  }
}
