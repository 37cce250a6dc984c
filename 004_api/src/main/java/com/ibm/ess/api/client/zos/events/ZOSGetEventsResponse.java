package com.ibm.ess.api.client.zos.events;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

/**
 * The answer to a z/OS event poll: the command name (bytes 0-7), the return code (8-11), the
 * number of events (12-15) and from byte 16 the events, 24 bytes each. Return code 983 means that
 * events were lost.
 */
public class ZOSGetEventsResponse {

  private static final int EVENTS_START = 16;

  private final int returnCode;
  private final ZOSEventElement[] events;

  public ZOSGetEventsResponse(byte[] data) throws UnsupportedEncodingException {
    this.returnCode = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(8, data);
    int count = Math.max(0, Math.min(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(12, data),
        (data.length - EVENTS_START) / ZOSEventElement.ELEMENT_SIZE));
    events = new ZOSEventElement[count];
    for (int i = 0; i < count; i++) {
      events[i] = new ZOSEventElement(data, EVENTS_START + i * ZOSEventElement.ELEMENT_SIZE);
    }
  }

  public int getReturnCode() {
    return returnCode;
  }

  public int getNumberOfEntries() {
    return events.length;
  }

  public ZOSEventElement[] getEvents() {
    return events;
  }
}
