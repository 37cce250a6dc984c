package com.ibm.evo.events;

import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.JSONSerializable;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An event queued for the clients, who fetch it with PollingManager.poll. Ids rise in creation
 * order, so a client asks for the events after the last id it has seen.
 */
public class ClientConsumableEvent extends JSONAble {

  private static final long serialVersionUID = 1L;

  public enum Topic {
    CONNECTION_STATUS, STORAGE_SUMMARY, RESOURCE, ACTIVE_USERS
  }

  private static final AtomicLong NEXT_ID = new AtomicLong();

  @JSONSerializable
  private final long id = NEXT_ID.incrementAndGet();

  @JSONSerializable
  private final String topic;

  @JSONSerializable
  private final Object data;

  @JSONSerializable
  private long timestamp;

  /**
   * A singleton event replaces the queued events of its topic.
   */
  protected boolean singleton = false;

  /**
   * Discardable events are dropped when too many are queued.
   */
  protected boolean discardable = true;

  /**
   * @param topic topic the clients subscribe to
   * @param data payload, may be null
   */
  public ClientConsumableEvent(Topic topic, Object data) {
    this.topic = topic.name();
    this.data = data;
  }

  public long getId() {
    return id;
  }

  public String getTopic() {
    return topic;
  }

  public Object getData() {
    return data;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public boolean isSingleton() {
    return singleton;
  }

  public boolean isDiscardable() {
    return discardable;
  }
}
