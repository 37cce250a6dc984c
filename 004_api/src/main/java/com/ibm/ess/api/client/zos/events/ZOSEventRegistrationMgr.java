/*
 * Builds the requests for registering, deregistering, resuming, purging and querying z/OS events,
 * and passes each with its function code through the CCW pipe wrapper given at construction. Every
 * public method goes through send, which encodes the header and one 16-byte entry per storage
 * system and returns the pipe's return code unchanged. All but deregisterForStorageSystems pass an
 * empty array.
 */
package com.ibm.ess.api.client.zos.events;

import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Registers with the z/OS system data mover for the events of storage systems. Each request is a
 * buffer of the command name (bytes 0-7, Cp1047), the number of storage systems (8-11, 0 for all)
 * and from byte 12 the machine type (4 bytes) and sequence number (12 bytes) of each.
 */
public class ZOSEventRegistrationMgr {

  /**
   * Function codes handed to the pipe wrapper with the buffer; deregistering all systems and
   * deregistering chosen ones share one code and differ only in the count of systems.
   */
  private static final int FC_EVENT_REGISTER = 20;
  private static final int FC_EVENT_DEREGISTER = 21;
  private static final int FC_EVENT_RESUME = 23;
  private static final int FC_EVENT_PURGE = 24;
  private static final int FC_EVENT_STATUS = 26;
  private static final int HEADER_SIZE = 12;
  private static final int SYSTEM_SIZE = 16;

  private final IZOSCCWPipeWrapper wrapper;

  public ZOSEventRegistrationMgr(IZOSCCWPipeWrapper wrapper) {
    this.wrapper = wrapper;
  }

  public int registerForAllEvents() throws UnsupportedEncodingException {
    return send(FC_EVENT_REGISTER, "Register", new ZOSStorageSystemElement[0]);
  }

  public int deregisterForAllEvents() throws UnsupportedEncodingException {
    return send(FC_EVENT_DEREGISTER, "Deregist", new ZOSStorageSystemElement[0]);
  }

  public int deregisterForStorageSystems(ZOSStorageSystemElement[] elements) throws UnsupportedEncodingException {
    return send(FC_EVENT_DEREGISTER, "Deregist", elements);
  }

  public int resumeEvents() throws UnsupportedEncodingException {
    return send(FC_EVENT_RESUME, "Resume", new ZOSStorageSystemElement[0]);
  }

  public int purgeEvents() throws UnsupportedEncodingException {
    return send(FC_EVENT_PURGE, "Purge", new ZOSStorageSystemElement[0]);
  }

  public int getEventStatus() throws UnsupportedEncodingException {
    return send(FC_EVENT_STATUS, "Status", new ZOSStorageSystemElement[0]);
  }

  private int send(int functionCode, String name, ZOSStorageSystemElement[] elements)
      throws UnsupportedEncodingException {
    // Example: two systems give 12 + 16*2 = 44 bytes. Java zero-fills the array, so names shorter
    // than 8 bytes, such as "Resume", end in zero bytes, as do types and sequence numbers shorter
    // than their fields.
    byte[] buffer = new byte[HEADER_SIZE + SYSTEM_SIZE * elements.length];
    byte[] nameBytes = name.getBytes("Cp1047");
    System.arraycopy(nameBytes, 0, buffer, 0, Math.min(8, nameBytes.length));
    System.arraycopy(ByteArrayConverter.buildByteArrayFromInteger(elements.length), 0, buffer, 8, 4);
    for (int i = 0; i < elements.length; i++) {
      byte[] type = elements[i].getShortenedType().getBytes("Cp1047");
      byte[] sequence = elements[i].getSequenceNumber().getBytes("Cp1047");
      // Entry i starts at 12 + 16*i, so the second entry's type is at 28 and its sequence number
      // at 32; the Math.min calls cap each copy at its field width.
      int start = HEADER_SIZE + SYSTEM_SIZE * i;
      System.arraycopy(type, 0, buffer, start, Math.min(4, type.length));
      System.arraycopy(sequence, 0, buffer, start + 4, Math.min(12, sequence.length));
    }
    // The return code is only logged here; callers decide what a nonzero value means.
    int rc = wrapper.sendzOSCommand(functionCode, buffer.length, buffer);
    Logger.debug(this, "send", name + " for " + elements.length + " storage systems: rc=" + rc);
    return rc;
  }
}
