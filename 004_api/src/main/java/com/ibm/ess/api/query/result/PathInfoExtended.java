package com.ibm.ess.api.query.result;

/**
 * A path block of an extended PPRC query: the 80 bytes of a PathInfo followed by the 8 bytes of
 * the target box's WWNN.
 */
public class PathInfoExtended extends PathInfo {

  private static final long serialVersionUID = 1L;

  /** Length of an extended path block. */
  public static final int PATH_INFO_EXTENDED_LENGTH = PATH_INFO_LENGTH + 8;

  public PathInfoExtended(byte[] data) {
    super(data);
    byte[] wwnn = new byte[8];
    System.arraycopy(data, PATH_INFO_LENGTH, wwnn, 0, wwnn.length);
    setWwnnTgt(wwnn);
  }
}
