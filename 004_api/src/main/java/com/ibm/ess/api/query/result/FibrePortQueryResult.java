package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * The result of a fibre port query: the WWNN of the queried box at bytes 0-7, the number of ports
 * at bytes 8-9 and from byte 16 one FibrePort entry of 40 bytes per port.
 */
public class FibrePortQueryResult extends ReadSubSystemDataResult {

  private static final long serialVersionUID = 1L;

  private static final int PORTS_START = 16;

  public FibrePortQueryResult(int returnCode, byte[] responseData) {
    super(returnCode, responseData);
  }

  public long getSourceWWNN() {
    if (getResponseData().length < 8) {
      return 0;
    }
    return ByteArrayConverter.getLongFromByteArray(
        ByteArrayConverter.buildByteArrayFromPortionOfByteArray(0, 8, getResponseData()));
  }

  /**
   * @return the ports; none if the query failed, and only those the data holds in full
   */
  public FibrePort[] getPorts() {
    byte[] data = getResponseData();
    if (getReturnCode() != 0 || data.length < PORTS_START) {
      return new FibrePort[0];
    }
    int count = Math.min(((data[8] & 0xFF) << 8) | (data[9] & 0xFF),
        (data.length - PORTS_START) / FibrePort.ENTRY_LENGTH);
    FibrePort[] ports = new FibrePort[count];
    for (int i = 0; i < count; i++) {
      ports[i] = new FibrePort(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(
          PORTS_START + i * FibrePort.ENTRY_LENGTH, FibrePort.ENTRY_LENGTH, data));
    }
    return ports;
  }
}
