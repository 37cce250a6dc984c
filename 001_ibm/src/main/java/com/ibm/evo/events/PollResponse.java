package com.ibm.evo.events;

import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.json.annotations.SuppressClazz;

import java.util.Collection;

/**
 * Answer to a poll: the new events, the id to send with the next poll, and the caller's pid.
 */
@SuppressClazz
public class PollResponse extends JSONAble {

  private static final long serialVersionUID = 1L;

  @JSONSerializable
  private final Collection<ClientConsumableEvent> events;

  @JSONSerializable
  private final long lastEventId;

  @JSONSerializable
  private final long pid;

  public PollResponse(Collection<ClientConsumableEvent> events, long lastEventId, long pid) {
    this.events = events;
    this.lastEventId = lastEventId;
    this.pid = pid;
  }

  public Collection<ClientConsumableEvent> getEvents() {
    return events;
  }

  public long getLastEventId() {
    return lastEventId;
  }

  public long getPid() {
    return pid;
  }
}
